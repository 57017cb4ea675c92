// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A GUI screen: gets a size in init, holds widgets that it draws and hands mouse clicks and drags
 * to by position. click() and drag() play a mouse gesture the way the game's input would.
 */
public abstract class Screen {
    protected final Component title;
    protected final Minecraft minecraft;
    protected final Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
    }

    /** Lays the screen out for a size: widgets are dropped and init() adds them again. */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        widgets.clear();
        focused = null;
        dragging = false;
        init();
    }

    protected void init() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void removeWidget(AbstractWidget widget) {
        widgets.remove(widget);
        if (focused == widget) {
            focused = null;
        }
    }

    /** The widgets, in the order they were added. */
    public List<AbstractWidget> children() {
        return List.copyOf(widgets);
    }

    private void setFocused(AbstractWidget widget) {
        if (focused != null) {
            focused.setFocused(false);
        }
        focused = widget;
        if (widget != null) {
            widget.setFocused(true);
        }
    }

    public void tick() {
    }

    /** Called when the screen is replaced or closed. */
    public void removed() {
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    /** One frame: everything the screen draws goes to the graphics. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractContents(graphics, mouseX, mouseY, partialTick);
    }

    /** Draws the widgets. */
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** The first widget under the mouse that takes the click gets it and the focus. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.mouseClicked(event, doubleClick)) {
                setFocused(widget);
                if (event.button() == 0) {
                    dragging = true;
                }
                return true;
            }
        }
        return false;
    }

    /** A drag with the left button goes to the widget the press went to. */
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return focused != null && dragging && event.button() == 0 && focused.mouseDragged(event, dragX, dragY);
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0) {
            dragging = false;
        }
        return focused != null && focused.mouseReleased(event);
    }

    /** Host input: press and release a mouse button at a position (shift as Minecraft has it). */
    public boolean click(double x, double y, int button) {
        MouseButtonEvent event = new MouseButtonEvent(x, y, button, modifiers());
        boolean handled = mouseClicked(event, false);
        mouseReleased(event);
        return handled;
    }

    /** Host input: press the left button at one position, drag to another and release there. */
    public void drag(double fromX, double fromY, double toX, double toY) {
        int modifiers = modifiers();
        mouseClicked(new MouseButtonEvent(fromX, fromY, 0, modifiers), false);
        MouseButtonEvent end = new MouseButtonEvent(toX, toY, 0, modifiers);
        mouseDragged(end, toX - fromX, toY - fromY);
        mouseReleased(end);
    }

    private int modifiers() {
        return minecraft.hasShiftDown() ? InputWithModifiers.MOD_SHIFT : 0;
    }
}
