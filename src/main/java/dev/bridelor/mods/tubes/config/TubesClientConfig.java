/*
 * Builds a NeoForge client config spec in a static initializer and exposes static getters that
 * read each value. It defines five rendering performance options nested under "client" and then
 * "performance". The shared BUILDER gets every define call before build(), so SPEC and the value
 * handles are usable only once the static block has finished. Each getter reads the value at the
 * moment it is called, so values loaded from the file later, or reloaded, are picked up.
 */
package dev.bridelor.mods.tubes.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client-side configuration settings for visual and rendering options
 */
public class TubesClientConfig {

    /**
     * Public and static, but only the static block below uses it; its push and pop calls must
     * balance before build() runs.
     */
    public static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec SPEC;

    // ========================================
    // Performance Settings
    // ========================================

    public static final ModConfigSpec.IntValue MAX_RENDER_DISTANCE;
    public static final ModConfigSpec.BooleanValue ENABLE_LOD;
    public static final ModConfigSpec.IntValue LOD_MEDIUM_DISTANCE;
    public static final ModConfigSpec.IntValue LOD_LOW_DISTANCE;
    public static final ModConfigSpec.BooleanValue USE_FRUSTUM_CULLING;

    static {
        // Opens the top-level section, so every key below is stored under client.performance in
        // the config file.
        BUILDER.comment("Client-side rendering and visual settings for Tubes mod").push("client");

        // Performance Settings
        BUILDER.comment("Performance optimization settings").push("performance");

        // defineInRange makes values outside 16 to 128 invalid; NeoForge corrects invalid entries
        // when it loads and validates the file.
        MAX_RENDER_DISTANCE = BUILDER
            .comment("Maximum distance (in blocks) to render in-flight transfers",
                    "Higher values show transfers further away but may impact FPS",
                    "Range: 16-128, Default: 64")
            .defineInRange("maxRenderDistance", 64, 16, 128);

        ENABLE_LOD = BUILDER
            .comment("Enable Level-of-Detail system for transfers",
                    "Renders simplified models at distance for better performance",
                    "Default: true")
            .define("enableLOD", true);

        // The two LOD thresholds are checked separately (8 to 64 and 16 to 128), and only their
        // defaults keep medium (16) below low (32).
        LOD_MEDIUM_DISTANCE = BUILDER
            .comment("Distance threshold for medium detail level (in blocks)",
                    "Transfers beyond this distance use simplified rendering",
                    "Range: 8-64, Default: 16")
            .defineInRange("lodMediumDistance", 16, 8, 64);

        LOD_LOW_DISTANCE = BUILDER
            .comment("Distance threshold for low detail level (in blocks)",
                    "Transfers beyond this distance use minimal rendering",
                    "Range: 16-128, Default: 32")
            .defineInRange("lodLowDistance", 32, 16, 128);

        USE_FRUSTUM_CULLING = BUILDER
            .comment("Only render transfers visible on screen",
                    "Improves performance when looking away from tube networks",
                    "Default: true")
            .define("useFrustumCulling", true);

        // Pops close sections in the reverse order of their pushes: first "performance", then
        // "client" on the next pop.
        BUILDER.pop(); // performance

        BUILDER.pop(); // client
        // build() runs after every value has been defined, so later code cannot add further keys
        // to SPEC.
        SPEC = BUILDER.build();
    }

    // ========================================
    // Helper Methods
    // ========================================

    public static int getMaxRenderDistance() {
        // Reads the loaded value on each call rather than caching it, so callers see a reloaded
        // config straight away.
        return MAX_RENDER_DISTANCE.get();
    }

    public static boolean isLODEnabled() {
        return ENABLE_LOD.get();
    }

    public static int getLODMediumDistance() {
        return LOD_MEDIUM_DISTANCE.get();
    }

    public static int getLODLowDistance() {
        return LOD_LOW_DISTANCE.get();
    }

    public static boolean useFrustumCulling() {
        return USE_FRUSTUM_CULLING.get();
    }
}
