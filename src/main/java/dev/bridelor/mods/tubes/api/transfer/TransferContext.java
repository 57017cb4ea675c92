package dev.bridelor.mods.tubes.api.transfer;

import dev.bridelor.mods.tubes.block.TubeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

/**
 * Captures the world state for a transfer operation and provides access to block capabilities.
 * 
 * <p>Uses the tube's endpoint capability caches when an adjacent tube is available.
 */
public final class TransferContext {
    
    /**
     * pos is the endpoint. The tube is at pos.relative(direction), so direction points from the
     * endpoint toward the tube.
     */
    private final Level level;
    private final BlockPos pos;
    private final Direction direction;
    
    @Nullable
    private TubeBlockEntity resolvedTube;
    /**
     * Tells "not looked up yet" apart from "looked up, no tube", so a failed lookup is not
     * repeated for this context.
     */
    private boolean tubeResolved;

    private TransferContext(Level level, BlockPos pos, Direction direction, @Nullable TubeBlockEntity sourceTube) {
        this.level = level;
        this.pos = pos;
        this.direction = direction;
        this.resolvedTube = sourceTube;
        // A supplied tube counts as resolved. No world lookup happens, even if it is not the block
        // at pos.relative(direction).
        this.tubeResolved = sourceTube != null;
    }

    /**
     * Create a context without a pre-resolved tube. The tube will be resolved lazily
     * when capabilities are first requested.
     */
    public static TransferContext of(Level level, BlockPos pos, Direction direction) {
        return new TransferContext(level, pos, direction, null);
    }

    /**
     * Create a context with a pre-resolved tube block entity (for when the caller already has it).
     */
    public static TransferContext of(Level level, BlockPos pos, Direction direction, TubeBlockEntity sourceTube) {
        return new TransferContext(level, pos, direction, sourceTube);
    }

    public Level level() {
        return level;
    }

    public BlockPos pos() {
        return pos;
    }

    public Direction direction() {
        return direction;
    }

    /**
     * Get the resolved source tube (may be null if not resolved or not a tube)
     */
    @Nullable
    public TubeBlockEntity sourceTube() {
        return resolvedTube;
    }

    /**
     * Check if the chunk at this position is loaded
     */
    public boolean isLoaded() {
        return level.isLoaded(pos);
    }
    
    /**
     * Gets a block capability using the tube's endpoint cache when available.
     * Falls back to direct level lookup if no cache exists.
     *
     * @param capability The capability to query
     * @param <T> The capability type
     * @return The capability instance, or null if not available
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T getCapability(BlockCapability<T, @Nullable Direction> capability) {
        // Resolves the tube lazily, on first use.
        TubeBlockEntity tube = resolveTube();
        
        if (tube != null) {
            // Caches are keyed by the tube's own side. For an endpoint below its tube, direction
            // is UP and the tube's DOWN side is queried.
            Direction tubeToEndpoint = direction.getOpposite();
            
            // Only the three built-in block capabilities are matched, by identity. Any other
            // capability, or a tube without that cache, falls through to the direct level query.
            if (capability == net.neoforged.neoforge.capabilities.Capabilities.Item.BLOCK
                && tube.getItemCache() != null) {
                return (T) tube.getItemCache().getNeighborCapability(tubeToEndpoint);
            }
            if (capability == net.neoforged.neoforge.capabilities.Capabilities.Fluid.BLOCK
                && tube.getFluidCache() != null) {
                return (T) tube.getFluidCache().getNeighborCapability(tubeToEndpoint);
            }
            if (capability == net.neoforged.neoforge.capabilities.Capabilities.Energy.BLOCK
                && tube.getEnergyCache() != null) {
                return (T) tube.getEnergyCache().getNeighborCapability(tubeToEndpoint);
            }
        }
        
        // Asks the endpoint for the face named by direction, which is the face toward the tube.
        return level.getCapability(capability, pos, direction);
    }

    /**
     * Lazily resolve the tube block entity if one wasn't provided at construction time.
     * Checks the block in the direction of travel for a TubeBlockEntity.
     */
    @Nullable
    private TubeBlockEntity resolveTube() {
        if (tubeResolved) return resolvedTube;
        // Set before the lookup, so a miss is also remembered.
        tubeResolved = true;

        BlockPos tubePos = pos.relative(direction);
        // A tube position in an unloaded chunk counts as no tube.
        if (level.isLoaded(tubePos) && level.getBlockEntity(tubePos) instanceof TubeBlockEntity tube) {
            resolvedTube = tube;
            return tube;
        }
        return null;
    }
}
