/*
 * Checks item transport over TestGame.chestLine, which sets up two chests joined by three tubes
 * with 20 iron ingots starting in A, as the counts show. The first test times the departure of
 * batches and their arrival at B. The others use fill to block B, and then A as well, to show
 * items coming back and then waiting until room appears.
 */
package dev.bridelor.mods.tubes.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.bridelor.mods.tubes.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** J4: items leave storage A, travel through the tubes, and arrive in storage B. */
class ItemTransportTest {
    private static final BlockPos A = TestGame.A;
    private static final BlockPos B = TestGame.B;

    private static void fill(Container container, ItemStack stack) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            // Each slot gets its own copy, so no two slots share one stack object.
            container.setItem(i, stack.copy());
        }
    }

    @Test
    void itemsTravelThroughEveryTubeBeforeArriving() {
        TestGame game = TestGame.chestLine();
        game.tick(20);
        // One batch of 4 has left by tick 20: 20 − 4 = 16 remain in A.
        assertEquals(16, game.count(A, Items.IRON_INGOT));
        // Three tubes at 20 ticks per segment: the first batch arrives 60 ticks after it left.
        game.tick(59);
        assertEquals(0, game.count(B, Items.IRON_INGOT));
        game.tick(1);
        // At tick 80, sixty ticks after leaving, the first batch of 4 lands in B.
        assertEquals(4, game.count(B, Items.IRON_INGOT));
        game.tick(200);
        assertEquals(0, game.count(A, Items.IRON_INGOT));
        assertEquals(20, game.count(B, Items.IRON_INGOT));
    }

    @Test
    void aFullDestinationSendsTheItemsBack() {
        TestGame game = TestGame.chestLine();
        game.tick(20);
        // B fills with stone after the first batch has left, so the ingots in flight find no room
        // there.
        fill(game.container(B), new ItemStack(Items.STONE, 64));
        game.tick(150);
        assertEquals(0, game.count(B, Items.IRON_INGOT));
        assertEquals(20, game.count(A, Items.IRON_INGOT));
    }

    @Test
    void bufferedItemsAreDeliveredOnceRoomAppears() {
        TestGame game = TestGame.chestLine();
        game.tick(20);
        fill(game.container(B), new ItemStack(Items.STONE, 64));
        fill(game.container(A), new ItemStack(Items.STONE, 64));
        game.tick(200);
        // With A full as well, the ingots cannot go back, so neither chest holds any while they
        // wait in the tubes.
        assertEquals(0, game.count(A, Items.IRON_INGOT) + game.count(B, Items.IRON_INGOT));

        game.container(B).setItem(0, ItemStack.EMPTY);
        game.tick(100);
        // One free slot in B lets a batch of 4 be delivered within the next 100 ticks.
        assertEquals(4, game.count(B, Items.IRON_INGOT));
    }
}
