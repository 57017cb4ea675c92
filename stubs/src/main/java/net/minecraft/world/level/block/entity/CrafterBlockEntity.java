// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * A crafter: a 3x3 grid of slots, any of which can be disabled. Items put in go one at a time
 * into the first enabled slot that has no emptier or smaller matching slot after it, so inserted
 * items spread over the grid. After a craft it shows CRAFTING for a few ticks.
 */
public class CrafterBlockEntity extends BaseContainerBlockEntity {
    public static final int CONTAINER_WIDTH = 3;
    public static final int CONTAINER_HEIGHT = 3;
    public static final int CONTAINER_SIZE = 9;

    private final boolean[] disabledSlots = new boolean[CONTAINER_SIZE];
    private int craftingTicksRemaining;

    public CrafterBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityTypes.CRAFTER, pos, state, CONTAINER_SIZE);
    }

    public boolean isSlotDisabled(int slot) {
        return slot >= 0 && slot < CONTAINER_SIZE && disabledSlots[slot];
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (isSlotDisabled(slot)) {
            return false;
        }
        ItemStack existing = getItem(slot);
        if (existing.isEmpty()) {
            return true;
        }
        int count = existing.getCount();
        return count < existing.getMaxStackSize() && !smallerStackExists(count, existing, slot);
    }

    /** Whether a later enabled slot is empty, or holds the same item with fewer of it. */
    private boolean smallerStackExists(int count, ItemStack stack, int slot) {
        for (int i = slot + 1; i < CONTAINER_SIZE; i++) {
            if (isSlotDisabled(i)) {
                continue;
            }
            ItemStack other = getItem(i);
            if (other.isEmpty() || other.getCount() < count && ItemStack.isSameItemSameComponents(other, stack)) {
                return true;
            }
        }
        return false;
    }

    public CraftingInput asCraftInput() {
        return CraftingInput.of(CONTAINER_WIDTH, CONTAINER_HEIGHT, getItems());
    }

    public void setCraftingTicksRemaining(int ticks) {
        this.craftingTicksRemaining = ticks;
    }

    /** Counts the crafting time down; when it runs out the block stops showing CRAFTING. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, CrafterBlockEntity crafter) {
        if (crafter.craftingTicksRemaining <= 0) {
            return;
        }
        crafter.craftingTicksRemaining--;
        if (crafter.craftingTicksRemaining == 0 && state.hasProperty(BlockStateProperties.CRAFTING)) {
            level.setBlock(pos, state.setValue(BlockStateProperties.CRAFTING, false), Block.UPDATE_ALL);
        }
    }

    @Override
    protected ResourceHandler<ItemResource> createItemHandler() {
        return new OneAtATimeHandler(this);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        int mask = 0;
        for (int i = 0; i < CONTAINER_SIZE; i++) {
            mask |= disabledSlots[i] ? 1 << i : 0;
        }
        output.putInt("disabled_slots", mask);
        output.putInt("crafting_ticks_remaining", craftingTicksRemaining);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        int mask = input.getIntOr("disabled_slots", 0);
        for (int i = 0; i < CONTAINER_SIZE; i++) {
            disabledSlots[i] = (mask & 1 << i) != 0;
        }
        craftingTicksRemaining = input.getIntOr("crafting_ticks_remaining", 0);
    }

    /** The crafter's item handler: it takes items one at a time, as a hopper feeds a crafter. */
    private static final class OneAtATimeHandler extends VanillaContainerWrapper {
        OneAtATimeHandler(CrafterBlockEntity crafter) {
            super(crafter);
        }

        @Override
        public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
            TransferPreconditions.check(resource, amount);
            int inserted = 0;
            while (inserted < amount && super.insert(index, resource, 1, transaction) == 1) {
                inserted++;
            }
            return inserted;
        }

        @Override
        public int insert(ItemResource resource, int amount, TransactionContext transaction) {
            TransferPreconditions.check(resource, amount);
            int inserted = 0;
            while (inserted < amount && insertOne(resource, transaction)) {
                inserted++;
            }
            return inserted;
        }

        private boolean insertOne(ItemResource resource, TransactionContext transaction) {
            for (int i = 0; i < size(); i++) {
                if (super.insert(i, resource, 1, transaction) == 1) {
                    return true;
                }
            }
            return false;
        }
    }
}
