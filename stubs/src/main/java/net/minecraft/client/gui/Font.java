// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** The GUI font, reduced to its measures: every character is 6 pixels wide, a line 9 high. */
public class Font {
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }
}
