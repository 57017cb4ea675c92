// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Anything that stands for an item: an item, or a block with an item form. */
public interface ItemLike {
    Item asItem();
}
