// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Item-stack helpers over item resource handlers. */
public final class ItemUtil {
    private ItemUtil() {
    }

    /** A new stack holding what the index holds. */
    public static ItemStack getStack(ResourceHandler<ItemResource> handler, int index) {
        return handler.getResource(index).toStack(handler.getAmountAsInt(index));
    }

    /**
     * Inserts the stack, filling slots with the same item first, and returns what did not fit.
     * When simulate is true nothing stays changed. A null transaction means a root one of its own.
     */
    public static ItemStack insertItemReturnRemaining(ResourceHandler<ItemResource> handler, ItemStack stack, boolean simulate, TransactionContext transaction) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        int inserted;
        try (Transaction tx = Transaction.open(transaction)) {
            inserted = ResourceHandlerUtil.insertStacking(handler, ItemResource.of(stack), stack.getCount(), tx);
            if (!simulate) {
                tx.commit();
            }
        }
        int left = stack.getCount() - inserted;
        return left <= 0 ? ItemStack.EMPTY : stack.copyWithCount(left);
    }
}
