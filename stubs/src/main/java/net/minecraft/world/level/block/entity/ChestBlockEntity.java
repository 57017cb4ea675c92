// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A chest: 27 item slots. */
public class ChestBlockEntity extends BaseContainerBlockEntity {
    public static final int SIZE = 27;

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityTypes.CHEST, pos, state, SIZE);
    }
}
