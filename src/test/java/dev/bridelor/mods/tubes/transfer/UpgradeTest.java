/*
 * Runs one tube between two chests and puts two speed upgrades and one stack upgrade on the tube
 * side facing the source chest. It then checks both the size of each move and the number of ticks
 * between moves.
 */
package dev.bridelor.mods.tubes.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.bridelor.mods.tubes.TestGame;
import dev.bridelor.mods.tubes.init.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** J9: speed and stack upgrades in the extracting side's slots. */
class UpgradeTest {
    private static final BlockPos A = new BlockPos(0, 64, 0);
    private static final BlockPos TUBE = A.east();
    private static final BlockPos B = TUBE.east();

    @Test
    void speedShortensTheIntervalAndStackRaisesTheAmount() {
        TestGame game = TestGame.start();
        game.place(A, Blocks.CHEST);
        game.place(B, Blocks.CHEST);
        game.container(A).setItem(0, new ItemStack(Items.IRON_INGOT, 64));
        game.connect(A, B, ModItems.ITEM_MODULE.get());
        TubeScreens.installUpgrade(game, TUBE, Direction.WEST, new ItemStack(ModItems.SPEED_UPGRADE.get(), 2));
        TubeScreens.installUpgrade(game, TUBE, Direction.WEST, new ItemStack(ModItems.STACK_UPGRADE.get(), 1));

        // Two speed upgrades halve the 20 tick interval; one stack upgrade doubles the 4 items.
        for (int i = 0; i < 40 && game.count(A, Items.IRON_INGOT) == 64; i++) {
            // Ticks one at a time until the first move, capped at 40 ticks, so the checks below
            // count from that move.
            game.tick(1);
        }
        assertEquals(56, game.count(A, Items.IRON_INGOT));
        // Nine ticks are one short of the 10 tick interval, so nothing moves yet.
        game.tick(9);
        assertEquals(56, game.count(A, Items.IRON_INGOT));
        game.tick(1);
        // The tenth tick takes another 8: 56 minus 8 is 48.
        assertEquals(48, game.count(A, Items.IRON_INGOT));
    }
}
