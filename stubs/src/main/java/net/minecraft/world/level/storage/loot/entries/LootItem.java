// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.storage.loot.entries;

import com.google.gson.JsonObject;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** A loot entry that drops one of an item. */
public class LootItem {
    private final Item item;

    private LootItem(Item item) {
        this.item = item;
    }

    public static Builder lootTableItem(ItemLike item) {
        return new Builder(item.asItem());
    }

    public ItemStack createItemStack() {
        return new ItemStack(item);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "minecraft:item");
        json.addProperty("name", item.getId().location().toString());
        return json;
    }

    /** Makes the entry. */
    public static class Builder {
        private final Item item;

        Builder(Item item) {
            this.item = item;
        }

        public LootItem build() {
            return new LootItem(item);
        }
    }
}
