/*
 * Draws a fixed rows-by-cols grid of ghost contents, either items or fluids, and maps mouse
 * positions back to slot indices. Slot i sits at row i / cols and column i % cols, and each cell
 * is 18 pixels square. Content is drawn in the 16-pixel area one pixel inside the cell. The
 * content list is kept by reference, so changes the caller makes through it or through getItems
 * show on the next render.
 */
package dev.bridelor.mods.tubes.gui.component;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.fluid.FluidTintSource;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Reusable component for rendering a grid of filter slots with items or fluids.
 * Manages rendering and hit detection for ghost slots in config menus.
 *
 * @param <T> The content type (ItemStack or FluidStack)
 */
public class GhostSlotGrid<T> {
    /**
     * Decides how elements of T are cast and drawn; it must agree with T, since contents are cast
     * without checks.
     */
    public enum SlotType { ITEM, FLUID }

    private final int gridX;
    private final int gridY;
    private final int rows;
    private final int cols;
    private final List<T> items;
    private final SlotType slotType;
    private final int slotSize = 18;
    private final int innerSize = 16;

    public GhostSlotGrid(int gridX, int gridY, int rows, int cols, List<T> items, SlotType slotType) {
        this.gridX = gridX;
        this.gridY = gridY;
        this.rows = rows;
        this.cols = cols;
        this.items = items;
        this.slotType = slotType;

        // Only a minimum is enforced. Entries past rows * cols are never drawn or hit-tested,
        // though isEmpty still accepts their indices.
        if (items.size() < rows * cols) {
            throw new IllegalArgumentException("Items list must contain at least " + (rows * cols) + " elements");
        }
    }

    /**
     * Render all items in the grid
     */
    public void renderItems(GuiGraphicsExtractor graphics, Font font) {
        for (int i = 0; i < rows * cols; i++) {
            T content = items.get(i);
            // Null entries count as empty slots and are skipped.
            if (content == null) continue;

            // Example with cols 9: index 10 is row 1, column 1, drawn at gridX + 19, gridY + 19.
            int slotX = gridX + getColIndex(i) * slotSize + 1;
            int slotY = gridY + getRowIndex(i) * slotSize + 1;

            switch (slotType) {
                case ITEM -> {
                    ItemStack item = (ItemStack) content;
                    if (!item.isEmpty()) {
                        graphics.item(item, slotX, slotY);
                        graphics.itemDecorations(font, item, slotX, slotY);
                    }
                }
                case FLUID -> {
                    FluidStack fluid = (FluidStack) content;
                    if (!fluid.isEmpty()) {
                        renderFluidInSlot(graphics, fluid, slotX, slotY);
                    }
                }
            }
        }
    }

    /**
     * Render a fluid stack in a slot (16x16 inner area)
     */
    private void renderFluidInSlot(GuiGraphicsExtractor graphics, FluidStack fluid, int x, int y) {
        FluidStateModelSet fluidModels = Minecraft.getInstance().getModelManager().getFluidStateModelSet();
        FluidModel model = fluidModels.get(fluid.getFluid().defaultFluidState());
        TextureAtlasSprite sprite = model.stillMaterial().sprite();

        FluidTintSource tintSource = model.fluidTintSource();
        // Without a tint source the tint is opaque white, so the sprite keeps its own colors.
        int color = tintSource != null ? tintSource.colorAsStack(fluid) : 0xFFFFFFFF;

        // Diminish alpha (75%)
        int alpha = 0xBF;
        // Replaces the tint's alpha with 0xBF (191 of 255, about 75%) while keeping its RGB bits.
        int tintColor = (alpha << 24) | (color & 0x00FFFFFF);

        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x, y, innerSize, innerSize, tintColor);
    }

    /**
     * Get the slot index at mouse coordinates
     */
    public Optional<Integer> getSlotAt(double mouseX, double mouseY) {
        for (int i = 0; i < rows * cols; i++) {
            // Hit-testing uses the full 18-pixel cell without the one-pixel inset. Left and top
            // edges are inclusive and right and bottom edges exclusive, so a point on a shared
            // border belongs to the right or lower slot.
            int slotX = gridX + getColIndex(i) * slotSize;
            int slotY = gridY + getRowIndex(i) * slotSize;

            if (mouseX >= slotX && mouseX < slotX + slotSize &&
                mouseY >= slotY && mouseY < slotY + slotSize) {
                return Optional.of(i);
            }
        }
        return Optional.empty();
    }

    private int getRowIndex(int index) {
        return index / cols;
    }

    private int getColIndex(int index) {
        return index % cols;
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Check if a slot is empty
     */
    public boolean isEmpty(int index) {
        // Negative or out-of-range indices count as empty instead of throwing.
        if (index < 0 || index >= items.size()) return true;
        T content = items.get(index);
        if (content == null) return true;

        return switch (slotType) {
            case ITEM -> ((ItemStack) content).isEmpty();
            case FLUID -> ((FluidStack) content).isEmpty();
        };
    }
}
