// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Renders the client level. The stand-in renders block entities only: for one frame it runs the
 * registered block entity renderers and returns the recording collector with what they submitted.
 */
public class LevelRenderer {
    private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> providers = new LinkedHashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = new HashMap<>();

    public <T extends BlockEntity, S extends BlockEntityRenderState> void registerBlockEntityRenderer(
            BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
        providers.put(type, provider);
        renderers.remove(type);
    }

    /** The renderer for a block entity type (made on first use), or null when none is registered. */
    public BlockEntityRenderer<?, ?> getRenderer(BlockEntityType<?> type) {
        BlockEntityRendererProvider<?, ?> provider = providers.get(type);
        return provider == null ? null : renderers.computeIfAbsent(type, t -> provider.create(new BlockEntityRendererProvider.Context()));
    }

    /**
     * One frame of block entities in Minecraft's client level, seen from the camera, at the partial
     * tick of Minecraft's DeltaTracker. Each block entity with a renderer that is within its view
     * distance and (unless it renders off screen) inside a captured frustum is extracted and submitted
     * with a pose at its position relative to the camera.
     */
    public SubmitNodeCollector renderBlockEntities(CameraRenderState camera) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        SubmitNodeCollector collector = new SubmitNodeCollector();
        if (level != null) {
            for (BlockEntity blockEntity : level.blockEntities()) {
                BlockEntityRenderer<?, ?> renderer = getRenderer(blockEntity.getType());
                if (renderer != null) {
                    render(renderer, blockEntity, camera, partialTick, collector);
                }
            }
        }
        return collector;
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity, S extends BlockEntityRenderState> void render(BlockEntityRenderer<T, S> renderer, BlockEntity blockEntity,
                                                                                 CameraRenderState camera, float partialTick, SubmitNodeCollector collector) {
        T entity = (T) blockEntity;
        if (!renderer.shouldRender(entity, camera.pos)) {
            return;
        }
        if (!renderer.shouldRenderOffScreen() && camera.isFrustumCaptured && !camera.cullFrustum.isVisible(renderer.getRenderBoundingBox(entity))) {
            return;
        }
        S state = renderer.createRenderState();
        renderer.extractRenderState(entity, state, partialTick, camera.pos, null);
        BlockPos pos = blockEntity.getBlockPos();
        PoseStack poseStack = new PoseStack();
        poseStack.translate(pos.getX() - camera.pos.x, pos.getY() - camera.pos.y, pos.getZ() - camera.pos.z);
        collector.setSource(pos);
        renderer.submit(state, poseStack, collector, camera);
        collector.setSource(null);
        if (poseStack.depth() != 1) {
            throw new IllegalStateException("Renderer of block entity at " + pos + " left " + (poseStack.depth() - 1) + " poses pushed");
        }
    }
}
