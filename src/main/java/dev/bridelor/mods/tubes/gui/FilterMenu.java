package dev.bridelor.mods.tubes.gui;

import dev.bridelor.mods.tubes.block.TubeBlockEntity;
import dev.bridelor.mods.tubes.init.ModMenus;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * Menu behind the filter screen. It holds only the player's inventory, so the cursor can carry the
 * item that a right-click copies into a ghost slot; the filter itself travels in ApplyTubeFilterPacket.
 */
public class FilterMenu extends AbstractContainerMenu {
    private static final int INVENTORY_SLOTS = 27;
    private static final int ALL_SLOTS = 36;

    private final TubeBlockEntity blockEntity;
    private final Direction side;
    private final Identifier transferTypeId;

    public FilterMenu(int containerId, Inventory playerInventory, TubeBlockEntity blockEntity, Direction side, Identifier transferTypeId) {
        super(ModMenus.FILTER_MENU.get(), containerId);
        this.blockEntity = blockEntity;
        this.side = side;
        this.transferTypeId = transferTypeId;

        // FilterScreen is 186 high with the inventory label at y 92, so the rows sit at y 104, 122
        // and 140 (inventory indices 9 to 35) and the hotbar at 162 (indices 0 to 8).
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 104 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 162));
        }
    }

    @NotNull
    @Override
    public ItemStack quickMoveStack(@NotNull Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack slotStack = slot.getItem();
        ItemStack resultStack = slotStack.copy();
        // The three rows (0 to 26) move to the hotbar (27 to 35) and the hotbar to the rows.
        boolean moved = index < INVENTORY_SLOTS
                ? moveItemStackTo(slotStack, INVENTORY_SLOTS, ALL_SLOTS, false)
                : moveItemStackTo(slotStack, 0, INVENTORY_SLOTS, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (slotStack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        slot.onTake(player, slotStack);
        return resultStack;
    }

    @Override
    public boolean stillValid(@NotNull Player player) {
        // As TubeMenu: the tube must still be the block entity at its position, within reach.
        return blockEntity.getLevel() != null &&
                blockEntity.getLevel().getBlockEntity(blockEntity.getBlockPos()) == blockEntity &&
                GuiUtils.isPlayerInRange(player, blockEntity.getBlockPos(), 64.0);
    }

    public TubeBlockEntity getBlockEntity() {
        return blockEntity;
    }

    public Direction getSide() {
        return side;
    }

    public Identifier getTransferTypeId() {
        return transferTypeId;
    }
}
