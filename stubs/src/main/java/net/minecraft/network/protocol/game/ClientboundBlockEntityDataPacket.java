// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A block entity's update data sent to clients. */
public record ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) {
    /** Takes the block entity's update tag now, as the server does when it sends the packet. */
    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos(), blockEntity.getUpdateTag(blockEntity.getLevel().registryAccess()));
    }
}
