// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.block.state.properties;

/** A named value a block state carries. */
public record Property<T extends Comparable<T>>(String name, Class<T> type) {
}
