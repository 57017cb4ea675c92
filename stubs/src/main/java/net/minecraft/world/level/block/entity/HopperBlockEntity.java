// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ContainerOrHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * A hopper's five item slots, and the hopper helpers other blocks use to push items into
 * containers. (This stand-in's hopper holds items; it does not pull or push on its own.)
 */
public class HopperBlockEntity extends BaseContainerBlockEntity {
    public static final int SIZE = 5;

    public HopperBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityTypes.HOPPER, pos, state, SIZE);
    }

    /**
     * Puts as much of the stack as the target container accepts into it, slot by slot: into an
     * empty slot up to the container's limit, or onto a stack of the same item. Returns what is
     * left; the target is marked changed when something went in.
     */
    public static ItemStack addItem(Container source, Container destination, ItemStack stack, Direction side) {
        ItemStack remaining = stack.copy();
        boolean moved = false;
        for (int slot = 0; slot < destination.getContainerSize() && !remaining.isEmpty(); slot++) {
            if (!destination.canPlaceItem(slot, remaining)) {
                continue;
            }
            ItemStack existing = destination.getItem(slot);
            int limit = destination.getMaxStackSize(remaining);
            if (existing.isEmpty()) {
                int count = Math.min(remaining.getCount(), limit);
                destination.setItem(slot, remaining.split(count));
                moved = true;
            } else if (ItemStack.isSameItemSameComponents(existing, remaining) && existing.getCount() < limit) {
                int count = Math.min(remaining.getCount(), limit - existing.getCount());
                existing.grow(count);
                remaining.shrink(count);
                moved = true;
            }
        }
        if (moved) {
            destination.setChanged();
        }
        return remaining.isEmpty() ? ItemStack.EMPTY : remaining;
    }

    /**
     * What a hopper would push into at pos from the given side: the block entity there when it is
     * a container, else the block's item capability for that side, else nothing.
     */
    public static ContainerOrHandler getContainerOrHandlerAt(Level level, BlockPos pos, Direction side) {
        if (level.getBlockEntity(pos) instanceof Container container) {
            return new ContainerOrHandler(container, null);
        }
        ResourceHandler<ItemResource> handler = level.getCapability(Capabilities.Item.BLOCK, pos, side);
        return handler == null ? ContainerOrHandler.EMPTY : new ContainerOrHandler(null, handler);
    }
}
