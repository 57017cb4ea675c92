// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** Draws a widget's label text into a GuiGraphicsExtractor, centred in a box. */
public class ActiveTextCollector {
    private final GuiGraphicsExtractor graphics;
    private final Font font;

    public ActiveTextCollector(GuiGraphicsExtractor graphics, Font font) {
        this.graphics = graphics;
        this.font = font;
    }

    /** The text centred in the box from (left, top) to (right, bottom). */
    public void acceptCentered(int left, int top, int right, int bottom, Component text, int color) {
        int x = left + (right - left - font.width(text)) / 2;
        int y = top + (bottom - top - font.lineHeight + 1) / 2;
        graphics.text(font, text, x, y, color, true);
    }
}
