/*
 * Generates the shaped crafting recipes for the tube block, its three upgrade items and its three
 * module items during data generation. buildRecipes runs the three groups in turn. Each builder
 * uses the item lookup and recipe output inherited from RecipeProvider, fills a 3x3 pattern,
 * attaches an unlock criterion and saves itself to that output.
 */
package dev.bridelor.mods.tubes.datagen;

import dev.bridelor.mods.tubes.init.ModBlocks;
import dev.bridelor.mods.tubes.init.ModItems;

import net.minecraft.advancements.Advancement;
import net.minecraft.data.recipes.RecipeCategory;
import net.minecraft.data.recipes.RecipeProvider;
import net.minecraft.data.recipes.ShapedRecipeBuilder;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.neoforged.neoforge.common.Tags;

public class ModRecipeProvider extends RecipeProvider {

    /**
     * Both contexts go straight to the superclass, and this class keeps no state of its own.
     */
    public ModRecipeProvider(BootstrapContext<Recipe<?>> recipeOutput, BootstrapContext<Advancement> advancementOutput) {
        super(recipeOutput, advancementOutput);
    }

    /**
     * Each save below passes no explicit recipe name, so the result item names the recipe. Every
     * result here therefore appears in one recipe only, and a second recipe for the same item
     * would need its own name.
     */
    @Override
    protected void buildRecipes() {
        // Tube recipes
        addTubeRecipes();

        // Upgrade recipes
        addUpgradeRecipes();

        // Module recipes
        addModuleRecipes();
    }

    private void addTubeRecipes() {
        // Yields 6 tubes per craft: iron ingots in the four corners, glass on the four edges and
        // an empty centre slot. Glass is matched through a tag, so any block in that tag fits, not
        // only plain glass.
        ShapedRecipeBuilder.shaped(items, RecipeCategory.MISC, ModBlocks.TUBE.get(), 6)
                .pattern("IGI")
                .pattern("G G")
                .pattern("IGI")
                .define('I', Items.IRON_INGOT)
                .define('G', Tags.Items.GLASS_BLOCKS)
                .unlockedBy("has_iron_ingot", has(Items.IRON_INGOT))
                .save(output);
    }

    private void addUpgradeRecipes() {
        // Every upgrade puts a tube in the centre slot and unlocks once a tube is in the player's
        // inventory, so upgrades show up in the recipe book only after the player holds a tube.
        ShapedRecipeBuilder.shaped(items, RecipeCategory.MISC, ModItems.SPEED_UPGRADE.get())
                .pattern("RGR")
                .pattern("GTG")
                .pattern("RGR")
                .define('R', Items.REDSTONE)
                .define('G', Items.GOLD_NUGGET)
                .define('T', ModBlocks.TUBE.get())
                .unlockedBy("has_tube", has(ModBlocks.TUBE.get()))
                .save(output);

        // Chests sit in the middle of the top and bottom rows, with iron ingots filling the outer
        // columns and the tube's sides.
        ShapedRecipeBuilder.shaped(items, RecipeCategory.MISC, ModItems.STACK_UPGRADE.get())
                .pattern("ICI")
                .pattern("ITI")
                .pattern("ICI")
                .define('I', Items.IRON_INGOT)
                .define('C', Items.CHEST)
                .define('T', ModBlocks.TUBE.get())
                .unlockedBy("has_tube", has(ModBlocks.TUBE.get()))
                .save(output);

        // Hoppers go above and below the tube, comparators to its left and right, and iron ingots
        // fill the corners.
        ShapedRecipeBuilder.shaped(items, RecipeCategory.MISC, ModItems.FILTER_UPGRADE.get())
                .pattern("IHI")
                .pattern("CTC")
                .pattern("IHI")
                .define('I', Items.IRON_INGOT)
                .define('H', Items.HOPPER)
                .define('C', Items.COMPARATOR)
                .define('T', ModBlocks.TUBE.get())
                .unlockedBy("has_tube", has(ModBlocks.TUBE.get()))
                .save(output);
    }

    private void addModuleRecipes() {
        // All three modules share the same ring of eight iron nuggets and differ only in the
        // centre item, which is also the item that unlocks each recipe.
        ShapedRecipeBuilder.shaped(items, RecipeCategory.MISC, ModItems.ITEM_MODULE.get())
                .pattern("III")
                .pattern("ICI")
                .pattern("III")
                .define('I', Items.IRON_NUGGET)
                .define('C', Items.CHEST)
                .unlockedBy("has_chest", has(Items.CHEST))
                .save(output);

        ShapedRecipeBuilder.shaped(items, RecipeCategory.MISC, ModItems.FLUID_MODULE.get())
                .pattern("III")
                .pattern("IBI")
                .pattern("III")
                .define('I', Items.IRON_NUGGET)
                .define('B', Items.BUCKET)
                .unlockedBy("has_bucket", has(Items.BUCKET))
                .save(output);

        ShapedRecipeBuilder.shaped(items, RecipeCategory.MISC, ModItems.ENERGY_MODULE.get())
                .pattern("III")
                .pattern("IRI")
                .pattern("III")
                .define('I', Items.IRON_NUGGET)
                .define('R', Items.REDSTONE_BLOCK)
                .unlockedBy("has_redstone_block", has(Items.REDSTONE_BLOCK))
                .save(output);
    }
}
