// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.model.data;

/** A key for a value in ModelData; compared by identity. */
public final class ModelProperty<T> {
}
