// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.nbt;

/** Limits how much data a read may take; unlimited here. */
public final class NbtAccounter {
    private NbtAccounter() {
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
