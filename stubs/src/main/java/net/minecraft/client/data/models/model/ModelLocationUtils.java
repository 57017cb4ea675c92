// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.data.models.model;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** Where the default model of a block or item lives: namespace:block/path or namespace:item/path. */
public final class ModelLocationUtils {
    private ModelLocationUtils() {
    }

    public static Identifier getModelLocation(Block block) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        if (id == null) {
            throw new IllegalStateException("Block is not registered: " + block);
        }
        return id.withPrefix("block/");
    }

    public static Identifier getModelLocation(Item item) {
        return item.getId().location().withPrefix("item/");
    }
}
