/*
 * Checks the static transfer type registry from outside. Lookups by id return the shared singleton
 * types and their renderers, an unknown id gives an empty Optional, and registering a type a
 * second time throws. Blocks placed along one row then show which type ids each position supports.
 * The last steps show that the registry caches each position's answer: replacing stone with a
 * chest changes nothing until invalidateEndpoint is called for that position.
 */
package dev.bridelor.mods.tubes.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bridelor.mods.tubes.TestGame;
import dev.bridelor.mods.tubes.api.transfer.TransferTypeRegistry;
import dev.bridelor.mods.tubes.client.render.payload.EnergyPayloadRenderer;
import dev.bridelor.mods.tubes.client.render.payload.FluidPayloadRenderer;
import dev.bridelor.mods.tubes.client.render.payload.ItemPayloadRenderer;
import dev.bridelor.mods.tubes.transfer.types.EnergyTransferType;
import dev.bridelor.mods.tubes.transfer.types.FluidTransferType;
import dev.bridelor.mods.tubes.transfer.types.ItemTransferType;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.standin.StandInMachines;

import org.junit.jupiter.api.Test;

/** J25: another mod looks up the built-in transfer types and asks what a block supports. */
class TransferTypeRegistryTest {
    /**
     * The calls use only even x values, so one air block separates each pair of placed blocks.
     */
    private static BlockPos at(int x) {
        return new BlockPos(x, 64, 0);
    }

    @Test
    void lookupsSupportChecksAndCacheInvalidation() {
        TestGame game = TestGame.start();
        ServerLevel level = game.level;
        assertSame(ItemTransferType.INSTANCE, TransferTypeRegistry.get(ItemTransferType.ID).orElseThrow());
        assertSame(ItemPayloadRenderer.INSTANCE, ItemTransferType.INSTANCE.getPayloadRenderer());
        assertSame(FluidPayloadRenderer.INSTANCE, FluidTransferType.INSTANCE.getPayloadRenderer());
        assertSame(EnergyPayloadRenderer.INSTANCE, EnergyTransferType.INSTANCE.getPayloadRenderer());
        // Asserts exactly three registered types, so any extra registration made elsewhere in the
        // same run would break this count.
        assertEquals(3, TransferTypeRegistry.getAll().size());
        assertTrue(TransferTypeRegistry.get(Identifier.fromNamespaceAndPath("tubes", "gas")).isEmpty());
        assertThrows(IllegalStateException.class, () -> TransferTypeRegistry.register(ItemTransferType.INSTANCE));

        game.place(at(0), Blocks.CHEST);
        game.place(at(2), StandInMachines.FLUID_TANK);
        game.place(at(4), StandInMachines.ENERGY_CELL);
        game.place(at(6), Blocks.STONE);
        // Set equality, so a chest must report the item type and nothing else.
        assertEquals(Set.of(ItemTransferType.ID), TransferTypeRegistry.getSupportedTypeIds(level, at(0)));
        assertTrue(TransferTypeRegistry.supportsTypeAt(level, at(2), FluidTransferType.ID));
        assertFalse(TransferTypeRegistry.supportsTypeAt(level, at(2), ItemTransferType.ID));
        assertTrue(TransferTypeRegistry.hasSupportAtSide(level, at(4), Direction.UP));
        // This call stores the stone's empty answer for at(6), and the steps below rely on that
        // cached answer.
        assertFalse(TransferTypeRegistry.hasSupportAt(level, at(6)));

        // The answer for a position is kept until that position is invalidated.
        game.place(at(6), Blocks.CHEST);
        // Still false: the registry returns the answer cached for the stone instead of looking at
        // the chest.
        assertFalse(TransferTypeRegistry.hasSupportAt(level, at(6)));
        TransferTypeRegistry.invalidateEndpoint(level, at(6));
        assertTrue(TransferTypeRegistry.supportsTypeAt(level, at(6), ItemTransferType.ID));
        // Clears every cached position so that answers from this test do not stay in the static
        // registry.
        TransferTypeRegistry.invalidateAll();
    }
}
