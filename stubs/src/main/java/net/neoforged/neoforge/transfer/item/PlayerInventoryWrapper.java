// Stand-in for the host (Minecraft/NeoForge), written from what the Tubes mod calls.
package net.neoforged.neoforge.transfer.item;

public class PlayerInventoryWrapper {
}
