// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft;

/** Text colours and styles. */
public enum ChatFormatting {
    DARK_GRAY(0x555555),
    GRAY(0xAAAAAA),
    GREEN(0x55FF55),
    AQUA(0x55FFFF),
    RED(0xFF5555),
    LIGHT_PURPLE(0xFF55FF),
    YELLOW(0xFFFF55),
    GOLD(0xFFAA00),
    WHITE(0xFFFFFF),
    BOLD(-1);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    /** The RGB colour, or null for a style that is not a colour. */
    public Integer getColor() {
        return color < 0 ? null : color;
    }

    public boolean isColor() {
        return color >= 0;
    }
}
