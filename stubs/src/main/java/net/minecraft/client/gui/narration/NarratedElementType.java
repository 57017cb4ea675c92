// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.gui.narration;

/** The part of a widget a narration is about. */
public enum NarratedElementType {
    TITLE,
    USAGE
}
