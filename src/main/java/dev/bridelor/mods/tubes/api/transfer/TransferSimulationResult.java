package dev.bridelor.mods.tubes.api.transfer;

import java.util.Optional;

/**
 * Result of a transfer simulation
 * 
 * @param success Whether transfer is possible
 * @param resource The resource to transfer (empty if failure)
 * @param amount Amount that can be transferred
 * @param failureReason Reason if failed
 * @param sourceSlot Source slot number, or -1 if none
 */
public record TransferSimulationResult<T>(
    boolean success,
    Optional<T> resource,
    long amount,
    FailureReason failureReason,
    int sourceSlot
) {
    
    /**
     * sourceSlot is -1, meaning no particular slot. A null resource still gives success, with an
     * empty Optional.
     */
    public static <T> TransferSimulationResult<T> success(T resource, long amount) {
        return new TransferSimulationResult<>(
            true,
            Optional.ofNullable(resource),
            amount,
            FailureReason.NONE,
            -1
        );
    }
    
    /**
     * Use this overload when the source is slotted, so the commit step can target the same slot.
     */
    public static <T> TransferSimulationResult<T> success(T resource, long amount, int sourceSlot) {
        return new TransferSimulationResult<>(
            true,
            Optional.ofNullable(resource),
            amount,
            FailureReason.NONE,
            sourceSlot
        );
    }
    
    /**
     * A failure always carries amount 0, an empty resource and slot -1. Check success or
     * failureReason rather than amount alone.
     */
    public static <T> TransferSimulationResult<T> failure(FailureReason reason) {
        return new TransferSimulationResult<>(
            false,
            Optional.empty(),
            0,
            reason,
            -1
        );
    }
}
