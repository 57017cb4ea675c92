// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Receives what a screen reader would say about a widget. */
@FunctionalInterface
public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);
}
