/*
 * A tab-shaped button that runs a supplied callback when pressed and draws, in order, a sprite
 * chosen by orientation (top or side) and selection, an optional accent stripe, and an optional 16
 * px item icon. Selecting the tab shifts all three 4 px along the axis the tab sticks out on: down
 * for top tabs, right for side tabs. Callers change orientation, selection, accent and enabled
 * state through setters, and each takes effect on the next draw.
 */
package dev.bridelor.mods.tubes.gui.component;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TabButton extends AbstractButton
{

    private boolean selected;
    private boolean isTopTab;
    private final @Nullable ItemStack icon;
    private final Runnable onClick;
    /**
     * The value 0 means that no accent stripe is drawn. A set colour is always opaque, so it is
     * never 0.
     */
    private int accentColor = 0;

    /**
     * The label is an empty component and the tab starts as a top tab until setTopTab(false) is
     * called.
     */
    public TabButton(final int x, final int y, final int width, final int height, final @Nullable ItemStack icon, final Runnable onClick)
    {
        super(x, y, width, height, Component.empty());
        this.icon = icon;
        this.onClick = onClick;
        this.isTopTab = true;
    }

    public void setTopTab(final boolean isTopTab)
    {
        this.isTopTab = isTopTab;
    }

    public void setAccentColor(final int accentColor)
    {
        // A colour with a zero alpha byte gets full alpha added, so 0x3366CC is stored as
        // 0xFF3366CC, while 0x803366CC is kept as given; passing 0 therefore stores 0xFF000000
        // (black) rather than turning the stripe off.
        if (accentColor >>> 24 == 0)
            this.accentColor = 0xFF000000 | accentColor;
        else
            this.accentColor = accentColor;
    }

    @Override
    public void onPress(InputWithModifiers input)
    {
        // The input and its modifiers are ignored; every press just runs the callback.
        this.onClick.run();
    }

    @Override
    protected void extractContents(final @NotNull GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick)
    {
        // The stripe is drawn after the sprite so it sits on top of it, and the icon comes last so
        // nothing covers it.
        renderTabSprite(graphics, getTabSprite());
        renderAccentStripe(graphics);

        if (this.icon != null && !this.icon.isEmpty())
        {
            // This centres a 16 px item in the tab; with a width of 28 the icon starts (28 - 16) /
            // 2 = 6 px in.
            int iconX = getX() + (this.width - 16) / 2;
            int iconY = getY() + (this.height - 16) / 2;

            // This nudges the icon along the axis the tab sticks out on: 4 px when not selected
            // for top tabs, or 5 px for side tabs, plus the selected tab's 4 px shift.
            if (this.isTopTab)
                iconY += this.selected ? 8 : 4;
            else
                iconX += this.selected ? 9 : 5;

            graphics.item(this.icon, iconX, iconY);
        }
    }

    private Identifier getTabSprite()
    {
        // The four sprite ids all live in the "tubes" namespace, one for each orientation and
        // selection pair.
        if (this.isTopTab)
            return Identifier.fromNamespaceAndPath("tubes", this.selected ? "tab_top_selected" : "tab_top_unselected");
        else
            return Identifier.fromNamespaceAndPath("tubes", this.selected ? "tab_side_selected" : "tab_side_unselected");
    }

    private void renderTabSprite(final GuiGraphicsExtractor graphics, final Identifier sprite)
    {
        // A selected tab is drawn 4 px lower (top) or 4 px further right (side), at the same size.
        if (this.isTopTab)
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, getX(), this.selected ? getY() + 4 : getY(), this.width, this.height);
        else
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, this.selected ? getX() + 4 : getX(), getY(), this.width, this.height);
    }

    private void renderAccentStripe(final GuiGraphicsExtractor graphics)
    {
        if (this.accentColor == 0)
            return;

        int spriteX = getX();
        int spriteY = getY();

        // This repeats the 4 px selection offset from renderTabSprite so the stripe stays on the
        // shifted sprite.
        if (this.isTopTab)
            spriteY = this.selected ? getY() + 4 : getY();
        else
            spriteX = this.selected ? getX() + 4 : getX();

        // Top tabs get a horizontal bar inset 2 px from each side and covering rows height-3 to
        // height-1 (for a 32 px tab, y+29 to y+31); side tabs get a 2 px wide vertical bar at x+2,
        // inset 2 px top and bottom.
        if (this.isTopTab)
            graphics.fill(spriteX + 2, spriteY + this.height - 3, spriteX + this.width - 2, spriteY + this.height - 1, this.accentColor);
        else
            graphics.fill(spriteX + 2, spriteY + 2, spriteX + 4, spriteY + this.height - 2, this.accentColor);
    }

    @Override
    protected void updateWidgetNarration(final @NotNull NarrationElementOutput output)
    {
        this.defaultButtonNarrationText(output);
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public void setDisabled(boolean disabled)
    {
        // Clearing the inherited active flag makes the widget ignore presses; enabling it again
        // restores them.
        this.active = !disabled;
    }

}
