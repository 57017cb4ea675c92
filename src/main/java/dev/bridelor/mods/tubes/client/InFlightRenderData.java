/*
 * Keeps a client-side copy of each in-flight transfer the server reports and estimates its
 * progress between packets for drawing. handleSyncPacket creates or refreshes a ClientTransferData
 * entry and keeps a second map, from tube position to transfer IDs, in step with it. It then
 * passes the packet values to update. handleRemovePacket and cleanupStale drop entries from both
 * maps. Renderers call getTransfersAtTube and then getInterpolatedProgress with the current game
 * time and partial tick. Both maps are static and shared by every caller, and an entry not
 * refreshed within 5000 ms counts as stale.
 */
package dev.bridelor.mods.tubes.client;

import dev.bridelor.mods.tubes.network.packet.InFlightRemovePacket;
import dev.bridelor.mods.tubes.network.packet.InFlightSyncPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

/**
 * Client-side storage of in-flight transfer state received from the server,
 * with progress interpolation for rendering.
 */
public class InFlightRenderData {

    /**
     * Transfer data as last received from the server, plus interpolation state.
     */
    public static class ClientTransferData {
        public final UUID id;
        public final Identifier transferTypeId;

        // Server-provided state
        public BlockPos currentTubePos;
        public BlockPos nextTubePos;
        public BlockPos previousTubePos;
        public Direction sourceDirection;
        public Direction destDirection;
        public byte[] payloadData;
        /**
         * baseProgress, baseUpdateTick and baseUpdatePartialTick together form an anchor: the
         * progress at the client time the last packet was applied. getInterpolatedProgress
         * extrapolates forward from that anchor.
         */
        private float baseProgress;
        private long baseUpdateTick;
        private float baseUpdatePartialTick;
        private int totalSegments;
        private int currentSegmentIndex;
        /**
         * Fraction of a segment covered per game tick; the default 0.05 corresponds to 20 ticks
         * per segment.
         */
        private float progressPerTick;

        private boolean isMoving;
        public boolean isReturning;

        private long lastUpdateTime;
        /**
         * Stays true until the first update, so the first packet's progress is taken as is instead
         * of being blended with a prediction.
         */
        private boolean firstUpdate = true;

        public ClientTransferData(UUID id, Identifier transferTypeId) {
            this.id = id;
            this.transferTypeId = transferTypeId;
            this.lastUpdateTime = System.currentTimeMillis();
            this.progressPerTick = 0.05F;
            this.baseUpdateTick = 0L;
            this.baseUpdatePartialTick = 0.0F;
        }

        public void update(BlockPos newTubePos, BlockPos newNextTubePos, BlockPos newPrevTubePos,
                           float segmentProgress, int segmentIndex, int totalSegments, int ticksPerSegment,
                           boolean returning, boolean moving, Direction sourceDir, Direction destDir,
                           byte[] payload) {
            // A ticksPerSegment of zero or less falls back to 0.05; otherwise, for example, 10
            // ticks gives 0.1 per tick.
            float newProgressPerTick = ticksPerSegment > 0 ? 1f / ticksPerSegment : 0.05F;
            long newBaseUpdateTick = getClientGameTime();
            float newBaseUpdatePartialTick = getClientPartialTick();

            boolean segmentChanged = segmentIndex != currentSegmentIndex;
            // Checked only after the first update, because isReturning starts out false and would
            // otherwise look like a direction change.
            boolean directionChanged = !firstUpdate && isReturning != returning;

            // Blending happens only while the transfer keeps moving on the same segment in the
            // same direction; a new segment, a reversal or a stop snaps straight to the server
            // value.
            if (!firstUpdate && isMoving && !segmentChanged && !directionChanged) {
                float elapsedTicks = (newBaseUpdateTick - baseUpdateTick)
                        + (newBaseUpdatePartialTick - baseUpdatePartialTick);
                // Elapsed time can come out negative when game time goes back, for example when no
                // level is loaded and getClientGameTime returns 0.
                if (elapsedTicks < 0.0F) {
                    elapsedTicks = 0.0F;
                }

                float predictedProgress = baseProgress + progressPerTick * elapsedTicks;
                float blendFactor = 0.7F;
                // The anchor moves 70% of the way from the prediction toward the server value
                // instead of jumping. Example: base 0.2, rate 0.1 and 3 elapsed ticks predict 0.5;
                // a server value of 0.4 gives 0.5 + 0.7 × (0.4 − 0.5) = 0.43.
                baseProgress = predictedProgress + blendFactor * (segmentProgress - predictedProgress);
            } else {
                baseProgress = segmentProgress;
            }
            // The anchor is reset only after the prediction above has used the old tick, partial
            // tick and rate; the new rate then applies from this point on.
            baseUpdateTick = newBaseUpdateTick;
            baseUpdatePartialTick = newBaseUpdatePartialTick;
            progressPerTick = newProgressPerTick;
            firstUpdate = false;

            this.currentTubePos = newTubePos;
            this.nextTubePos = newNextTubePos;
            this.previousTubePos = newPrevTubePos;
            this.currentSegmentIndex = segmentIndex;
            this.totalSegments = totalSegments;
            this.isMoving = moving;
            this.isReturning = returning;
            this.sourceDirection = sourceDir;
            this.destDirection = destDir;
            this.payloadData = payload;
            this.lastUpdateTime = System.currentTimeMillis();
        }

        /**
         * Get interpolated progress for rendering (called every frame with current game time)
         */
        public float getInterpolatedProgress(long currentGameTime, float currentPartialTick) {
            // A stopped transfer does not advance and stays clamped to the 0 to 1 range.
            if (!isMoving) {
                return Math.max(0.0F, Math.min(1.0F, baseProgress));
            }

            float elapsedTicks = (currentGameTime - baseUpdateTick) + (currentPartialTick - baseUpdatePartialTick);
            if (elapsedTicks < 0.0F) {
                elapsedTicks = 0.0F;
            }

            float progress = baseProgress + progressPerTick * elapsedTicks;
            // Moving progress is capped at 1.5 rather than 1, so it can run past the segment end
            // until the next packet arrives. Example: base 0.9 at 0.05 per tick after 20 ticks
            // gives 1.9, which is returned as 1.5.
            return Math.max(0.0F, Math.min(1.5F, progress));
        }

        private long getClientGameTime() {
            ClientLevel level = Minecraft.getInstance().level;
            return level != null ? level.getGameTime() : 0L;
        }

        private float getClientPartialTick() {
            return Minecraft.getInstance().getDeltaTracker()
                    .getGameTimeDeltaPartialTick(false);
        }

        public int getCurrentSegmentIndex() {
            return currentSegmentIndex;
        }

        public int getTotalSegments() {
            return totalSegments;
        }

        public boolean isStale() {
            // Staleness uses wall-clock milliseconds since the last update, not game ticks, so it
            // still advances when the game is paused.
            return System.currentTimeMillis() - lastUpdateTime > STALE_TIMEOUT_MS;
        }
    }

    // Active transfers by ID
    private static final Map<UUID, ClientTransferData> transfers = new ConcurrentHashMap<>();
    // Transfers indexed by tube position for fast renderer lookup
    private static final Map<BlockPos, Set<UUID>> transfersByTube = new ConcurrentHashMap<>();

    private static final int STALE_TIMEOUT_MS = 5000;

    /**
     * Handle sync packet from server
     */
    public static void handleSyncPacket(InFlightSyncPacket packet) {
        // Entries whose remove packet never came are dropped as new data arrives.
        cleanupStale();
        UUID id = packet.transferId();
        ClientTransferData data = transfers.get(id);

        // An unknown ID creates a new entry; its currentTubePos is still null, so only the add to
        // the index below applies.
        if (data == null) {
            // New transfer
            data = new ClientTransferData(id, packet.transferTypeId());
            transfers.put(id, data);
        }

        // Handle tube position change
        BlockPos oldPos = data.currentTubePos;
        BlockPos newPos = packet.currentTubePos();

        // The old position is unindexed only when the transfer actually moved; adding to the index
        // is harmless when the position is unchanged, because the index uses a set.
        if (oldPos != null && !oldPos.equals(newPos)) {
            removeFromTubeIndex(id, oldPos);
        }
        addToTubeIndex(id, newPos);

        // Update data
        Direction sourceDir = Direction.from3DDataValue(packet.sourceDirection());
        // Both directions arrive as 3D data values and are converted before being passed to
        // update.
        Direction destDir = Direction.from3DDataValue(packet.destDirection());

        data.update(
                newPos,
                packet.nextTubePos(),
                packet.prevTubePos(),
                packet.segmentProgress(),
                packet.currentSegmentIndex(),
                packet.totalSegments(),
                packet.ticksPerSegment(),
                packet.isReturning(),
                packet.isMoving(),
                sourceDir,
                destDir,
                packet.payloadData()
        );
    }

    /**
     * Handle remove packet from server
     */
    public static void handleRemovePacket(InFlightRemovePacket packet) {
        // Removing an ID that is unknown or already cleaned up does nothing.
        ClientTransferData removed = transfers.remove(packet.transferId());
        if (removed != null && removed.currentTubePos != null) {
            removeFromTubeIndex(removed.id, removed.currentTubePos);
        }
    }

    /**
     * Builds a new list on each call. Stale entries are skipped here but not removed; removal
     * happens only in cleanupStale. Returns an empty list when nothing is indexed at the position.
     */
    public static List<ClientTransferData> getTransfersAtTube(BlockPos tubePos) {
        Set<UUID> ids = transfersByTube.get(tubePos);
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }

        List<ClientTransferData> result = new ArrayList<>();
        for (UUID id : ids) {
            ClientTransferData data = transfers.get(id);
            if (data != null && !data.isStale()) {
                result.add(data);
            }
        }
        return result;
    }

    /**
     * Add transfer to tube index
     */
    private static void addToTubeIndex(UUID id, BlockPos pos) {
        if (pos == null) return;
        // A concurrent key set lets renderers iterate a position's IDs while packet handling
        // changes them.
        transfersByTube.computeIfAbsent(pos, k -> ConcurrentHashMap.newKeySet()).add(id);
    }

    /**
     * Remove transfer from tube index
     */
    private static void removeFromTubeIndex(UUID id, BlockPos pos) {
        if (pos == null) return;
        Set<UUID> set = transfersByTube.get(pos);
        if (set != null) {
            set.remove(id);
            // Empty sets are dropped so that positions with no transfers do not remain in the
            // index.
            if (set.isEmpty()) {
                transfersByTube.remove(pos);
            }
        }
    }

    /**
     * Clear all data
     */
    public static void clear() {
        // Both maps are cleared together so the index never points at missing transfers.
        transfers.clear();
        transfersByTube.clear();
    }

    /**
     * Cleanup stale transfers
     */
    public static void cleanupStale() {
        // Stale IDs are collected in a first pass and removed in a second; each removal also drops
        // that transfer's current position from the tube index.
        List<UUID> toRemove = new ArrayList<>();

        for (Map.Entry<UUID, ClientTransferData> entry : transfers.entrySet()) {
            if (entry.getValue().isStale()) {
                toRemove.add(entry.getKey());
            }
        }

        for (UUID id : toRemove) {
            ClientTransferData removed = transfers.remove(id);
            if (removed != null && removed.currentTubePos != null) {
                removeFromTubeIndex(id, removed.currentTubePos);
            }
        }
    }
}
