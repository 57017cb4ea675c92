/*
 * Draws a fixed redstone block model at a given offset when the energy amount is positive. The
 * amount is used only to decide whether anything is drawn, not how it looks. render pushes a pose,
 * moves to the offset, shrinks and centres the unit block, then resolves the block model into a
 * fresh render state and submits it. It pops the pose afterwards, so the caller's stack comes back
 * unchanged. The shared instance holds only the block state, which is captured once at
 * construction.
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Default renderer for energy payloads.
 * Uses vanilla block model rendering to render a redstone block.
 */
public class EnergyPayloadRenderer implements ITransferPayloadRenderer<Integer> {
    public static final EnergyPayloadRenderer INSTANCE = new EnergyPayloadRenderer();

    private static final float BLOCK_SCALE = 0.3f;
    private static final BlockDisplayContext BLOCK_DISPLAY_CONTEXT = BlockDisplayContext.create();

    private final BlockState redstoneBlock;

    private EnergyPayloadRenderer() {
        this.redstoneBlock = Blocks.REDSTONE_BLOCK.defaultBlockState();
    }

    @Override
    public void render(Integer payload, PoseStack poseStack, SubmitNodeCollector nodeCollector,
                       double x, double y, double z, float partialTick, int packedLight, int packedOverlay) {
        // Null, zero or negative amounts return before the profiler section opens, so start and
        // end calls stay paired.
        if (payload == null || payload <= 0) {
            return;
        }

        PerformanceProfiler.startSection("energy_payload_render");

        poseStack.pushPose();
        poseStack.translate(x, y, z);
        // The offset is applied before scaling, so x, y and z stay in full block units instead of
        // being shrunk by 0.3.
        setupBlockTransform(poseStack);

        resolveAndSubmit(poseStack, nodeCollector, packedLight, packedOverlay);

        poseStack.popPose();
        PerformanceProfiler.endSection("energy_payload_render");
    }

    private void resolveAndSubmit(PoseStack poseStack, SubmitNodeCollector nodeCollector,
                                   int packedLight, int packedOverlay) {
        BlockModelRenderState blockRenderState = new BlockModelRenderState();
        BlockModelResolver resolver = Minecraft.getInstance().getBlockModelResolver();
        resolver.update(blockRenderState, redstoneBlock, BLOCK_DISPLAY_CONTEXT);

        // An empty state means the resolver produced no model parts, so there is nothing to
        // submit.
        if (!blockRenderState.isEmpty()) {
            blockRenderState.submit(poseStack, nodeCollector, packedLight, packedOverlay, 0);
        }
    }

    private void setupBlockTransform(PoseStack poseStack) {
        poseStack.scale(BLOCK_SCALE, BLOCK_SCALE, BLOCK_SCALE);
        // Block models span 0 to 1, and this shift happens in scaled space. The 0.3-wide cube
        // therefore moves by -0.15 blocks and ends up centred on the translated point.
        poseStack.translate(-0.5, -0.5, -0.5);
    }
}
