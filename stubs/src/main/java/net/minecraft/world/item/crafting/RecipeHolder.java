// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.Identifier;

/** A recipe with its id. */
public record RecipeHolder<R extends Recipe<?>>(Identifier id, R value) {
}
