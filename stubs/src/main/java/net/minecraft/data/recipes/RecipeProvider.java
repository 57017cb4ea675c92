// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.data.recipes;

import java.util.List;
import java.util.function.BiFunction;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.Criterion;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.ItemLike;

/** Base of a mod's recipe generator: buildRecipes() saves recipes and advancements into the registries being built. */
public abstract class RecipeProvider {
    protected final HolderLookup.RegistryLookup<Item> items;
    protected final RecipeOutput output;

    protected RecipeProvider(BootstrapContext<Recipe<?>> recipeOutput, BootstrapContext<Advancement> advancementOutput) {
        this.items = recipeOutput.lookup(Registries.ITEM);
        this.output = (key, recipe, advancementKey, advancement) -> {
            recipeOutput.register(key, recipe);
            advancementOutput.register(advancementKey, advancement);
        };
    }

    protected abstract void buildRecipes();

    /** A criterion met once the player holds the item. */
    protected Criterion has(ItemLike item) {
        return new Criterion(Identifier.withDefaultNamespace("inventory_changed"), List.of(item.asItem().getId().location()));
    }

    /** A bootstrap that makes the provider with the recipe and advancement registries and runs it. */
    public static RegistrySetBuilder.SetBootstrap asBootstrap(BiFunction<BootstrapContext<Recipe<?>>, BootstrapContext<Advancement>, ? extends RecipeProvider> factory) {
        return entries -> factory.apply(entries.context(Registries.RECIPE), entries.context(Registries.ADVANCEMENT)).buildRecipes();
    }
}
