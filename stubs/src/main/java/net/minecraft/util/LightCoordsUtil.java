// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.util;

/** Packs block and sky light into the one int the renderer takes. */
public final class LightCoordsUtil {
    public static final int FULL_BRIGHT = pack(15, 15);

    private LightCoordsUtil() {
    }

    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public static int block(int packed) {
        return packed >> 4 & 0xF;
    }

}
