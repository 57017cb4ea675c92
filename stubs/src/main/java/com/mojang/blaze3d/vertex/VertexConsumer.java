// Stand-in for the host (Minecraft/NeoForge), written from what the Tubes mod calls.
package com.mojang.blaze3d.vertex;

public class VertexConsumer {
}
