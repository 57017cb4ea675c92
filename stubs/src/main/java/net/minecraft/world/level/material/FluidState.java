// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.material;

/** A fluid in a block. */
public record FluidState(Fluid type) {
    public Fluid getType() {
        return type;
    }
}
