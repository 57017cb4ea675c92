package dev.bridelor.mods.tubes.api.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;

/**
 * Generic renderer for a transfer payload. Used to visualize an item,
 * fluid, energy packet, or any custom payload while it moves along a tube.
 *
 * @param <T> The payload type this renderer handles
 */
public interface ITransferPayloadRenderer<T> {
    
    /**
     * Render the payload at the current position.
     *
     * @param payload        The payload to render
     * @param poseStack      Current transformation stack
     * @param collector      Rendering collector
     * @param cameraX        Camera X in world space
     * @param cameraY        Camera Y in world space
     * @param cameraZ        Camera Z in world space
     * @param partialTick    Partial tick for smooth interpolation
     * @param packedLight    Combined light value
     * @param combinedOverlay Combined overlay value
     */
    void render(T payload, PoseStack poseStack, SubmitNodeCollector collector,
                 double cameraX, double cameraY, double cameraZ,
                 float partialTick, int packedLight, int combinedOverlay);
}
