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

/** J4: items leave storage A, travel through the tubes, and arrive in storage B. */
class ItemTransportTest {
    private static final BlockPos A = new BlockPos(0, 64, 0);
    private static final BlockPos B = new BlockPos(4, 64, 0);

    /** Chest A with 20 iron ingots, three tubes, empty chest B; A's side EXTRACT, B's side INSERT. */
    static TestGame line() {
        TestGame game = TestGame.start();
        game.place(A, Blocks.CHEST);
        game.place(B, Blocks.CHEST);
        game.container(A).setItem(0, new ItemStack(Items.IRON_INGOT, 20));
        game.tubeLine(A.east(), Direction.EAST, 3);
        game.attach(ModItems.ITEM_MODULE.get(), A, Direction.EAST);
        game.attach(ModItems.ITEM_MODULE.get(), B, Direction.WEST);
        game.setMode(A.east(), Direction.WEST, "extract");
        game.setMode(B.west(), Direction.EAST, "insert");
        return game;
    }

    private static void fill(Container container, ItemStack stack) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            container.setItem(i, stack.copy());
        }
    }

    @Test
    void itemsTravelThroughEveryTubeBeforeArriving() {
        TestGame game = line();
        game.tick(20);
        assertEquals(16, game.count(A, Items.IRON_INGOT));
        // Three tubes at 20 ticks per segment: the first batch arrives 60 ticks after it left.
        game.tick(59);
        assertEquals(0, game.count(B, Items.IRON_INGOT));
        game.tick(1);
        assertEquals(4, game.count(B, Items.IRON_INGOT));
        game.tick(200);
        assertEquals(0, game.count(A, Items.IRON_INGOT));
        assertEquals(20, game.count(B, Items.IRON_INGOT));
    }

    @Test
    void aFullDestinationSendsTheItemsBack() {
        TestGame game = line();
        game.tick(20);
        fill(game.container(B), new ItemStack(Items.STONE, 64));
        game.tick(150);
        assertEquals(0, game.count(B, Items.IRON_INGOT));
        assertEquals(20, game.count(A, Items.IRON_INGOT));
    }

    @Test
    void bufferedItemsAreDeliveredOnceRoomAppears() {
        TestGame game = line();
        game.tick(20);
        fill(game.container(B), new ItemStack(Items.STONE, 64));
        Container source = game.container(A);
        for (int i = 1; i < source.getContainerSize(); i++) {
            source.setItem(i, new ItemStack(Items.STONE, 64));
        }
        source.setItem(0, new ItemStack(Items.STONE, 64));
        game.tick(200);
        assertEquals(0, game.count(A, Items.IRON_INGOT) + game.count(B, Items.IRON_INGOT));

        game.container(B).setItem(0, ItemStack.EMPTY);
        game.tick(100);
        assertEquals(4, game.count(B, Items.IRON_INGOT));
    }
}
