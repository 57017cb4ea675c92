/*
 * Draws an item stack at a given offset, picking one of two vanilla rendering paths by item type.
 * Stacks whose item is a block item are drawn as that block's default-state model, shrunk to 0.3
 * and centred. All other items go through the item model resolver in the ground display context,
 * at 0.7 scale and lowered a little. Both paths run inside one push/pop around the offset, so the
 * caller's stack comes back unchanged.
 */
package dev.bridelor.mods.tubes.client.render.payload;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.bridelor.mods.tubes.api.client.ITransferPayloadRenderer;
import dev.bridelor.mods.tubes.debug.PerformanceProfiler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Default renderer for item payloads.
 * Renders BlockItems using vanilla block model rendering, and regular items
 * using vanilla item model rendering with the GROUND display context.
 */
public class ItemPayloadRenderer implements ITransferPayloadRenderer<ItemStack> {
    public static final ItemPayloadRenderer INSTANCE = new ItemPayloadRenderer();

    private static final float BLOCK_SCALE = 0.3f;
    private static final float ITEM_SCALE = 0.7f;

    private static final BlockDisplayContext BLOCK_DISPLAY_CONTEXT = BlockDisplayContext.create();

    /**
     * Captured once when INSTANCE is created, then reused for both the block and item model
     * resolvers.
     */
    private final Minecraft mc;

    private ItemPayloadRenderer() {
        this.mc = Minecraft.getInstance();
    }

    @Override
    public void render(ItemStack payload, PoseStack poseStack, SubmitNodeCollector nodeCollector,
                       double x, double y, double z, float partialTick, int packedLight, int packedOverlay) {
        if (payload.isEmpty()) {
            return;
        }

        PerformanceProfiler.startSection("item_payload_render");

        poseStack.pushPose();
        poseStack.translate(x, y, z);

        // Block items are drawn from the block's default state, so nothing else on the stack
        // affects the block model chosen.
        if (payload.getItem() instanceof BlockItem blockItem) {
            BlockState blockState = blockItem.getBlock().defaultBlockState();
            renderAsBlock(poseStack, nodeCollector, blockState, packedLight, packedOverlay);
        } else {
            renderAsItem(poseStack, nodeCollector, payload, packedLight, packedOverlay);
        }

        poseStack.popPose();
        PerformanceProfiler.endSection("item_payload_render");
    }

    private void renderAsBlock(PoseStack poseStack, SubmitNodeCollector nodeCollector,
                               BlockState blockState, int packedLight, int packedOverlay) {
        // The scale and centring are applied after the offset. The 0.3 cube's centre therefore
        // lands on x, y, z: -0.5 in scaled space is -0.15 blocks.
        setupBlockTransform(poseStack);

        BlockModelRenderState blockRenderState = new BlockModelRenderState();
        BlockModelResolver resolver = mc.getBlockModelResolver();
        resolver.update(blockRenderState, blockState, BLOCK_DISPLAY_CONTEXT);

        // An empty state means no model parts were resolved, so submission is skipped.
        if (!blockRenderState.isEmpty()) {
            blockRenderState.submit(poseStack, nodeCollector, packedLight, packedOverlay, 0);
        }
    }

    private void renderAsItem(PoseStack poseStack, SubmitNodeCollector nodeCollector,
                              ItemStack itemStack, int packedLight, int packedOverlay) {
        setupItemTransform(poseStack);

        ItemStackRenderState renderState = new ItemStackRenderState();
        // Fills the fresh render state for the stack in the ground context. The two nulls and the
        // final 0 are passed as is; the state is then submitted with the caller's light and
        // overlay.
        mc.getItemModelResolver().updateForTopItem(
                renderState, itemStack, ItemDisplayContext.GROUND, null, null, 0
        );
        renderState.submit(poseStack, nodeCollector, packedLight, packedOverlay, 0);
    }

    private void setupBlockTransform(PoseStack poseStack) {
        poseStack.scale(BLOCK_SCALE, BLOCK_SCALE, BLOCK_SCALE);
        poseStack.translate(-0.5, -0.5, -0.5);
    }

    private void setupItemTransform(PoseStack poseStack) {
        // The shift is applied after scaling, so it moves the item by -0.15 × 0.7 = -0.105 blocks
        // below the offset point.
        poseStack.scale(ITEM_SCALE, ITEM_SCALE, ITEM_SCALE);
        // Shift slightly downward
        poseStack.translate(0, -0.15, 0);
    }
}
