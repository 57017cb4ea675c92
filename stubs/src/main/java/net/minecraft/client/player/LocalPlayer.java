// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** The player of the integrated client. */
public class LocalPlayer extends Player {
    private ServerPlayer serverPlayer;

    public LocalPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    /** The integrated server's player for this client. */
    public ServerPlayer getServerPlayer() {
        return serverPlayer;
    }

    public void setServerPlayer(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    @Override
    public ClientLevel level() {
        return (ClientLevel) level;
    }
}
