package dev.bridelor.mods.tubes.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.bridelor.mods.tubes.TestGame;
import dev.bridelor.mods.tubes.client.model.TubeModelProperty;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.model.data.ModelData;

import org.junit.jupiter.api.Test;

/** J2: placing and breaking tubes forms, merges and splits networks; shapes follow neighbours. */
class TubeNetworkTest {
    private static BlockPos at(int x) {
        return new BlockPos(x, 64, 0);
    }

    @Test
    void bridgingMergesAndBreakingSplits() {
        TestGame game = TestGame.start();
        TubesNetworkManager manager = game.manager();
        game.tubeLine(at(0), Direction.EAST, 2);
        game.placeTube(at(3));
        assertSame(manager.getNetwork(at(0)), manager.getNetwork(at(1)));
        assertNotSame(manager.getNetwork(at(1)), manager.getNetwork(at(3)));

        game.placeTube(at(2));
        assertSame(manager.getNetwork(at(0)), manager.getNetwork(at(3)));
        assertEquals(4, manager.getNetwork(at(0)).getTubes().size());
        assertEquals(1, manager.getNetworkCount());

        ServerPlayerGameMode.destroyBlock(game.player, at(1));
        assertNotSame(manager.getNetwork(at(0)), manager.getNetwork(at(2)));
        assertSame(manager.getNetwork(at(2)), manager.getNetwork(at(3)));
        assertEquals(2, manager.getNetworkCount());
    }

    @Test
    void shapeAndMasksFollowNeighbours() {
        TestGame game = TestGame.start();
        game.tubeLine(at(0), Direction.EAST, 2);
        game.place(at(0).south(), Blocks.CHEST);
        game.tick(25);

        // Tube at x=0: a tube to the east (bit 5) and a chest to the south (bit 3), as the client sees it.
        ModelData data = Minecraft.getInstance().level.getBlockEntity(at(0)).getModelData();
        assertEquals(1 << 5 | 1 << 3, data.get(TubeModelProperty.SHAPE_INDEX));
        assertEquals(1 << 5, data.get(TubeModelProperty.TUBE_MASK));
        assertEquals(1 << 3, data.get(TubeModelProperty.ENDPOINT_MASK));
        // Tube at x=1, placed after its neighbour: the tube to the west (bit 4), on both sides.
        assertEquals(1 << 4, game.tube(at(1)).getShapeIndex());
        data = Minecraft.getInstance().level.getBlockEntity(at(1)).getModelData();
        assertEquals(1 << 4, data.get(TubeModelProperty.SHAPE_INDEX));
        assertEquals(1 << 4, data.get(TubeModelProperty.TUBE_MASK));

        // Both neighbours gone: the arms go with them.
        ServerPlayerGameMode.destroyBlock(game.player, at(1));
        game.level.removeBlock(at(0).south(), false);
        game.tick(2);
        data = Minecraft.getInstance().level.getBlockEntity(at(0)).getModelData();
        assertEquals(0, data.get(TubeModelProperty.SHAPE_INDEX));
        assertEquals(0, data.get(TubeModelProperty.TUBE_MASK) | data.get(TubeModelProperty.ENDPOINT_MASK));
    }
}
