package dev.bridelor.mods.tubes.gui;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/**
 * Helpers shared by the tube menus and their packets.
 */
public final class GuiUtils {
    private GuiUtils() {
    }

    /**
     * True when the player is within the given squared distance of the block centre; 64.0 is the
     * usual eight-block reach of a container.
     */
    public static boolean isPlayerInRange(Player player, BlockPos pos, double maxDistanceSq) {
        return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= maxDistanceSq;
    }
}
