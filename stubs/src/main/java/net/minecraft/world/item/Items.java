// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.item;

import java.util.Set;
import java.util.function.Function;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.Tags;

/** The game's own items that the mod and the runs use, with the tags the game's data gives them. */
public final class Items {
    private Items() {
    }

    /**
     * A plain item with no block; in the game air's item is tied to the air block.
     */
    public static final Item AIR = register("air", Item::new, new Item.Properties());
    public static final Item STONE = block(Blocks.STONE, Set.of());
    public static final Item GLASS = block(Blocks.GLASS, Set.of(Tags.Items.GLASS_BLOCKS));
    public static final Item REDSTONE_BLOCK = block(Blocks.REDSTONE_BLOCK, Set.of());
    public static final Item BARRIER = register("barrier", Item::new, new Item.Properties());
    public static final Item BUCKET = register("bucket", Item::new, new Item.Properties().stacksTo(16));
    public static final Item WATER_BUCKET = register("water_bucket", Item::new, new Item.Properties().stacksTo(1));
    public static final Item IRON_INGOT = register("iron_ingot", Item::new, new Item.Properties().tags(Set.of(ItemTags.INGOTS)));
    public static final Item GOLD_INGOT = register("gold_ingot", Item::new, new Item.Properties().tags(Set.of(ItemTags.INGOTS)));
    public static final Item IRON_NUGGET = register("iron_nugget", Item::new, new Item.Properties().tags(Set.of(ItemTags.NUGGETS)));
    public static final Item GOLD_NUGGET = register("gold_nugget", Item::new, new Item.Properties().tags(Set.of(ItemTags.NUGGETS)));
    public static final Item REDSTONE = register("redstone", Item::new, new Item.Properties());
    public static final Item COMPARATOR = register("comparator", Item::new, new Item.Properties());
    public static final Item STICK = register("stick", Item::new, new Item.Properties());

    public static <I extends Item> I register(String name, Function<Item.Properties, I> factory, Item.Properties properties) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return BuiltInRegistries.ITEM.register(id, factory.apply(properties.setId(ResourceKey.create(Registries.ITEM, id))));
    }

    /** The item form of a block, under the block's id. */
    public static BlockItem block(Block block, Set<TagKey<Item>> tags) {
        String name = BuiltInRegistries.BLOCK.getKey(block).getPath();
        return register(name, p -> new BlockItem(block, p), new Item.Properties().tags(tags));
    }

    public static final Item CHEST = block(Blocks.CHEST, Set.of());
    public static final Item HOPPER = block(Blocks.HOPPER, Set.of());
    public static final Item CRAFTER = block(Blocks.CRAFTER, Set.of());
}
