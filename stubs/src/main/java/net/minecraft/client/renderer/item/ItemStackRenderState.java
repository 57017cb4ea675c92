// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;

/** An item's model resolved for drawing: the item, where it is shown, and its quads. */
public class ItemStackRenderState {
    Item item;
    ItemDisplayContext displayContext = ItemDisplayContext.NONE;
    final List<BakedQuad> quads = new ArrayList<>();

    public Item item() {
        return item;
    }

    public ItemDisplayContext displayContext() {
        return displayContext;
    }

    public List<BakedQuad> quads() {
        return quads;
    }

    public boolean isEmpty() {
        return quads.isEmpty();
    }

    public void clear() {
        item = null;
        displayContext = ItemDisplayContext.NONE;
        quads.clear();
    }

    /** Submits the item's quads; an empty state submits nothing. */
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, int packedOverlay, int outlineColor) {
        if (!isEmpty()) {
            collector.submitItem(poseStack, item, displayContext, quads, packedLight, packedOverlay, outlineColor);
        }
    }
}
