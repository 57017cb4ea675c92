// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketTransport;

/** Sends payloads from the client to the server. */
public final class ClientPacketDistributor {
    private ClientPacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || player.getServerPlayer() == null) {
            throw new IllegalStateException("Not connected to a server");
        }
        // Delivered at once, within this call, to the server-side player, where NeoForge sends it
        // over the client's connection.
        PacketTransport.deliver(payload, true, player.getServerPlayer());
        for (CustomPacketPayload other : payloads) {
            PacketTransport.deliver(other, true, player.getServerPlayer());
        }
    }
}
