/*
 * Maps a 0.0 to 1.0 slider position onto integer priorities 0 to 100. It reports each new integer
 * to a callback, and the message shows the current priority.
 */
package dev.bridelor.mods.tubes.gui.component;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Slider for configuring tube transfer priority (0-100).
 * Extends {@link AbstractSliderButton} for native slider behavior.
 */
public class PrioritySlider extends AbstractSliderButton {
    private static final int MIN_PRIORITY = 0;
    private static final int MAX_PRIORITY = 100;

    private final Consumer<Integer> onPriorityChanged;
    private int currentPriority;

    public PrioritySlider(int x, int y, int width, int initialPriority, Consumer<Integer> onPriorityChanged) {
        super(x, y, width, 18, Component.empty(), priorityToValue(initialPriority));
        this.onPriorityChanged = onPriorityChanged;
        this.currentPriority = initialPriority;
        updateMessage();
    }

    /**
     * Convert priority to slider value (0.0-1.0)
     */
    private static double priorityToValue(int priority) {
        // Linear mapping: priority 25 gives 25 / 100 = 0.25.
        return (double) (priority - MIN_PRIORITY) / getPriorityRange();
    }

    /**
     * Convert slider value (0.0-1.0) to priority
     */
    private static int valueToPriority(double value) {
        // Rounds to the nearest integer and clamps to 0..100. For example, a value of 0.374 gives
        // 37.4, which rounds to 37.
        return Mth.clamp((int) Math.round(MIN_PRIORITY + value * getPriorityRange()), MIN_PRIORITY, MAX_PRIORITY);
    }

    private static int getPriorityRange() {
        return MAX_PRIORITY - MIN_PRIORITY;
    }

    @Override
    protected void updateMessage() {
        setMessage(Component.translatable("gui.tubes.priority", currentPriority));
    }

    @Override
    protected void applyValue() {
        int newPriority = valueToPriority(this.value);
        // Dragging within one integer step fires nothing. The callback runs only when the rounded
        // priority changes, and never during construction.
        if (newPriority != currentPriority) {
            currentPriority = newPriority;
            updateMessage();
            onPriorityChanged.accept(currentPriority);
        }
    }
}
