// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Fills a BlockModelRenderState with a block state's model parts, outside any level. */
public class BlockModelResolver {
    private final ModelManager models;

    public BlockModelResolver(ModelManager models) {
        this.models = models;
    }

    public void update(BlockModelRenderState renderState, BlockState state, BlockDisplayContext context) {
        renderState.state = state;
        renderState.parts.clear();
        if (!state.isAir()) {
            models.getBlockModel(state).collectParts(BlockAndTintGetter.EMPTY, BlockPos.ZERO, state, RandomSource.create(42L), renderState.parts);
        }
    }
}
