package dev.bridelor.mods.tubes.util;

import dev.bridelor.mods.tubes.block.TubeBlock;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Utility class for tube connection checks.
 */
public final class TubeConnectionUtil {
    private TubeConnectionUtil() {
    }

    /**
     * Checks if the block at the given position is a tube block.
     */
    public static boolean isTubeBlock(Level level, BlockPos pos) {
        return level.getBlockState(pos).getBlock() instanceof TubeBlock;
    }

    /**
     * Finds the first adjacent tube in any direction.
     */
    @Nullable
    public static BlockPos findAdjacentTube(Level level, BlockPos pos) {
        // Directions are tried in Direction.values() order, so with several tube neighbours the
        // first in that order wins.
        return findFirstAdjacent(pos, dir -> isTubeBlock(level, pos.relative(dir)));
    }

    /**
     * Gets the direction from one block to an adjacent block.
     * Returns null if the blocks are not adjacent.
     */
    @Nullable
    public static Direction getDirectionBetween(BlockPos from, BlockPos to) {
        // Only the six face neighbours count; a diagonal, distant or identical position gives
        // null.
        return findFirstAdjacentDirection(dir -> from.relative(dir).equals(to));
    }

    /**
     * Returns true iff there is a TubeBlock at the neighbor in the given direction.
     */
    public static boolean hasNeighboringTube(Level level, BlockPos pos, Direction direction) {
        // Same check as isTubeBlock on the neighbour position.
        BlockPos neighborPos = pos.relative(direction);
        BlockState neighborState = level.getBlockState(neighborPos);
        return neighborState.getBlock() instanceof TubeBlock;
    }

    // ===== Internal helpers =====

    @Nullable
    private static BlockPos findFirstAdjacent(BlockPos pos, Predicate<Direction> predicate) {
        Direction d = findFirstAdjacentDirection(predicate);
        return d != null ? pos.relative(d) : null;
    }

    @Nullable
    private static Direction findFirstAdjacentDirection(Predicate<Direction> predicate) {
        for (Direction dir : Direction.values()) {
            if (predicate.test(dir)) {
                return dir;
            }
        }
        return null;
    }
}
