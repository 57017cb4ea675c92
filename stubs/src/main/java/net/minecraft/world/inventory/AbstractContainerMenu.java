// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A menu's slots and the stack on the cursor. The server's menu does the clicks; broadcastChanges
 * copies its slots and cursor to the paired client menu.
 */
public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;
    private AbstractContainerMenu clientMenu;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public boolean isValidSlotIndex(int slotId) {
        return slotId >= 0 && slotId < slots.size();
    }

    /** Moves the stack in the slot somewhere else in the menu (shift-click); returns what moved. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried;
    }

    /**
     * Moves the stack into the slots start (inclusive) to end (exclusive): first onto stacks of the
     * same item, then into the first empty slot that takes it; backwards when reverse is set. The
     * stack shrinks by what moved. True when anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack existing = slot.getItem();
                if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(stack, existing)) {
                    continue;
                }
                int room = slot.getMaxStackSize(existing) - existing.getCount();
                if (room > 0) {
                    int count = Math.min(room, stack.getCount());
                    slot.set(existing.copyWithCount(existing.getCount() + count));
                    stack.shrink(count);
                    moved = true;
                }
            }
        }
        for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverse ? end - 1 - n : start + n);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                slot.set(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                moved = true;
                break;
            }
        }
        return moved;
    }

    /**
     * A click on a slot. PICKUP with the left button (0) picks the whole stack up, puts the whole
     * cursor stack down, or swaps them; with the right button (1) it picks half up or puts one
     * down. QUICK_MOVE repeats quickMoveStack while it keeps moving the same item.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (!isValidSlotIndex(slotId) || (button != 0 && button != 1)) {
            return;
        }
        Slot slot = slots.get(slotId);
        if (clickType == ClickType.QUICK_MOVE) {
            if (!slot.mayPickup(player)) {
                return;
            }
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                moved = quickMoveStack(player, slotId);
            }
            return;
        }
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty() && slot.mayPlace(carried)) {
                placeIntoSlot(slot, button == 0 ? carried.getCount() : 1);
            }
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int amount = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                ItemStack taken = slot.remove(amount);
                setCarried(taken);
                slot.onTake(player, taken);
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    placeIntoSlot(slot, button == 0 ? carried.getCount() : 1);
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack taken = inSlot.copy();
                    slot.set(carried);
                    setCarried(taken);
                    slot.onTake(player, taken);
                }
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int amount = Math.min(inSlot.getCount(), carried.getMaxStackSize() - carried.getCount());
                if (amount > 0) {
                    ItemStack taken = slot.remove(amount);
                    carried.grow(taken.getCount());
                    slot.onTake(player, taken);
                }
            }
        }
        slot.setChanged();
    }

    /** Puts up to amount of the cursor stack into the slot, as far as the slot's limit allows. */
    private void placeIntoSlot(Slot slot, int amount) {
        ItemStack inSlot = slot.getItem();
        int limit = slot.getMaxStackSize(carried) - inSlot.getCount();
        int count = Math.min(Math.min(amount, carried.getCount()), limit);
        if (count <= 0) {
            return;
        }
        if (inSlot.isEmpty()) {
            slot.set(carried.split(count));
        } else {
            slot.set(inSlot.copyWithCount(inSlot.getCount() + count));
            carried.shrink(count);
        }
    }

    /** The menu closes: on the server the cursor stack goes back to the player's inventory. */
    public void removed(Player player) {
        if (!player.level().isClientSide() && !carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            setCarried(ItemStack.EMPTY);
        }
    }

    /** Pairs this server menu with the client's copy that broadcastChanges keeps up to date. */
    public void pairWithClient(AbstractContainerMenu clientMenu) {
        this.clientMenu = clientMenu;
    }

    /** Copies every slot that differs, and the cursor stack, to the paired client menu. */
    public void broadcastChanges() {
        if (clientMenu == null) {
            return;
        }
        for (int i = 0; i < Math.min(slots.size(), clientMenu.slots.size()); i++) {
            ItemStack here = slots.get(i).getItem();
            Slot there = clientMenu.slots.get(i);
            if (!ItemStack.matches(here, there.getItem())) {
                there.set(here.copy());
            }
        }
        clientMenu.setCarried(carried.copy());
    }
}
