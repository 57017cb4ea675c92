// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.capabilities;

import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Remembers the capability found at one position. When the level reports that the capabilities
 * there changed (a block entity placed or removed), the cache forgets it and runs its
 * invalidation listener; it stops listening once isValid says the owner is gone.
 */
public final class BlockCapabilityCache<T, C> {
    private final BlockCapability<T, C> capability;
    private final ServerLevel level;
    private final BlockPos pos;
    private final C context;
    private final BooleanSupplier isValid;
    private final Runnable invalidationListener;
    private boolean cacheValid;
    private T cached;

    private BlockCapabilityCache(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos, C context, BooleanSupplier isValid, Runnable invalidationListener) {
        this.capability = capability;
        this.level = level;
        this.pos = pos.immutable();
        this.context = context;
        this.isValid = isValid;
        this.invalidationListener = invalidationListener;
    }

    public static <T, C> BlockCapabilityCache<T, C> create(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos, C context, BooleanSupplier isValid, Runnable invalidationListener) {
        BlockCapabilityCache<T, C> cache = new BlockCapabilityCache<>(capability, level, pos, context, isValid, invalidationListener);
        level.addCapabilityListener(cache.pos, cache::onInvalidated);
        return cache;
    }

    private boolean onInvalidated() {
        if (!isValid.getAsBoolean()) {
            return false;
        }
        cacheValid = false;
        cached = null;
        invalidationListener.run();
        return true;
    }

    /** The capability at the position, looked up again only after an invalidation; null when none. */
    public T getCapability() {
        if (!level.isLoaded(pos)) {
            return null;
        }
        if (!cacheValid) {
            cached = level.getCapability(capability, pos, context);
            cacheValid = true;
        }
        return cached;
    }
}
