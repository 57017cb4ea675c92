// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;

/** A fluid kind. */
public class Fluid {
    public FluidState defaultFluidState() {
        return new FluidState(this);
    }

    @Override
    public String toString() {
        var id = BuiltInRegistries.FLUID.getKey(this);
        return id == null ? super.toString() : id.toString();
    }
}
