// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.block.entity;

/** The game's own block entity types; filled in with the game's machines. */
public final class BlockEntityTypes {
    private BlockEntityTypes() {
    }
}
