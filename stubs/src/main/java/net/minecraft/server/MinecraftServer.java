// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.server;

import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

/** The game server with one level; integrated in the client or run alone. */
public class MinecraftServer {
    private final ServerLevel overworld;
    private final Commands commands;
    private int tickCount;

    /** A server with a fresh, empty level. */
    public MinecraftServer() {
        this(null);
    }

    /** A server whose level is read from a tag that ServerLevel.save wrote; null for a new one. */
    public MinecraftServer(CompoundTag savedLevel) {
        this.overworld = savedLevel == null ? new ServerLevel(this, new CompoundTag()) : ServerLevel.load(this, savedLevel);
        this.commands = new Commands();
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Commands getCommands() {
        return commands;
    }

    /** Runs one server tick: the level, then each player's open menu. */
    public void tick() {
        tickCount++;
        overworld.tick();
        for (ServerPlayer player : overworld.players()) {
            player.tick();
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /** A player joins, standing at the given position. */
    public ServerPlayer addPlayer(String name, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(this, overworld, UUID.nameUUIDFromBytes(name.getBytes()), name);
        player.setPos(x, y, z);
        overworld.players().add(player);
        return player;
    }

    /** The server console: every permission, at the world origin. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(null, overworld, Vec3.ZERO, Commands.LEVEL_OWNERS);
    }

    /** The level as a tag, for a new server to load. */
    public CompoundTag saveLevel() {
        return overworld.save();
    }

    /** Stops the server; its level unloads. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(overworld));
    }
}
