// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** What the host says about the running game. */
public final class FMLEnvironment {
    private static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }

    public static Dist getDist() {
        return dist;
    }

    /** Set by the host before it loads mods. */
    public static void setDist(Dist value) {
        dist = value;
    }
}
