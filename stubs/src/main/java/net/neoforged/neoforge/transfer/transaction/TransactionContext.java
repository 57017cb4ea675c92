// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.transfer.transaction;

/** An open transaction as handlers see it: changes made under it are undone unless it commits. */
public interface TransactionContext {
    /** 0 for a root transaction, one more for each nesting level. */
    int depth();
}
