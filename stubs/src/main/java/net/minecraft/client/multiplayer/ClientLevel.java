// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

/** The client's copy of the world, kept up to date by the server. */
public class ClientLevel extends Level implements BlockAndTintGetter {
    public ClientLevel() {
        super(true, OVERWORLD);
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** A block change from the server. */
    public void applyBlockChange(BlockPos pos, BlockState state) {
        setBlock(pos, state, Block.UPDATE_CLIENTS);
    }

    /** A block entity update packet from the server. */
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        BlockEntity blockEntity = getBlockEntity(packet.pos());
        if (blockEntity != null) {
            blockEntity.onDataPacket(Connection.LOCAL, ValueInput.of(packet.tag(), registryAccess()));
        }
    }

    /** The data a client gets when it first sees a block entity. */
    public void handleUpdateTag(BlockPos pos, CompoundTag tag) {
        BlockEntity blockEntity = getBlockEntity(pos);
        if (blockEntity != null) {
            blockEntity.handleUpdateTag(ValueInput.of(tag, registryAccess()));
        }
    }
}
