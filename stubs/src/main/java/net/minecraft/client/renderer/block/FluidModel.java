// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.sprite.Material;
import net.neoforged.neoforge.client.fluid.FluidTintSource;

/** How a fluid is drawn: its still and flowing textures and its tint (null: untinted). */
public record FluidModel(Material.Baked stillMaterial, Material.Baked flowingMaterial, FluidTintSource fluidTintSource) {
}
