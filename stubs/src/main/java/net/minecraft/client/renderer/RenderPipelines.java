// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.resources.Identifier;

/** The game's render pipelines by name. */
public final class RenderPipelines {
    /** Textured GUI quads: what screens blit with. */
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline(Identifier.withDefaultNamespace("pipeline/gui_textured"));

    private RenderPipelines() {
    }
}
