package dev.bridelor.mods.tubes.client.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;

/**
 * Manages the cache of procedural model quads for the tube block.
 * Pre-generates all 64 possible connection pattern combinations.
 */
public class TubeModelCache {

    /** Cache of generated quads by shape index (0-63). */
    private static final Map<Integer, List<BakedQuad>> PATTERN_CACHE = new ConcurrentHashMap<>();

    /** The current helper instance. */
    private static TubeBakedModelHelper currentHelper;

    /**
     * Creates a new helper from the given sprites and pre-generates quads for every shape index.
     *
     * @param chassisSprite the chassis sprite
     * @param couplingSprite the coupling sprite
     * @param edgeSprite the chassis edge sprite
     */
    public static void initialize(TextureAtlasSprite chassisSprite, TextureAtlasSprite couplingSprite,
                                  TextureAtlasSprite edgeSprite) {
        // Drop the old quads first so that sprites from a previous atlas do not survive a reload.
        PATTERN_CACHE.clear();
        currentHelper = new TubeBakedModelHelper(chassisSprite, couplingSprite, edgeSprite);
        // 64 = 2^6, one entry for each combination of the six face bits.
        for (int shapeIndex = 0; shapeIndex < 64; shapeIndex++) {
            // A null entity means no coupling rings are added. Each entry is a copy, separate from
            // the helper's own cache.
            List<BakedQuad> quads = currentHelper.generateQuads(shapeIndex, null);
            PATTERN_CACHE.put(shapeIndex, quads);
        }
    }

    /**
     * Gets the cached quads for the given shape index.
     *
     * @param shapeIndex the 6-bit shape index
     * @return the list of quads, or empty list if not cached
     */
    public static List<BakedQuad> getQuads(int shapeIndex) {
        // Indices outside 0–63, or any index before initialize, give an empty list.
        return PATTERN_CACHE.getOrDefault(shapeIndex, List.of());
    }

    /**
     * Gets the current helper instance.
     *
     * @return the helper, or null if cache not initialized
     */
    public static TubeBakedModelHelper getHelper() {
        return currentHelper;
    }

    /**
     * Clears the cache and resets the helper.
     */
    public static void clear() {
        PATTERN_CACHE.clear();
        resetHelper();
    }

    /**
     * Resets the helper instance and its internal caches.
     */
    private static void resetHelper() {
        // The null check lets clear() run before initialize has ever been called.
        if (currentHelper != null) {
            currentHelper.clearCaches();
            currentHelper = null;
        }
    }
}
