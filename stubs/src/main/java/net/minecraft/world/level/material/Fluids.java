// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The game's fluids. */
public final class Fluids {
    private Fluids() {
    }

    public static final Fluid EMPTY = register("empty");
    public static final Fluid WATER = register("water");
    public static final Fluid LAVA = register("lava");

    private static Fluid register(String name) {
        return BuiltInRegistries.FLUID.register(Identifier.withDefaultNamespace(name), new Fluid());
    }
}
