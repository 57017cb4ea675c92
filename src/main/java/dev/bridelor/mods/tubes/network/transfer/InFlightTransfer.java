package dev.bridelor.mods.tubes.network.transfer;

import dev.bridelor.mods.tubes.api.transfer.TransferType;
import dev.bridelor.mods.tubes.api.transfer.TransferTypeRegistry;
import dev.bridelor.mods.tubes.util.NbtCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Represents a transfer currently moving through the tube network.
 * Tracks position along the route and handles bidirectional movement.
 */
public class InFlightTransfer<T> {
    private final UUID id;
    private final Identifier transferTypeId;
    private T payload;

    // Segment tracking
    private final List<BlockPos> route;
    private int currentSegmentIndex;
    private float segmentProgress;

    // State
    private TransferState state;

    // Endpoints (separate source and destination)
    private final BlockPos sourceEndpoint;
    private final Direction sourceDirection;
    private BlockPos destEndpoint;
    private Direction destDirection;

    // Timing
    private int ticksInCurrentSegment;

    // Buffer
    @Nullable
    private BlockPos bufferTubePos;

    // Retry tracking (counts up while buffered)
    private int retryTicks;
    private static final int RETRY_INTERVAL = 20;  // Try again every second

    public InFlightTransfer(UUID id, Identifier transferTypeId, T payload,
            List<BlockPos> route,
            BlockPos sourceEndpoint, BlockPos destEndpoint,
            Direction sourceDirection, Direction destDirection) {
        this.id = id;
        this.transferTypeId = transferTypeId;
        this.payload = payload;
        // The list is copied so that rerouteTo, which clears and refills it, never alters the
        // caller's list. getRoute hands out only a read-only view of this copy.
        this.route = new ArrayList<>(route);
        this.sourceEndpoint = sourceEndpoint;
        this.destEndpoint = destEndpoint;
        this.sourceDirection = sourceDirection;
        this.destDirection = destDirection;

        this.currentSegmentIndex = 0;
        this.segmentProgress = 0f;
        this.state = TransferState.TRAVELING;
        this.ticksInCurrentSegment = 0;
        this.retryTicks = 0;
    }

    // === Getters ===

    public UUID getId() {
        return id;
    }

    public Identifier getTransferTypeId() {
        return transferTypeId;
    }

    public T getPayload() {
        return payload;
    }

    public void setPayload(T payload) {
        this.payload = payload;
    }

    public List<BlockPos> getRoute() {
        return Collections.unmodifiableList(route);
    }

    public int getRouteSize() {
        return route.size();
    }

    public int getCurrentSegmentIndex() {
        return currentSegmentIndex;
    }

    public float getSegmentProgress() {
        return segmentProgress;
    }

    public TransferState getState() {
        return state;
    }

    public void setState(TransferState state) {
        this.state = state;
    }

    public BlockPos getSourceEndpoint() {
        return sourceEndpoint;
    }

    public BlockPos getDestEndpoint() {
        return destEndpoint;
    }

    public Direction getSourceDirection() {
        return sourceDirection;
    }

    public Direction getDestDirection() {
        return destDirection;
    }

    /**
     * Changes the destination and updates the route without affecting source details.
     */
    public void rerouteTo(BlockPos newDestEndpoint, Direction newDestDirection, List<BlockPos> newRoute) {
        // Capture current position before modifying route
        // This ensures we don't teleport back to Source if the old route was shorter
        BlockPos currentTube = getCurrentTubePos();

        this.destEndpoint = newDestEndpoint;
        this.destDirection = newDestDirection;
        this.route.clear();

        // Start from current position, then append the new computed route
        // If the first tube of newRoute is already current position, don't duplicate
        if (newRoute != null && !newRoute.isEmpty()) {
            // Index 0 must be the tube the transfer is in now. With current tube A and newRoute
            // [B, C] the route becomes [A, B, C]; with newRoute [A, B] it stays [A, B].
            if (!newRoute.get(0).equals(currentTube)) {
                this.route.add(currentTube);
            }
            this.route.addAll(newRoute);
        } else {
            // Fallback to just current tube if no route was given
            this.route.add(currentTube);
        }

        // Reset segment progress to start fresh on the new path
        // Since we start from current tube, index 0 is correct relative to the new list
        this.currentSegmentIndex = 0;
        this.segmentProgress = 0f;
        this.ticksInCurrentSegment = 0;
        // Rerouting always resumes forward travel, whatever the previous state was, including
        // RETURNING or WAITING_AT_DEST.
        this.state = TransferState.TRAVELING;
    }

    public BlockPos getCurrentTubePos() {
        if (route.isEmpty()) {
            return sourceEndpoint;
        }

        // Check if we've completed the trip (at final segment with full progress)
        if (state == TransferState.TRAVELING &&
                currentSegmentIndex >= route.size() - 1 &&
                segmentProgress >= 1.0f) {
            return route.get(route.size() - 1);
        }

        // The index reaches -1 once a returning transfer walks back past the first tube, and a
        // loaded index is never checked against the route size. Clamping keeps the lookup inside
        // the route, so -1 reads the first tube.
        int index = Math.max(0, Math.min(currentSegmentIndex, route.size() - 1));
        return route.get(index);
    }

    @Nullable
    public BlockPos getNextTubePos() {
        if (route.isEmpty()) return null;

        int nextIndex = currentSegmentIndex + 1;
        if (nextIndex >= route.size()) return null;

        return route.get(nextIndex);
    }

    @Nullable
    public BlockPos getPreviousTubePos() {
        if (route.isEmpty() || currentSegmentIndex <= 0) return null;

        return route.get(currentSegmentIndex - 1);
    }

    /**
     * Returns true if we've completed the forward trip.
     * This is true when currentSegmentIndex >= route.size() or we're on the final segment with progress >= 1.0.
     * Also returns false if not in TRAVELING state.
     */
    public boolean hasArrivedAtDestination() {
        if (state != TransferState.TRAVELING) return false;
        // Arrived when we've exceeded all segments, or we're on the final segment with progress >= 1.0
        if (currentSegmentIndex >= route.size()) return true;
        // The final tube with full progress counts as arrived, because tick pins progress at 1.0
        // there instead of advancing the index.
        return currentSegmentIndex >= route.size() - 1 && segmentProgress >= 1.0f;
    }

    /**
     * Returns true if we've returned to the source endpoint.
     * This happens when currentSegmentIndex goes below 0 while in RETURNING state.
     */
    public boolean hasReturnedToSource() {
        // Only the decrement in tick makes the index negative, so this turns true once the segment
        // at index 0 has been walked back.
        return state == TransferState.RETURNING && currentSegmentIndex < 0;
    }

    /**
     * Marks this transfer as completed (item delivered successfully).
     */
    public void markCompleted() {
        this.state = TransferState.COMPLETED;
    }

    /**
     * Returns true if this transfer is in a terminal state.
     */
    public boolean isCompleted() {
        return state.isTerminal();
    }

    /**
     * Updates the transfer state for one tick.
     *
     * @param ticksPerSegment Number of ticks to traverse one segment
     * @return true if the transfer made progress this tick
     */
    public boolean tick(int ticksPerSegment) {
        // If not in a moving state, don't progress
        if (!state.isMoving()) {
            // Only BUFFERED counts toward a retry; other stopped states leave the counter
            // untouched.
            if (state == TransferState.BUFFERED) {
                retryTicks++;
            }
            return false;
        }

        ticksInCurrentSegment++;
        // With ticksPerSegment 4, each tick adds 0.25, so a segment takes 4 ticks. Zero or a
        // negative value moves one whole segment per tick.
        float progressPerTick = ticksPerSegment > 0 ? 1.0f / ticksPerSegment : 1.0f;
        segmentProgress += progressPerTick;

        // Segment boundary reached
        if (segmentProgress >= 1.0f) {
            // If we're traveling and on the final segment, complete the trip
            if (state == TransferState.TRAVELING && currentSegmentIndex >= route.size() - 1) {
                // The index is not advanced past the last tube. Progress is pinned at 1.0 so
                // hasArrivedAtDestination turns true, and further ticks keep it there until the
                // state changes.
                segmentProgress = 1.0f;
                ticksInCurrentSegment = 0;
                return true;
            }

            // Otherwise advance to next segment
            segmentProgress = 0f;
            ticksInCurrentSegment = 0;

            if (state == TransferState.TRAVELING) {
                currentSegmentIndex++;
            } else if (state == TransferState.RETURNING) {
                // Moving back from index 0 yields -1, the value hasReturnedToSource looks for.
                currentSegmentIndex--;
            }
        }

        return true;
    }

    /**
     * Reverses the direction of travel back towards the source.
     */
    public void reverseRoute() {
        // Other states are left unchanged. Progress in the current segment is discarded, so the
        // return starts from the tube at the current index.
        if (state == TransferState.TRAVELING || state == TransferState.WAITING_AT_DEST) {
            // Keep current position but flip direction
            // The raw position already reflects how far we've traveled
            segmentProgress = 0f;
            ticksInCurrentSegment = 0;
            // currentSegmentIndex stays where it is
            // Going forward we were at position X, now going backward from X
            state = TransferState.RETURNING;
        }
    }

    /**
     * Checks if it's time to retry insertion (for BUFFER mode).
     */
    public boolean shouldRetry() {
        // Nothing here clears the counter, so this stays true every tick until resetRetryTimer is
        // called. At 20 ticks per second this means one retry per second of buffering.
        return retryTicks >= RETRY_INTERVAL;
    }

    /**
     * Resets the retry timer.
     */
    public void resetRetryTimer() {
        retryTicks = 0;
    }

    /**
     * Sets the buffer tube position.
     */
    public void setBufferTubePos(@Nullable BlockPos pos) {
        this.bufferTubePos = pos;
    }

    @Nullable
    public BlockPos getBufferTubePos() {
        return bufferTubePos;
    }

    // === Serialization ===

    /**
     * Saves this transfer to NBT.
     */
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Route tubes are stored as x/y/z compounds and endpoints as packed longs; load reads the
        // same keys back.
        NbtCompat.putUUID(tag, "id", id);
        tag.putString("typeId", transferTypeId.toString());
        tag.putString("state", state.name());
        tag.putInt("segmentIndex", currentSegmentIndex);
        tag.putFloat("segmentProgress", segmentProgress);
        tag.putInt("ticksInSegment", ticksInCurrentSegment);
        tag.putInt("retryTicks", retryTicks);

        // Save route
        ListTag routeTag = new ListTag();
        for (BlockPos pos : route) {
            CompoundTag posTag = new CompoundTag();
            posTag.putInt("x", pos.getX());
            posTag.putInt("y", pos.getY());
            posTag.putInt("z", pos.getZ());
            routeTag.add(posTag);
        }
        tag.put("route", routeTag);

        // Save endpoints
        tag.putLong("sourceEndpoint", sourceEndpoint.asLong());
        tag.putLong("destEndpoint", destEndpoint.asLong());
        tag.putInt("sourceDir", sourceDirection.get3DDataValue());
        tag.putInt("destDir", destDirection.get3DDataValue());

        if (bufferTubePos != null) {
            tag.putLong("bufferPos", bufferTubePos.asLong());
        }

        // Save payload
        TransferTypeRegistry.get(transferTypeId).ifPresent(type -> {
            @SuppressWarnings("unchecked")
            TransferType<T> typedType = (TransferType<T>) type;
            CompoundTag payloadTag = typedType.serializePayload(payload, registries);
            tag.put("payload", payloadTag);
        });

        return tag;
    }

    /**
     * Loads an InFlightTransfer from NBT.
     */
    @Nullable
    public static <T> InFlightTransfer<T> load(CompoundTag tag, HolderLookup.Provider registries) {
        try {
            // Every orElseThrow and parse sits inside the try. A missing id, endpoint or
            // direction, or an unknown state name, makes load return null instead of throwing.
            UUID id = NbtCompat.getUUID(tag, "id").orElseThrow();
            Identifier typeId = Identifier.parse(tag.getStringOr("typeId", ""));
            TransferState state = TransferState.valueOf(tag.getStringOr("state", ""));

            // Load route
            ListTag routeTag = tag.getListOrEmpty("route");
            List<BlockPos> route = new ArrayList<>();
            for (int i = 0; i < routeTag.size(); i++) {
                CompoundTag posTag = routeTag.getCompoundOrEmpty(i);
                // Malformed route entries are skipped, so the loaded route can be shorter than the
                // saved one while the saved segment index is kept as is.
                if (posTag.isEmpty())
                    continue;
                Optional<Integer> xOpt = posTag.getInt("x");
                Optional<Integer> yOpt = posTag.getInt("y");
                Optional<Integer> zOpt = posTag.getInt("z");
                if (xOpt.isEmpty() || yOpt.isEmpty() || zOpt.isEmpty())
                    continue;
                route.add(new BlockPos(xOpt.get(), yOpt.get(), zOpt.get()));
            }

            // Load endpoints
            BlockPos sourceEndpoint = BlockPos.of(tag.getLong("sourceEndpoint").orElseThrow());
            BlockPos destEndpoint = BlockPos.of(tag.getLong("destEndpoint").orElseThrow());
            Direction sourceDir = Direction.from3DDataValue(tag.getInt("sourceDir").orElseThrow());
            Direction destDir = Direction.from3DDataValue(tag.getInt("destDir").orElseThrow());

            // Get transfer type
            Optional<TransferType<?>> typeOpt = TransferTypeRegistry.get(typeId);
            if (typeOpt.isEmpty()) {
                return null;  // Unknown type
            }
            @SuppressWarnings("unchecked")
            TransferType<T> type = (TransferType<T>) typeOpt.get();

            // Load payload
            CompoundTag payloadTag = tag.getCompoundOrEmpty("payload");
            T payload = type.deserializePayload(payloadTag, registries);
            // A payload that fails to load or is empty drops the whole transfer.
            if (payload == null || type.isEmpty(payload)) {
                return null;
            }

            InFlightTransfer<T> transfer = new InFlightTransfer<>(
                    id, typeId, payload, route,
                    sourceEndpoint, destEndpoint, sourceDir, destDir);

            // These are assigned after construction because the constructor always starts at index
            // 0 in TRAVELING.
            transfer.state = state;
            transfer.currentSegmentIndex = tag.getIntOr("segmentIndex", 0);
            transfer.segmentProgress = tag.getFloatOr("segmentProgress", 0f);
            transfer.ticksInCurrentSegment = tag.getIntOr("ticksInSegment", 0);
            transfer.retryTicks = tag.getIntOr("retryTicks", 0);

            // bufferPos is written only when a buffer tube was set, so its absence restores null.
            if (tag.contains("bufferPos")) {
                transfer.bufferTubePos = BlockPos.of(tag.getLongOr("bufferPos", 0L));
            }

            return transfer;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // UUID strings are always 36 characters long, so taking the 8-character prefix never goes
        // out of range.
        return String.format("InFlightTransfer[id=%s, type=%s, state=%s, segment=%d/%.2f, route=%d tubes]",
                id.toString().substring(0, 8),
                transferTypeId,
                state,
                currentSegmentIndex, segmentProgress,
                route.size());
    }
}
