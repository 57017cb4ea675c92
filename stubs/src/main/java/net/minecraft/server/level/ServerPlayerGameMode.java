// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** What a player does to blocks on the server: use them and break them. */
public final class ServerPlayerGameMode {
    private ServerPlayerGameMode() {
    }

    /**
     * A use on a block in the engine's order: the block's useItemOn, then useWithoutItem when the
     * hand is empty, then the held item's useOn.
     */
    public static InteractionResult useItemOn(ServerPlayer player, InteractionHand hand, BlockHitResult hit) {
        ServerLevel level = player.level();
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = level.getBlockState(hit.getBlockPos());
        InteractionResult result = state.getBlock().callUseItemOn(stack, state, level, hit.getBlockPos(), player, hand, hit);
        if (result.consumesAction()) {
            return result;
        }
        if (result == InteractionResult.TRY_WITH_EMPTY_HAND && stack.isEmpty()) {
            result = state.getBlock().callUseWithoutItem(state, level, hit.getBlockPos(), player, hit);
            if (result.consumesAction()) {
                return result;
            }
        }
        if (!stack.isEmpty()) {
            return stack.getItem().useOn(new UseOnContext(level, player, hand, hit));
        }
        return result;
    }

    /** A player breaks a block; outside creative the block drops its item. */
    public static boolean destroyBlock(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        state.getBlock().playerWillDestroy(level, pos, state, player);
        level.removeBlock(pos, false);
        if (!player.isCreative()) {
            Block.dropBlockItem(level, pos, state);
        }
        return true;
    }
}
