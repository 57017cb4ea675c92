/*
 * Lazily creates one NeoForge capability cache per side of a block entity and records which sides
 * their neighbors invalidated. Each cache's invalidation listener adds its direction to a shared
 * dirty set and raises a flag, which a caller drains with consumeDirtySides. invalidateAll drops
 * every cache so the next lookup rebuilds it.
 */
package dev.bridelor.mods.tubes.util;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;

import org.jspecify.annotations.Nullable;

/**
 * Caches capability references per side of a block entity, tracking dirty neighbors.
 */
public class CapabilitySidedCache<T> {
    /**
     * Weak, so this cache does not keep a removed block entity reachable. Every lookup and every
     * validity check goes through it.
     */
    private final WeakReference<BlockEntity> blockEntityRef;
    private final BlockCapability<T, @Nullable Direction> capability;
    private final Map<Direction, BlockCapabilityCache<T, @Nullable Direction>> caches = new EnumMap<>(Direction.class);
    /**
     * Volatile because invalidation listeners write it, while dirtySides itself is guarded by
     * synchronizing on the set.
     */
    private volatile boolean dirty = false;
    private final Set<Direction> dirtySides = EnumSet.noneOf(Direction.class);

    public CapabilitySidedCache(BlockEntity blockEntity, BlockCapability<T, @Nullable Direction> capability) {
        this.blockEntityRef = new WeakReference<>(blockEntity);
        this.capability = capability;
    }

    /**
     * Gets the capability for a specific side, caching if necessary.
     * Returns null if the neighbor doesn't have the capability, or if the block entity
     * is gone or not on a server level.
     */
    public @Nullable T getNeighborCapability(Direction direction) {
        var be = blockEntityRef.get();
        if (be == null || be.isRemoved()) {
            return null;
        }

        var level = be.getLevel();
        if (!(level instanceof ServerLevel serverLevel)) {
            return null;
        }

        // For direction NORTH, the cache watches the block one step north and queries it on its
        // SOUTH face, the side facing this block.
        var cache = caches.computeIfAbsent(direction, dir -> {
            var neighborPos = be.getBlockPos().relative(dir);
            var opposite = dir.getOpposite();

            return BlockCapabilityCache.create(
                capability,
                serverLevel,
                neighborPos,
                opposite,
                () -> {
                    var ref = blockEntityRef.get();
                    return ref != null && !ref.isRemoved();
                },
                () -> {
                    synchronized (dirtySides) {
                        dirtySides.add(dir);
                    }
                    // The flag is raised after the side is added, so a caller that sees it true
                    // finds that side in the set.
                    dirty = true;
                }
            );
        });

        return cache.getCapability();
    }

    public boolean isDirty() {
        return dirty;
    }

    public Set<Direction> consumeDirtySides() {
        // Skips locking and copying when no listener has fired since the last drain.
        if (!dirty) {
            return Set.of();
        }

        final Set<Direction> result;
        synchronized (dirtySides) {
            result = EnumSet.copyOf(dirtySides);
            dirtySides.clear();
        }
        dirty = false;
        return result;
    }

    public void invalidateAll() {
        // Cleared caches are recreated by the next getNeighborCapability for their side.
        caches.clear();
        synchronized (dirtySides) {
            dirtySides.clear();
        }
        dirty = false;
    }
}
