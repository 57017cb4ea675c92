/*
 * Draws a fluid as a small translucent cube, textured with the fluid's still sprite and tinted
 * with its colour. render moves to the offset and asks getRenderInfo for cropped sprite UVs and
 * colour channels. It then submits custom geometry whose callback emits one quad per face from the
 * static vertex and normal tables. Every face uses the same UVs, colour, light and overlay. No
 * scaling is applied: the 0.3-wide cube is built directly around the translated point.
 */
package dev.bridelor.mods.tubes.client.render.payload;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.bridelor.mods.tubes.api.client.ITransferPayloadRenderer;
import dev.bridelor.mods.tubes.debug.PerformanceProfiler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.neoforged.neoforge.client.fluid.FluidTintSource;
import net.neoforged.neoforge.fluids.FluidStack;

import org.joml.Vector3f;

/**
 * Default renderer for fluid payloads.
 * Renders a colored translucent cube filled with the fluid's texture sprite,
 * colored by the fluid's tint.
 */
public class FluidPayloadRenderer implements ITransferPayloadRenderer<FluidStack> {
    public static final FluidPayloadRenderer INSTANCE = new FluidPayloadRenderer();

    private static final float CUBE_SIZE = 0.3f;
    /**
     * With a 0.3 cube, every vertex coordinate is either -0.15 or 0.15.
     */
    private static final float HALF_SIZE = CUBE_SIZE / 2.0f;

    private static final Vector3f NORMAL_DOWN = new Vector3f(0, -1, 0);
    private static final Vector3f NORMAL_UP = new Vector3f(0, 1, 0);
    private static final Vector3f NORMAL_NORTH = new Vector3f(0, 0, -1);
    private static final Vector3f NORMAL_SOUTH = new Vector3f(0, 0, 1);
    private static final Vector3f NORMAL_WEST = new Vector3f(-1, 0, 0);
    private static final Vector3f NORMAL_EAST = new Vector3f(1, 0, 0);

    /**
     * Each row holds one face's four corners as x,y,z triples, 12 floats in all. Row order must
     * match CUBE_NORMALS, because faceIdx indexes both arrays. Corner order matches the UV order
     * renderCubeFace assigns: (u0,v0), (u1,v0), (u1,v1), (u0,v1).
     */
    private static final float[][] CUBE_VERTICES = {
            // Down face (y = -HALF_SIZE)
            {-HALF_SIZE, -HALF_SIZE, -HALF_SIZE,
             HALF_SIZE, -HALF_SIZE, -HALF_SIZE,
             HALF_SIZE, -HALF_SIZE,  HALF_SIZE,
            -HALF_SIZE, -HALF_SIZE,  HALF_SIZE},
            // Up face (y = HALF_SIZE)
            {-HALF_SIZE,  HALF_SIZE,  HALF_SIZE,
             HALF_SIZE,  HALF_SIZE,  HALF_SIZE,
             HALF_SIZE,  HALF_SIZE, -HALF_SIZE,
            -HALF_SIZE,  HALF_SIZE, -HALF_SIZE},
            // North face (z = -HALF_SIZE)
            { HALF_SIZE, -HALF_SIZE, -HALF_SIZE,
            -HALF_SIZE, -HALF_SIZE, -HALF_SIZE,
            -HALF_SIZE,  HALF_SIZE, -HALF_SIZE,
             HALF_SIZE,  HALF_SIZE, -HALF_SIZE},
            // South face (z = HALF_SIZE)
            {-HALF_SIZE, -HALF_SIZE,  HALF_SIZE,
             HALF_SIZE, -HALF_SIZE,  HALF_SIZE,
             HALF_SIZE,  HALF_SIZE,  HALF_SIZE,
            -HALF_SIZE,  HALF_SIZE,  HALF_SIZE},
            // West face (x = -HALF_SIZE)
            {-HALF_SIZE, -HALF_SIZE, -HALF_SIZE,
            -HALF_SIZE, -HALF_SIZE,  HALF_SIZE,
            -HALF_SIZE,  HALF_SIZE,  HALF_SIZE,
            -HALF_SIZE,  HALF_SIZE, -HALF_SIZE},
            // East face (x = HALF_SIZE)
            { HALF_SIZE, -HALF_SIZE,  HALF_SIZE,
             HALF_SIZE, -HALF_SIZE, -HALF_SIZE,
             HALF_SIZE,  HALF_SIZE, -HALF_SIZE,
             HALF_SIZE,  HALF_SIZE,  HALF_SIZE},
    };

    /**
     * Entry i is the outward normal for vertex row i.
     */
    private static final Vector3f[] CUBE_NORMALS = {
            NORMAL_DOWN, NORMAL_UP, NORMAL_NORTH,
            NORMAL_SOUTH, NORMAL_WEST, NORMAL_EAST
    };

    private FluidPayloadRenderer() {}

    @Override
    public void render(FluidStack payload, PoseStack poseStack, SubmitNodeCollector nodeCollector,
                       double x, double y, double z, float partialTick, int packedLight, int packedOverlay) {
        // An empty stack draws nothing and opens no profiler section.
        if (payload.isEmpty()) {
            return;
        }

        PerformanceProfiler.startSection("fluid_payload_render");

        poseStack.pushPose();
        poseStack.translate(x, y, z);

        FluidRenderInfo renderInfo = getRenderInfo(payload);
        // This early exit must pop the pose and close the section itself, keeping both pairs
        // balanced.
        if (renderInfo == null) {
            poseStack.popPose();
            PerformanceProfiler.endSection("fluid_payload_render");
            return;
        }

        // The lambda captures renderInfo and the light and overlay values. It writes vertices
        // through the pose and consumer the collector hands it, using the translucent moving-block
        // render type.
        nodeCollector.submitCustomGeometry(poseStack, RenderTypes.translucentMovingBlock(), (pose, consumer) -> {
            for (int faceIdx = 0; faceIdx < 6; faceIdx++) {
                renderCubeFace(consumer, pose, faceIdx, renderInfo.u0, renderInfo.v0, renderInfo.u1, renderInfo.v1,
                        renderInfo.r, renderInfo.g, renderInfo.b, renderInfo.a, packedLight, packedOverlay);
            }
        });

        poseStack.popPose();
        PerformanceProfiler.endSection("fluid_payload_render");
    }

    /**
     * Emits the four corners of one face in table order. Each corner gets the same colour, light
     * and overlay, plus this face's normal transformed by the pose. Only the UV corner changes,
     * going around the quad.
     */
    private void renderCubeFace(VertexConsumer consumer, PoseStack.Pose pose, int faceIdx,
                                float u0, float v0, float u1, float v1,
                                int r, int g, int b, int a, int packedLight, int packedOverlay) {
        float[] vertices = CUBE_VERTICES[faceIdx];
        Vector3f normal = CUBE_NORMALS[faceIdx];

        consumer.addVertex(pose, vertices[0], vertices[1], vertices[2])
                .setColor(r, g, b, a).setUv(u0, v0)
                .setOverlay(packedOverlay).setLight(packedLight)
                .setNormal(pose, normal);

        consumer.addVertex(pose, vertices[3], vertices[4], vertices[5])
                .setColor(r, g, b, a).setUv(u1, v0)
                .setOverlay(packedOverlay).setLight(packedLight)
                .setNormal(pose, normal);

        consumer.addVertex(pose, vertices[6], vertices[7], vertices[8])
                .setColor(r, g, b, a).setUv(u1, v1)
                .setOverlay(packedOverlay).setLight(packedLight)
                .setNormal(pose, normal);

        consumer.addVertex(pose, vertices[9], vertices[10], vertices[11])
                .setColor(r, g, b, a).setUv(u0, v1)
                .setOverlay(packedOverlay).setLight(packedLight)
                .setNormal(pose, normal);
    }

    /**
     * Looks up the model for the fluid's default state and takes its still sprite. The tint comes
     * from the tint source applied to the stack, or opaque white when there is no tint source.
     */
    private FluidRenderInfo getRenderInfo(FluidStack payload) {
        FluidStateModelSet fluidModels = Minecraft.getInstance().getModelManager().getFluidStateModelSet();
        FluidModel model = fluidModels.get(payload.getFluid().defaultFluidState());

        TextureAtlasSprite sprite = model.stillMaterial().sprite();

        FluidTintSource tintSource = model.fluidTintSource();
        int fluidColor = tintSource != null ? tintSource.colorAsStack(payload) : 0xFFFFFFFF;
        // Unpacks ARGB into 0–255 channels. For example, 0x80FF8000 gives a=128, r=255, g=128,
        // b=0.
        int a = (fluidColor >> 24) & 0xFF;
        int r = (fluidColor >> 16) & 0xFF;
        int g = (fluidColor >> 8) & 0xFF;
        int b = fluidColor & 0xFF;

        // A colour packed without alpha, such as 0x00FF8000, would have a=0 and be invisible. It
        // is drawn with alpha 220 of 255 instead.
        if (a == 0) {
            a = 220;
        }

        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        // Keeps only the middle half of the sprite in each direction. For example, u0=0.5 and
        // u1=0.75 give a midpoint of 0.625 and an offset of 0.0625, so the cube samples u from
        // 0.5625 to 0.6875.
        float uMid = (u0 + u1) / 2f;
        float vMid = (v0 + v1) / 2f;
        float uRange = (u1 - u0) * 0.25f;
        float vRange = (v1 - v0) * 0.25f;

        return new FluidRenderInfo(
                uMid - uRange, uMid + uRange,
                vMid - vRange, vMid + vRange,
                r, g, b, a
        );
    }

    /**
     * Holds the already-cropped UV bounds and the colour channels, each from 0 to 255.
     */
    private record FluidRenderInfo(float u0, float u1, float v0, float v1,
                                   int r, int g, int b, int a) {}
}
