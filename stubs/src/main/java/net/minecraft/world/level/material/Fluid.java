// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.material;

/** A fluid kind. */
public class Fluid {
    public FluidState defaultFluidState() {
        return new FluidState(this);
    }
}
