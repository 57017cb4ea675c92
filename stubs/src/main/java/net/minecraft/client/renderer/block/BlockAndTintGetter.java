// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.model.data.ModelData;

/** What block models read around a block: states, block entities, light, and model data. */
public interface BlockAndTintGetter {
    /** Nothing around: air, no block entities, full light (models shown outside a level). */
    BlockAndTintGetter EMPTY = new BlockAndTintGetter() {
        @Override
        public BlockState getBlockState(BlockPos pos) {
            return Blocks.AIR.defaultBlockState();
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            return null;
        }

        @Override
        public int getBrightness(LightLayer layer, BlockPos pos) {
            return 15;
        }
    };

    BlockState getBlockState(BlockPos pos);

    BlockEntity getBlockEntity(BlockPos pos);

    int getBrightness(LightLayer layer, BlockPos pos);

    /** The model data of the block entity at pos, or EMPTY when there is none. */
    default ModelData getModelData(BlockPos pos) {
        BlockEntity blockEntity = getBlockEntity(pos);
        return blockEntity != null ? blockEntity.getModelData() : ModelData.EMPTY;
    }
}
