// Stand-in for Minecraft (Blaze3D), written from what the Tubes mod calls.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Takes vertices one attribute at a time: position first, then colour, uv, overlay, light, normal. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setOverlay(int packedOverlay);

    VertexConsumer setLight(int packedLight);

    VertexConsumer setNormal(float x, float y, float z);

    /** Adds a vertex moved by the pose's position matrix. */
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f p = pose.pose().transformPosition(x, y, z, new Vector3f());
        return addVertex(p.x, p.y, p.z);
    }

    /** Sets a normal turned by the pose's normal matrix. */
    default VertexConsumer setNormal(PoseStack.Pose pose, Vector3fc normal) {
        Vector3f n = pose.normal().transform(normal, new Vector3f()).normalize();
        return setNormal(n.x, n.y, n.z);
    }
}
