// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.transfer.energy;

import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Stored energy (FE). insert and extract change it under a transaction and return how much moved. */
public interface EnergyHandler {
    long getAmountAsLong();

    default int getAmountAsInt() {
        return (int) Math.min(getAmountAsLong(), Integer.MAX_VALUE);
    }

    long getCapacityAsLong();

    default int getCapacityAsInt() {
        return (int) Math.min(getCapacityAsLong(), Integer.MAX_VALUE);
    }

    int insert(int amount, TransactionContext transaction);

    int extract(int amount, TransactionContext transaction);
}
