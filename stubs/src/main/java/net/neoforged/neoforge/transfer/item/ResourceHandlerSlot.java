// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.IndexModifier;
import net.neoforged.neoforge.transfer.ResourceHandler;

/**
 * A menu slot showing one index of an item handler. Menus change slot stacks in place and then
 * call setChanged, so getItem hands out one stack for the index's current contents and
 * setChanged writes it back through the modifier when it was changed.
 */
public class ResourceHandlerSlot extends Slot {
    private final ResourceHandler<ItemResource> handler;
    private final IndexModifier<ItemResource> slotModifier;
    private ItemStack shown = ItemStack.EMPTY;

    public ResourceHandlerSlot(ResourceHandler<ItemResource> handler, IndexModifier<ItemResource> slotModifier, int index, int x, int y) {
        super(new HandlerContainer(handler, slotModifier), index, x, y);
        this.handler = handler;
        this.slotModifier = slotModifier;
    }

    @Override
    public ItemStack getItem() {
        ItemStack current = ItemUtil.getStack(handler, getContainerSlot());
        if (!ItemStack.matches(current, shown)) {
            shown = current;
        }
        return shown;
    }

    @Override
    public void set(ItemStack stack) {
        slotModifier.set(getContainerSlot(), ItemResource.of(stack), stack.getCount());
        shown = stack;
        setChanged();
    }

    /** Writes a stack that was changed in place back into the handler. */
    @Override
    public void setChanged() {
        if (!ItemStack.matches(shown, ItemUtil.getStack(handler, getContainerSlot()))) {
            slotModifier.set(getContainerSlot(), ItemResource.of(shown), shown.getCount());
        }
    }

    @Override
    public ItemStack remove(int amount) {
        ItemStack taken = getItem().split(amount);
        setChanged();
        return taken;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return !stack.isEmpty() && handler.isValid(getContainerSlot(), ItemResource.of(stack));
    }

    @Override
    public int getMaxStackSize() {
        return handler.getCapacityAsInt(getContainerSlot(), ItemResource.EMPTY);
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), handler.getCapacityAsInt(getContainerSlot(), ItemResource.of(stack)));
    }

    /** The handler seen as a container, for code that reads a slot's container. */
    private record HandlerContainer(ResourceHandler<ItemResource> handler, IndexModifier<ItemResource> modifier) implements Container {
        @Override
        public int getContainerSize() {
            return handler.size();
        }

        @Override
        public ItemStack getItem(int slot) {
            return ItemUtil.getStack(handler, slot);
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            modifier.set(slot, ItemResource.of(stack), stack.getCount());
        }

        @Override
        public void setChanged() {
        }
    }
}
