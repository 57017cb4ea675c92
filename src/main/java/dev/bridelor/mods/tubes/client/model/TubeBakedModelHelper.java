package dev.bridelor.mods.tubes.client.model;

import dev.bridelor.mods.tubes.block.TubeBlockEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

/**
 * Helper class for generating procedural geometry for tube models.
 * Provides utilities for building the core, extensions and coupling rings.
 */
public class TubeBakedModelHelper {

    /** The chassis sprite used for the core and extension faces. */
    private final TextureAtlasSprite chassisSprite;

    /** The coupling sprite used for endpoint coupling rings. */
    private final TextureAtlasSprite couplingSprite;

    /** The chassis edge sprite used for edge faces. */
    private final TextureAtlasSprite edgeSprite;

    /** Cache of generated quads by shape index. */
    private final Map<Integer, List<BakedQuad>> baseQuadCache = new ConcurrentHashMap<>();
    private final Map<Integer, List<BakedQuad>> maskedBaseQuadCache = new ConcurrentHashMap<>();

    /**
     * Creates a new TubeBakedModelHelper.
     *
     * @param chassisSprite the chassis sprite
     * @param couplingSprite the coupling sprite
     * @param edgeSprite the chassis edge sprite
     */
    public TubeBakedModelHelper(TextureAtlasSprite chassisSprite, TextureAtlasSprite couplingSprite, TextureAtlasSprite edgeSprite) {
        this.chassisSprite = chassisSprite;
        this.couplingSprite = couplingSprite;
        this.edgeSprite = edgeSprite;
    }

    /**
     * Generates all quads for a given shape index.
     *
     * @param shapeIndex the 6-bit shape index
     * @param entity the tube block entity for connection types, or null
     * @return list of quads for this shape
     */
    public List<BakedQuad> generateQuads(int shapeIndex, TubeBlockEntity entity) {
        // Copy the cached list, because coupling rings are appended below and must not leak into
        // the cache. The cached base uses zero masks, so no arm ends are culled.
        List<BakedQuad> quads = new ArrayList<>(baseQuadCache.computeIfAbsent(shapeIndex, k -> buildQuads(k, 0, 0)));

        if (entity != null) {
            for (Direction dir : Direction.values()) {
                // Only faces that are both connected in the shape and of type ENDPOINT get a
                // coupling ring.
                if (isBitSet(shapeIndex, dir) && entity.getConnectionType(dir) == ConnectionType.ENDPOINT) {
                    quads.addAll(TubeQuadBuilder.buildCouplingRing(dir, couplingSprite));
                }
            }
        }

        return quads;
    }

    public List<BakedQuad> generateBaseQuads(int shapeIndex, int tubeMask, int endpointMask) {
        // Pack the three 6-bit masks into one cache key
        int key = shapeIndex | (tubeMask << 6) | (endpointMask << 12);
        // The cached list itself is returned, so callers must not modify it.
        return maskedBaseQuadCache.computeIfAbsent(key, k -> buildQuads(shapeIndex, tubeMask, endpointMask));
    }

    private List<BakedQuad> buildQuads(int shapeIndex, int tubeMask, int endpointMask) {
        // Each core face that has an arm leaving it is covered by that arm and is culled.
        Set<Direction> cullCoreFaces = getCulledFaces(shapeIndex);

        List<BakedQuad> quads = new ArrayList<>();
        quads.addAll(TubeQuadBuilder.buildCoreQuads(chassisSprite, cullCoreFaces));
        quads.addAll(TubeQuadBuilder.buildCoreEdgeQuads(edgeSprite, cullCoreFaces));

        for (Direction dir : Direction.values()) {
            if (isBitSet(shapeIndex, dir)) {
                // The outer end of an arm is hidden when the neighbour is a tube or an endpoint.
                // Mask bits for faces without an arm have no effect.
                boolean cullOuter = isBitSet(tubeMask, dir) || isBitSet(endpointMask, dir);
                quads.addAll(TubeQuadBuilder.buildExtensionQuads(dir, chassisSprite, cullOuter));
                quads.addAll(TubeQuadBuilder.buildExtensionEdgeQuads(dir, edgeSprite, cullOuter));
            }
        }

        return quads;
    }

    /**
     * Gets the set of faces that should be culled on the core because they have connections.
     *
     * @param shapeIndex the 6-bit shape index
     * @return set of directions that have connections
     */
    private Set<Direction> getCulledFaces(int shapeIndex) {
        Set<Direction> faces = EnumSet.noneOf(Direction.class);

        for (Direction dir : Direction.values()) {
            if (isBitSet(shapeIndex, dir)) {
                faces.add(dir);
            }
        }

        return faces;
    }

    private boolean isBitSet(int mask, Direction dir) {
        // Bits follow Direction.ordinal: DOWN 0, UP 1, NORTH 2, SOUTH 3, WEST 4, EAST 5.
        return (mask & (1 << dir.ordinal())) != 0;
    }


    /**
     * Gets the coupling sprite reference.
     */
    public TextureAtlasSprite getCouplingSprite() {
        return couplingSprite;
    }

    /**
     * Clears all internal caches.
     */
    public void clearCaches() {
        baseQuadCache.clear();
        maskedBaseQuadCache.clear();
    }
}
