// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.renderer.rendertype;

/** The game's render types that the mod names. */
public final class RenderTypes {
    private static final RenderType TRANSLUCENT_MOVING_BLOCK = new RenderType("translucent_moving_block", true);

    private RenderTypes() {
    }

    /** Translucent block-atlas geometry that moves (not part of a chunk). */
    public static RenderType translucentMovingBlock() {
        return TRANSLUCENT_MOVING_BLOCK;
    }
}
