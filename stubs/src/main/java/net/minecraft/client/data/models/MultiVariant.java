// Stand-in for the host (Minecraft/NeoForge), written from what the Tubes mod calls.
package net.minecraft.client.data.models;

public class MultiVariant {
}
