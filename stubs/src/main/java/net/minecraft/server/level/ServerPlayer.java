// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.server.level;

import java.util.UUID;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import java.util.OptionalInt;
import java.util.function.Consumer;
import io.netty.buffer.Unpooled;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;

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

    /** The client's player for this server player, or null when no client is connected. */
    public LocalPlayer getClientPlayer() {
        return clientPlayer;
    }

    public void setClientPlayer(LocalPlayer clientPlayer) {
        this.clientPlayer = clientPlayer;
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

    // Menus (added for the GUI).

    /**
     * Opens a menu: the server's menu gets the next container id; the extra data is written to a
     * buffer, from which the paired client builds its menu through the menu type, then the screen
     * registered for the type opens. The server menu then sends its slots to the client's.
     */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        int id = nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(id, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level().registryAccess());
        extraData.accept(buf);
        containerMenu = menu;
        LocalPlayer client = getClientPlayer();
        if (client != null) {
            AbstractContainerMenu clientMenu = menu.getType().create(id, client.getInventory(), buf);
            client.containerMenu = clientMenu;
            menu.pairWithClient(clientMenu);
            menu.broadcastChanges();
            MenuScreens.open(clientMenu, client.getInventory(), provider.getDisplayName());
        }
        return OptionalInt.of(id);
    }

    /** Closes the open menu here and on the paired client (whose screen closes too). */
    @Override
    public void closeContainer() {
        LocalPlayer client = getClientPlayer();
        if (client != null && containerMenu != inventoryMenu && client.containerMenu.containerId == containerMenu.containerId) {
            client.clientSideCloseContainer();
        }
        doCloseContainer();
    }

    /** Closes the open menu on the server only, then sends the inventory to the client. */
    public void doCloseContainer() {
        super.closeContainer();
        LocalPlayer client = getClientPlayer();
        if (client != null) {
            inventoryMenu.pairWithClient(client.inventoryMenu);
            inventoryMenu.broadcastChanges();
        }
    }

    /**
     * The menu part of a server tick: a menu that is no longer valid closes, an open one sends
     * its changes to the client.
     */
    public void tick() {
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) {
            closeContainer();
        }
        containerMenu.broadcastChanges();
    }
}
