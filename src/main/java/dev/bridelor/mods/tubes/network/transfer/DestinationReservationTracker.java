package dev.bridelor.mods.tubes.network.transfer;

import dev.bridelor.mods.tubes.config.TubesLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks reserved amounts at destination endpoints.
 *
 * Reservation keys include transfer type so item, fluid, and energy
 * reservations at the same destination do not interfere with each other.
 */
public class DestinationReservationTracker {

    /**
     * Keeps a running total per destination and transfer type, so several transfers to one target
     * add up.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DestinationReservationTracker.class);

    /**
     * Per-type reservation map. Key is composite (dest position + type).
     */
    private final Map<ReservationKey, Long> reservedAmounts = new HashMap<>();

    /** Reserves an amount at a destination for a specific transfer type. */
    public void reserve(BlockPos dest, Identifier typeId, long amount) {
        // Non-positive amounts and a null type are ignored, so they never create an entry.
        if (amount <= 0 || typeId == null) return;
        // The position is stored immutable, so a mutable BlockPos passed in cannot later change a
        // map key.
        ReservationKey key = new ReservationKey(dest.immutable(), typeId);
        reservedAmounts.merge(key, amount, Long::sum);
    }

    /** Releases a previously reserved amount for a specific transfer type. */
    public void release(BlockPos dest, Identifier typeId, long amount) {
        if (amount <= 0 || typeId == null) return;
        ReservationKey key = new ReservationKey(dest.immutable(), typeId);
        long current = reservedAmounts.getOrDefault(key, 0L);
        // Releasing an unreserved key does nothing; totals never go below zero.
        if (current <= 0) return;

        long remaining = current - amount;
        // Releasing more than is reserved drops the entry instead of keeping a negative or zero
        // value.
        if (remaining <= 0) {
            reservedAmounts.remove(key);
        } else {
            reservedAmounts.put(key, remaining);
        }
    }

    /** Gets the total reserved amount for a destination and transfer type. */
    public long getReserved(BlockPos dest, Identifier typeId) {
        if (typeId == null) return 0L;
        return reservedAmounts.getOrDefault(new ReservationKey(dest.immutable(), typeId), 0L);
    }

    /** Clears all reservations. */
    public void clear() {
        reservedAmounts.clear();
    }

    /** Gets total number of active reservations. */
    public int size() {
        return reservedAmounts.size();
    }

    /**
     * Rebuilds reservations from currently in-flight transfers.
     * Counts any transfer in TRAVELING or WAITING_AT_DEST state.
     */
    public void rebuildFromInFlight(Collection<InFlightTransfer<?>> activeTransfers) {
        // Replaces all existing totals instead of adding to them, so calling it twice does not
        // count transfers twice.
        reservedAmounts.clear();
        for (InFlightTransfer<?> transfer : activeTransfers) {
            TransferState state = transfer.getState();
            // Only transfers still heading to or waiting at their destination hold space there.
            if (state != TransferState.TRAVELING && state != TransferState.WAITING_AT_DEST) {
                continue;
            }

            long amount = getPayloadAmount(transfer.getPayload());
            if (amount > 0) {
                reserve(transfer.getDestEndpoint(), transfer.getTransferTypeId(), amount);
            }
        }
        if (!reservedAmounts.isEmpty()) {
            TubesLogger.debug(LOGGER, "Rebuilt {} destination reservations from {} in-flight transfers",
                    reservedAmounts.size(), activeTransfers.size());
        }
    }

    /** Extracts the amount from a transfer payload, or 0 if unknown type. */
    public static long getPayloadAmount(Object payload) {
        if (payload instanceof ItemStack stack) {
            return stack.getCount();
        } else if (payload instanceof FluidStack fluid) {
            return fluid.getAmount();
        } else if (payload instanceof Integer energy) {
            return energy;
        }
        return 0;
    }

    /**
     * Record equality uses both position and type, so item and fluid reservations at one block
     * stay apart.
     */
    private record ReservationKey(BlockPos dest, Identifier typeId) {}
}
