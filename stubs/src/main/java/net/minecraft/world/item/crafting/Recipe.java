// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A recipe: whether an input matches it, and the result it makes from that input. */
public interface Recipe<T extends RecipeInput> {
    boolean matches(T input, Level level);

    /** A new result stack for a matching input. */
    ItemStack assemble(T input);
}
