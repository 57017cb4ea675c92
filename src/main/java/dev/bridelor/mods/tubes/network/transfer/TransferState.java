package dev.bridelor.mods.tubes.network.transfer;

/**
 * State machine for in-flight transfers.
 */
public enum TransferState {
    /**
     * Currently moving from source toward destination
     */
    TRAVELING,

    /**
     * Arrived at destination, waiting to be inserted
     */
    WAITING_AT_DEST,

    /**
     * Returning from destination back to source
     */
    RETURNING,

    /**
     * Arrived back at source, waiting to be re-inserted
     */
    WAITING_AT_SOURCE,

    /**
     * Held in a buffer
     */
    BUFFERED,

    /**
     * Terminal state, no further transitions
     */
    COMPLETED;

    /**
     * Check if this state represents physical movement.
     */
    public boolean isMoving() {
        // The waiting states and BUFFERED are stationary even though they have not finished.
        return this == TRAVELING || this == RETURNING;
    }

    /**
     * Check if this is a terminal state.
     */
    public boolean isTerminal() {
        // Only COMPLETED is terminal; BUFFERED and both waiting states can still change.
        return this == COMPLETED;
    }
}
