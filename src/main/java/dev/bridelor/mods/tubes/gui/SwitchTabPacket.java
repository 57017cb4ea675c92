/*
 * Client request to change the tube menu's selected side and transfer type, encoded as a direction
 * followed by an identifier. The server handles it in enqueued work and acts only when the
 * sender's open container is a TubeMenu. The side is switched first. Then a public
 * switchType(Identifier) is looked up by reflection and invoked if it is found.
 */
package dev.bridelor.mods.tubes.gui;

import dev.bridelor.mods.tubes.Tubes;
import dev.bridelor.mods.tubes.config.TubesLogger;
import dev.bridelor.mods.tubes.network.PacketValidator;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.Direction;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Client->Server: Request to switch selected side and active transfer type in TubeMenu.
 */
public record SwitchTabPacket(Direction side, Identifier transferTypeId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SwitchTabPacket> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("tubes", "switch_tab"));
    /**
     * Fields are written and read in the listed order: direction, then identifier.
     */
    public static final StreamCodec<ByteBuf, SwitchTabPacket> STREAM_CODEC = StreamCodec.composite(
            Direction.STREAM_CODEC, SwitchTabPacket::side,
            Identifier.STREAM_CODEC, SwitchTabPacket::transferTypeId,
            SwitchTabPacket::new
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SwitchTabPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) {
                // Call into the menu to update synced fields
                AbstractContainerMenu menu = serverPlayer.containerMenu;
                // A packet that arrives after the player has closed the menu or switched to
                // another one is ignored.
                if (menu instanceof TubeMenu tubeMenu) {
                    tubeMenu.switchSide(packet.side());
                    // Attempt to call a single-arg switchType(Identifier) if present
                    try {
                        // getMethod finds only public methods, inherited ones included. If none
                        // exists, the side change stays and the type change is skipped.
                        var m = menu.getClass().getMethod("switchType", Identifier.class);
                        m.invoke(menu, packet.transferTypeId());
                    } catch (NoSuchMethodException ignored) {
                        // If no method exists, the type switch is skipped
                    } catch (Exception e) {
                        // Any other failure, such as an exception thrown inside switchType, goes
                        // to validateTubeMenuOpen and is logged at debug level, and the side
                        // change already made stays.
                        PacketValidator.validateTubeMenuOpen(serverPlayer, tubeMenu.getBlockEntity().getBlockPos());
                        TubesLogger.debug(Tubes.LOGGER, "Failed to invoke switchType(Identifier) on menu: {}", e.toString());
                    }
                }
            }
        });
    }
}
