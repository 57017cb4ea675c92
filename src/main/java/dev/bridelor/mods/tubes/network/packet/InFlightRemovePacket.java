/*
 * Tells the client to forget one in-flight transfer, identified only by its UUID. The codec writes
 * and reads that UUID through PacketCodecHelper. handle queues the removal with enqueueWork, so
 * InFlightRenderData is changed on the main thread and not on the network thread that delivered
 * the packet.
 */
package dev.bridelor.mods.tubes.network.packet;

import dev.bridelor.mods.tubes.client.InFlightRenderData;
import dev.bridelor.mods.tubes.network.PacketCodecHelper;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * S2C packet for removing a transfer from client visualization.
 */
public record InFlightRemovePacket(
        UUID transferId
) implements CustomPacketPayload {

    /**
     * type() returns this instance, so the tubes:in_flight_remove id is what identifies the packet
     * on the wire.
     */
    public static final CustomPacketPayload.Type<InFlightRemovePacket> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("tubes", "in_flight_remove")
    );

    public static final StreamCodec<ByteBuf, InFlightRemovePacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public @NotNull InFlightRemovePacket decode(@NotNull ByteBuf buf) {
            return new InFlightRemovePacket(
                    PacketCodecHelper.decodeUuid(buf)
            );
        }

        @Override
        public void encode(@NotNull ByteBuf buf, @NotNull InFlightRemovePacket packet) {
            // Encode and decode each carry only the UUID, so their layouts stay in step.
            PacketCodecHelper.encodeUuid(buf, packet.transferId);
        }
    };

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(InFlightRemovePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> InFlightRenderData.handleRemovePacket(packet));
    }
}
