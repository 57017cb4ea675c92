package dev.bridelor.mods.tubes.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.bridelor.mods.tubes.block.TubeBlockEntity;
import dev.bridelor.mods.tubes.client.InFlightRenderData;
import dev.bridelor.mods.tubes.config.TubesClientConfig;
import dev.bridelor.mods.tubes.debug.PerformanceProfiler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Block entity renderer for tubes at close range that uses the new render state system.
 * <p>
 * Renders items and fluids as they travel through the tube network using the new render state system.
 * Uses the extract/submit pattern for thread-safe rendering.
 * <p>
 * Best for rendering transfers within the block entity's own position.
 */
public class TubeBlockEntityRenderer implements BlockEntityRenderer<TubeBlockEntity, TubeBlockEntityRenderState> {

    /**
     * Creates a new renderer instance bound to the standard block entity renderer pipeline.
     *
     * @param context renderer bootstrap context
     */
    public TubeBlockEntityRenderer(final BlockEntityRendererProvider.Context context) {
        // No special context needed
    }

    /**
     * Creates a reusable render state holder for tube block entities.
     *
     * @return a fresh tube render state
     */
    @Override
    public TubeBlockEntityRenderState createRenderState() {
        // Each call returns a new state object; the renderer keeps no fields of its own.
        return new TubeBlockEntityRenderState();
    }

    /**
     * Extracts transfer payloads and light data into the render state during the extraction phase.
     *
     * @param blockEntity   source block entity
     * @param renderState   target render state
     * @param partialTick   current partial tick
     * @param cameraPosition current camera position
     * @param breakProgress active crumbling overlay, if any
     */
    @Override
    public void extractRenderState(final TubeBlockEntity blockEntity,
                                   final TubeBlockEntityRenderState renderState,
                                   final float partialTick,
                                   final Vec3 cameraPosition,
                                   final ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        // Base extraction runs first so that blockPos is set; submit uses it as the origin for
        // transfer offsets.
        BlockEntityRenderState.extractBase(blockEntity, renderState, breakProgress);
        PerformanceProfiler.startSection("extract_transfer_state");

        final BlockPos tubePos = blockEntity.getBlockPos();
        renderState.shapeIndex = blockEntity.getShapeIndex();

        // Get active transfers from render data cache (immutable copies)
        renderState.transfers = InFlightRenderData.getTransfersAtTube(tubePos);

        // Get light level
        if (blockEntity.getLevel() != null) {
            // Light is sampled once at the tube position and shared by every transfer at this
            // tube.
            renderState.lightLevel = LightCoordsUtil.pack(
                    blockEntity.getLevel().getBrightness(LightLayer.BLOCK, tubePos),
                    blockEntity.getLevel().getBrightness(LightLayer.SKY, tubePos)
            );
        } else {
            // Fallback packed light used when the block entity has no level.
            renderState.lightLevel = LightCoordsUtil.FULL_BRIGHT;
        }

        renderState.partialTick = partialTick;

        // Record game time for animation - access via Minecraft instance
        final ClientLevel clientLevel = Minecraft.getInstance().level;
        // Game time comes from the global client level, or 0 if there is none. It drives
        // getInterpolatedProgress.
        renderState.gameTime = clientLevel != null ? clientLevel.getGameTime() : 0;
        PerformanceProfiler.endSection("extract_transfer_state");
    }

    /**
     * Submits extracted custom rendering work for the given tube block entity.
     *
     * @param renderState       extracted renderer state
     * @param poseStack         active pose stack
     * @param nodeCollector     node collector for the current frame
     * @param cameraRenderState current camera render state
     */
    @Override
    public void submit(final TubeBlockEntityRenderState renderState,
                       final PoseStack poseStack,
                       final SubmitNodeCollector nodeCollector,
                       final CameraRenderState cameraRenderState) {
        // The push and pop around the loop make each transfer start from the same pose.
        // TransferPayloadRenderer pushes its own pose inside this one.
        poseStack.pushPose();

        if (!renderState.transfers.isEmpty()) {
            PerformanceProfiler.startSection("submit_transfer_rendering");
            PerformanceProfiler.recordCount("transfers_submitted", renderState.transfers.size());
            final BlockPos tubePos = renderState.blockPos;
            for (final InFlightRenderData.ClientTransferData transfer : renderState.transfers) {
                renderTransfer(transfer, tubePos, renderState, poseStack, nodeCollector, cameraRenderState);
            }
            PerformanceProfiler.endSection("submit_transfer_rendering");
        }

        poseStack.popPose();
    }

    /**
     * Tests whether an item in world space intersects the current frustum.
     */
    private boolean isVisibleInFrustum(final CameraRenderState cameraRenderState,
                                       final double worldX, final double worldY, final double worldZ,
                                        final float size) {
        if (!TubesClientConfig.useFrustumCulling()) {
            return true;
        }

        // Safety: if frustum wasn't captured, render everything to avoid invisible content
        if (!cameraRenderState.isFrustumCaptured) {
            return true;
        }

        final Frustum frustum = cameraRenderState.cullFrustum;
        // The box is a cube of the given side centered on the point. With 0.5 it extends 0.25 in
        // each direction.
        final double halfSize = size / 2.0;
        final var bounds = new AABB(
                worldX - halfSize, worldY - halfSize, worldZ - halfSize,
                worldX + halfSize, worldY + halfSize, worldZ + halfSize
        );
        return frustum.isVisible(bounds);
    }

    /**
     * Render a single transfer traveling through this tube.
     */
    private void renderTransfer(final InFlightRenderData.ClientTransferData transfer,
                                final BlockPos tubePos,
                                final TubeBlockEntityRenderState renderState,
                                final PoseStack poseStack,
                                final SubmitNodeCollector nodeCollector,
                                final CameraRenderState cameraRenderState) {
        // Get the current tube this transfer is actually at
        final BlockPos currentTube = transfer.currentTubePos;
        // Transfers without a current tube have no position and are skipped.
        if (currentTube == null) {
            return;
        }

        final BlockPos nextTube = transfer.nextTubePos;
        final BlockPos prevTube = transfer.previousTubePos;
        final Direction sourceDir = transfer.sourceDirection;
        final Direction destDir = transfer.destDirection;
        final boolean returning = transfer.isReturning;

        final int segmentIndex = transfer.getCurrentSegmentIndex();
        final float progressInSegment = transfer.getInterpolatedProgress(renderState.gameTime, renderState.partialTick);

        // Entry and exit default to the tube center. When no face or neighbor applies, that half
        // of the motion stays at the center.
        final double cx = currentTube.getX() + 0.5;
        final double cy = currentTube.getY() + 0.5;
        final double cz = currentTube.getZ() + 0.5;

        double entryX = cx, entryY = cy, entryZ = cz;
        double exitX = cx, exitY = cy, exitZ = cz;
        final int totalSegments = transfer.getTotalSegments();
        final boolean atFirstSegment = segmentIndex == 0;
        // A segment index past the end also counts as last. A one-segment path is both first and
        // last.
        final boolean atLastSegment = segmentIndex >= totalSegments - 1;

        if (returning) {
            // Returning: the transfer travels back along the path, entering from the
            // next tube and leaving toward the previous one.
            if (nextTube != null) {
                // Half the offset to a neighbor lands on the shared face. With the next tube one
                // block east, edx is 1 and entry is at cx + 0.5.
                final int edx = nextTube.getX() - currentTube.getX();
                final int edy = nextTube.getY() - currentTube.getY();
                final int edz = nextTube.getZ() - currentTube.getZ();
                entryX = cx + edx * 0.5;
                entryY = cy + edy * 0.5;
                entryZ = cz + edz * 0.5;
            } else if (atLastSegment && destDir != null) {
                // Last segment when returning: enter through the destination face
                entryX = cx + destDir.getStepX() * 0.5;
                entryY = cy + destDir.getStepY() * 0.5;
                entryZ = cz + destDir.getStepZ() * 0.5;
            }
            // When returning, the source face on the first segment takes priority over the
            // previous tube, mirroring the forward entry rule.
            if (atFirstSegment && sourceDir != null) {
                // First segment when returning: exit through the source face
                exitX = cx + sourceDir.getStepX() * 0.5;
                exitY = cy + sourceDir.getStepY() * 0.5;
                exitZ = cz + sourceDir.getStepZ() * 0.5;
            } else if (prevTube != null) {
                final int edx = prevTube.getX() - currentTube.getX();
                final int edy = prevTube.getY() - currentTube.getY();
                final int edz = prevTube.getZ() - currentTube.getZ();
                exitX = cx + edx * 0.5;
                exitY = cy + edy * 0.5;
                exitZ = cz + edz * 0.5;
            }
        } else {
            // Forward: source travels toward destination.
            if (atFirstSegment && sourceDir != null) {
                // First segment: item starts at the source face stub
                entryX = cx + sourceDir.getStepX() * 0.5;
                entryY = cy + sourceDir.getStepY() * 0.5;
                entryZ = cz + sourceDir.getStepZ() * 0.5;
            } else if (prevTube != null) {
                // Interior segment: enter through the previous-tube face
                final int edx = prevTube.getX() - currentTube.getX();
                final int edy = prevTube.getY() - currentTube.getY();
                final int edz = prevTube.getZ() - currentTube.getZ();
                entryX = cx + edx * 0.5;
                entryY = cy + edy * 0.5;
                entryZ = cz + edz * 0.5;
            }
            if (atLastSegment && destDir != null) {
                // Last segment: item exits to the destination face stub
                exitX = cx + destDir.getStepX() * 0.5;
                exitY = cy + destDir.getStepY() * 0.5;
                exitZ = cz + destDir.getStepZ() * 0.5;
            } else if (nextTube != null) {
                final int edx = nextTube.getX() - currentTube.getX();
                final int edy = nextTube.getY() - currentTube.getY();
                final int edz = nextTube.getZ() - currentTube.getZ();
                exitX = cx + edx * 0.5;
                exitY = cy + edy * 0.5;
                exitZ = cz + edz * 0.5;
            }
        }

        // Animation: face-entry → center (0.0–0.5), then center → face-exit (0.5–1.0)
        final double worldX, worldY, worldZ;
        // Progress 0.25 gives t = 0.5, halfway from entry to center. Progress 0.75 gives halfway
        // from center to exit. Exactly 0.5 is the center in both branches.
        if (progressInSegment <= 0.5f) {
            final float t = progressInSegment * 2f;
            worldX = entryX + (cx - entryX) * t;
            worldY = entryY + (cy - entryY) * t;
            worldZ = entryZ + (cz - entryZ) * t;
        } else {
            final float t = (progressInSegment - 0.5f) * 2f;
            worldX = cx + (exitX - cx) * t;
            worldY = cy + (exitY - cy) * t;
            worldZ = cz + (exitZ - cz) * t;
        }

        // Frustum culling check
        if (!isVisibleInFrustum(cameraRenderState, worldX, worldY, worldZ, 0.5f)) {
            return;
        }

        // Determine LOD level
        final LODLevel lodLevel = LODLevel.getLODLevel(cameraRenderState.pos, worldX, worldY, worldZ);

        // For LOW LOD, skip rendering payloads in this block entity renderer
        if (lodLevel == LODLevel.LOW) {
            // LOW payloads are not drawn here; they are counted as lod_culled.
            PerformanceProfiler.recordCount("lod_culled", 1);
            return;
        }
        // Both counters are recorded on every call, adding 0 for the level that does not apply.
        PerformanceProfiler.recordCount("lod_high", lodLevel == LODLevel.HIGH ? 1 : 0);
        PerformanceProfiler.recordCount("lod_medium", lodLevel == LODLevel.MEDIUM ? 1 : 0);

        // Offsets are relative to this block entity's origin. The transfer's current tube can
        // differ from tubePos, so offsets may fall outside 0 to 1.
        final double x = worldX - tubePos.getX();
        final double y = worldY - tubePos.getY();
        final double z = worldZ - tubePos.getZ();

        // Render payload using new render state system
        TransferPayloadRenderer.render(
                transfer.transferTypeId,
                transfer.payloadData,
                poseStack,
                nodeCollector,
                x, y, z,
                renderState.partialTick,
                renderState.lightLevel
        );
    }

    @Override
    public boolean shouldRenderOffScreen() {
        // Payloads drawn here can lie outside this block, so rendering is not tied to the block's
        // own box being on screen.
        return true;
    }

    @Override
    public int getViewDistance() {
        // View distance comes from client config rather than the default.
        return TubesClientConfig.getMaxRenderDistance();
    }
}
