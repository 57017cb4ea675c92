// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A transaction: changes made under it by handlers are kept when it commits and undone when it
 * is closed without commit. Transactions nest; a nested commit hands its snapshots to the parent,
 * so closing the parent without commit still undoes them. One root at a time per thread, and only
 * the innermost open transaction may be used, committed or closed.
 */
public final class Transaction implements TransactionContext, AutoCloseable {
    private static final ThreadLocal<Transaction> INNERMOST = new ThreadLocal<>();

    private final Transaction parent;
    private final int depth;
    private final List<SnapshotJournal<?>> journals = new ArrayList<>();
    private final Map<SnapshotJournal<?>, Object> snapshots = new IdentityHashMap<>();
    private boolean open = true;

    private Transaction(Transaction parent) {
        this.parent = parent;
        this.depth = parent == null ? 0 : parent.depth + 1;
    }

    /** Opens a root transaction; throws if one is already open on this thread. */
    public static Transaction openRoot() {
        return open(null);
    }

    /** Opens a transaction nested in parent, or a root one when parent is null. */
    public static Transaction open(TransactionContext parent) {
        Transaction innermost = INNERMOST.get();
        if (parent == null) {
            if (innermost != null) {
                throw new IllegalStateException("A transaction is already open on this thread");
            }
        } else if (parent != innermost) {
            throw new IllegalStateException("The parent is not the innermost open transaction");
        }
        Transaction tx = new Transaction((Transaction) parent);
        INNERMOST.set(tx);
        return tx;
    }

    @Override
    public int depth() {
        return depth;
    }

    /** Keeps the changes made under this transaction and closes it. */
    public void commit() {
        finish(true);
    }

    /** Closes the transaction; if it was not committed, its changes are undone. */
    @Override
    public void close() {
        if (open) {
            finish(false);
        }
    }

    void remember(SnapshotJournal<?> journal) {
        checkUsable();
        if (!snapshots.containsKey(journal)) {
            snapshots.put(journal, journal.createSnapshot());
            journals.add(journal);
        }
    }

    private void keep(SnapshotJournal<?> journal, Object snapshot) {
        if (!snapshots.containsKey(journal)) {
            snapshots.put(journal, snapshot);
            journals.add(journal);
        }
    }

    private void checkUsable() {
        if (!open) {
            throw new IllegalStateException("The transaction is closed");
        }
        if (INNERMOST.get() != this) {
            throw new IllegalStateException("Only the innermost open transaction may be used");
        }
    }

    private void finish(boolean commit) {
        checkUsable();
        open = false;
        if (parent == null) {
            INNERMOST.remove();
        } else {
            INNERMOST.set(parent);
        }
        if (!commit) {
            // Newest first, so where two journals cover the same state the oldest snapshot wins.
            for (int i = journals.size() - 1; i >= 0; i--) {
                SnapshotJournal<?> journal = journals.get(i);
                journal.revertErased(snapshots.get(journal));
            }
        } else if (parent != null) {
            for (SnapshotJournal<?> journal : journals) {
                parent.keep(journal, snapshots.get(journal));
            }
        } else {
            for (SnapshotJournal<?> journal : journals) {
                journal.rootCommitErased(snapshots.get(journal));
            }
        }
        journals.clear();
        snapshots.clear();
    }

    @Override
    public String toString() {
        return "Transaction[depth=" + depth + (open ? ", open" : ", closed") + "]";
    }
}
