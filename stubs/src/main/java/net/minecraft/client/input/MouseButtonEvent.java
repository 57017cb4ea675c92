// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.input;

/** A mouse button at a GUI position: button 0 left, 1 right, 2 middle, 3 and 4 the side buttons. */
public record MouseButtonEvent(double x, double y, int button, int modifiers) implements InputWithModifiers {
    public MouseButtonEvent(double x, double y, int button) {
        this(x, y, button, 0);
    }
}
