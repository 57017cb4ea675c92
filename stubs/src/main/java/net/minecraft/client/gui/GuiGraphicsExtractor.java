// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * What a screen draws in one frame, recorded instead of drawn: text as resolved strings, textures
 * and sprites by id, items, fills and tooltips, each at its screen position (after pose()).
 */
public class GuiGraphicsExtractor {
    /** Kinds of recorded drawing. */
    public enum Kind { TEXT, TEXTURE, SPRITE, FILL, ITEM, TOOLTIP }

    /**
     * One drawn thing. what is the text (TEXT; TOOLTIP lines joined by newlines), the texture or
     * sprite id (TEXTURE, SPRITE), or the stack as "count item" (ITEM); empty for FILL.
     */
    public record Drawn(Kind kind, String what, int x, int y, int width, int height, int color) {
    }

    /** How a widget's label reacts to hovering; only the plain kind here. */
    public enum HoveredTextEffects { NONE }

    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Drawn> drawn = new ArrayList<>();

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Everything recorded so far, in drawing order. */
    public List<Drawn> drawn() {
        return drawn;
    }

    /** The recorded strings, in drawing order. */
    public List<String> texts() {
        return drawn.stream().filter(d -> d.kind() == Kind.TEXT).map(Drawn::what).toList();
    }

    private void record(Kind kind, String what, int x, int y, int width, int height, int color) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        drawn.add(new Drawn(kind, what, Math.round(at.x), Math.round(at.y), width, height, color));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    /** Text in an ARGB colour: with an alpha of zero nothing shows, so nothing is recorded. */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (color >>> 24 == 0) {
            return;
        }
        record(Kind.TEXT, text, x, y, font.width(text), font.lineHeight, color);
    }

    /** A width by height part of a texture at (u, v); the texture's own size is given. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, textureWidth, textureHeight, 0xFFFFFFFF);
    }

    /** The same, tinted by an ARGB colour. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight, int color) {
        record(Kind.TEXTURE, texture.toString(), x, y, width, height, color);
    }

    /** A GUI sprite by id, stretched to the size. */
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        record(Kind.SPRITE, sprite.toString(), x, y, width, height, 0xFFFFFFFF);
    }

    /** An atlas sprite, tinted by an ARGB colour. */
    public void blitSprite(RenderPipeline pipeline, TextureAtlasSprite sprite, int x, int y, int width, int height, int color) {
        record(Kind.SPRITE, String.valueOf(sprite), x, y, width, height, color);
    }

    /** A rectangle of one colour between two corners. */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        record(Kind.FILL, "", Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), color);
    }

    /** A 16 by 16 item icon. */
    public void item(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) {
            record(Kind.ITEM, stack.getCount() + " " + stack.getItem(), x, y, 16, 16, 0xFFFFFFFF);
        }
    }

    /** The count drawn over an item icon when it is more than one. */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack.getCount() > 1) {
            String count = String.valueOf(stack.getCount());
            text(font, count, x + 19 - 2 - font.width(count), y + 6 + 3, 0xFFFFFFFF, true);
        }
    }

    /** A tooltip at the mouse, drawn above everything else of the frame. */
    public void setTooltipForNextFrame(Font font, List<Component> lines, Optional<?> image, int x, int y) {
        String text = String.join("\n", lines.stream().map(Component::getString).toList());
        record(Kind.TOOLTIP, text, x, y, 0, lines.size() * font.lineHeight, 0xFFFFFFFF);
    }

    /** Draws a widget's label text. */
    public ActiveTextCollector textRendererForWidget(AbstractWidget widget, HoveredTextEffects effects) {
        return new ActiveTextCollector(this, Minecraft.getInstance().font);
    }
}
