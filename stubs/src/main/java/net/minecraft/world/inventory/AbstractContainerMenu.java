// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

/** A menu's slots, shared by server and client; filled in with the GUI. */
public abstract class AbstractContainerMenu {
    public void removed(Player player) {
    }
}
