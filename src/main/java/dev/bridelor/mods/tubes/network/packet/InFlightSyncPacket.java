/*
 * Sends the client a full snapshot of one in-flight transfer: which tubes it sits between, how far
 * along its segment it is, its route length and timing, two direction bytes and a raw serialized
 * payload. The codec lays fields out in a fixed order with no tags, so encode and decode must list
 * them identically. handle queues InFlightRenderData.handleSyncPacket on the main thread through
 * enqueueWork.
 */
package dev.bridelor.mods.tubes.network.packet;

import dev.bridelor.mods.tubes.client.InFlightRenderData;
import dev.bridelor.mods.tubes.network.PacketCodecHelper;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * S2C packet for syncing in-flight transfers to clients for visualization.
 *
 * Payload bytes carry the serialized transfer payload.
 */
public record InFlightSyncPacket(
        UUID transferId,
        Identifier transferTypeId,
        BlockPos currentTubePos,
        BlockPos nextTubePos,
        BlockPos prevTubePos,
        float segmentProgress,
        int currentSegmentIndex,
        int totalSegments,
        int ticksPerSegment,
        boolean isReturning,
        boolean isMoving,
        byte sourceDirection,
        byte destDirection,
        byte[] payloadData
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<InFlightSyncPacket> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("tubes", "in_flight_sync")
    );

    /**
     * After the type string, the fixed fields take 50 bytes: 8 for the current position, 9 each
     * for the two flagged positions, 4 for progress, 12 for the three ints, 2 booleans, 2
     * direction bytes and the 4-byte payload length; the payload bytes follow.
     */
    public static final StreamCodec<ByteBuf, InFlightSyncPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public @NotNull InFlightSyncPacket decode(@NotNull ByteBuf buf) {
            UUID transferId = PacketCodecHelper.decodeUuid(buf);
            String typeIdStr = ByteBufCodecs.STRING_UTF8.decode(buf);
            // The id travels as the namespace:path text from toString and is parsed back here.
            Identifier transferTypeId = Identifier.parse(typeIdStr);
            long posLong = buf.readLong();
            BlockPos currentTubePos = BlockPos.of(posLong);
            // A flag before each optional position tells whether it is present. Without one the
            // position decodes to null.
            boolean hasNext = buf.readBoolean();
            // The long is read even when the flag is false, keeping the reader aligned with the 8
            // bytes encode always writes.
            long nextPosLong = buf.readLong();
            BlockPos nextTubePos = hasNext ? BlockPos.of(nextPosLong) : null;
            boolean hasPrev = buf.readBoolean();
            long prevPosLong = buf.readLong();
            BlockPos prevTubePos = hasPrev ? BlockPos.of(prevPosLong) : null;
            float segmentProgress = buf.readFloat();
            // Index, segment count and ticks per segment are plain 4-byte ints read in that order.
            int currentSegmentIndex = buf.readInt();
            int totalSegments = buf.readInt();
            int ticksPerSegment = buf.readInt();
            boolean isReturning = buf.readBoolean();
            boolean isMoving = buf.readBoolean();
            byte sourceDirection = buf.readByte();
            byte destDirection = buf.readByte();
            // The payload is read last, so its length prefix follows the direction bytes.
            byte[] payloadData = readPayload(buf);

            return new InFlightSyncPacket(transferId, transferTypeId, currentTubePos, nextTubePos, prevTubePos,
                    segmentProgress, currentSegmentIndex, totalSegments, ticksPerSegment,
                    isReturning, isMoving, sourceDirection, destDirection, payloadData);
        }

        @Override
        public void encode(@NotNull ByteBuf buf, @NotNull InFlightSyncPacket packet) {
            PacketCodecHelper.encodeUuid(buf, packet.transferId);
            ByteBufCodecs.STRING_UTF8.encode(buf, packet.transferTypeId.toString());
            // currentTubePos has no presence flag, so it must be non-null when encoding.
            buf.writeLong(packet.currentTubePos.asLong());
            // A null position is written as a false flag and 0L, so the field always takes 8
            // bytes after its flag.
            buf.writeBoolean(packet.nextTubePos != null);
            buf.writeLong(packet.nextTubePos != null ? packet.nextTubePos.asLong() : 0L);
            buf.writeBoolean(packet.prevTubePos != null);
            buf.writeLong(packet.prevTubePos != null ? packet.prevTubePos.asLong() : 0L);
            buf.writeFloat(packet.segmentProgress);
            buf.writeInt(packet.currentSegmentIndex);
            buf.writeInt(packet.totalSegments);
            buf.writeInt(packet.ticksPerSegment);
            buf.writeBoolean(packet.isReturning);
            buf.writeBoolean(packet.isMoving);
            buf.writeByte(packet.sourceDirection);
            buf.writeByte(packet.destDirection);
            writePayload(buf, packet.payloadData);
        }
    };

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(InFlightSyncPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> InFlightRenderData.handleSyncPacket(packet));
    }

    /**
     * Reads a 4-byte length and then exactly that many bytes; a length of 0 gives an empty array,
     * and a length above the readable bytes makes readBytes throw.
     */
    private static byte[] readPayload(ByteBuf buf) {
        int payloadLen = buf.readInt();
        byte[] payloadData = new byte[payloadLen];
        buf.readBytes(payloadData);
        return payloadData;
    }

    /**
     * payloadData must be non-null; an empty array is sent as just the length 0.
     */
    private static void writePayload(ByteBuf buf, byte[] payloadData) {
        buf.writeInt(payloadData.length);
        buf.writeBytes(payloadData);
    }
}
