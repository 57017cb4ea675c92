/*
 * Server-side handling of a request to set or clear a crafter recipe template on one transfer type
 * of one tube side. The codec sends only position, side, type id and a clear flag; the server
 * reads the crafter grid itself rather than trusting item data from the client. After checking
 * that the tube menu is open and that the tube, side config and type config exist, the handler
 * either clears the template or snapshots the crafter grid into it. The tube is then saved and
 * synced to clients.
 */
package dev.bridelor.mods.tubes.gui;

import dev.bridelor.mods.tubes.block.TubeBlockEntity;
import dev.bridelor.mods.tubes.block.TubeSideConfig;
import dev.bridelor.mods.tubes.block.TubeTypeConfig;
import dev.bridelor.mods.tubes.network.PacketValidator;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record CrafterTemplatePacket(BlockPos pos, Direction side, Identifier transferTypeId, boolean clear) implements CustomPacketPayload {

    public static final Type<CrafterTemplatePacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("tubes", "crafter_template"));

    /**
     * Composite order fixes the wire layout: position, side, type id, then the clear flag.
     */
    public static final StreamCodec<ByteBuf, CrafterTemplatePacket> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, CrafterTemplatePacket::pos,
            Direction.STREAM_CODEC, CrafterTemplatePacket::side,
            Identifier.STREAM_CODEC, CrafterTemplatePacket::transferTypeId,
            ByteBufCodecs.BOOL, CrafterTemplatePacket::clear,
            CrafterTemplatePacket::new
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CrafterTemplatePacket packet, IPayloadContext context) {
        // Runs on the main server thread because it reads neighbouring block entities and changes
        // the tube.
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }

            ServerLevel level = serverPlayer.level();
            PacketValidator.ValidationResult<TubeMenu> menuResult = PacketValidator.validateTubeMenuOpen(serverPlayer, packet.pos);
            if (!menuResult.isValid()) {
                return;
            }

            PacketValidator.ValidationResult<TubeBlockEntity> tubeResult = PacketValidator.validateTubeEntity(level, packet.pos);
            if (!tubeResult.isValid()) {
                return;
            }
            TubeBlockEntity tubeEntity = tubeResult.getValue().orElseThrow();

            PacketValidator.ValidationResult<TubeSideConfig> sideResult = PacketValidator.validateSideConfig(tubeEntity, packet.side);
            if (!sideResult.isValid()) {
                return;
            }
            TubeSideConfig sideConfig = sideResult.getValue().orElseThrow();
            PacketValidator.ValidationResult<TubeTypeConfig> typeResult = PacketValidator.validateTypeConfig(
                    sideConfig,
                    packet.transferTypeId,
                    packet.pos
            );
            if (!typeResult.isValid()) {
                return;
            }
            TubeTypeConfig typeConfig = typeResult.getValue().orElseThrow();

            // Clearing needs no crafter, so it skips the neighbour lookup entirely.
            if (packet.clear) {
                typeConfig.clearCrafterTemplate();
            } else {
                // Look for the crafter on the configured side, then on the opposite side
                CrafterBlockEntity crafter = null;
                // The configured side is tried first. The opposite neighbour is the fallback, so a
                // crafter on the facing side always wins when both sides have one.
                BlockPos targetPos = packet.pos.relative(packet.side);
                BlockEntity be = level.getBlockEntity(targetPos);
                if (be instanceof CrafterBlockEntity found) {
                    crafter = found;
                } else {
                    BlockPos fallbackPos = packet.pos.relative(packet.side.getOpposite());
                    BlockEntity fallback = level.getBlockEntity(fallbackPos);
                    if (fallback instanceof CrafterBlockEntity foundFallback) {
                        crafter = foundFallback;
                    }
                }
                // With no crafter on either side nothing is changed, so returning early also skips
                // the save and sync.
                if (crafter == null) {
                    return;
                }

                List<ItemStack> template = new ArrayList<>();
                // The template keeps one entry per crafter slot, in slot order, so each index
                // matches its grid position. For a 3x3 crafter with slot 4 disabled, entry 4 is
                // EMPTY and the list still has 9 entries.
                for (int i = 0; i < crafter.getContainerSize(); i++) {
                    if (crafter.isSlotDisabled(i)) {
                        template.add(ItemStack.EMPTY);
                    } else {
                        ItemStack stack = crafter.getItem(i);
                        // Empty slots become the shared EMPTY stack, and filled slots are copied
                        // as a single item. Only the item kind and its data are kept, and the
                        // crafter's own stacks are not changed.
                        template.add(stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
                    }
                }
                typeConfig.setCrafterTemplate(template);
            }

            // Both the clear path and the capture path reach this point, so every template change
            // is saved and sent to clients.
            tubeEntity.setChanged();
            tubeEntity.syncToClients();
        });
    }
}
