/*
 * An 18-pixel button with a fixed label that flips a boolean on each press. It shows the current
 * state only in its tooltip and passes every new state to onToggled.
 */
package dev.bridelor.mods.tubes.gui.component;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/**
 * Toggle button for enabling/disabling round-robin distribution.
 */
public class RoundRobinToggle extends Button {
    private boolean enabled;
    private final Consumer<Boolean> onToggled;

    public RoundRobinToggle(int x, int y, boolean initialState, Consumer<Boolean> onToggled) {
        // The no-op press handler passed here is never reached, because onPress is overridden
        // below.
        super(x, y, 18, 18,
                getLabel(initialState),
                button -> {},
                Button.DEFAULT_NARRATION);
        this.enabled = initialState;
        this.onToggled = onToggled;
        // Construction sets the tooltip for the initial state without calling onToggled.
        updateTooltip();
    }

    @Override
    public void onPress(InputWithModifiers input) {
        setEnabled(!enabled);
    }

    private void setEnabled(boolean enabled) {
        this.enabled = enabled;
        setMessage(getLabel(enabled));
        updateTooltip();
        // The callback fires on every press, since each press flips the state.
        onToggled.accept(enabled);
    }

    private static Component getLabel(boolean enabled) {
        return Component.translatable("gui.tubes.round_robin.short");
    }

    private void updateTooltip() {
        String key = enabled ? "gui.tubes.round_robin.on" : "gui.tubes.round_robin.off";
        setTooltip(Tooltip.create(Component.translatable(key)));
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        extractDefaultSprite(graphics);
        extractDefaultLabel(graphics.textRendererForWidget(this, GuiGraphicsExtractor.HoveredTextEffects.NONE));
    }
}
