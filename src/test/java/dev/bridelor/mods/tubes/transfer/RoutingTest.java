package dev.bridelor.mods.tubes.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.bridelor.mods.tubes.TestGame;
import dev.bridelor.mods.tubes.init.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** J7: one source, two destinations; priority, round robin and reservations decide where items go. */
class RoutingTest {
    private static final BlockPos SOURCE = new BlockPos(0, 64, 0);
    /** Beside the second of three tubes, so its route is the shorter one. */
    private static final BlockPos NEAR = new BlockPos(2, 64, 1);
    /** After the third tube. */
    private static final BlockPos FAR = new BlockPos(4, 64, 0);

    private static TestGame network(int ingots) {
        TestGame game = TestGame.start();
        game.place(SOURCE, Blocks.CHEST);
        game.place(NEAR, Blocks.CHEST);
        game.place(FAR, Blocks.CHEST);
        game.container(SOURCE).setItem(0, new ItemStack(Items.IRON_INGOT, ingots));
        game.tubeLine(SOURCE.east(), Direction.EAST, 3);
        game.attach(ModItems.ITEM_MODULE.get(), SOURCE, Direction.EAST);
        game.attach(ModItems.ITEM_MODULE.get(), NEAR, Direction.NORTH);
        game.attach(ModItems.ITEM_MODULE.get(), FAR, Direction.WEST);
        game.setMode(SOURCE.east(), Direction.WEST, "extract");
        game.setMode(NEAR.north(), Direction.SOUTH, "insert");
        game.setMode(FAR.west(), Direction.EAST, "insert");
        return game;
    }

    @Test
    void higherPriorityFillsFirst() {
        TestGame game = network(16);
        // With equal priorities the shorter route wins; the slider lifts the far side above it.
        TubeScreens.setPriority(game, FAR.west(), Direction.EAST, 80);
        game.tick(200);
        assertEquals(0, game.count(NEAR, Items.IRON_INGOT));
        assertEquals(16, game.count(FAR, Items.IRON_INGOT));
    }

    @Test
    void roundRobinOnTheSourceSpreadsOverDestinations() {
        TestGame game = network(16);
        TubeScreens.toggleRoundRobin(game, SOURCE.east(), Direction.WEST);
        game.tick(200);
        assertEquals(8, game.count(NEAR, Items.IRON_INGOT));
        assertEquals(8, game.count(FAR, Items.IRON_INGOT));
    }

    @Test
    void reservationsKeepPayloadsFromOverfillingADestination() {
        TestGame game = network(12);
        // NEAR has room for 4 ingots: the first payload takes it, the next ones must go FAR.
        Container near = game.container(NEAR);
        for (int i = 1; i < near.getContainerSize(); i++) {
            near.setItem(i, new ItemStack(Items.STONE, 64));
        }
        near.setItem(0, new ItemStack(Items.IRON_INGOT, 60));
        game.tick(300);
        assertEquals(64, game.count(NEAR, Items.IRON_INGOT));
        assertEquals(8, game.count(FAR, Items.IRON_INGOT));
        assertEquals(0, game.manager().getTransferEngine().getInFlightManager().getTotalTransfersReturned());
    }
}
