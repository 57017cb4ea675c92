// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * The crafting recipes the stand-in knows (the game's recipe data, cut down to a few), looked up
 * in registration order. A host or test may add more with register.
 */
public final class CraftingRecipes {
    private static final List<RecipeHolder<CraftingRecipe>> RECIPES = new ArrayList<>();

    static {
        compress("iron_ingot_from_nuggets", Items.IRON_NUGGET, Items.IRON_INGOT);
        compress("gold_ingot_from_nuggets", Items.GOLD_NUGGET, Items.GOLD_INGOT);
        compress("redstone_block", Items.REDSTONE, Items.REDSTONE_BLOCK);
        register(Identifier.withDefaultNamespace("iron_nugget"), new ShapelessRecipe(List.of(Items.IRON_INGOT), new ItemStack(Items.IRON_NUGGET, 9)));
        register(Identifier.withDefaultNamespace("gold_nugget"), new ShapelessRecipe(List.of(Items.GOLD_INGOT), new ItemStack(Items.GOLD_NUGGET, 9)));
        register(Identifier.withDefaultNamespace("redstone"), new ShapelessRecipe(List.of(Items.REDSTONE_BLOCK), new ItemStack(Items.REDSTONE, 9)));
    }

    private CraftingRecipes() {
    }

    private static void compress(String name, Item part, Item whole) {
        register(Identifier.withDefaultNamespace(name), new ShapedRecipe("misc", List.of("###", "###", "###"), Map.of('#', ShapedRecipe.Ingredient.of(part)), new ItemStack(whole)));
    }

    public static RecipeHolder<CraftingRecipe> register(Identifier id, CraftingRecipe recipe) {
        RecipeHolder<CraftingRecipe> holder = new RecipeHolder<>(id, recipe);
        RECIPES.add(holder);
        return holder;
    }

    /** The first recipe matching the input. */
    public static Optional<RecipeHolder<CraftingRecipe>> find(CraftingInput input, Level level) {
        for (RecipeHolder<CraftingRecipe> holder : RECIPES) {
            if (holder.value().matches(input, level)) {
                return Optional.of(holder);
            }
        }
        return Optional.empty();
    }
}
