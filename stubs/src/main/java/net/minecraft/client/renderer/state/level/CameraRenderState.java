// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

/** The camera for a frame: its position and, when captured, its view frustum. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public boolean isFrustumCaptured;
    public Frustum cullFrustum;
}
