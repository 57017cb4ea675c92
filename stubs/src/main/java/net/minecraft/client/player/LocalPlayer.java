// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.client.Minecraft;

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

    // Menus (added for the GUI).

    /** Closing the menu from the client: the server's menu closes, then this one and the screen. */
    @Override
    public void closeContainer() {
        if (serverPlayer != null && containerMenu != inventoryMenu && serverPlayer.containerMenu.containerId == containerMenu.containerId) {
            serverPlayer.doCloseContainer();
        }
        clientSideCloseContainer();
    }

    /** Closes the client's menu and its screen. */
    public void clientSideCloseContainer() {
        super.closeContainer();
        Minecraft.getInstance().setScreen(null);
    }
}
