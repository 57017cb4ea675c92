// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.util;

/** A value with a stable lowercase name for data files. */
public interface StringRepresentable {
    String getSerializedName();
}
