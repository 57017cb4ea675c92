// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapability;

/**
 * A world: block states and block entities by position, entities, game time, and which chunks
 * are loaded (all, unless the host unloads one).
 */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    private final boolean clientSide;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Set<Long> unloadedChunks = new HashSet<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final RandomSource random = RandomSource.create(42L);
    protected long gameTime;

    protected Level(boolean clientSide, ResourceKey<Level> dimension) {
        this.clientSide = clientSide;
        this.dimension = dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long getGameTime() {
        return gameTime;
    }

    public RandomSource getRandom() {
        return random;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Every position that holds a block other than air. */
    public List<BlockPos> blockPositions() {
        return List.copyOf(blocks.keySet());
    }

    public Collection<BlockEntity> blockEntities() {
        return List.copyOf(blockEntities.values());
    }

    /** Sets a block, running the engine's hooks; flags as in Block.UPDATE_*. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old.equals(state)) {
            return false;
        }
        BlockEntity oldEntity = blockEntities.get(pos);
        boolean sameBlock = old.getBlock() == state.getBlock();
        if (!sameBlock && oldEntity != null) {
            oldEntity.preRemoveSideEffects(pos, old);
        }
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        if (sameBlock) {
            if (oldEntity != null) {
                oldEntity.setBlockState(state);
            }
        } else {
            if (oldEntity != null) {
                oldEntity.setRemoved();
                blockEntities.remove(pos);
                capabilitiesChanged(pos);
            }
            if (!old.isAir() && this instanceof ServerLevel serverLevel) {
                old.getBlock().callAffectNeighborsAfterRemoval(old, serverLevel, pos);
            }
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.newBlockEntity(pos, state);
                if (created != null) {
                    created.setLevel(this);
                    blockEntities.put(pos, created);
                    created.onLoad();
                    capabilitiesChanged(pos);
                }
            }
            state.getBlock().callOnPlace(state, this, pos, old);
        }
        blockChanged(pos, old, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(pos, state.getBlock());
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Tells the six neighbours that the block at pos changed. */
    public void updateNeighborsAt(BlockPos pos, Block changedBlock) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            BlockState neighborState = getBlockState(neighbor);
            if (!neighborState.isAir()) {
                neighborState.handleNeighborChanged(this, neighbor, changedBlock, direction.getOpposite());
            }
        }
    }

    /** Puts a block entity read from saved data in place, as chunk loading does; its onLoad runs later. */
    public void loadBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        capabilitiesChanged(blockEntity.getBlockPos());
    }

    /** Sets a block state without any hook, as chunk loading does. */
    public void loadBlockState(BlockPos pos, BlockState state) {
        blocks.put(pos.immutable(), state);
    }

    /** Called after a block state changed; the server sends it to clients. */
    protected void blockChanged(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Called when a block entity marks itself changed. */
    public void blockEntityChanged(BlockPos pos) {
    }

    /** Called when the capabilities at a position may have changed. */
    protected void capabilitiesChanged(BlockPos pos) {
    }

    /** Sends a block update for pos; on the server this carries block entity data to clients. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public boolean isLoaded(BlockPos pos) {
        return !unloadedChunks.contains(chunkKey(pos.getX() >> 4, pos.getZ() >> 4));
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return !unloadedChunks.contains(chunkKey(chunkX, chunkZ));
    }

    public void unloadChunk(int chunkX, int chunkZ) {
        unloadedChunks.add(chunkKey(chunkX, chunkZ));
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }

    public List<Entity> getEntities() {
        return List.copyOf(entities);
    }

    /** Asks the capability providers registered for the block at pos. */
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        BlockState state = getBlockState(pos);
        return capability.getCapability(this, pos, state, getBlockEntity(pos), context);
    }

    /**
     * Light at a position, 0..15. Sky light is 15 when no occluding block stands above the
     * position in its column, else 0. No stand-in block gives off light, so block light is 0.
     */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.BLOCK) {
            return 0;
        }
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            BlockPos p = entry.getKey();
            if (p.getX() == pos.getX() && p.getZ() == pos.getZ() && p.getY() > pos.getY() && entry.getValue().getBlock().occludes()) {
                return 0;
            }
        }
        return 15;
    }
}
