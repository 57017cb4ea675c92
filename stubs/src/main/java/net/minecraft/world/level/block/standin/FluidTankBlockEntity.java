// Stand-in for OTHER MODS' machines (not Minecraft, not NeoForge): a simple machine of the kind
// Tubes connects to, written so runs have fluid and energy storage to move between.
package net.minecraft.world.level.block.standin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler;

/** Another mod's fluid tank: one tank of CAPACITY millibuckets of a single fluid, saved with the block. */
public class FluidTankBlockEntity extends BlockEntity {
    public static final int CAPACITY = 16_000;

    private final FluidStacksResourceHandler tank = new FluidStacksResourceHandler(1, CAPACITY) {
        @Override
        protected void onContentsChanged(int index, FluidStack previousContents) {
            setChanged();
        }
    };

    public FluidTankBlockEntity(BlockPos pos, BlockState state) {
        super(StandInMachines.FLUID_TANK_ENTITY, pos, state);
    }

    public ResourceHandler<FluidResource> getFluidHandler() {
        return tank;
    }

    /** A copy of what the tank holds. */
    public FluidStack getFluid() {
        return tank.getResource(0).toStack(tank.getAmountAsInt(0));
    }

    /** Replaces what the tank holds. */
    public void setFluid(FluidStack stack) {
        tank.set(0, FluidResource.of(stack), stack.getAmount());
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.store("Fluid", FluidStack.OPTIONAL_CODEC, getFluid());
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        setFluid(input.read("Fluid", FluidStack.OPTIONAL_CODEC).orElse(FluidStack.EMPTY));
    }
}
