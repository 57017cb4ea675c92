// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.input;

/** An input event with the modifier keys held at the time (GLFW bits: 1 shift, 2 control, 4 alt). */
public interface InputWithModifiers {
    int MOD_SHIFT = 1;
    int MOD_CONTROL = 2;
    int MOD_ALT = 4;

    int modifiers();

    default boolean hasShiftDown() {
        return (modifiers() & MOD_SHIFT) != 0;
    }

    default boolean hasControlDown() {
        return (modifiers() & MOD_CONTROL) != 0;
    }

    default boolean hasAltDown() {
        return (modifiers() & MOD_ALT) != 0;
    }
}
