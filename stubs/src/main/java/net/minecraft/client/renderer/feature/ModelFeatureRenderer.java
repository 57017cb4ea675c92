// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.renderer.feature;

/** Draws submitted models; the stand-in only has its crumbling overlay type (nothing is drawn). */
public final class ModelFeatureRenderer {
    private ModelFeatureRenderer() {
    }

    /** A block-breaking overlay at the given progress stage (0..9). */
    public record CrumblingOverlay(int progress) {
    }
}
