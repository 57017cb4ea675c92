package dev.bridelor.mods.tubes.client.model;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.client.model.quad.BakedColors;
import net.neoforged.neoforge.client.model.quad.BakedNormals;

import org.joml.Vector3f;

/**
 * Shared quad-building utilities for tube block baked models.
 * Produces raw BakedQuad geometry (pixel coordinates divided by 16)
 * used for core cubes, edge strips, extension arms, and coupling rings.
 */
public final class TubeQuadBuilder {

    /**
     * Core and arm share the 5..11 cross-section, so an arm's sides continue the core's sides
     * flush. The coupling ring's 5..11 opening fits the same square.
     */
    private static final float CORE_MIN = 5f, CORE_MAX = 11f;
    private static final float EXT_MIN = 5f, EXT_MAX = 11f;
    private static final float EDGE_WIDTH = 0.5f;
    /**
     * Strips sit 0.01 pixel (0.000625 block after scaling) outside the face they trim, so they
     * never share a plane with that face.
     */
    private static final float EDGE_EPSILON = 0.01f;
    private static final int WHITE = 0xFFFFFFFF;

    private TubeQuadBuilder() {}

    /**
     * Builds the 6 faces of the central core cube, skipping any in cullFaces.
     */
    public static List<BakedQuad> buildCoreQuads(TextureAtlasSprite sprite, Set<Direction> cullFaces) {
        List<BakedQuad> quads = new ArrayList<>();
        for (Direction dir : Direction.values()) {
            // cullFaces must not be null. A direction in it loses both its face here and its edge
            // strips in buildCoreEdgeQuads.
            if (!cullFaces.contains(dir)) {
                quads.add(createCubeFace(CORE_MIN, CORE_MIN, CORE_MIN,
                        CORE_MAX, CORE_MAX, CORE_MAX, dir, sprite, WHITE));
            }
        }
        return quads;
    }

    /**
     * Builds edge strip quads for each non-culled face of the core cube. Culled faces
     * are treated as internal edges and get no strip.
     */
    public static List<BakedQuad> buildCoreEdgeQuads(TextureAtlasSprite edgeSprite, Set<Direction> cullFaces) {
        List<BakedQuad> quads = new ArrayList<>();
        for (Direction face : Direction.values()) {
            // The same set also decides the edges. A side next to a culled face gets no strip on
            // that shared edge.
            if (!cullFaces.contains(face)) {
                quads.addAll(buildFaceEdgeQuads(
                        CORE_MIN, CORE_MIN, CORE_MIN,
                        CORE_MAX, CORE_MAX, CORE_MAX,
                        face, edgeSprite, cullFaces));
            }
        }
        return quads;
    }

    /**
     * Builds the faces of an extension arm in the given direction (no edge trim).
     * The inner face is always skipped; the outer face is skipped when cullOuter is set.
     */
    public static List<BakedQuad> buildExtensionQuads(Direction direction, TextureAtlasSprite sprite, boolean cullOuter) {
        float[] b = getExtensionBounds(direction);
        List<BakedQuad> quads = new ArrayList<>();
        for (Direction face : Direction.values()) {
            // This face lies on the core's face plane (5 or 11), where the arm joins the core, so
            // it is never emitted.
            if (face == direction.getOpposite()) continue;
            if (cullOuter && face == direction) continue;
            quads.add(createCubeFace(b[0], b[1], b[2], b[3], b[4], b[5], face, sprite, WHITE));
        }
        return quads;
    }

    /**
     * Builds edge strip quads for the visible faces of an extension arm.
     */
    public static List<BakedQuad> buildExtensionEdgeQuads(Direction direction, TextureAtlasSprite edgeSprite, boolean cullOuter) {
        float[] b = getExtensionBounds(direction);
        // The core joint, and the outer cap when culled, count as internal edges, so no border is
        // drawn along them. The faces skipped below mirror buildExtensionQuads, so strips are only
        // made for faces that are drawn.
        Set<Direction> internalEdges = EnumSet.of(direction.getOpposite());
        if (cullOuter) internalEdges.add(direction);
        List<BakedQuad> quads = new ArrayList<>();
        for (Direction face : Direction.values()) {
            if (face == direction.getOpposite()) continue;
            if (cullOuter && face == direction) continue;
            quads.addAll(buildFaceEdgeQuads(
                    b[0], b[1], b[2], b[3], b[4], b[5],
                    face, edgeSprite, internalEdges));
        }
        return quads;
    }

    /**
     * Builds an uncoloured coupling ring on the given cap face.
     */
    public static List<BakedQuad> buildCouplingRing(Direction direction, TextureAtlasSprite sprite) {
        // A null colour array makes every bar untinted.
        return buildColoredCouplingRing(direction, sprite, null);
    }

    /**
     * Builds a coupling ring on the given cap face, optionally with colour stripes.
     * When {@code colors} is non-null and non-empty, the ring's 2 long bars are divided into
     * segments, one per colour; the 2 short side bars take the first and last colour.
     *
     * @param colors array of ARGB colors to stripe across the ring, or null/empty for uncolored ring
     */
    public static List<BakedQuad> buildColoredCouplingRing(Direction direction, TextureAtlasSprite sprite, int[] colors) {
        // The ring is a 1-pixel frame around the 6×6 arm opening, with outer edge 4..12 and inner
        // edge 5..11.
        float outerMin = 4f, outerMax = 12f;
        float innerMin = 5f, innerMax = 11f;

        // An empty array is handled like null, so colors[0] is only read when at least one colour
        // exists.
        boolean hasColors = colors != null && colors.length > 0;
        List<BakedQuad> quads = new ArrayList<>();

        switch (direction.getAxis()) {
            case Y -> {
                // DOWN puts the ring in the bottom layer y 0..1. UP puts it in y 15..16.
                float y = direction == Direction.DOWN ? 0f : 15f;
                float thickness = 1f;
                float yMin = y, yMax = yMin + thickness;

                // two long bars spanning the full outer width
                addRingBars(quads, colors, hasColors, outerMin, outerMax,
                        (sMin, sMax, c) -> boxQuads(sMin, yMin, innerMax, sMax, yMax, outerMax, sprite, c),
                        (sMin, sMax, c) -> boxQuads(sMin, yMin, outerMin, sMax, yMax, innerMin, sprite, c));
                // two short side bars between the long bars
                int leftColor = hasColors ? colors[0] : WHITE;
                int rightColor = hasColors ? colors[colors.length - 1] : WHITE;
                quads.addAll(boxQuads(outerMin, yMin, innerMin, innerMin, yMax, innerMax, sprite, leftColor));
                quads.addAll(boxQuads(innerMax, yMin, innerMin, outerMax, yMax, innerMax, sprite, rightColor));
            }
            case Z -> {
                float z = direction == Direction.NORTH ? 0f : 15f;
                float thickness = 1f;
                float zMin = z, zMax = zMin + thickness;

                // two long bars spanning the full outer width
                addRingBars(quads, colors, hasColors, outerMin, outerMax,
                        (sMin, sMax, c) -> boxQuads(sMin, innerMax, zMin, sMax, outerMax, zMax, sprite, c),
                        (sMin, sMax, c) -> boxQuads(sMin, outerMin, zMin, sMax, innerMin, zMax, sprite, c));
                // two short side bars between the long bars
                int leftColor = hasColors ? colors[0] : WHITE;
                int rightColor = hasColors ? colors[colors.length - 1] : WHITE;
                quads.addAll(boxQuads(outerMin, innerMin, zMin, innerMin, innerMax, zMax, sprite, leftColor));
                quads.addAll(boxQuads(innerMax, innerMin, zMin, outerMax, innerMax, zMax, sprite, rightColor));
            }
            case X -> {
                float x = direction == Direction.WEST ? 0f : 15f;
                float thickness = 1f;
                float xMin = x, xMax = xMin + thickness;

                // two long bars spanning the full outer width
                addRingBars(quads, colors, hasColors, outerMin, outerMax,
                        (sMin, sMax, c) -> boxQuads(xMin, innerMax, sMin, xMax, outerMax, sMax, sprite, c),
                        (sMin, sMax, c) -> boxQuads(xMin, outerMin, sMin, xMax, innerMin, sMax, sprite, c));
                // two short side bars between the long bars
                int leftColor = hasColors ? colors[0] : WHITE;
                int rightColor = hasColors ? colors[colors.length - 1] : WHITE;
                quads.addAll(boxQuads(xMin, innerMin, outerMin, xMax, innerMax, innerMin, sprite, leftColor));
                quads.addAll(boxQuads(xMin, innerMin, innerMax, xMax, innerMax, outerMax, sprite, rightColor));
            }
        }
        return quads;
    }

    /**
     * Functional interface for building quads for one segment of a ring bar.
     */
    @FunctionalInterface
    private interface SegmentBuilder {
        /**
         * sMin..sMax is the segment's span along the bar's long axis, in pixels. color is ARGB,
         * and WHITE means untinted.
         */
        List<BakedQuad> build(float sMin, float sMax, int color);
    }

    /**
     * Adds 2 striped or solid bars to the ring quads list.
     */
    private static void addRingBars(List<BakedQuad> quads, int[] colors, boolean hasColors,
                                    float barMin, float barMax,
                                    SegmentBuilder bar1, SegmentBuilder bar2) {
        if (hasColors) {
            addStripedBar(quads, colors, barMin, barMax, bar1);
            addStripedBar(quads, colors, barMin, barMax, bar2);
        } else {
            // Without colours, each long bar is a single untinted box over the full 4..12 span.
            quads.addAll(bar1.build(barMin, barMax, WHITE));
            quads.addAll(bar2.build(barMin, barMax, WHITE));
        }
    }

    /**
     * Adds a striped bar with one equal-length segment per colour.
     */
    private static void addStripedBar(List<BakedQuad> quads, int[] colors, float barMin, float barMax,
                                      SegmentBuilder builder) {
        float length = barMax - barMin;
        // This is only called when colors is non-empty. Segments follow array order from barMin to
        // barMax.
        int segs = colors.length;
        for (int i = 0; i < segs; i++) {
            // Example: 3 colours over 4..12 give the segments 4..6.667, 6.667..9.333 and
            // 9.333..12.
            float s0 = barMin + length * i / segs;
            float s1 = barMin + length * (i + 1) / segs;
            quads.addAll(builder.build(s0, s1, colors[i]));
        }
    }

    // --- Extension arm helpers ---

    /** Returns [minX, minY, minZ, maxX, maxY, maxZ] for an extension arm in the given direction. */
    private static float[] getExtensionBounds(Direction direction) {
        return switch (direction) {
            // Each arm runs from the block boundary (0 or 16) to the core face (5 or 11). DOWN
            // gives x 5..11, y 0..5, z 5..11.
            case DOWN  -> new float[]{EXT_MIN, 0,      EXT_MIN, EXT_MAX, CORE_MIN, EXT_MAX};
            case UP    -> new float[]{EXT_MIN, CORE_MAX, EXT_MIN, EXT_MAX, 16,     EXT_MAX};
            case NORTH -> new float[]{EXT_MIN, EXT_MIN, 0,      EXT_MAX, EXT_MAX, CORE_MIN};
            case SOUTH -> new float[]{EXT_MIN, EXT_MIN, CORE_MAX, EXT_MAX, EXT_MAX, 16};
            case WEST  -> new float[]{0,       EXT_MIN, EXT_MIN, CORE_MIN, EXT_MAX, EXT_MAX};
            case EAST  -> new float[]{CORE_MAX, EXT_MIN, EXT_MIN, 16,      EXT_MAX, EXT_MAX};
        };
    }

    // --- Edge strip helpers ---

    /**
     * Builds edge strip quads for one face of a cube. Edges whose neighbouring direction is
     * in internalEdges get no strip; corners between two internal edges are filled instead.
     */
    private static List<BakedQuad> buildFaceEdgeQuads(
            float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
            Direction face, TextureAtlasSprite sprite, Set<Direction> internalEdges) {

        float w = EDGE_WIDTH, eps = EDGE_EPSILON;
        float fPlane; // plane coordinate offset for the face
        float primMin, primMax, secMin, secMax;

        Direction primA, primB, secA, secB;

        switch (face) {
            case DOWN -> {
                primA = Direction.WEST; primB = Direction.EAST;
                secA = Direction.NORTH; secB = Direction.SOUTH;
                fPlane = minY - eps;
                primMin = minX; primMax = maxX;
                secMin = minZ; secMax = maxZ;
            }
            case UP -> {
                primA = Direction.WEST; primB = Direction.EAST;
                secA = Direction.NORTH; secB = Direction.SOUTH;
                fPlane = maxY + eps;
                primMin = minX; primMax = maxX;
                secMin = minZ; secMax = maxZ;
            }
            case NORTH -> {
                primA = Direction.WEST; primB = Direction.EAST;
                secA = Direction.DOWN; secB = Direction.UP;
                fPlane = minZ - eps;
                primMin = minX; primMax = maxX;
                secMin = minY; secMax = maxY;
            }
            case SOUTH -> {
                primA = Direction.WEST; primB = Direction.EAST;
                secA = Direction.DOWN; secB = Direction.UP;
                fPlane = maxZ + eps;
                primMin = minX; primMax = maxX;
                secMin = minY; secMax = maxY;
            }
            case WEST -> {
                primA = Direction.NORTH; primB = Direction.SOUTH;
                secA = Direction.DOWN; secB = Direction.UP;
                fPlane = minX - eps;
                primMin = minZ; primMax = maxZ;
                secMin = minY; secMax = maxY;
            }
            case EAST -> {
                primA = Direction.NORTH; primB = Direction.SOUTH;
                secA = Direction.DOWN; secB = Direction.UP;
                fPlane = maxX + eps;
                primMin = minZ; primMax = maxZ;
                secMin = minY; secMax = maxY;
            }
            // All six directions are handled above. Java needs this branch so the locals are
            // definitely assigned after the switch.
            default -> throw new IllegalArgumentException("Invalid face: " + face);
        }

        boolean iPa = internalEdges.contains(primA);
        boolean iPb = internalEdges.contains(primB);
        boolean iSa = internalEdges.contains(secA);
        boolean iSb = internalEdges.contains(secB);

        List<BakedQuad> quads = new ArrayList<>(8);

        // 2 primary-axis strips (full secondary span)
        if (!iPa) quads.add(createEdgeStrip(face, fPlane,
                primMin, primMin + w, secMin, secMax, sprite));
        if (!iPb) quads.add(createEdgeStrip(face, fPlane,
                primMax - w, primMax, secMin, secMax, sprite));

        // 2 secondary-axis strips (trimmed primary span)
        float trimMin = iPa ? primMin : primMin + w;
        float trimMax = iPb ? primMax : primMax - w;
        if (!iSa) quads.add(createEdgeStrip(face, fPlane,
                trimMin, trimMax, secMin, secMin + w, sprite));
        if (!iSb) quads.add(createEdgeStrip(face, fPlane,
                trimMin, trimMax, secMax - w, secMax, sprite));

        // 4 corner fills
        if (iPa && iSa) quads.add(createEdgeStrip(face, fPlane,
                primMin, primMin + w, secMin, secMin + w, sprite));
        if (iPa && iSb) quads.add(createEdgeStrip(face, fPlane,
                primMin, primMin + w, secMax - w, secMax, sprite));
        if (iPb && iSa) quads.add(createEdgeStrip(face, fPlane,
                primMax - w, primMax, secMin, secMin + w, sprite));
        if (iPb && iSb) quads.add(createEdgeStrip(face, fPlane,
                primMax - w, primMax, secMax - w, secMax, sprite));

        return quads;
    }

    /**
     * Creates a flat quad for the given face direction.
     * Used for edge-strip geometry that lies in one of the three perpendicular planes.
     */
    private static BakedQuad createEdgeStrip(Direction face, float fixedCoord,
                                              float pMin, float pMax, float sMin, float sMax,
                                              TextureAtlasSprite sprite) {
        return switch (face) {
            case DOWN, UP -> createFlatQuad(pMin, fixedCoord, sMin, pMax, fixedCoord, sMax, face, sprite);
            case NORTH, SOUTH -> createFlatQuad(pMin, sMin, fixedCoord, pMax, sMax, fixedCoord, face, sprite);
            case WEST, EAST -> createFlatQuad(fixedCoord, sMin, pMin, fixedCoord, sMax, pMax, face, sprite);
        };
    }

    // --- Low-level quad creation ---

    /** Creates the 6 faces of a box with the given colour. */
    private static List<BakedQuad> boxQuads(float x0, float y0, float z0, float x1, float y1, float z1,
                                            TextureAtlasSprite sprite, int argb) {
        List<BakedQuad> q = new ArrayList<>(6);
        for (Direction face : Direction.values()) {
            q.add(createCubeFace(x0, y0, z0, x1, y1, z1, face, sprite, argb));
        }
        return q;
    }

    /** Creates a single flat quad with full sprite UV mapping. */
    private static BakedQuad createFlatQuad(float x1, float y1, float z1, float x2, float y2, float z2,
                                            Direction face, TextureAtlasSprite sprite) {
        // Every strip maps the whole sprite, however thin the strip is.
        return createCubeFaceFullUV(x1, y1, z1, x2, y2, z2, face, sprite, WHITE);
    }

    /**
     * Creates a single cube face quad with position-dependent UV mapping.
     * Uses getUForVertex/getVForVertex for proportional UVs (suitable for core cubes).
     */
    private static BakedQuad createCubeFace(float minX, float minY, float minZ,
                                            float maxX, float maxY, float maxZ,
                                            Direction face, TextureAtlasSprite sprite, int argb) {
        Vector3f[] verts = getFaceVertices(face, minX, minY, minZ, maxX, maxY, maxZ);
        // UVs come from the vertex position, so a face shows the matching part of the sprite. x =
        // 5 on a 16-pixel face gives u0 + 0.3125·(u1 − u0), and x 5..11 samples the middle 6/16 of
        // the sprite.
        return createQuad(verts, face, sprite, argb,
                getUForVertex(face, sprite, verts[0]), getVForVertex(face, sprite, verts[0]),
                getUForVertex(face, sprite, verts[1]), getVForVertex(face, sprite, verts[1]),
                getUForVertex(face, sprite, verts[2]), getVForVertex(face, sprite, verts[2]),
                getUForVertex(face, sprite, verts[3]), getVForVertex(face, sprite, verts[3]));
    }

    /**
     * Creates a single cube face quad with full sprite UV mapping (all vertices at sprite corners).
     * Used for edge strips.
     */
    private static BakedQuad createCubeFaceFullUV(float minX, float minY, float minZ,
                                                  float maxX, float maxY, float maxZ,
                                                  Direction face, TextureAtlasSprite sprite, int argb) {
        Vector3f[] verts = getFaceVertices(face, minX, minY, minZ, maxX, maxY, maxZ);
        return createQuad(verts, face, sprite, argb,
                sprite.getU0(), sprite.getV0(),
                sprite.getU1(), sprite.getV0(),
                sprite.getU1(), sprite.getV1(),
                sprite.getU0(), sprite.getV1());
    }

    /** Returns the 4 corner vertices of the given face. */
    private static Vector3f[] getFaceVertices(Direction face,
                                              float minX, float minY, float minZ,
                                              float maxX, float maxY, float maxZ) {
        // The order of corners sets each face's winding. createCubeFaceFullUV pairs UV corners
        // with vertices by index, so reordering here can turn a face away from the viewer or
        // rotate its texture.
        return switch (face) {
            case DOWN -> new Vector3f[]{
                    new Vector3f(minX, minY, minZ), new Vector3f(maxX, minY, minZ),
                    new Vector3f(maxX, minY, maxZ), new Vector3f(minX, minY, maxZ)
            };
            case UP -> new Vector3f[]{
                    new Vector3f(minX, maxY, minZ), new Vector3f(minX, maxY, maxZ),
                    new Vector3f(maxX, maxY, maxZ), new Vector3f(maxX, maxY, minZ)
            };
            case NORTH -> new Vector3f[]{
                    new Vector3f(minX, minY, minZ), new Vector3f(minX, maxY, minZ),
                    new Vector3f(maxX, maxY, minZ), new Vector3f(maxX, minY, minZ)
            };
            case SOUTH -> new Vector3f[]{
                    new Vector3f(minX, minY, maxZ), new Vector3f(maxX, minY, maxZ),
                    new Vector3f(maxX, maxY, maxZ), new Vector3f(minX, maxY, maxZ)
            };
            case WEST -> new Vector3f[]{
                    new Vector3f(minX, minY, minZ), new Vector3f(minX, minY, maxZ),
                    new Vector3f(minX, maxY, maxZ), new Vector3f(minX, maxY, minZ)
            };
            case EAST -> new Vector3f[]{
                    new Vector3f(maxX, minY, minZ), new Vector3f(maxX, maxY, minZ),
                    new Vector3f(maxX, maxY, maxZ), new Vector3f(maxX, minY, maxZ)
            };
        };
    }

    /**
     * Assembles a BakedQuad from 4 vertices, atlas UV coordinates, and optional ARGB colour.
     * White quads are built without explicit colours.
     */
    private static BakedQuad createQuad(Vector3f[] verts, Direction face, TextureAtlasSprite sprite, int argb,
                                        float u1, float v1, float u2, float v2,
                                        float u3, float v3, float u4, float v4) {
        // Divide all vertices by 16 (model coordinate space: 0-16 → 0-1)
        for (Vector3f v : verts) {
            // UVs for createCubeFace are computed from these same vectors in pixel space before
            // this method runs, so this in-place scale must stay after all UV work. The caller's
            // array is changed: pixel 5 becomes 0.3125. Passing the same array in again would
            // scale it twice.
            v.div(16.0f);
        }

        var bakedMaterial = new Material.Baked(sprite, false);
        // The sprite's own transparency is carried into the material info, so a translucent sprite
        // keeps translucent quads.
        var materialInfo = BakedQuad.MaterialInfo.of(bakedMaterial, sprite.transparency(), -1, null, 0, true);

        long packedUV0 = UVPair.pack(u1, v1);
        long packedUV1 = UVPair.pack(u2, v2);
        long packedUV2 = UVPair.pack(u3, v3);
        long packedUV3 = UVPair.pack(u4, v4);

        // WHITE means "no tint". Such quads carry no colour data, so a stripe colour of exactly
        // 0xFFFFFFFF also gives an untinted quad.
        if (argb != WHITE) {
            return new BakedQuad(verts[0], verts[1], verts[2], verts[3],
                    packedUV0, packedUV1, packedUV2, packedUV3,
                    face, materialInfo, BakedNormals.UNSPECIFIED, BakedColors.of(argb));
        } else {
            return new BakedQuad(verts[0], verts[1], verts[2], verts[3],
                    packedUV0, packedUV1, packedUV2, packedUV3,
                    face, materialInfo);
        }
    }

    // --- UV helpers ---

    /** Maps a 0-16 pixel coordinate to sprite U in [u0, u1]. */
    private static float getUFromPixel(TextureAtlasSprite sprite, float pixelX) {
        float t = pixelX / 16.0f;
        // A position of 0 maps to u0 and 16 maps to u1. Values outside 0..16 would sample outside
        // the sprite.
        return sprite.getU0() + (sprite.getU1() - sprite.getU0()) * t;
    }

    /** Maps a 0-16 pixel coordinate to sprite V in [v0, v1]. */
    private static float getVFromPixel(TextureAtlasSprite sprite, float pixelY) {
        float t = pixelY / 16.0f;
        return sprite.getV0() + (sprite.getV1() - sprite.getV0()) * t;
    }

    /** Gets U coordinate for a vertex on the given face, based on its position within the face plane. */
    private static float getUForVertex(Direction face, TextureAtlasSprite sprite, Vector3f v) {
        return switch (face) {
            case DOWN, UP -> getUFromPixel(sprite, v.x);
            case NORTH, SOUTH -> getUFromPixel(sprite, v.x);
            case WEST, EAST -> getUFromPixel(sprite, v.z);
        };
    }

    /** Gets V coordinate for a vertex on the given face, based on its position within the face plane. */
    private static float getVForVertex(Direction face, TextureAtlasSprite sprite, Vector3f v) {
        return switch (face) {
            // On DOWN and UP faces, x gives U and z gives V.
            case DOWN, UP -> getVFromPixel(sprite, v.z);
            case NORTH, SOUTH -> getVFromPixel(sprite, v.y);
            // Side faces map y directly to V without flipping it.
            case WEST, EAST -> getVFromPixel(sprite, v.y);
        };
    }
}
