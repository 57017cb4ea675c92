package dev.bridelor.mods.tubes.gui.component;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * A button for opening filter menus (item/fluid).
 * Shows an active label when there are active filters.
 */
public class FilterButton extends Button {
    private boolean hasFilters;
    /**
     * When false, the active label is not used.
     */
    private boolean showHasFilters;
    private boolean showWarning;

    /**
     * Base translation key; ".active" and ".locked" are appended to it for the other labels.
     */
    private final String labelKey;

    public FilterButton(int x, int y, int width, String labelKey, Runnable onClick) {
        // Height is fixed at 18; only width is configurable.
        super(x, y, width, 18,
                Component.translatable(labelKey),
                button -> onClick.run(),
                Button.DEFAULT_NARRATION);
        this.labelKey = labelKey;
        // Defaults to true, so the active label appears as soon as filters are reported unless
        // turned off.
        this.showHasFilters = true;
    }

    /**
     * Whether to append ".active" to the label when {@link #setHasFilters(boolean)} is true.
     */
    public void setShowHasFilters(boolean show) {
        this.showHasFilters = show;
        updateMessage();
    }

    public void setHasFilters(boolean hasFilters) {
        this.hasFilters = hasFilters;
        updateMessage();
    }

    public void setShowWarning(boolean showWarning) {
        this.showWarning = showWarning;
        updateMessage();
    }

    /**
     * Precedence: the locked label wins over the active label, which wins over the plain one.
     * showHasFilters gates only the active label.
     */
    private void updateMessage() {
        if (showWarning) {
            setMessage(Component.translatable(labelKey + ".locked"));
        } else if (showHasFilters && hasFilters) {
            setMessage(Component.translatable(labelKey + ".active"));
        } else {
            setMessage(Component.translatable(labelKey));
        }
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        extractDefaultSprite(graphics);
        extractDefaultLabel(graphics.textRendererForWidget(this, GuiGraphicsExtractor.HoveredTextEffects.NONE));
    }
}
