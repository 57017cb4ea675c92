// Stand-in for the host (Minecraft/NeoForge), written from what the Tubes mod calls.
package net.neoforged.neoforge.client.model.generators.blockstate;

public class CustomBlockStateModelBuilder {
}
