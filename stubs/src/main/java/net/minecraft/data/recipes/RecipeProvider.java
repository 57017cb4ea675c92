// Stand-in for the host (Minecraft/NeoForge), written from what the Tubes mod calls.
package net.minecraft.data.recipes;

public class RecipeProvider {
}
