// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.renderer.texture;

/** Packed overlay coordinates (hurt flash and white flash); NO_OVERLAY shows neither. */
public final class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    private OverlayTexture() {
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
