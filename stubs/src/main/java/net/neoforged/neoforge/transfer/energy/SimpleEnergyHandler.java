// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.transfer.energy;

import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * An energy store with a capacity and per-call insert and extract limits. onEnergyChanged is
 * called after a root commit that changed the amount, and on set.
 */
public class SimpleEnergyHandler implements EnergyHandler {
    private final int capacity;
    private final int maxInsert;
    private final int maxExtract;
    private int energy;
    private final SnapshotJournal<Integer> journal = new SnapshotJournal<>() {
        @Override
        protected Integer createSnapshot() {
            return energy;
        }

        @Override
        protected void revertToSnapshot(Integer snapshot) {
            energy = snapshot;
        }

        @Override
        protected void onRootCommit(Integer originalState) {
            if (originalState != energy) {
                onEnergyChanged(originalState);
            }
        }
    };

    public SimpleEnergyHandler(int capacity) {
        this(capacity, capacity, capacity);
    }

    public SimpleEnergyHandler(int capacity, int maxInsert, int maxExtract) {
        this.capacity = capacity;
        this.maxInsert = maxInsert;
        this.maxExtract = maxExtract;
    }

    /** Called when the stored amount changed, with the amount before. */
    protected void onEnergyChanged(int previousAmount) {
    }

    /** Sets the stored amount directly, outside any transaction. */
    public void set(int amount) {
        int previous = energy;
        energy = Math.max(0, Math.min(amount, capacity));
        if (previous != energy) {
            onEnergyChanged(previous);
        }
    }

    @Override
    public long getAmountAsLong() {
        return energy;
    }

    @Override
    public long getCapacityAsLong() {
        return capacity;
    }

    @Override
    public int insert(int amount, TransactionContext transaction) {
        TransferPreconditions.check(amount);
        int inserted = Math.min(Math.min(amount, maxInsert), capacity - energy);
        if (inserted <= 0) {
            return 0;
        }
        journal.updateSnapshots(transaction);
        energy += inserted;
        return inserted;
    }

    @Override
    public int extract(int amount, TransactionContext transaction) {
        TransferPreconditions.check(amount);
        int extracted = Math.min(Math.min(amount, maxExtract), energy);
        if (extracted <= 0) {
            return 0;
        }
        journal.updateSnapshots(transaction);
        energy -= extracted;
        return extracted;
    }

    @Override
    public String toString() {
        return "SimpleEnergyHandler[" + energy + "/" + capacity + " FE]";
    }
}
