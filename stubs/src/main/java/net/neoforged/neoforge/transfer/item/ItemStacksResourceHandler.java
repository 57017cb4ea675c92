// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.StacksResourceHandler;

/** Slots of item stacks; each slot holds up to the item's max stack size unless getCapacity says otherwise. */
public class ItemStacksResourceHandler extends StacksResourceHandler<ItemStack, ItemResource> {
    /** The largest stack any slot may hold. */
    public static final int ABSOLUTE_MAX_STACK_SIZE = 99;

    public ItemStacksResourceHandler(int size) {
        super(size, ItemResource.EMPTY);
    }

    @Override
    protected int getCapacity(int index, ItemResource resource) {
        return resource.isEmpty() ? ABSOLUTE_MAX_STACK_SIZE : resource.getMaxStackSize();
    }

    @Override
    protected ItemStack toStack(ItemResource resource, int amount) {
        return resource.toStack(amount);
    }
}
