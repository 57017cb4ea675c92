/*
 * Client request to open the filter screen for one tube side and transfer type. The codec sends
 * pos, side and type id through PacketCodecHelper's filter context in both directions. On the
 * server, handle runs the work through enqueueWork, checks the sender's distance to the position
 * and, if a TubeBlockEntity is there, opens a FilterMenu. It writes pos, side and type id as the
 * extra menu data for the client.
 */
package dev.bridelor.mods.tubes.gui;

import dev.bridelor.mods.tubes.block.TubeBlockEntity;
import dev.bridelor.mods.tubes.network.PacketCodecHelper;
import dev.bridelor.mods.tubes.network.PacketValidator;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Packet sent from client to server to open the filter GUI for a specific side and type.
 */
public record OpenFilterPacket(
        BlockPos pos,
        Direction side,
        Identifier transferType
) implements CustomPacketPayload {
    
    public static final Type<OpenFilterPacket> TYPE = 
            new Type<>(Identifier.fromNamespaceAndPath("tubes", "open_filter"));
    
    public static final StreamCodec<ByteBuf, OpenFilterPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public OpenFilterPacket decode(ByteBuf buf) {
            // decode and encode must agree on the FilterContext layout, and both go through the
            // same helper pair to keep it so.
            PacketCodecHelper.FilterContext context = PacketCodecHelper.decodeFilterContext(buf);
            return new OpenFilterPacket(context.pos(), context.side(), context.transferTypeId());
        }
        
        @Override
        public void encode(ByteBuf buf, OpenFilterPacket packet) {
            PacketCodecHelper.encodeFilterContext(buf, new PacketCodecHelper.FilterContext(
                    packet.pos,
                    packet.side,
                    packet.transferType
            ));
        }
    };
    
    @Override
    @NotNull
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    public static void handle(OpenFilterPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            
            if (player instanceof ServerPlayer serverPlayer) {
                // Outside 64 blocks, fall back to the interaction check
                if (!GuiUtils.isPlayerInRange(serverPlayer, packet.pos, 64.0)) {
                    PacketValidator.ValidationResult<ServerPlayer> interactionResult = PacketValidator.validatePlayerInteraction(serverPlayer, packet.pos, 8.0);
                    if (!interactionResult.isValid()) {
                        return;
                    }
                }
                
                ServerLevel level = serverPlayer.level();
                BlockEntity be = level.getBlockEntity(packet.pos);
                
                // If the position holds any other block entity, or none, no menu is opened.
                if (be instanceof TubeBlockEntity tubeEntity) {
                    // The server-side FilterMenu gets the block entity object directly. The client
                    // builds its own menu from the buffer written below.
                    serverPlayer.openMenu(
                        new SimpleMenuProvider(
                            (id, inv, p) -> new FilterMenu(id, inv, tubeEntity, packet.side, packet.transferType),
                            Component.translatable("gui.tubes.filter.title")
                        ),
                        buf -> {
                            // The client's menu factory reads these three values, so this write
                            // order is part of the contract.
                            buf.writeBlockPos(packet.pos);
                            buf.writeEnum(packet.side);
                            Identifier.STREAM_CODEC.encode(buf, packet.transferType);
                        }
                    );
                }
            }
        });
    }
}
