// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.FrontAndTop;

/** Block state properties that the game's blocks use. */
public final class BlockStateProperties {
    private BlockStateProperties() {
    }

    public static final Property<Boolean> CRAFTING = new Property<>("crafting", Boolean.class);
    public static final Property<Boolean> TRIGGERED = new Property<>("triggered", Boolean.class);
    public static final Property<FrontAndTop> ORIENTATION = new Property<>("orientation", FrontAndTop.class);
}
