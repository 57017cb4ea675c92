/*
 * Server-side handling of a filter edit sent from the filter GUI for one tube, side and transfer
 * type. The codec writes a shared position/side/type context, then the two mode ordinals, then
 * capped item and fluid lists. On the main thread the handler checks that the player has the
 * filter menu open, that the tube, side config and type config all exist, and cleans up the
 * client's lists. It then stores either the item filter or the fluid filter, picked by the
 * transfer type's filter kind. Finally it saves the tube, syncs it to clients and flags its
 * network as dirty.
 */
package dev.bridelor.mods.tubes.gui;

import dev.bridelor.mods.tubes.Tubes;
import dev.bridelor.mods.tubes.api.transfer.TransferType;
import dev.bridelor.mods.tubes.api.transfer.TransferTypeRegistry;
import dev.bridelor.mods.tubes.block.TubeBlockEntity;
import dev.bridelor.mods.tubes.block.TubeSideConfig;
import dev.bridelor.mods.tubes.block.TubeTypeConfig;
import dev.bridelor.mods.tubes.config.TubesLogger;
import dev.bridelor.mods.tubes.network.PacketCodecHelper;
import dev.bridelor.mods.tubes.network.PacketValidator;
import dev.bridelor.mods.tubes.network.TubesNetworkManager;
import dev.bridelor.mods.tubes.network.filter.FilterMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Packet sent to server to apply the filter configuration from the GUI.
 */
public record ApplyTubeFilterPacket(
        BlockPos pos,
        Direction side,
        Identifier transferType,
        FilterMode filterMode,
        MatchMode matchMode,
        List<ItemStack> filterItems,
        List<Identifier> filterFluids
) implements CustomPacketPayload {

    /**
     * One cap shared by the codec and the handler, so the decoded lists and the stored filter are
     * each limited to 27 entries.
     */
    private static final int MAX_FILTER_ENTRIES = 27;

    public static final Type<ApplyTubeFilterPacket> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("tubes", "apply_tube_filter")
    );

    /**
     * Match mode for filter comparison.
     */
    public enum MatchMode {
        EXACT,
        IGNORE_DAMAGE,
        IGNORE_NBT,
        TAG_BASED
    }

    /**
     * Decode must read fields in exactly the order encode writes them: context, filter mode, match
     * mode, items, fluids.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ApplyTubeFilterPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ApplyTubeFilterPacket decode(RegistryFriendlyByteBuf buf) {
            PacketCodecHelper.FilterContext context = PacketCodecHelper.decodeFilterContext(buf);
            int modeOrdinal = ByteBufCodecs.VAR_INT.decode(buf);
            // Modes travel as enum ordinals, so both ends must declare FilterMode and MatchMode
            // constants in the same order; reordering them changes which mode a number means.
            FilterMode filterMode = FilterMode.values()[modeOrdinal];
            int matchOrdinal = ByteBufCodecs.VAR_INT.decode(buf);
            MatchMode matchMode = MatchMode.values()[matchOrdinal];

            List<ItemStack> filterItems = PacketCodecHelper.decodeItemList(buf, MAX_FILTER_ENTRIES);
            List<Identifier> filterFluids = PacketCodecHelper.decodeFluidList(buf, MAX_FILTER_ENTRIES);

            return new ApplyTubeFilterPacket(
                    context.pos(),
                    context.side(),
                    context.transferTypeId(),
                    filterMode,
                    matchMode,
                    filterItems,
                    filterFluids
            );
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ApplyTubeFilterPacket packet) {
            PacketCodecHelper.encodeFilterContext(
                    buf,
                    new PacketCodecHelper.FilterContext(packet.pos, packet.side, packet.transferType)
            );
            ByteBufCodecs.VAR_INT.encode(buf, packet.filterMode.ordinal());
            ByteBufCodecs.VAR_INT.encode(buf, packet.matchMode.ordinal());
            PacketCodecHelper.encodeItemList(buf, packet.filterItems, MAX_FILTER_ENTRIES);
            PacketCodecHelper.encodeFluidList(buf, packet.filterFluids, MAX_FILTER_ENTRIES);
        }
    };

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Every failed check ends the task silently with no reply, leaving the tube untouched.
     */
    public static void handle(ApplyTubeFilterPacket packet, IPayloadContext context) {
        // The work is queued because it reads and changes the level and block entity, which belong
        // on the main server thread.
        context.enqueueWork(() -> {
            Player player = context.player();
            // Only a ServerPlayer can own the open menu and the level that the later checks use.
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }

            PacketValidator.ValidationResult<FilterMenu> menuResult = PacketValidator.validateFilterMenuOpen(serverPlayer, packet.pos);
            if (!menuResult.isValid()) {
                return;
            }

            ServerLevel level = serverPlayer.level();
            PacketValidator.ValidationResult<TubeBlockEntity> tubeResult = PacketValidator.validateTubeEntity(level, packet.pos);
            if (!tubeResult.isValid()) {
                return;
            }
            // A result that passed validation is expected to hold its value, so orElseThrow here
            // only throws if that expectation is broken.
            TubeBlockEntity tubeEntity = tubeResult.getValue().orElseThrow();

            // Sanitize item filter: copy with count=1, enforce size and match mode
            List<ItemStack> sanitizedItems = new ArrayList<>();
            for (ItemStack stack : packet.filterItems) {
                // Empty stacks are dropped, and once 27 stacks are kept any further ones are
                // skipped. With 30 non-empty stacks, the first 27 are stored.
                if (stack.isEmpty() || sanitizedItems.size() >= MAX_FILTER_ENTRIES) {
                    continue;
                }
                ItemStack sanitized = stack.copy();
                // Only item identity matters to a filter, so each entry is stored as a single item
                // no matter what count the client sent.
                sanitized.setCount(1);
                // In IGNORE_NBT mode the entry is rebuilt from its item alone, dropping any extra
                // data on the stack. Other modes keep the copied data for matching.
                if (packet.matchMode == MatchMode.IGNORE_NBT) {
                    // Strip NBT, keep as exact-by-item representation
                    sanitized = new ItemStack(sanitized.getItem(), 1);
                }
                sanitizedItems.add(sanitized);
            }

            // Sanitize fluid filter: resolve to holders and enforce size
            List<Holder<Fluid>> sanitizedFluids = new ArrayList<>();
            Registry<Fluid> fluidLookup = level.registryAccess().lookupOrThrow(Registries.FLUID);
            for (Identifier fluidId : packet.filterFluids) {
                if (sanitizedFluids.size() >= MAX_FILTER_ENTRIES) {
                    break;
                }
                // Fluid ids not found in the fluid registry are left out without any error.
                // Duplicate ids are not merged.
                fluidLookup.get(ResourceKey.create(Registries.FLUID, fluidId))
                        .ifPresent(sanitizedFluids::add);
            }

            PacketValidator.ValidationResult<TubeSideConfig> sideResult = PacketValidator.validateSideConfig(tubeEntity, packet.side);
            if (!sideResult.isValid()) {
                return;
            }
            PacketValidator.ValidationResult<TubeTypeConfig> typeResult = PacketValidator.validateTypeConfig(
                    sideResult.getValue().orElseThrow(),
                    packet.transferType,
                    packet.pos
            );
            if (!typeResult.isValid()) {
                return;
            }
            TubeTypeConfig typeConfig = typeResult.getValue().orElseThrow();

            // The two kinds are stored separately: matchMode and the item list apply only to item
            // types, and the fluid path ignores both.
            boolean isItemKind = isItemKind(packet.transferType);
            if (isItemKind) {
                typeConfig.setFilterData(packet.filterMode, packet.matchMode, sanitizedItems);
                TubesLogger.debug(Tubes.LOGGER, "Applied item filter at {} side {} type {}: mode={}, match={}, items={}",
                        packet.pos, packet.side, packet.transferType, packet.filterMode, packet.matchMode, sanitizedItems.size());
            } else {
                typeConfig.setFluidFilterData(packet.filterMode, sanitizedFluids);
                TubesLogger.debug(Tubes.LOGGER, "Applied fluid filter at {} side {} type {}: mode={}, fluids={}",
                        packet.pos, packet.side, packet.transferType, packet.filterMode, sanitizedFluids.size());
            }

            // The change is marked for saving, pushed to clients and reported to the network
            // manager at this position, so data saved to disk, clients and the network state all
            // stay in step.
            tubeEntity.setChanged();
            tubeEntity.syncToClients();
            TubesNetworkManager manager = TubesNetworkManager.get(level);
            manager.markNetworkDirty(packet.pos);
        });
    }

    /**
     * A registered transfer type decides by its declared filter kind. An unregistered id counts as
     * a fluid type only if its path contains "fluid" in any letter case, so "tubes:heavy_fluid" is
     * fluid and "tubes:bulk_items" is item.
     */
    private static boolean isItemKind(Identifier transferTypeId) {
        Optional<TransferType<?>> apiOpt = TransferTypeRegistry.get(transferTypeId);
        if (apiOpt.isPresent()) {
            return apiOpt.get().getFilterKind() == TransferType.FilterKind.ITEM;
        }
        // Fallback: treat non-fluid paths as item
        String path = transferTypeId.getPath();
        return path == null || !path.toLowerCase().contains("fluid");
    }
}
