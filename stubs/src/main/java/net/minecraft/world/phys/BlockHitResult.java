// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Where a player's aim met a block: the point, the face and the block. */
public record BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos) {
    public Vec3 getLocation() {
        return location;
    }

    public Direction getDirection() {
        return direction;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }
}
