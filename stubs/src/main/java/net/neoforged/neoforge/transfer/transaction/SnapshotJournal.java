// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.transfer.transaction;

/**
 * State that takes part in transactions. Before its first change under a transaction, a journal
 * calls updateSnapshots; the transaction keeps the snapshot and reverts to it when it is closed
 * without commit. When the root transaction commits, onRootCommit gets the state from before.
 */
public abstract class SnapshotJournal<T> {
    /** A copy of the current state. */
    protected abstract T createSnapshot();

    /** Puts back a state that createSnapshot made. */
    protected abstract void revertToSnapshot(T snapshot);

    /** Called once the outermost transaction committed, with the state from before it. */
    protected void onRootCommit(T originalState) {
    }

    /** Records the current state in the transaction, unless it holds one for this journal already. */
    public void updateSnapshots(TransactionContext transaction) {
        if (!(transaction instanceof Transaction tx)) {
            throw new IllegalArgumentException("Not a transaction: " + transaction);
        }
        tx.remember(this);
    }

    @SuppressWarnings("unchecked")
    final void revertErased(Object snapshot) {
        revertToSnapshot((T) snapshot);
    }

    @SuppressWarnings("unchecked")
    final void rootCommitErased(Object snapshot) {
        onRootCommit((T) snapshot);
    }
}
