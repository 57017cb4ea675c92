// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client;

import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;

/** The game client: its level, its player and what it shows. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    private MinecraftServer singleplayerServer;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /**
     * Joins the integrated server as a player standing at the given position: the client gets a
     * copy of the server's level and a player paired with the server's one.
     */
    public ServerPlayer joinIntegratedServer(MinecraftServer server, String name, double x, double y, double z) {
        this.singleplayerServer = server;
        ServerPlayer serverPlayer = server.addPlayer(name, x, y, z);
        this.level = new ClientLevel();
        this.player = new LocalPlayer(level, UUID.nameUUIDFromBytes(name.getBytes()), name);
        player.setPos(x, y, z);
        player.setServerPlayer(serverPlayer);
        serverPlayer.setClientPlayer(player);
        server.overworld().setClientView(level);
        return serverPlayer;
    }

    /** Leaves the world: the client level unloads. */
    public void disconnect() {
        if (level != null) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            if (singleplayerServer != null) {
                singleplayerServer.overworld().setClientView(null);
                player.getServerPlayer().setClientPlayer(null);
            }
        }
        level = null;
        player = null;
        singleplayerServer = null;
    }

    /** Renders the level; the stand-in renders block entities (see LevelRenderer.renderBlockEntities). */
    public final net.minecraft.client.renderer.LevelRenderer levelRenderer = new net.minecraft.client.renderer.LevelRenderer();
    private final net.minecraft.client.resources.model.ModelManager modelManager = new net.minecraft.client.resources.model.ModelManager();
    private final net.minecraft.client.renderer.block.BlockModelResolver blockModelResolver = new net.minecraft.client.renderer.block.BlockModelResolver(modelManager);
    private final net.minecraft.client.renderer.item.ItemModelResolver itemModelResolver = new net.minecraft.client.renderer.item.ItemModelResolver(modelManager);
    private final DeltaTracker deltaTracker = new DeltaTracker();

    public net.minecraft.client.resources.model.ModelManager getModelManager() {
        return modelManager;
    }

    public net.minecraft.client.renderer.block.BlockModelResolver getBlockModelResolver() {
        return blockModelResolver;
    }

    public net.minecraft.client.renderer.item.ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    /** The frame's partial tick; the host sets it with getDeltaTracker().setPartialTick(...). */
    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    // GUI (added for the screens): the open screen, the font and the container click path.

    /** The GUI size screens are laid out for: a 1920 by 1080 window at GUI scale 3. */
    public static final int GUI_WIDTH = 640;
    public static final int GUI_HEIGHT = 360;

    public Screen screen;
    public final Font font = new Font();
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode();
    private boolean shiftDown;

    /** Shows a screen (null closes it): the old one is told it was removed, the new one laid out. */
    public void setScreen(Screen newScreen) {
        Screen old = this.screen;
        this.screen = newScreen;
        if (old != null && old != newScreen) {
            old.removed();
        }
        if (newScreen != null) {
            newScreen.init(GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /** Whether a shift key is held; the host sets it. */
    public boolean hasShiftDown() {
        return shiftDown;
    }

    public void setShiftDown(boolean shiftDown) {
        this.shiftDown = shiftDown;
    }
}
