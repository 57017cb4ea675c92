/*
 * A block state model part that holds a tube's connection, tube and endpoint direction masks, plus
 * optional per-face module colors, and builds its quads on request. getQuads takes the base
 * geometry from the shared helper in TubeModelCache, or falls back to the pre-built per-shape list
 * when there is no helper. It then adds a colored coupling ring on each face that is both
 * connected and an endpoint.
 */
package dev.bridelor.mods.tubes.client.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public record TubeBlockModelPart(
    int shapeIndex,
    int tubeMask,
    int endpointMask,
    @Nullable Map<Direction, int[]> moduleColors
) implements BlockStateModelPart {

    @Override
    public List<BakedQuad> getQuads(@Nullable Direction direction) {
        // All geometry is returned for the unculled (null) direction; requests for a specific face
        // get an empty list.
        if (direction != null) {
            return List.of();
        }

        TubeBakedModelHelper helper = TubeModelCache.getHelper();
        List<BakedQuad> baseQuads = helper != null
            ? helper.generateBaseQuads(shapeIndex, tubeMask, endpointMask)
            : TubeModelCache.getQuads(shapeIndex);
        // With no endpoints, or an empty base list because the cache was not initialized, the
        // cached list is returned without copying.
        if (baseQuads.isEmpty() || endpointMask == 0) {
            return baseQuads;
        }

        // Without a helper, the coupling ring borrows the sprite of the first base quad.
        TextureAtlasSprite couplingSprite = helper != null
            ? helper.getCouplingSprite()
            : baseQuads.getFirst().materialInfo().sprite();
        List<BakedQuad> quads = new ArrayList<>(baseQuads.size() + 8);
        quads.addAll(baseQuads);

        for (Direction dir : Direction.values()) {
            int bit = 1 << dir.ordinal();
            // A ring needs both bits. Example: endpointMask 0b11 with shapeIndex 0b01 adds a ring
            // only for ordinal 0, which is DOWN.
            if ((endpointMask & bit) != 0 && (shapeIndex & bit) != 0) {
                // Null colors are passed on when there is no color map or no entry for that face.
                int[] colors = moduleColors != null ? moduleColors.get(dir) : null;
                quads.addAll(TubeQuadBuilder.buildColoredCouplingRing(dir, couplingSprite, colors));
            }
        }
        return quads;
    }

    @Override
    public boolean useAmbientOcclusion() {
        return true;
    }

    @Override
    public Material.Baked particleMaterial() {
        // The particle sprite comes first from the pre-built pattern list, then from the helper's
        // coupling sprite.
        List<BakedQuad> quads = TubeModelCache.getQuads(shapeIndex);
        if (!quads.isEmpty()) {
            var info = quads.getFirst().materialInfo();
            return new Material.Baked(info.sprite(), false);
        }
        TubeBakedModelHelper helper = TubeModelCache.getHelper();
        if (helper != null) {
            return new Material.Baked(helper.getCouplingSprite(), false);
        }
        return null;
    }

    @Override
    public int materialFlags() {
        return 0;
    }

    @Override
    @Nullable
    public Map<Direction, int[]> moduleColors() {
        return moduleColors;
    }
}
