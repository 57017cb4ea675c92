/*
 * Applies a tube side's mode, priority and round-robin settings sent from the client GUI. The
 * client builds the record through sendToServer, STREAM_CODEC writes its six fields, and handle
 * runs the update on the server thread via enqueueWork. There it checks, in order, that the sender
 * is a server player with the tube menu open at that position, and that the tube, its side config
 * and its per-type config exist. It stops silently at the first failed check. On a mode change,
 * upgrades that no longer fit are moved to the player's inventory before the new values are
 * stored, saved, synced and the network is marked dirty.
 */
package dev.bridelor.mods.tubes.gui;

import com.mojang.serialization.Codec;

import dev.bridelor.mods.tubes.Tubes;
import dev.bridelor.mods.tubes.api.transfer.TransferType;
import dev.bridelor.mods.tubes.api.transfer.TransferTypeRegistry;
import dev.bridelor.mods.tubes.block.TubeBlockEntity;
import dev.bridelor.mods.tubes.block.TubeSideConfig;
import dev.bridelor.mods.tubes.block.TubeTypeConfig;
import dev.bridelor.mods.tubes.config.TubesLogger;
import dev.bridelor.mods.tubes.network.PacketValidator;
import dev.bridelor.mods.tubes.network.TubesNetworkManager;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.PlayerInventoryWrapper;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * Payload for updating a tube side configuration from the GUI
 */
public record TubeUpdatePacket(
        BlockPos pos,
        Direction side,
        Identifier transferTypeId,
        TubeBlockEntity.TransferMode mode,
        int priority,
        boolean roundRobin
) implements CustomPacketPayload {

    /**
     * Payload id used to route this packet; it must be the same on client and server.
     */
    public static final Type<TubeUpdatePacket> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("tubes", "tube_update"));

    /**
     * Fields are written and read in the order listed, matching the record's constructor order.
     * The mode travels as its enum constant name and is read back with valueOf, so both sides need
     * the same constant names.
     */
    public static final StreamCodec<ByteBuf, TubeUpdatePacket> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, TubeUpdatePacket::pos,
            Direction.STREAM_CODEC, TubeUpdatePacket::side,
            Identifier.STREAM_CODEC, TubeUpdatePacket::transferTypeId,
            ByteBufCodecs.fromCodec(Codec.STRING.xmap(TubeBlockEntity.TransferMode::valueOf, Enum::name)), TubeUpdatePacket::mode,
            ByteBufCodecs.INT, TubeUpdatePacket::priority,
            ByteBufCodecs.BOOL, TubeUpdatePacket::roundRobin,
            TubeUpdatePacket::new
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Handle on server
     */
    public static void handle(TubeUpdatePacket packet, IPayloadContext context) {
        // Network handlers do not run on the main thread; enqueueWork defers the world access
        // below to the server thread.
        context.enqueueWork(() -> {
            // Anything other than a server-side player, including no player at all, ends handling
            // with no effect.
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }

            ServerLevel level = player.level();

            // Validate player and access
            PacketValidator.ValidationResult<TubeMenu> menuResult =
                    PacketValidator.validateTubeMenuOpen(player, packet.pos);
            if (!menuResult.isValid()) {
                return;
            }

            // Validate tube block entity exists
            PacketValidator.ValidationResult<TubeBlockEntity> tubeResult =
                    PacketValidator.validateTubeEntity(level, packet.pos);
            if (!tubeResult.isValid()) {
                return;
            }
            // orElseThrow only follows a passed isValid check, so a successful validation is
            // expected to carry a value.
            TubeBlockEntity tubeEntity = tubeResult.getValue().orElseThrow();

            // Validate side config exists
            PacketValidator.ValidationResult<TubeSideConfig> sideResult =
                    PacketValidator.validateSideConfig(tubeEntity, packet.side);
            if (!sideResult.isValid()) {
                return;
            }
            TubeSideConfig sideConfig = sideResult.getValue().orElseThrow();

            // Validate type config exists
            PacketValidator.ValidationResult<TubeTypeConfig> typeResult =
                    PacketValidator.validateTypeConfig(sideConfig, packet.transferTypeId, packet.pos);
            if (!typeResult.isValid()) {
                return;
            }
            TubeTypeConfig config = typeResult.getValue().orElseThrow();

            // Update config values
            // Eject upgrades that don't match the new mode
            if (config.mode != packet.mode) {
                // Ejection runs only on a real mode change and before config.mode is overwritten;
                // resending the same mode with a new priority leaves the upgrades untouched.
                ejectInvalidUpgrades(context.player(), config, packet.mode, packet.transferTypeId);
            }

            // Assigned only after ejection, which takes the new mode from the packet rather than
            // from config.
            config.mode = packet.mode;
            config.priority = packet.priority;
            config.roundRobin = packet.roundRobin;

            // Save and sync
            tubeEntity.setChanged();
            // setChanged marks the block entity for saving; syncToClients then pushes the updated
            // state to clients.
            tubeEntity.syncToClients();

            // Called on every accepted update, whether or not ejection changed any upgrade slot.
            tubeEntity.syncUpgradesToNetwork();

            // Mark network as needing rebuild when config changes
            TubesNetworkManager networkManager = TubesNetworkManager.get(level);
            // Only flags the network at this position as dirty; no rebuild happens in this
            // handler.
            networkManager.markNetworkDirty(packet.pos);

            TubesLogger.debug(Tubes.LOGGER, "Updated tube config at {} side {} type {}: mode={}, priority={}, roundRobin={}",
                    packet.pos, packet.side, packet.transferTypeId, packet.mode, packet.priority, packet.roundRobin);
        });
    }

    /**
     * Ejects upgrades that are no longer valid for the new mode.
     */
    private static void ejectInvalidUpgrades(Player player, TubeTypeConfig config, TubeBlockEntity.TransferMode newMode, Identifier typeId) {
        // Checks upgrade slots 0 to 2 by fixed index, and ejectSlot skips any index past the
        // handler's size. For example, switching to INSERT ejects slots 0 and 1, and slot 2 only
        // if the type has no filter.
        for (int i = 0; i < 3; i++) {
            // Check if upgrade in slot i is still valid for the new mode
            if (!isSlotValid(i, newMode, typeId)) {
                ejectSlot(player, config.upgradeSlots, i);
            }
        }
    }

    private static boolean isSlotValid(int slotIndex, TubeBlockEntity.TransferMode mode, Identifier typeId) {
        // Under DISABLED every slot is ejected, including the filter slot.
        if (mode == TubeBlockEntity.TransferMode.DISABLED) {
            return false; // All slots are invalid when disabled
        }
        // Slots 0 and 1 are valid for Extract/Both
        if (slotIndex == 0 || slotIndex == 1) {
            // Slots 0 and 1 survive only EXTRACT and BOTH; INSERT ejects them.
            return mode == TubeBlockEntity.TransferMode.EXTRACT || mode == TubeBlockEntity.TransferMode.BOTH;
        }

        // Slot 2 is Filter slot - valid for types that support filters
        if (slotIndex == 2) {
            // Check if the type supports filters
            try {
                // A registry entry decides when present: any filter kind other than NONE keeps
                // slot 2. A missing entry or a thrown exception falls through to the path check
                // below.
                Optional<TransferType<?>> apiOpt = TransferTypeRegistry.get(typeId);

                if (apiOpt.isPresent()) {
                    return apiOpt.get().getFilterKind() != TransferType.FilterKind.NONE;
                }
            } catch (Exception e) {
                // Fall through to the path-based check
            }

            // Fallback: energy-like types have no filters
            String path = typeId.getPath().toLowerCase();
            // The lower-cased path is matched by substring anywhere, so the slot is kept only when
            // none of "energy", "power" or "fe" appears in it.
            return !path.contains("energy") && !path.contains("power") && !path.contains("fe");
        }
        // Indices above 2 are never valid.
        return false;
    }

    private static void ejectSlot(Player player, ResourceHandler<ItemResource> slots, int slot) {
        // Covers handlers with fewer slots than the three indices checked by the caller.
        if (slot >= slots.size()) return;
        ItemResource resource = slots.getResource(slot);
        // Read before extraction so the whole stack in the slot is requested.
        int amount = slots.getAmountAsInt(slot);

        if (!resource.isEmpty() && amount > 0) {
            // Extraction and insertion share one root transaction; if commit is not reached, both
            // roll back when it closes, so nothing moves when extraction yields zero.
            try (Transaction tx = Transaction.openRoot()) {
                int extracted = slots.extract(slot, resource, amount, tx);
                if (extracted > 0) {
                    PlayerInventoryWrapper inventory = PlayerInventoryWrapper.of(player);
                    // Hands the extracted amount to the player inside the same transaction, so the
                    // commit below applies the removal and the insertion together.
                    inventory.placeItemBackInInventory(resource, extracted, tx);
                    tx.commit();
                }
            }
        }
    }

    /**
     * Send packet to server
     */
    public static void sendToServer(BlockPos pos, Direction side, Identifier transferTypeId,
                                    TubeBlockEntity.TransferMode mode, int priority, boolean roundRobin) {
        // Client-side entry point: builds the record and sends it to the server, where handle
        // applies it.
        ClientPacketDistributor.sendToServer(
                new TubeUpdatePacket(pos, side, transferTypeId, mode, priority, roundRobin)
        );
    }
}
