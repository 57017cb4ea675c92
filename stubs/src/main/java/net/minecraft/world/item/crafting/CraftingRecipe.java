// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** A recipe made in a crafting grid. */
public interface CraftingRecipe extends Recipe<CraftingInput> {
    /**
     * What stays in each grid slot after crafting, one entry per input slot. None of the
     * stand-in's items leaves a remainder (like a bucket from a milk bucket), so all are empty.
     */
    default NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        return NonNullList.withSize(input.size(), ItemStack.EMPTY);
    }
}
