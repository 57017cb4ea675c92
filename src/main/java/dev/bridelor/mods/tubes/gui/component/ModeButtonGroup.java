/*
 * Builds four icon buttons, one per transfer mode, and marks the button of the current mode as
 * selected. Each button's press calls selectMode, which updates the selection flags and then calls
 * the onModeChanged callback, but only when the mode actually changes. The group adds the buttons
 * to no screen itself; the caller gets them from getAllButtons. Each ModeIconButton draws its
 * background, accent bar, icon and optional selection border in that order.
 */
package dev.bridelor.mods.tubes.gui.component;

import dev.bridelor.mods.tubes.block.TubeBlockEntity;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

/**
 * Groups mode buttons (Disabled, Insert, Extract, Both) in a mutually exclusive radio-button style.
 */
public class ModeButtonGroup {
    private static final Identifier ICON_DISABLED = Identifier.fromNamespaceAndPath("tubes", "textures/gui/icons/mode_disabled.png");
    private static final Identifier ICON_INSERT = Identifier.fromNamespaceAndPath("tubes", "textures/gui/icons/mode_insert.png");
    private static final Identifier ICON_EXTRACT = Identifier.fromNamespaceAndPath("tubes", "textures/gui/icons/mode_extract.png");
    private static final Identifier ICON_BOTH = Identifier.fromNamespaceAndPath("tubes", "textures/gui/icons/mode_both.png");

    private static final int BUTTON_SIZE = 18;
    private static final int BUTTON_SPACING = 2;

    // Button accent colors (ARGB)
    private static final int ACCENT_ACTIVE = 0xFF2EC4B6;   // Teal for selected state
    private static final int ACCENT_HOVER = 0xFF66D9C9;    // Light teal for hover state
    private static final int ACCENT_IDLE = 0xFF2A2A2A;     // Dark gray for idle state

    private final ModeIconButton disabledButton;
    private final ModeIconButton insertButton;
    private final ModeIconButton extractButton;
    private final ModeIconButton bothButton;

    private TubeBlockEntity.TransferMode currentMode;
    private final Consumer<TubeBlockEntity.TransferMode> onModeChanged;

    /**
     * The initial mode only sets the selection; the callback is not called during construction.
     */
    public ModeButtonGroup(int x, int y, TubeBlockEntity.TransferMode initialMode, Consumer<TubeBlockEntity.TransferMode> onModeChanged) {
        this.currentMode = initialMode;
        this.onModeChanged = onModeChanged;

        int buttonX = x;
        this.disabledButton = new ModeIconButton(buttonX, y, ICON_DISABLED,
            Component.translatable("gui.tubes.mode.disabled.tooltip"),
            () -> selectMode(TubeBlockEntity.TransferMode.DISABLED));
        
        // Each step moves right by BUTTON_SIZE + BUTTON_SPACING = 20 pixels, so the buttons start
        // at x, x+20, x+40 and x+60, spanning 78 pixels.
        buttonX += BUTTON_SIZE + BUTTON_SPACING;
        this.insertButton = new ModeIconButton(buttonX, y, ICON_INSERT,
            Component.translatable("gui.tubes.mode.insert.tooltip"),
            () -> selectMode(TubeBlockEntity.TransferMode.INSERT));
        
        buttonX += BUTTON_SIZE + BUTTON_SPACING;
        this.extractButton = new ModeIconButton(buttonX, y, ICON_EXTRACT,
            Component.translatable("gui.tubes.mode.extract.tooltip"),
            () -> selectMode(TubeBlockEntity.TransferMode.EXTRACT));
        
        buttonX += BUTTON_SIZE + BUTTON_SPACING;
        this.bothButton = new ModeIconButton(buttonX, y, ICON_BOTH,
            Component.translatable("gui.tubes.mode.both.tooltip"),
            () -> selectMode(TubeBlockEntity.TransferMode.BOTH));
        
        updateButtonStates();
    }

    private void selectMode(TubeBlockEntity.TransferMode mode) {
        // Pressing the already selected button does nothing and does not fire the callback.
        if (currentMode != mode) {
            currentMode = mode;
            // Selection flags change before the callback runs.
            updateButtonStates();
            onModeChanged.accept(mode);
        }
    }

    private void updateButtonStates() {
        // A null mode leaves all four buttons unselected.
        disabledButton.setSelected(currentMode == TubeBlockEntity.TransferMode.DISABLED);
        insertButton.setSelected(currentMode == TubeBlockEntity.TransferMode.INSERT);
        extractButton.setSelected(currentMode == TubeBlockEntity.TransferMode.EXTRACT);
        bothButton.setSelected(currentMode == TubeBlockEntity.TransferMode.BOTH);
    }

    public ModeIconButton[] getAllButtons() {
        // Returns a new array on each call, in left-to-right order.
        return new ModeIconButton[] { disabledButton, insertButton, extractButton, bothButton };
    }

    /**
     * Custom icon button with selection state rendering.
     */
    public static class ModeIconButton extends AbstractButton {
        private final Identifier iconTexture;
        private final Runnable onPress;
        private boolean selected;

        public ModeIconButton(int x, int y, Identifier iconTexture, Component tooltip, Runnable onPress) {
            super(x, y, BUTTON_SIZE, BUTTON_SIZE, Component.empty());
            this.iconTexture = iconTexture;
            this.onPress = onPress;
            // The button has an empty message, so the tooltip is its only text.
            setTooltip(Tooltip.create(tooltip));
        }

        @Override
        public void onPress(InputWithModifiers input) {
            // Runs the group's lambda, which calls selectMode with this button's mode.
            onPress.run();
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        protected void extractContents(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            // Render button background
            Identifier buttonSprite = getButtonSprite();
            // The background is drawn first, so the accent bar, icon and border drawn after it
            // appear on top.
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, buttonSprite, getX(), getY(), this.width, this.height);

            // Render bottom accent bar
            renderAccentBar(graphics);

            // Render icon over the whole button
            graphics.blit(RenderPipelines.GUI_TEXTURED, iconTexture, getX(), getY(), 0.0F, 0.0F, BUTTON_SIZE, BUTTON_SIZE, BUTTON_SIZE, BUTTON_SIZE);

            // Render selection border on top of icon
            if (selected) {
                // Drawn last so the border stays visible over the icon.
                renderSelectionBorder(graphics);
            }
        }

        private void renderAccentBar(GuiGraphicsExtractor graphics) {
            // Selection takes precedence over hover, so a hovered selected button keeps the teal
            // accent.
            int color = selected ? ACCENT_ACTIVE :
                    (isHovered ? ACCENT_HOVER : ACCENT_IDLE);
            // Fills the bottom two pixel rows across the full width.
            graphics.fill(getX(), getY() + height - 2, getX() + width, getY() + height, color);
        }

        private Identifier getButtonSprite() {
            // An inactive button shows the disabled sprite even when selected; otherwise selection
            // or hover both give the highlighted sprite.
            if (!active) {
                return Identifier.withDefaultNamespace("widget/button_disabled");
            } else if (selected || isHovered) {
                return Identifier.withDefaultNamespace("widget/button_highlighted");
            } else {
                return Identifier.withDefaultNamespace("widget/button");
            }
        }

        /**
         * Four 1-pixel fills along the edges, with the corners painted twice in the same color.
         */
        private void renderSelectionBorder(GuiGraphicsExtractor graphics) {
            // Draw 1px teal border manually using fill
            int color = ACCENT_ACTIVE;
            // Top
            graphics.fill(getX(), getY(), getX() + width, getY() + 1, color);
            // Bottom
            graphics.fill(getX(), getY() + height - 1, getX() + width, getY() + height, color);
            // Left
            graphics.fill(getX(), getY(), getX() + 1, getY() + height, color);
            // Right
            graphics.fill(getX() + width - 1, getY(), getX() + width, getY() + height, color);
        }

        @Override
        protected void updateWidgetNarration(@NotNull NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
