// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.transfer;

import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * Indexed storage of resources. insert and extract change it under a transaction and return how
 * much was moved; the change is undone if the transaction is not committed.
 */
public interface ResourceHandler<T extends Resource> {
    int size();

    /** The resource at index, or the empty resource. */
    T getResource(int index);

    long getAmountAsLong(int index);

    default int getAmountAsInt(int index) {
        return (int) Math.min(getAmountAsLong(index), Integer.MAX_VALUE);
    }

    /** How much of resource the index could hold in total. */
    long getCapacityAsLong(int index, T resource);

    default int getCapacityAsInt(int index, T resource) {
        return (int) Math.min(getCapacityAsLong(index, resource), Integer.MAX_VALUE);
    }

    /** Whether the index may hold resource at all. */
    boolean isValid(int index, T resource);

    int insert(int index, T resource, int amount, TransactionContext transaction);

    int extract(int index, T resource, int amount, TransactionContext transaction);

    /** Inserts into the indices in order until amount is placed or none takes more. */
    default int insert(T resource, int amount, TransactionContext transaction) {
        TransferPreconditions.check(resource, amount);
        int inserted = 0;
        for (int i = 0; i < size() && inserted < amount; i++) {
            inserted += insert(i, resource, amount - inserted, transaction);
        }
        return inserted;
    }

    /** Extracts from the indices in order until amount is taken or none has more. */
    default int extract(T resource, int amount, TransactionContext transaction) {
        TransferPreconditions.check(resource, amount);
        int extracted = 0;
        for (int i = 0; i < size() && extracted < amount; i++) {
            extracted += extract(i, resource, amount - extracted, transaction);
        }
        return extracted;
    }
}
