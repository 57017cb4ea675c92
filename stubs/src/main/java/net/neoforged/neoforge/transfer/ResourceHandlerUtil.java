// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.transfer;

import java.util.function.Predicate;
import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.resource.ResourceStack;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * Helpers over resource handlers. Where a transaction may be null, the helper opens a root
 * transaction of its own and commits it.
 */
public final class ResourceHandlerUtil {
    private ResourceHandlerUtil() {
    }

    /** Inserts into indices already holding the resource first, then into the others in order. */
    public static <T extends Resource> int insertStacking(ResourceHandler<T> handler, T resource, int amount, TransactionContext transaction) {
        TransferPreconditions.check(resource, amount);
        int inserted = 0;
        for (int pass = 0; pass < 2 && inserted < amount; pass++) {
            for (int i = 0; i < handler.size() && inserted < amount; i++) {
                boolean holdsIt = handler.getAmountAsLong(i) > 0 && resource.equals(handler.getResource(i));
                if (holdsIt == (pass == 0)) {
                    inserted += handler.insert(i, resource, amount - inserted, transaction);
                }
            }
        }
        return inserted;
    }

    /**
     * Takes up to amount of the first resource (in index order) that the filter accepts and that
     * can be extracted, from all indices holding it. Null when nothing could be taken.
     */
    public static <T extends Resource> ResourceStack<T> extractFirst(ResourceHandler<T> handler, Predicate<T> filter, int amount, TransactionContext transaction) {
        TransferPreconditions.check(amount);
        if (amount == 0) {
            return null;
        }
        try (Transaction tx = Transaction.open(transaction)) {
            for (int i = 0; i < handler.size(); i++) {
                T resource = handler.getResource(i);
                if (resource.isEmpty() || handler.getAmountAsLong(i) <= 0 || !filter.test(resource)) {
                    continue;
                }
                int extracted = handler.extract(resource, amount, tx);
                if (extracted > 0) {
                    tx.commit();
                    return new ResourceStack<>(resource, extracted);
                }
            }
        }
        return null;
    }

    /**
     * Moves up to amount of the resources the filter accepts from one handler to another, source
     * index by index, filling the target's matching indices first. Only what the target takes
     * leaves the source. Returns the amount moved.
     */
    public static <T extends Resource> int moveStacking(ResourceHandler<T> from, ResourceHandler<T> to, Predicate<T> filter, int amount, TransactionContext transaction) {
        TransferPreconditions.check(amount);
        int moved = 0;
        try (Transaction outer = Transaction.open(transaction)) {
            for (int i = 0; i < from.size() && moved < amount; i++) {
                T resource = from.getResource(i);
                if (resource.isEmpty() || from.getAmountAsLong(i) <= 0 || !filter.test(resource)) {
                    continue;
                }
                int accepted;
                try (Transaction probe = Transaction.open(outer)) {
                    int available = from.extract(i, resource, amount - moved, probe);
                    accepted = available == 0 ? 0 : insertStacking(to, resource, available, probe);
                }
                if (accepted == 0) {
                    continue;
                }
                try (Transaction step = Transaction.open(outer)) {
                    int extracted = from.extract(i, resource, accepted, step);
                    int inserted = insertStacking(to, resource, extracted, step);
                    if (inserted == extracted) {
                        step.commit();
                        moved += inserted;
                    }
                }
            }
            outer.commit();
        }
        return moved;
    }
}
