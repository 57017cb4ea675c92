/*
 * Holds one queued transfer: its source, destination and type are fixed, and its amount can be
 * lowered after the engine's extraction simulation. It also keeps an optional tube position and
 * direction for each end, a starting slot where -1 means none, and a route list. A non-empty route
 * makes the transaction eligible for in-flight delivery instead of an instant transfer.
 */
package dev.bridelor.mods.tubes.network.transfer;

import dev.bridelor.mods.tubes.api.transfer.TransferType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Represents a single transfer transaction between endpoints.
 */
public class TransferTransaction<T> {
    private final BlockPos source;
    private final BlockPos destination;
    private final TransferType<T> type;
    /**
     * Changed only through setAmount, which the engine uses to lower it to the simulated
     * extraction.
     */
    private int amount;
    private BlockPos sourceTubePos;
    private Direction sourceTubeDirection;
    private BlockPos destTubePos;
    private Direction destTubeDirection;
    /**
     * Starts empty, so a transaction without a route always completes instantly.
     */
    private List<BlockPos> route = Collections.emptyList();
    /**
     * The engine uses the slot-start extraction only for item transfers whose slot is 0 or higher.
     */
    private int sourceSlot = -1;

    public TransferTransaction(BlockPos source, BlockPos destination, TransferType<T> type, int amount) {
        this.source = source;
        this.destination = destination;
        this.type = type;
        this.amount = amount;
    }

    /**
     * Tube fields are set in pairs per end; a null position or direction leaves that end's pair
     * null.
     */
    public TransferTransaction(BlockPos source, BlockPos destination, TransferType<T> type, int amount, BlockPos sourceTubePos, Direction sourceTubeDir, BlockPos destTubePos, Direction destTubeDir) {
        this(source, destination, type, amount);
        setRoute(sourceTubePos, sourceTubeDir, destTubePos, destTubeDir);
    }

    public BlockPos getSource() {
        return source;
    }

    public BlockPos getDestination() {
        return destination;
    }

    public TransferType<T> getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setRoute(BlockPos sourceTubePos, Direction sourceTubeDir, BlockPos destTubePos, Direction destTubeDir) {
        setSourceRoute(sourceTubePos, sourceTubeDir);
        setDestRoute(destTubePos, destTubeDir);
    }

    public BlockPos getSourceTubePos() {
        return sourceTubePos;
    }

    public Direction getSourceTubeDirection() {
        return sourceTubeDirection;
    }

    public BlockPos getDestTubePos() {
        return destTubePos;
    }

    public Direction getDestTubeDirection() {
        return destTubeDirection;
    }

    public void setSourceSlot(int slot) {
        this.sourceSlot = slot;
    }

    public int getSourceSlot() {
        return sourceSlot;
    }

    public void setRoute(List<BlockPos> route) {
        // Copies into a new list, so later changes to the caller's list do not affect this
        // transaction; null gives an empty list.
        this.route = route != null ? new ArrayList<>(route) : Collections.emptyList();
    }

    /**
     * Position and direction are stored together or not at all, so one of the pair is never set
     * without the other.
     */
    private void setSourceRoute(BlockPos sourceTubePos, Direction sourceTubeDir) {
        if (sourceTubePos == null || sourceTubeDir == null) {
            return;
        }
        this.sourceTubePos = sourceTubePos;
        this.sourceTubeDirection = sourceTubeDir;
    }

    private void setDestRoute(BlockPos destTubePos, Direction destTubeDir) {
        if (destTubePos == null || destTubeDir == null) {
            return;
        }
        this.destTubePos = destTubePos;
        this.destTubeDirection = destTubeDir;
    }

    public List<BlockPos> getRoute() {
        // Read-only view over the internal copy.
        return Collections.unmodifiableList(route);
    }

    /**
     * True for any non-empty route, even one with a single position.
     */
    public boolean hasFullRoute() {
        return !route.isEmpty();
    }
}
