// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Sends payloads from the server to players. */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    /** Sends to the player's client; a player with no client connected gets nothing. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (player.getClientPlayer() == null) {
            return;
        }
        PacketTransport.deliver(payload, false, player.getClientPlayer());
        for (CustomPacketPayload other : payloads) {
            PacketTransport.deliver(other, false, player.getClientPlayer());
        }
    }
}
