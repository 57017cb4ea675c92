// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.client.model;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** A block model whose parts depend on the level (e.g. on model data); geometry with equal keys is shared. */
public interface DynamicBlockStateModel extends BlockStateModel {
    Object createGeometryKey(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random);
}
