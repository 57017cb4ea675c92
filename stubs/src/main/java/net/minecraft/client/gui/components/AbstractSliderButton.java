// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * A slider whose value runs from 0 to 1 across its width (the 8 pixel handle's centre from x + 4
 * to x + width - 4). Clicking or dragging sets the value from the mouse's x.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    private static final Identifier SLIDER = Identifier.withDefaultNamespace("widget/slider");
    private static final Identifier SLIDER_HIGHLIGHTED = Identifier.withDefaultNamespace("widget/slider_highlighted");
    private static final Identifier HANDLE = Identifier.withDefaultNamespace("widget/slider_handle");
    private static final Identifier HANDLE_HIGHLIGHTED = Identifier.withDefaultNamespace("widget/slider_handle_highlighted");

    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    /** Sets the message from the value. */
    protected abstract void updateMessage();

    /** Acts on a changed value. */
    protected abstract void applyValue();

    public double getValue() {
        return value;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValueFromMouse(event.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        setValueFromMouse(event.x());
    }

    /**
     * Only mouse clicks and drags move the value in this stub; Minecraft's slider also steps it
     * with the left and right arrow keys while focused.
     */
    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + 4)) / (width - 8));
    }

    protected void setValue(double newValue) {
        double old = value;
        value = Mth.clamp(newValue, 0.0, 1.0);
        if (old != value) {
            applyValue();
        }
        updateMessage();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        boolean lit = isHoveredOrFocused() && active;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, lit ? SLIDER_HIGHLIGHTED : SLIDER, getX(), getY(), width, height);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, lit ? HANDLE_HIGHLIGHTED : HANDLE, getX() + (int) (value * (width - 8)), getY(), 8, height);
        graphics.textRendererForWidget(this, GuiGraphicsExtractor.HoveredTextEffects.NONE)
                .acceptCentered(getX(), getY(), getX() + width, getY() + height, getMessage(), active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
