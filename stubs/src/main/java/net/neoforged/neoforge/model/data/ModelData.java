// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.model.data;

/** Extra data a block's model reads; filled in with the rendering. */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData();
}
