// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.network.chat;

/** A piece of text shown to a player: a literal or a translation key with arguments. */
public interface Component {
    /** The plain text, with translations resolved through the language file. */
    String getString();

    Style getStyle();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}
