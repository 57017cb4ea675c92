// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.transfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.resource.ResourceStack;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * A fixed number of indices, each holding an amount of one resource (a slot of stacks). Changes
 * through insert/extract are transactional; set changes an index at once. onContentsChanged is
 * called for each index that differs once the root transaction commits, and on every set.
 *
 * @param <S> the stack type handed to onContentsChanged (ItemStack, FluidStack)
 * @param <R> the resource type
 */
public abstract class StacksResourceHandler<S, R extends Resource> implements ResourceHandler<R> {
    private final R emptyResource;
    private final List<ResourceStack<R>> contents;
    private final SnapshotJournal<List<ResourceStack<R>>> journal = new SnapshotJournal<>() {
        @Override
        protected List<ResourceStack<R>> createSnapshot() {
            return new ArrayList<>(contents);
        }

        @Override
        protected void revertToSnapshot(List<ResourceStack<R>> snapshot) {
            for (int i = 0; i < snapshot.size(); i++) {
                contents.set(i, snapshot.get(i));
            }
        }

        @Override
        protected void onRootCommit(List<ResourceStack<R>> originalState) {
            for (int i = 0; i < originalState.size(); i++) {
                ResourceStack<R> before = originalState.get(i);
                if (!before.equals(contents.get(i))) {
                    onContentsChanged(i, toStack(before.resource(), before.amount()));
                }
            }
        }
    };

    protected StacksResourceHandler(int size, R emptyResource) {
        this.emptyResource = emptyResource;
        this.contents = new ArrayList<>(Collections.nCopies(size, new ResourceStack<>(emptyResource, 0)));
    }

    /** How much of resource the index can hold. */
    protected abstract int getCapacity(int index, R resource);

    /** The stack form of an amount of a resource, for onContentsChanged. */
    protected abstract S toStack(R resource, int amount);

    /** Called when an index changed: at once for set, after the root commit for insert/extract. */
    protected void onContentsChanged(int index, S previousContents) {
    }

    @Override
    public int size() {
        return contents.size();
    }

    @Override
    public R getResource(int index) {
        return contents.get(index).resource();
    }

    @Override
    public long getAmountAsLong(int index) {
        return contents.get(index).amount();
    }

    @Override
    public long getCapacityAsLong(int index, R resource) {
        return getCapacity(index, resource);
    }

    @Override
    public boolean isValid(int index, R resource) {
        return true;
    }

    /** Sets the index directly, outside any transaction; an empty resource or amount 0 clears it. */
    public void set(int index, R resource, int amount) {
        ResourceStack<R> before = contents.get(index);
        contents.set(index, resource.isEmpty() || amount <= 0 ? new ResourceStack<>(emptyResource, 0) : new ResourceStack<>(resource, amount));
        onContentsChanged(index, toStack(before.resource(), before.amount()));
    }

    @Override
    public int insert(int index, R resource, int amount, TransactionContext transaction) {
        TransferPreconditions.check(resource, amount);
        ResourceStack<R> current = contents.get(index);
        if (amount == 0 || !isValid(index, resource) || !current.resource().isEmpty() && !current.resource().equals(resource)) {
            return 0;
        }
        int held = current.resource().isEmpty() ? 0 : current.amount();
        int inserted = Math.min(amount, getCapacity(index, resource) - held);
        if (inserted <= 0) {
            return 0;
        }
        journal.updateSnapshots(transaction);
        contents.set(index, new ResourceStack<>(resource, held + inserted));
        return inserted;
    }

    @Override
    public int extract(int index, R resource, int amount, TransactionContext transaction) {
        TransferPreconditions.check(resource, amount);
        ResourceStack<R> current = contents.get(index);
        if (amount == 0 || current.isEmpty() || !current.resource().equals(resource)) {
            return 0;
        }
        int extracted = Math.min(amount, current.amount());
        journal.updateSnapshots(transaction);
        int left = current.amount() - extracted;
        contents.set(index, left == 0 ? new ResourceStack<>(emptyResource, 0) : new ResourceStack<>(resource, left));
        return extracted;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + contents;
    }
}
