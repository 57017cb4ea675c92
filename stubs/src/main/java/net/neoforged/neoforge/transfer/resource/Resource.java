// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.transfer.resource;

/** An immutable kind of thing a handler stores, such as an item with its components or a fluid. */
public interface Resource {
    boolean isEmpty();
}
