// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Something a block can offer, looked up with a context such as a side; filled in with the transfer API. */
public final class BlockCapability<T, C> {
    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        return null;
    }
}
