package dev.bridelor.mods.tubes.client.model;

import com.mojang.serialization.MapCodec;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelDebugName;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.DynamicBlockStateModel;
import net.neoforged.neoforge.client.model.block.CustomUnbakedBlockStateModel;
import net.neoforged.neoforge.model.data.ModelData;
import net.neoforged.neoforge.model.data.ModelProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Unbaked block state model for the tube block, using dynamic submits.
 * <p>
 * The model is baked once. Per-tube state (shape index, tube mask, endpoint mask and
 * module colors) is read from the model data and carried in a TubeBlockModelPart, so
 * it is applied per render instead of being baked into the model.
 */
public record UnbakedTubeBlockStateModel() implements CustomUnbakedBlockStateModel {
    /**
     * Static codec for this model - it has no configurable parameters.
     */
    public static final MapCodec<UnbakedTubeBlockStateModel> CODEC = MapCodec.unit(UnbakedTubeBlockStateModel::new);

    /**
     * One debug name shared by every material lookup in this model, so all lookups from it report
     * under the same label.
     */
    private static final ModelDebugName DEBUG_NAME = () -> "tubes:tube";

    @Override
    public BlockStateModel bake(final ModelBaker baker) {
        // The three sprites are resolved and handed to TubeModelCache before any part is built.
        // initialize runs again every time bake is called.
        final TextureAtlasSprite chassisSprite = resolveSprite(baker, "tubes:block/chassis");
        final TextureAtlasSprite couplingSprite = resolveSprite(baker, "tubes:block/coupling");
        final TextureAtlasSprite edgeSprite = resolveSprite(baker, "tubes:block/edge");
        TubeModelCache.initialize(chassisSprite, couplingSprite, edgeSprite);

        // Break particles use the same chassis texture as the chassis sprite.
        final Material.Baked particleMaterial = baker.materials().get(new Material(Identifier.parse("tubes:block/chassis")), DEBUG_NAME);

        // Base model keeps all shape indices stable and lets per-tube visual state be
        // resolved at submit time via TubeBlockModelPart.
        final TubeBlockModelPart[] patterns = new TubeBlockModelPart[64];
        // One part per shape index 0 to 63, the same range clampShapeIndex enforces. Each part
        // starts with zero masks and no module colors.
        for (int i = 0; i < 64; i++) {
            patterns[i] = new TubeBlockModelPart(i, 0, 0, null);
        }

        return new TubeDynamicBlockStateModel(patterns, particleMaterial);
    }

    @Override
    public void resolveDependencies(final ResolvableModel.Resolver resolver) {
        // Declares tubes:block/tube as a dependency so the resolver loads it together with this
        // model.
        resolver.markDependency(Identifier.parse("tubes:block/tube"));
    }

    private static TextureAtlasSprite resolveSprite(final ModelBaker baker, final String texture) {
        return baker.materials().get(new Material(Identifier.parse(texture)), DEBUG_NAME).sprite();
    }

    /**
     * The model's codec for serialization.
     *
     * @return Codec for this model
     */
    public MapCodec<? extends CustomUnbakedBlockStateModel> codec() {
        return CODEC;
    }

    /**
     * Dynamic block state model for the tube.
     * <p>
     * This does not generate or look up baked quads itself. Instead it queues a
     * dynamic model part carrying the current tube state.
     *
     * @param patterns Pre-built parts indexed by tube-shape index
     * @param particle Particle texture material (used for break particles)
     */
    public record TubeDynamicBlockStateModel(TubeBlockModelPart[] patterns, Material.Baked particle) implements DynamicBlockStateModel {

        /**
         * Builds a new part from the block's model data on every call. Missing integer properties
         * become 0 and missing colors stay null.
         */
        @Override
        public void collectParts(final BlockAndTintGetter level, final BlockPos pos, final BlockState state, final RandomSource random, final List<BlockStateModelPart> parts) {
            // Queue a dynamic part that carries this tube's current structural state.
            final var modelData = level.getModelData(pos);

            // Extract model properties with sensible defaults
            final int shapeIndex = clampShapeIndex(getModelInt(modelData, TubeModelProperty.SHAPE_INDEX));
            final int tubeMask = getModelInt(modelData, TubeModelProperty.TUBE_MASK);
            final int endpointMask = getModelInt(modelData, TubeModelProperty.ENDPOINT_MASK);
            // May be null; the part receives it unchanged.
            final Map<Direction, int[]> moduleColors = modelData.get(TubeModelProperty.MODULE_COLORS);

            parts.add(new TubeBlockModelPart(shapeIndex, tubeMask, endpointMask, moduleColors));
        }

        /**
         * Must read the same properties as collectParts, with the same defaults and clamping. If
         * an input that changes the part is left out of the key, tubes that look different would
         * share cached geometry.
         */
        @Override
        public Object createGeometryKey(final BlockAndTintGetter level, final BlockPos pos, final BlockState state, final RandomSource random) {
            // The key covers all tube state that affects the generated geometry.
            final var modelData = level.getModelData(pos);
            final int shapeIndex = clampShapeIndex(getModelInt(modelData, TubeModelProperty.SHAPE_INDEX));
            final int tubeMask = getModelInt(modelData, TubeModelProperty.TUBE_MASK);
            final int endpointMask = getModelInt(modelData, TubeModelProperty.ENDPOINT_MASK);
            final Map<Direction, int[]> moduleColors = modelData.get(TubeModelProperty.MODULE_COLORS);
            // Module colors enter the key only as the single int from computeColorHash.
            final int colorHash = computeColorHash(moduleColors);
            return new GeometryKey(state, shapeIndex, tubeMask, endpointMask, colorHash);
        }

        @Override
        public Material.Baked particleMaterial() {
            return particle;
        }

        @Override
        public int materialFlags() {
            return 0;
        }
    }

    /**
     * Extract an int from ModelData, returning 0 if not present.
     *
     * @param modelData The ModelData container
     * @param property  The property key
     * @return The integer value or 0
     */
    private static int getModelInt(final ModelData modelData, final ModelProperty<Integer> property) {
        Integer value = modelData.get(property);
        // An absent property reads as 0. For the masks that means no bits set; for the shape index
        // it means shape 0.
        return value != null ? value : 0;
    }

    /**
     * Clamp shape index to valid range 0-63.
     *
     * @param shapeIndex The raw shape index
     * @return Clamped value in range [0, 63]
     */
    private static int clampShapeIndex(final int shapeIndex) {
        // Out-of-range values are pinned rather than rejected: -5 becomes 0 and 70 becomes 63.
        return Math.max(0, Math.min(63, shapeIndex));
    }

    /**
     * Compute a hash of color values for cache key.
     * <p>
     * Includes all sides and all active color slots so changes in available modules
     * cause cache misses and regeneration.
     *
     * @param moduleColors Map of side -> color array, or null
     * @return A hash value representing the effective color state
     */
    private static int computeColorHash(final @Nullable Map<Direction, int[]> moduleColors) {
        // A null map and an empty map both hash to 0, so they give equal keys.
        if (moduleColors == null || moduleColors.isEmpty()) {
            return 0;
        }

        // Walks Direction.values() in fixed enum order, so the result does not depend on the map's
        // iteration order. A side with no entry adds 0.
        int hash = 1;
        for (final Direction dir : Direction.values()) {
            final int[] colors = moduleColors.get(dir);
            hash = 31 * hash + (colors != null ? Arrays.hashCode(colors) : 0);
        }
        return hash;
    }

    /**
     * Immutable key describing the tube-state inputs that affect geometry/submission.
     *
     * @param state The current block state
     * @param shapeIndex The cached tube shape index
     * @param tubeMask Neighboring tube-connection mask
     * @param endpointMask Endpoint-coupling mask
     * @param colorHash Hash of visible module colors/state
     */
    private record GeometryKey(
            BlockState state,
            int shapeIndex,
            int tubeMask,
            int endpointMask,
            int colorHash
    ) {
    }
}
