// Stand-in for the host (Minecraft/NeoForge), written from what the Tubes mod calls.
package net.minecraft.core;

public class RegistrySetBuilder {
}
