package dev.bridelor.mods.tubes.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.bridelor.mods.tubes.TestGame;
import dev.bridelor.mods.tubes.init.ModItems;

import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.standin.EnergyCellBlockEntity;
import net.minecraft.world.level.block.standin.FluidTankBlockEntity;
import net.minecraft.world.level.block.standin.StandInMachines;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

import org.junit.jupiter.api.Test;

/** J5, J6: fluid between two tanks and energy between two cells (other mods' machines), at their rates. */
class FluidEnergyTransportTest {
    private static final BlockPos A = new BlockPos(0, 64, 0);
    private static final BlockPos B = new BlockPos(4, 64, 0);

    /** Machine A, three tubes, machine B; A's side EXTRACT, B's side INSERT. */
    private static TestGame line(Block machine, Supplier<? extends Item> module) {
        TestGame game = TestGame.start();
        game.place(A, machine);
        game.place(B, machine);
        game.connect(A, B, module.get());
        return game;
    }

    /** 1000 units leave every 20 ticks and arrive 60 ticks later (three tubes), until 2500 moved. */
    private static void assertRateAndTravel(TestGame game, ToIntFunction<BlockEntity> amount) {
        BlockEntity a = game.level.getBlockEntity(A);
        BlockEntity b = game.level.getBlockEntity(B);
        game.tick(20);
        assertEquals(1500, amount.applyAsInt(a));
        game.tick(20);
        assertEquals(500, amount.applyAsInt(a));
        game.tick(39);
        assertEquals(0, amount.applyAsInt(b));
        game.tick(1);
        assertEquals(1000, amount.applyAsInt(b));
        game.tick(100);
        assertEquals(0, amount.applyAsInt(a));
        assertEquals(2500, amount.applyAsInt(b));
    }

    @Test
    void fluidMovesAtTheFluidRate() {
        TestGame game = line(StandInMachines.FLUID_TANK, ModItems.FLUID_MODULE);
        ((FluidTankBlockEntity) game.level.getBlockEntity(A)).setFluid(new FluidStack(Fluids.WATER, 2500));
        assertRateAndTravel(game, tank -> ((FluidTankBlockEntity) tank).getFluid().getAmount());
    }

    @Test
    void energyMovesAtTheEnergyRate() {
        TestGame game = line(StandInMachines.ENERGY_CELL, ModItems.ENERGY_MODULE);
        ((EnergyCellBlockEntity) game.level.getBlockEntity(A)).setEnergy(2500);
        assertRateAndTravel(game, cell -> ((EnergyCellBlockEntity) cell).getEnergy());
    }

    @Test
    void bufferedEnergySplitBetweenDestinationAndSourceIsNotDuplicated() {
        TestGame game = line(StandInMachines.ENERGY_CELL, ModItems.ENERGY_MODULE);
        EnergyCellBlockEntity a = (EnergyCellBlockEntity) game.level.getBlockEntity(A);
        EnergyCellBlockEntity b = (EnergyCellBlockEntity) game.level.getBlockEntity(B);
        a.setEnergy(2500);
        game.tick(20);
        // Both cells fill up while 1000 FE travel, so the energy comes back and waits in a tube.
        a.setEnergy(EnergyCellBlockEntity.CAPACITY);
        b.setEnergy(EnergyCellBlockEntity.CAPACITY);
        game.tick(200);
        // The retry puts 500 FE into B and the other 500 FE back into A.
        a.setEnergy(EnergyCellBlockEntity.CAPACITY - 2000);
        b.setEnergy(EnergyCellBlockEntity.CAPACITY - 500);
        game.tick(200);
        assertEquals(2 * EnergyCellBlockEntity.CAPACITY - 1500, a.getEnergy() + b.getEnergy());
    }
}
