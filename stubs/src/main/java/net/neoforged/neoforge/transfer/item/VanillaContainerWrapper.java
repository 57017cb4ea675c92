// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * An item handler over a vanilla container's slots. It obeys the container's canPlaceItem and
 * stack limits; a rolled back transaction puts the slots back, and a root commit calls the
 * container's setChanged.
 */
public class VanillaContainerWrapper implements ResourceHandler<ItemResource> {
    private final Container container;
    private final SnapshotJournal<ItemStack[]> journal = new SnapshotJournal<>() {
        @Override
        protected ItemStack[] createSnapshot() {
            ItemStack[] copy = new ItemStack[container.getContainerSize()];
            for (int i = 0; i < copy.length; i++) {
                copy[i] = container.getItem(i).copy();
            }
            return copy;
        }

        @Override
        protected void revertToSnapshot(ItemStack[] snapshot) {
            for (int i = 0; i < snapshot.length; i++) {
                container.setItem(i, snapshot[i].copy());
            }
        }

        @Override
        protected void onRootCommit(ItemStack[] originalState) {
            container.setChanged();
        }
    };

    protected VanillaContainerWrapper(Container container) {
        this.container = container;
    }

    public static VanillaContainerWrapper of(Container container) {
        return new VanillaContainerWrapper(container);
    }

    @Override
    public int size() {
        return container.getContainerSize();
    }

    @Override
    public ItemResource getResource(int index) {
        return ItemResource.of(container.getItem(index));
    }

    @Override
    public long getAmountAsLong(int index) {
        return container.getItem(index).getCount();
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        return resource.isEmpty() ? container.getMaxStackSize() : container.getMaxStackSize(resource.toStack(1));
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        return !resource.isEmpty() && container.canPlaceItem(index, resource.toStack(1));
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.check(resource, amount);
        ItemStack current = container.getItem(index);
        if (amount == 0 || !current.isEmpty() && !resource.matches(current)) {
            return 0;
        }
        if (!container.canPlaceItem(index, resource.toStack(amount))) {
            return 0;
        }
        int inserted = Math.min(amount, container.getMaxStackSize(resource.toStack(1)) - current.getCount());
        if (inserted <= 0) {
            return 0;
        }
        journal.updateSnapshots(transaction);
        container.setItem(index, resource.toStack(current.getCount() + inserted));
        return inserted;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.check(resource, amount);
        ItemStack current = container.getItem(index);
        if (amount == 0 || current.isEmpty() || !resource.matches(current)) {
            return 0;
        }
        int extracted = Math.min(amount, current.getCount());
        journal.updateSnapshots(transaction);
        container.setItem(index, resource.toStack(current.getCount() - extracted));
        return extracted;
    }
}
