// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * A crafting recipe with a shape: width x height items row by row, AIR for a slot that must be
 * empty. It also matches mirrored left to right.
 */
public record ShapedRecipe(int width, int height, List<Item> pattern, ItemStack result) implements CraftingRecipe {
    @Override
    public boolean matches(CraftingInput input, Level level) {
        return input.width() == width && input.height() == height && (matches(input, false) || matches(input, true));
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Item wanted = pattern.get((mirrored ? width - 1 - x : x) + y * width);
                ItemStack found = input.getItem(x, y);
                if (wanted == Items.AIR ? !found.isEmpty() : !found.is(wanted)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.copy();
    }
}
