// Stand-in for OTHER MODS' machines (not Minecraft, not NeoForge): a simple machine of the kind
// Tubes connects to, written so runs have fluid and energy storage to move between.
package net.minecraft.world.level.block.standin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.energy.SimpleEnergyHandler;

/** Another mod's energy cell: stores up to CAPACITY FE, with no per-call rate limit, saved with the block. */
public class EnergyCellBlockEntity extends BlockEntity {
    public static final int CAPACITY = 100_000;

    private final SimpleEnergyHandler storage = new SimpleEnergyHandler(CAPACITY) {
        @Override
        protected void onEnergyChanged(int previousAmount) {
            setChanged();
        }
    };

    public EnergyCellBlockEntity(BlockPos pos, BlockState state) {
        super(StandInMachines.ENERGY_CELL_ENTITY, pos, state);
    }

    public EnergyHandler getEnergyHandler() {
        return storage;
    }

    public int getEnergy() {
        return storage.getAmountAsInt();
    }

    /** Sets the stored energy (clamped to 0..CAPACITY). */
    public void setEnergy(int amount) {
        storage.set(amount);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("Energy", getEnergy());
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        setEnergy(input.getIntOr("Energy", 0));
    }
}
