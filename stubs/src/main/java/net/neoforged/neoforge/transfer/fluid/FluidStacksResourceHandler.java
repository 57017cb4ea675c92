// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.transfer.fluid;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.StacksResourceHandler;

/** Tanks of fluid, each holding up to the same capacity of one fluid. */
public class FluidStacksResourceHandler extends StacksResourceHandler<FluidStack, FluidResource> {
    private final int capacity;

    public FluidStacksResourceHandler(int size, int capacity) {
        super(size, FluidResource.EMPTY);
        this.capacity = capacity;
    }

    @Override
    protected int getCapacity(int index, FluidResource resource) {
        return capacity;
    }

    @Override
    protected FluidStack toStack(FluidResource resource, int amount) {
        return resource.toStack(amount);
    }
}
