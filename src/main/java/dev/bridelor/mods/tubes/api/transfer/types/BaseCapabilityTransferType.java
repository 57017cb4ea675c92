package dev.bridelor.mods.tubes.api.transfer.types;

import dev.bridelor.mods.tubes.api.transfer.FailureReason;
import dev.bridelor.mods.tubes.api.transfer.TransferContext;
import dev.bridelor.mods.tubes.api.transfer.TransferType;
import dev.bridelor.mods.tubes.config.TubesLogger;

import org.slf4j.Logger;

/**
 * Base implementation for transfer types based on capability probes.
 *
 * @param <T> the resource type
 * @param <C> the capability type
 */
public abstract class BaseCapabilityTransferType<T, C> implements TransferType<T> {

    /**
     * Get the capability instance for the given context, or null if none.
     */
    protected abstract C getCapability(TransferContext ctx);

    /**
     * Helper method to get capability with standard logging and safety checks.
     */
    protected C getCapabilityOrNull(TransferContext ctx, Logger log, String op) {
        // Loaded check comes first so getCapability is never asked about an unloaded position; the
        // two debug messages tell a skipped probe apart from an unsupported target.
        if (!ctx.isLoaded()) {
            TubesLogger.debug(log, "{} probe skipped: chunk not loaded at {}", op, ctx.pos());
            return null;
        }

        C cap = getCapability(ctx);
        if (cap == null) {
            TubesLogger.debug(log, "{} failed: {} at {}", op, FailureReason.NOT_SUPPORTED, ctx.pos());
        }
        return cap;
    }

    @Override
    public boolean canExtract(TransferContext ctx) {
        return isCapabilityAvailable(ctx);
    }

    @Override
    public boolean canInsert(TransferContext ctx) {
        return isCapabilityAvailable(ctx);
    }

    /**
     * Same checks as getCapabilityOrNull without logging, so extract and insert share one
     * availability answer.
     */
    private boolean isCapabilityAvailable(TransferContext ctx) {
        if (!ctx.isLoaded()) return false;
        return getCapability(ctx) != null;
    }
}
