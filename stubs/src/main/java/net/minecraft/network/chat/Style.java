// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** How a piece of text is shown: colour and boldness. */
public record Style(Integer color, boolean bold) {
    public static final Style EMPTY = new Style(null, false);

    public Style withColor(int rgb) {
        return new Style(rgb, bold);
    }

    public Style applyFormat(ChatFormatting format) {
        return format.isColor() ? new Style(format.getColor(), bold) : new Style(color, bold || format == ChatFormatting.BOLD);
    }
}
