// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

/** The client's actions that go to the server; here the container click. */
public class MultiPlayerGameMode {
    /**
     * A slot click in the open menu: the server player's menu with the same id does the click
     * (when it is still valid and the slot exists), then sends its slots and cursor back.
     */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
        if (!(player instanceof LocalPlayer localPlayer) || player.containerMenu.containerId != containerId) {
            return;
        }
        ServerPlayer serverPlayer = localPlayer.getServerPlayer();
        if (serverPlayer == null) {
            return;
        }
        AbstractContainerMenu menu = serverPlayer.containerMenu;
        if (menu.containerId != containerId || !menu.stillValid(serverPlayer) || !menu.isValidSlotIndex(slotId)) {
            return;
        }
        menu.clicked(slotId, button, clickType, serverPlayer);
        menu.broadcastChanges();
    }
}
