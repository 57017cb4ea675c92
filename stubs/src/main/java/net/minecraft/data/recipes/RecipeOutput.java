// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.data.recipes;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.Recipe;

/** Where recipe builders save a recipe together with the advancement that unlocks it. */
@FunctionalInterface
public interface RecipeOutput {
    void accept(ResourceKey<Recipe<?>> key, Recipe<?> recipe, ResourceKey<Advancement> advancementKey, Advancement advancement);
}
