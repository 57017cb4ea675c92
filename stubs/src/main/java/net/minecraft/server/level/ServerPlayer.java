// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.server.level;

import java.util.UUID;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

/** A player on the server; paired with the integrated client's player when one is connected. */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private LocalPlayer clientPlayer;
    private int permissionLevel;
    int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.server = server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** The client's player for this server player, or null when no client is connected. */
    public LocalPlayer getClientPlayer() {
        return clientPlayer;
    }

    public void setClientPlayer(LocalPlayer clientPlayer) {
        this.clientPlayer = clientPlayer;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    /** The command source for commands this player types. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, level(), position(), permissionLevel);
    }

    /** The next container id, as the server counts them per player. */
    public int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }
}
