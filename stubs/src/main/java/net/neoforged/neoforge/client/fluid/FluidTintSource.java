// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.client.fluid;

import net.neoforged.neoforge.fluids.FluidStack;

/** Gives the ARGB colour a fluid is tinted with. */
@FunctionalInterface
public interface FluidTintSource {
    int colorAsStack(FluidStack stack);
}
