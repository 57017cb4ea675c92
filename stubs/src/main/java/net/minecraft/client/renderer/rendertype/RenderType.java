// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.renderer.rendertype;

/** How submitted geometry is drawn (pipeline, textures, sorting); the stand-in keeps its name. */
public record RenderType(String name, boolean translucent) {
}
