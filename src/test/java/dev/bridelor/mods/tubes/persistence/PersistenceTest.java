package dev.bridelor.mods.tubes.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bridelor.mods.tubes.TestGame;
import dev.bridelor.mods.tubes.block.TubeBlockEntity;
import dev.bridelor.mods.tubes.block.TubeTypeConfig;
import dev.bridelor.mods.tubes.client.model.TubeModelProperty;
import dev.bridelor.mods.tubes.gui.ApplyTubeFilterPacket;
import dev.bridelor.mods.tubes.init.ModItems;
import dev.bridelor.mods.tubes.network.filter.FilterMode;
import dev.bridelor.mods.tubes.network.transfer.EndpointConfig;
import dev.bridelor.mods.tubes.network.transfer.InFlightManager;
import dev.bridelor.mods.tubes.transfer.types.ItemTransferType;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.junit.jupiter.api.Test;

/** J14: a saved level loads again with its tube state, in-flight payloads and working transport. */
class PersistenceTest {
    private static final BlockPos A = TestGame.A;
    private static final BlockPos B = TestGame.B;

    private static TubeTypeConfig sourceSide(TestGame game) {
        return game.tube(A.east()).getSideConfig(Direction.WEST).getTypeConfig(ItemTransferType.ID);
    }

    private static InFlightManager inFlight(TestGame game) {
        return game.manager().getTransferEngine().getInFlightManager();
    }

    /** Shape index, tube mask and endpoint mask of the three tubes, as their model data gives them. */
    private static List<List<Integer>> shapes(TestGame game) {
        return IntStream.rangeClosed(1, 3).mapToObj(x -> game.tube(A.relative(Direction.EAST, x)).getModelData())
            .map(d -> List.of(d.get(TubeModelProperty.SHAPE_INDEX), d.get(TubeModelProperty.TUBE_MASK), d.get(TubeModelProperty.ENDPOINT_MASK)))
            .toList();
    }

    @Test
    void aSavedLevelComesBackAndTransportResumes() {
        // Chest A with 20 iron and 10 stone, three tubes, chest B; A's side EXTRACT with a speed
        // upgrade and an iron whitelist, B's side INSERT. The tubes are laid first, so the saved
        // level holds their block entities before the chests'; the started manager finds the chests.
        TestGame game = TestGame.start();
        game.tubeLine(A.east(), Direction.EAST, 3);
        game.place(A, Blocks.CHEST);
        game.place(B, Blocks.CHEST);
        game.tick(25);
        game.connect(A, B, ModItems.ITEM_MODULE.get());
        game.container(A).setItem(0, new ItemStack(Items.STONE, 10));
        game.container(A).setItem(1, new ItemStack(Items.IRON_INGOT, 20));
        TubeTypeConfig side = sourceSide(game);
        side.upgradeSlots.set(0, ItemResource.of(ModItems.SPEED_UPGRADE.get()), 1);
        side.upgradeSlots.set(2, ItemResource.of(ModItems.FILTER_UPGRADE.get()), 1);
        side.setFilterData(FilterMode.WHITELIST, ApplyTubeFilterPacket.MatchMode.IGNORE_NBT, List.of(new ItemStack(Items.IRON_INGOT)));
        game.tick(40);
        int inFlightBefore = inFlight(game).getActiveTransferCount();
        EndpointConfig endpointBefore = game.manager().getTransferEngine().getEndpointConfig(A);
        int ironInA = game.count(A, Items.IRON_INGOT);
        assertTrue(inFlightBefore > 0);
        List<List<Integer>> shapesBefore = shapes(game);

        CompoundTag saved = game.server.saveLevel();
        game = TestGame.start(saved);

        TubeTypeConfig loaded = sourceSide(game);
        assertEquals(TubeBlockEntity.TransferMode.EXTRACT, loaded.mode);
        assertEquals(1, loaded.getSpeedUpgradeCount());
        assertEquals(List.of(Items.IRON_INGOT), loaded.getFilterItems().stream().map(ItemStack::getItem).toList());
        assertTrue(game.tube(A.east()).hasModule(Direction.WEST, ItemTransferType.ID));
        assertEquals(TubeBlockEntity.TransferMode.INSERT,
            game.tube(B.west()).getSideConfig(Direction.EAST).getTypeConfig(ItemTransferType.ID).mode);
        EndpointConfig endpoint = game.manager().getTransferEngine().getEndpointConfig(A);
        assertNotNull(endpoint);
        assertEquals(endpointBefore.getTransferCount(), endpoint.getTransferCount());
        assertEquals(endpointBefore.getLastTransferTick(), endpoint.getLastTransferTick());
        assertEquals(inFlightBefore, inFlight(game).getActiveTransferCount());
        assertEquals(ironInA, game.count(A, Items.IRON_INGOT));

        // Networks rebuild once the load delay has passed; then transport goes on.
        assertNull(game.manager().getNetwork(A.east()));
        game.tick(19);
        assertNull(game.manager().getNetwork(A.east()));
        game.tick(1);
        assertEquals(3, game.manager().getNetwork(A.east()).getTubes().size());
        game.tick(300);
        assertEquals(20, game.count(B, Items.IRON_INGOT));
        assertEquals(10, game.count(A, Items.STONE));

        // The loaded tubes keep their connections, so removing B still gives back its side's module.
        assertEquals(shapesBefore, shapes(game));
        game.level.removeBlock(B, false);
        game.tick(2);
        assertTrue(game.level.getEntities().stream().anyMatch(e -> e instanceof ItemEntity drop && drop.getItem().is(ModItems.ITEM_MODULE.get())));
        assertEquals(TubeBlockEntity.TransferMode.BOTH,
            game.tube(B.west()).getSideConfig(Direction.EAST).getTypeConfig(ItemTransferType.ID).mode);
    }
}
