/*
 * Tests what happens to a tube side's module and speed upgrades when the storage beside it is
 * removed or the tube itself is broken, and how a broken tube leaves its network. Each test builds
 * the same chest line through line(), runs game ticks, then removes or breaks a block. It then
 * counts the item entities in the level with dropped() and reads the source side's item config
 * through sourceSide(). The common config flag for dropping on disconnect is shared by later
 * tests, so it is changed inside a try block and restored in finally.
 */
package dev.bridelor.mods.tubes.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bridelor.mods.tubes.TestGame;
import dev.bridelor.mods.tubes.config.TubesCommonConfig;
import dev.bridelor.mods.tubes.init.ModItems;
import dev.bridelor.mods.tubes.transfer.types.ItemTransferType;
import dev.bridelor.mods.tubes.upgrade.TubeModule;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.junit.jupiter.api.Test;

/** J13: removing a storage beside a configured side, and breaking a tube. */
class TubeRemovalTest {
    private static final BlockPos A = TestGame.A;
    private static final BlockPos B = TestGame.B;

    /** Chest A with 20 iron, three tubes, chest B; A's side EXTRACT with two speed upgrades, B's INSERT. */
    private static TestGame line() {
        TestGame game = TestGame.chestLine();
        // Slot 0 of the source side's item config gets two speed upgrades; later assertions expect
        // exactly two upgrades dropped and a getSpeedUpgradeCount of 2.
        sourceSide(game).upgradeSlots.set(0, ItemResource.of(ModItems.SPEED_UPGRADE.get()), 2);
        return game;
    }

    private static TubeTypeConfig sourceSide(TestGame game) {
        return game.tube(A.east()).getSideConfig(Direction.WEST).getTypeConfig(ItemTransferType.ID);
    }

    /**
     * Sums stack counts rather than counting entities, so one entity holding two upgrades counts
     * as 2, and entities carrying other items are ignored.
     */
    private static int dropped(TestGame game, Item item) {
        return game.level.getEntities().stream()
            .filter(e -> e instanceof ItemEntity drop && drop.getItem().is(item))
            .mapToInt(e -> ((ItemEntity) e).getItem().getCount()).sum();
    }

    @Test
    void removingTheStorageDropsTheSideOnlyWhenConfigured() {
        TestGame game = line();
        game.tick(25);
        game.level.removeBlock(A, false);
        game.tick(2);
        assertEquals(1, dropped(game, ModItems.ITEM_MODULE.get()));
        assertEquals(2, dropped(game, ModItems.SPEED_UPGRADE.get()));
        // The dropped module keeps the side's settings in its item data.
        ItemStack module = game.level.getEntities().stream()
            .map(e -> ((ItemEntity) e).getItem()).filter(i -> i.is(ModItems.ITEM_MODULE.get())).findFirst().orElseThrow();
        assertEquals(TubeBlockEntity.TransferMode.EXTRACT, TubeModule.readTypeConfig(module, game.level.registryAccess()).mode);
        assertFalse(game.tube(A.east()).hasAnyModule(Direction.WEST));
        // After the drop the side falls back to BOTH, while the module that dropped still carries
        // the EXTRACT mode it had.
        assertEquals(TubeBlockEntity.TransferMode.BOTH, sourceSide(game).mode);

        // The flag is global config, so its previous value is saved here and put back in the
        // finally block even when an assertion fails.
        boolean before = TubesCommonConfig.DROP_UPGRADES_ON_DISCONNECT.get();
        TubesCommonConfig.DROP_UPGRADES_ON_DISCONNECT.set(false);
        try {
            game = line();
            game.tick(25);
            game.level.removeBlock(A, false);
            game.tick(2);
            assertEquals(0, dropped(game, ModItems.ITEM_MODULE.get()) + dropped(game, ModItems.SPEED_UPGRADE.get()));
            assertTrue(game.tube(A.east()).hasAnyModule(Direction.WEST));
            assertEquals(TubeBlockEntity.TransferMode.EXTRACT, sourceSide(game).mode);
            assertEquals(2, sourceSide(game).getSpeedUpgradeCount());
            // Breaking the tube still drops what it holds.
            ServerPlayerGameMode.destroyBlock(game.player, A.east());
            // Nothing dropped when A was removed with the flag off, so these counts come only from
            // breaking the tube.
            assertEquals(1, dropped(game, ModItems.ITEM_MODULE.get()));
            assertEquals(2, dropped(game, ModItems.SPEED_UPGRADE.get()));
        } finally {
            TubesCommonConfig.DROP_UPGRADES_ON_DISCONNECT.set(before);
        }
    }

    @Test
    void aBrokenTubeDropsItsModulesLeavesItsNetworkAndGivesUpItsPayloads() {
        TestGame game = line();
        // Two speed upgrades: a batch of 4 every 10 ticks; at tick 60 two batches are in the
        // first tube, two in the middle one and one in the last.
        game.tick(60);
        BlockPos middle = A.relative(Direction.EAST, 2);
        ServerPlayerGameMode.destroyBlock(game.player, middle);
        // The two batches of 4 in the broken middle tube become 8 ingots on the ground.
        assertEquals(8, dropped(game, Items.IRON_INGOT));
        assertNull(game.manager().getNetwork(middle));
        assertFalse(game.manager().getNetwork(A.east()).getTubes().contains(middle));
        game.tick(200);
        // All 20 ingots are accounted for: 8 dropped, 8 in A and 4 in B, the single batch that was
        // already in the last tube.
        assertEquals(8, game.count(A, Items.IRON_INGOT));
        assertEquals(4, game.count(B, Items.IRON_INGOT));

        ServerPlayerGameMode.destroyBlock(game.player, A.east());
        assertEquals(1, dropped(game, ModItems.ITEM_MODULE.get()));
        assertEquals(2, dropped(game, ModItems.SPEED_UPGRADE.get()));
        assertNull(game.manager().getNetwork(A.east()));
    }
}
