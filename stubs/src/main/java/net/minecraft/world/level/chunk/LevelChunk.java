// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.chunk;

/** A loaded 16 by 16 column of the world. */
public record LevelChunk(int x, int z) {
}
