// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.item.crafting;

/** A recipe over some kind of input; the data generator registers recipes of this type. */
public interface Recipe<I> {
}
