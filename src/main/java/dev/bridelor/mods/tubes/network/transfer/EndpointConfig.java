package dev.bridelor.mods.tubes.network.transfer;

import net.minecraft.core.BlockPos;

/**
 * Configuration for a single endpoint in a tube network.
 * Contains per-endpoint priority, mode, state, and transfer tracking.
 */
public class EndpointConfig {
    private final BlockPos position;
    /**
     * Defaults give a new endpoint priority 0, both directions and enabled.
     */
    private int priority = 0;
    private TransferMode mode = TransferMode.HYBRID;
    private boolean enabled = true;

    /**
     * Last tick when this endpoint participated in a transfer.
     * Initialized to -20.
     */
    private long lastTransferTick = -20;

    /** Total transfer count for fair-share tracking */
    private int transferCount = 0;

    public EndpointConfig(BlockPos position) {
        this.position = position;
    }

    /**
     * Check if this endpoint can currently push.
     */
    public boolean canPush() {
        // A disabled endpoint can neither push nor pull, whatever its mode.
        return enabled && (mode == TransferMode.PUSH || mode == TransferMode.HYBRID);
    }

    /**
     * Check if this endpoint can currently pull.
     */
    public boolean canPull() {
        return enabled && (mode == TransferMode.PULL || mode == TransferMode.HYBRID);
    }

    /**
     * Record a transfer for fair-share tracking.
     */
    public void recordTransfer(long currentTick) {
        // Must be called once per transfer; the count only ever goes up except through
        // restoreFairShareState.
        this.lastTransferTick = currentTick;
        this.transferCount++;
    }

    /**
     * Get the number of ticks since this endpoint's last transfer.
     */
    public long getTicksSinceLastTransfer(long currentTick) {
        // Can be negative if currentTick is earlier than the recorded tick.
        return currentTick - lastTransferTick;
    }

    // Getters and setters

    public BlockPos getPosition() {
        return position;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        // Priority is clamped to -100..100, so 150 is stored as 100 and -300 as -100.
        this.priority = Math.max(-100, Math.min(100, priority));
    }

    public TransferMode getMode() {
        return mode;
    }

    public void setMode(TransferMode mode) {
        this.mode = mode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Get the total transfer count for fair-share tracking. */
    public int getTransferCount() {
        return transferCount;
    }

    /** Get the last tick when this endpoint participated in a transfer. */
    public long getLastTransferTick() {
        return lastTransferTick;
    }

    /** Restores fair-share state. */
    public void restoreFairShareState(long lastTransferTick, int transferCount) {
        this.lastTransferTick = lastTransferTick;
        this.transferCount = transferCount;
    }
}
