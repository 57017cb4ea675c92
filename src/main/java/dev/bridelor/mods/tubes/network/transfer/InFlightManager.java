/*
 * Tracks every payload moving through tubes in one server level and advances each through a state
 * machine once per tick: traveling, waiting at destination, returning, waiting at source and
 * buffered. tick hands each transfer to the handler for its state. It then removes completed
 * transfers from the id map and from the per-tube index, and streams position and payload packets
 * in rotating batches to players within 64 blocks. Destination amounts held by an optional
 * reservation tracker are released when a transfer stops heading for its destination, and reserved
 * again on reroutes. Tube-removal hooks drop item payloads into the world or reroute transfers
 * whose path crosses the broken tube. save and load persist unfinished transfers and lifetime
 * counters, and a dirty flag marks unsaved changes.
 */
package dev.bridelor.mods.tubes.network.transfer;

import dev.bridelor.mods.tubes.api.transfer.TransferContext;
import dev.bridelor.mods.tubes.api.transfer.TransferSimulationResult;
import dev.bridelor.mods.tubes.api.transfer.TransferType;
import dev.bridelor.mods.tubes.api.transfer.TransferTypeRegistry;
import dev.bridelor.mods.tubes.block.TubeBlockEntity;
import dev.bridelor.mods.tubes.block.TubeSideConfig;
import dev.bridelor.mods.tubes.block.TubeTypeConfig;
import dev.bridelor.mods.tubes.config.TubesConfig;
import dev.bridelor.mods.tubes.config.TubesLogger;
import dev.bridelor.mods.tubes.network.TubeNetwork;
import dev.bridelor.mods.tubes.network.TubesNetworkManager;
import dev.bridelor.mods.tubes.network.packet.InFlightRemovePacket;
import dev.bridelor.mods.tubes.network.packet.InFlightSyncPacket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side manager for all in-flight tube transfers.
 */
public class InFlightManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(InFlightManager.class);
    /**
     * The level used for every position lookup, block-entity check, item drop and player
     * broadcast; one manager serves exactly one level.
     */
    private final ServerLevel level;
    /**
     * Primary store of live transfers keyed by transfer id. Completed transfers stay here until
     * the removal pass at the end of tick, which is why save filters them out explicitly.
     */
    private final Map<UUID, InFlightTransfer<?>> transfers = new ConcurrentHashMap<>();
    /**
     * Reverse index from a tube position to the ids of transfers whose current tube is that
     * position. It is kept in step with getCurrentTubePos on add, on any tick that changes tubes,
     * on removal and on load, and onTubeRemoved uses it to find transfers sitting inside a broken
     * tube.
     */
    private final Map<BlockPos, Set<UUID>> transfersByTube = new HashMap<>();
    /**
     * Optional tracker of amounts already promised to destination endpoints; while it is null,
     * every reserve and release step in this class is skipped.
     */
    @Nullable
    private DestinationReservationTracker reservationTracker;
    /**
     * Set by any change that save would persist; save and load clear it, and isDirty reports it.
     */
    private boolean dirty = false;
    /**
     * Lifetime counters written by save. Completed counts every transfer removed in tick, whatever
     * the outcome: delivered, re-inserted at source, dropped or failed. Returned counts arrivals
     * back at the source. Buffered counts each entry into the buffered state, so one transfer can
     * add to it more than once.
     */
    private long totalTransfersCompleted = 0;
    private long totalTransfersReturned = 0;
    private long totalTransfersBuffered = 0;
    /**
     * A radius of 64 blocks, squared so it can be compared directly against the squared player
     * distance without taking a root.
     */
    private static final double SYNC_DISTANCE_SQ = 64 * 64;
    /**
     * Caps both the number of transfers synced per call and the number of players a single packet
     * is sent to.
     */
    private static final int SYNC_BATCH_SIZE = 128;
    /**
     * With a value of 1, the modulo check in tick passes on every game tick.
     */
    private static final int SYNC_BATCH_INTERVAL_TICKS = 1;

    public InFlightManager(ServerLevel level) {
        this.level = level;
    }

    public void setReservationTracker(@Nullable DestinationReservationTracker tracker) {
        this.reservationTracker = tracker;
    }

    private void releaseDestReservation(InFlightTransfer<?> transfer, long amount) {
        // Zero or negative amounts never reach the tracker. The destination is read from the
        // transfer at call time, so a caller must release before any reroute replaces it.
        if (reservationTracker != null && amount > 0L) {
            reservationTracker.release(transfer.getDestEndpoint(), transfer.getTransferTypeId(), amount);
        }
    }

    /**
     * Release dest reservation for a traveling/waiting transfer.
     */
    private void releaseDestReservationIfTraveling(InFlightTransfer<?> transfer) {
        // Only transfers in these two states are treated as still holding a destination
        // reservation, so release is skipped for every other state.
        if (transfer.getState() == TransferState.TRAVELING
                || transfer.getState() == TransferState.WAITING_AT_DEST) {
            long amount = DestinationReservationTracker.getPayloadAmount(transfer.getPayload());
            releaseDestReservation(transfer, amount);
        }
    }

    /**
     * Add a new in-flight transfer.
     */
    public void addTransfer(InFlightTransfer<?> transfer) {
        // The transfer is indexed under its starting tube with no previous position. No
        // reservation is made here; within this manager only the reroute paths call reserve.
        transfers.put(transfer.getId(), transfer);
        updateTubeIndex(transfer, null, transfer.getCurrentTubePos());
        dirty = true;
        TubesLogger.debug(LOGGER, "Added in-flight transfer: {}", transfer);
    }

    /**
     * Get the number of active transfers.
     */
    public int getActiveTransferCount() {
        return transfers.size();
    }

    /**
     * Get all active transfers.
     */
    public Collection<InFlightTransfer<?>> getActiveTransfers() {
        // Read-only view backed by the live concurrent map, so it reflects later additions and
        // removals rather than being a snapshot.
        return Collections.unmodifiableCollection(transfers.values());
    }

    /**
     * Get total transfers completed.
     */
    public long getTotalTransfersCompleted() {
        return totalTransfersCompleted;
    }

    /**
     * Get total transfers returned.
     */
    public long getTotalTransfersReturned() {
        return totalTransfersReturned;
    }

    /**
     * Get total transfers buffered.
     */
    public long getTotalTransfersBuffered() {
        return totalTransfersBuffered;
    }

    /**
     * Main tick method.
     */
    public void tick() {
        // Returning early means an idle level does no config lookup, allocation or sync work.
        if (transfers.isEmpty()) {
            return;
        }
        // Read once per tick so every transfer advances with the same segment duration within one
        // tick.
        int ticksPerSegment = TubesConfig.getTicksPerSegment();
        // Ids are collected here and removed after the loop. The removal bookkeeping (index entry,
        // client removal packet, completed counter) therefore runs once per transfer, after all
        // state handlers have finished.
        List<UUID> toRemove = new ArrayList<>();
        for (InFlightTransfer<?> transfer : transfers.values()) {
            try {
                tickTransfer(transfer, ticksPerSegment);
                if (transfer.isCompleted()) {
                    toRemove.add(transfer.getId());
                }
            } catch (Exception e) {
                // A failing transfer is isolated. It releases its reservation if it still holds
                // one and is completed without dropping its payload, so one bad entry cannot stop
                // the rest of the tick.
                LOGGER.error("Error ticking in-flight transfer {}: {}", transfer.getId(), e.getMessage(), e);
                releaseDestReservationIfTraveling(transfer);
                transfer.markCompleted();
                toRemove.add(transfer.getId());
            }
        }
        for (UUID id : toRemove) {
            // Index removal tolerates a missing entry, which happens when onTubeRemoved has
            // already taken out the whole set for this transfer's tube.
            InFlightTransfer<?> removed = transfers.remove(id);
            if (removed != null) {
                removeFromTubeIndex(removed);
                // The removal packet goes only to players near the transfer's last tube position.
                syncRemoveToClients(removed);
                totalTransfersCompleted++;
                dirty = true;
            }
        }
        // Sync runs after removals, so transfers completed this tick are not synced again.
        if (level.getGameTime() % SYNC_BATCH_INTERVAL_TICKS == 0) {
            syncAllToNearbyClients();
        }
    }

    private void tickTransfer(InFlightTransfer<?> transfer, int ticksPerSegment) {
        BlockPos currentTube = transfer.getCurrentTubePos();
        // A transfer whose current tube is in an unloaded chunk is frozen: no break checks,
        // movement or insertion happen until that chunk loads.
        if (!level.isLoaded(currentTube)) {
            return;
        }
        // Break checks run before movement. A missing current tube triggers reroute, return or
        // buffering; a missing next tube sends a traveling transfer back; a missing previous tube
        // buffers a returning one. Neighbours in unloaded chunks are never treated as missing.
        if (transfer.getState().isMoving()) {
            if (!isTubePresent(currentTube)) {
                handleTubeBreakForMovingTransfer(transfer);
                return;
            }
            if (transfer.getState() == TransferState.TRAVELING) {
                BlockPos nextTube = transfer.getNextTubePos();
                if (nextTube != null && level.isLoaded(nextTube)) {
                    if (!isTubePresent(nextTube)) {
                        releaseDestReservationIfTraveling(transfer);
                        initiateReturn(transfer);
                        return;
                    }
                }
            } else if (transfer.getState() == TransferState.RETURNING) {
                // If the previous tube is gone, the returning transfer is parked in its current
                // tube rather than reversed again.
                BlockPos previousTube = transfer.getPreviousTubePos();
                if (previousTube != null && level.isLoaded(previousTube)) {
                    if (!isTubePresent(previousTube)) {
                        initiateBuffering(transfer);
                        return;
                    }
                }
            }
        }
        // Captured after the break checks, so the comparison below covers only the movement done
        // by this tick's state handler.
        BlockPos previousTube = transfer.getCurrentTubePos();
        // A handler may change the state, but the new state is acted on only from the next tick.
        switch (transfer.getState()) {
            case TRAVELING -> tickTraveling(transfer, ticksPerSegment);
            case WAITING_AT_DEST -> tickWaitingAtDest(transfer);
            case RETURNING -> tickReturning(transfer, ticksPerSegment);
            case WAITING_AT_SOURCE -> tickWaitingAtSource(transfer);
            case BUFFERED -> tickBuffered(transfer);
        }
        BlockPos newTube = transfer.getCurrentTubePos();
        // The index is touched only when the handler actually moved the transfer into a different
        // tube.
        if (!previousTube.equals(newTube)) {
            updateTubeIndex(transfer, previousTube, newTube);
            dirty = true;
        }
    }

    private void tickTraveling(InFlightTransfer<?> transfer, int ticksPerSegment) {
        // Arrival is checked on every call, whether or not this call reported movement.
        boolean moved = transfer.tick(ticksPerSegment);
        if (moved) {
            dirty = true;
        }
        if (transfer.hasArrivedAtDestination()) {
            TubesLogger.debug(LOGGER, "Transfer {} arrived at destination", transfer.getId());
            // Insertion is attempted from the next tick on, and the destination reservation is
            // still counted as held in this state.
            transfer.setState(TransferState.WAITING_AT_DEST);
            dirty = true;
        }
    }

    private <T> void tickWaitingAtDest(InFlightTransfer<T> transfer) {
        BlockPos destPos = transfer.getDestEndpoint();
        Direction destDir = transfer.getDestDirection();
        // The context addresses the destination block from the face pointing back at the tube,
        // which is the opposite of the stored direction.
        TransferContext destCtx = TransferContext.of(level, destPos, destDir.getOpposite());
        TransferType<T> type = resolveTransferType(transfer);
        // An unregistered type cannot insert or serialize its payload, so the transfer releases
        // its reservation and completes with the payload discarded rather than dropped.
        if (type == null) {
            LOGGER.warn("Unknown transfer type {} for transfer {}, marking completed",
                    transfer.getTransferTypeId(), transfer.getId());
            releaseDestReservation(transfer, DestinationReservationTracker.getPayloadAmount(transfer.getPayload()));
            transfer.markCompleted();
            return;
        }
        T payload = transfer.getPayload();
        // An empty payload has nothing to deliver and completes at once.
        if (type.isEmpty(payload)) {
            releaseDestReservation(transfer, 0L);
            transfer.markCompleted();
            return;
        }
        // While the destination chunk is unloaded, the transfer keeps waiting and keeps its
        // reservation.
        if (!level.isLoaded(destPos)) {
            return;
        }
        // Measured before insertion, so the release below matches the full amount that was in
        // flight rather than what remains afterwards.
        long payloadAmount = DestinationReservationTracker.getPayloadAmount(payload);
        if (!type.canInsert(destCtx)) {
            TubesLogger.debug(LOGGER, "Transfer {} destination cannot accept, returning to source", transfer.getId());
            releaseDestReservation(transfer, payloadAmount);
            initiateReturn(transfer);
            return;
        }
        // Activity is recorded on both the first and the last tube of the route, each with the
        // inserted amount.
        long inserted = type.insertOnly(destCtx, payload);
        if (inserted > 0L) {
            notifyTubeActivity(transfer, false, inserted);
            notifyTubeActivity(transfer, true, inserted);
            // Completion is accepted either when the type now reports the payload empty or when
            // the inserted amount covers its size. For example, a 16-item stack with 16 inserted
            // is done; with 10 inserted, 6 remain and head back to the source.
            if (type.isEmpty(payload) || isPayloadFullyConsumed(payload, inserted)) {
                TubesLogger.debug(LOGGER, "Transfer {} fully inserted at destination", transfer.getId());
                releaseDestReservation(transfer, payloadAmount);
                transfer.markCompleted();
            } else {
                // The whole reservation is released even on partial delivery, because the
                // remainder is going back to the source, not to this destination.
                releaseDestReservation(transfer, payloadAmount);
                updatePayloadAfterPartialInsert(transfer, inserted);
                initiateReturn(transfer);
            }
            dirty = true;
        } else {
            TubesLogger.debug(LOGGER, "Transfer {} destination full, returning to source", transfer.getId());
            releaseDestReservation(transfer, payloadAmount);
            initiateReturn(transfer);
        }
    }

    private void tickReturning(InFlightTransfer<?> transfer, int ticksPerSegment) {
        boolean moved = transfer.tick(ticksPerSegment);
        if (moved) {
            dirty = true;
        }
        if (transfer.hasReturnedToSource()) {
            TubesLogger.debug(LOGGER, "Transfer {} returned to source", transfer.getId());
            transfer.setState(TransferState.WAITING_AT_SOURCE);
            // Counted on arrival at the source, before any re-insertion attempt, so it counts
            // returns whether or not the source later accepts them.
            totalTransfersReturned++;
            dirty = true;
        }
    }

    /**
     * Re-inserts a returned payload into its source. No reservation is released here, because
     * every path in this manager that starts a return has already released it. A source that
     * refuses, or accepts only part, leaves the rest buffered in the tube.
     */
    private <T> void tickWaitingAtSource(InFlightTransfer<T> transfer) {
        BlockPos sourcePos = transfer.getSourceEndpoint();
        Direction sourceDir = transfer.getSourceDirection();
        TransferContext sourceCtx = TransferContext.of(level, sourcePos, sourceDir.getOpposite());
        TransferType<T> type = resolveTransferType(transfer);
        // An unknown type completes the transfer with its payload discarded, as the destination
        // handler does.
        if (type == null) {
            transfer.markCompleted();
            return;
        }
        T payload = transfer.getPayload();
        if (type.isEmpty(payload)) {
            transfer.markCompleted();
            return;
        }
        // While the source chunk is unloaded, the transfer keeps waiting rather than switching to
        // buffered.
        if (!level.isLoaded(sourcePos)) {
            return;
        }
        if (!type.canInsert(sourceCtx)) {
            TubesLogger.debug(LOGGER, "Transfer {} source cannot accept, buffering in tube", transfer.getId());
            initiateBuffering(transfer);
            return;
        }
        long inserted = type.insertOnly(sourceCtx, payload);
        if (inserted > 0L) {
            // Only the source-side tube records activity here, since nothing reached the
            // destination.
            notifyTubeActivity(transfer, true, inserted);
            if (type.isEmpty(payload) || isPayloadFullyConsumed(payload, inserted)) {
                TubesLogger.debug(LOGGER, "Transfer {} re-inserted at source", transfer.getId());
                transfer.markCompleted();
            } else {
                updatePayloadAfterPartialInsert(transfer, inserted);
                initiateBuffering(transfer);
            }
            dirty = true;
        } else {
            TubesLogger.debug(LOGGER, "Transfer {} source full, buffering in tube", transfer.getId());
            initiateBuffering(transfer);
        }
    }

    /**
     * Runs every tick for a buffered transfer but acts only when its retry timer fires. On each
     * retry it tries, in order: a reroute to another endpoint, delivery to the original
     * destination, then re-insertion at the source. Whatever is left stays buffered.
     */
    private <T> void tickBuffered(InFlightTransfer<T> transfer) {
        BlockPos bufferTubePos = transfer.getBufferTubePos();
        // If the buffer tube was never set or no longer holds a tube, item payloads are dropped at
        // the current tube position and the transfer ends.
        if (bufferTubePos == null || !isTubePresent(bufferTubePos)) {
            dropTransferContents(transfer, transfer.getCurrentTubePos());
            transfer.markCompleted();
            dirty = true;
            return;
        }
        // The retry timer limits how often a buffered transfer attempts to reroute or insert.
        // For a buffered transfer, tick() only counts that timer up.
        transfer.tick(0);
        if (!transfer.shouldRetry()) {
            return;
        }
        // The timer is reset before the attempts, so a failed round waits a full retry interval
        // before the next one.
        transfer.resetRetryTimer();
        TransferType<T> type = resolveTransferType(transfer);
        if (type == null) {
            transfer.markCompleted();
            return;
        }
        T payload = transfer.getPayload();
        if (type.isEmpty(payload)) {
            transfer.markCompleted();
            return;
        }
        // A successful reroute only redirects the transfer; movement and delivery happen on later
        // ticks.
        if (attemptBufferedReroute(transfer, type, payload, bufferTubePos)) {
            dirty = true;
            return;
        }
        BlockPos destPos = transfer.getDestEndpoint();
        // Direct delivery from the buffer takes no reservation: the insert either succeeds now or
        // waits for the next retry.
        if (level.isLoaded(destPos)) {
            TransferContext destCtx = TransferContext.of(level, destPos, transfer.getDestDirection().getOpposite());
            if (type.canInsert(destCtx)) {
                long inserted = type.insertOnly(destCtx, payload);
                if (inserted > 0L) {
                    notifyTubeActivity(transfer, false, inserted);
                    notifyTubeActivity(transfer, true, inserted);
                    if (type.isEmpty(payload) || isPayloadFullyConsumed(payload, inserted)) {
                        TubesLogger.debug(LOGGER, "Buffered transfer {} inserted at destination", transfer.getId());
                        transfer.markCompleted();
                        return;
                    }
                    updatePayloadAfterPartialInsert(transfer, inserted);
                    // Re-read because updatePayloadAfterPartialInsert may replace the payload
                    // object with an empty constant or a new Integer, and the source attempt must
                    // use what actually remains.
                    payload = transfer.getPayload();
                    dirty = true;
                }
            }
        }
        BlockPos sourcePos = transfer.getSourceEndpoint();
        if (level.isLoaded(sourcePos)) {
            TransferContext sourceCtx = TransferContext.of(level, sourcePos, transfer.getSourceDirection().getOpposite());
            if (type.canInsert(sourceCtx)) {
                long inserted = type.insertOnly(sourceCtx, payload);
                if (inserted > 0L) {
                    notifyTubeActivity(transfer, true, inserted);
                    if (type.isEmpty(payload) || isPayloadFullyConsumed(payload, inserted)) {
                        TubesLogger.debug(LOGGER, "Buffered transfer {} re-inserted at source", transfer.getId());
                        transfer.markCompleted();
                        return;
                    }
                    // A partial source insert leaves the transfer buffered with the smaller
                    // payload for the next retry.
                    updatePayloadAfterPartialInsert(transfer, inserted);
                    dirty = true;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T> TransferType<T> resolveTransferType(InFlightTransfer<T> transfer) {
        // The registry holds types whose payload class is unknown here, hence the unchecked cast.
        // An absent id yields null, and every caller handles null by completing or releasing the
        // transfer.
        return (TransferType<T>) TransferTypeRegistry.get(transfer.getTransferTypeId()).orElse(null);
    }

    private void initiateReturn(InFlightTransfer<?> transfer) {
        // Only the route direction changes here; callers release the destination reservation
        // beforehand.
        transfer.reverseRoute();
        dirty = true;
    }

    private void initiateBuffering(InFlightTransfer<?> transfer) {
        // The transfer is buffered in the tube it currently occupies. With an empty route there is
        // no such tube, so the first tube next to the source endpoint is used instead.
        BlockPos bufferTube = transfer.getCurrentTubePos();
        if (transfer.getRoute().isEmpty()) {
            bufferTube = findNearestTube(transfer.getSourceEndpoint());
        }
        // With no usable tube, item payloads are dropped at the current tube position and the
        // transfer completes instead of being buffered.
        if (bufferTube == null || !isTubePresent(bufferTube)) {
            dropTransferContents(transfer, transfer.getCurrentTubePos());
            transfer.markCompleted();
            return;
        }
        transfer.setBufferTubePos(bufferTube);
        transfer.setState(TransferState.BUFFERED);
        // Incremented on every entry into the buffered state.
        totalTransfersBuffered++;
        dirty = true;
        TubesLogger.debug(LOGGER, "Transfer {} buffered at tube {}", transfer.getId(), bufferTube);
    }

    @Nullable
    private BlockPos findNearestTube(BlockPos endpoint) {
        // Checks the six neighbours in Direction.values() order and returns the first loaded one
        // that holds a tube block entity, so the choice depends on that order.
        for (Direction dir : Direction.values()) {
            BlockPos adjacent = endpoint.relative(dir);
            if (level.isLoaded(adjacent)) {
                BlockEntity be = level.getBlockEntity(adjacent);
                if (be instanceof TubeBlockEntity) {
                    return adjacent;
                }
            }
        }
        return null;
    }

    private <T> boolean isPayloadFullyConsumed(T payload, long inserted) {
        // Compares the inserted amount against the payload's own size: item count, fluid amount or
        // integer value. Any other payload kind counts as fully consumed after any positive
        // insertion.
        if (payload instanceof ItemStack stack) {
            return inserted >= stack.getCount();
        }
        if (payload instanceof FluidStack fluid) {
            return inserted >= fluid.getAmount();
        }
        if (payload instanceof Integer energy) {
            return inserted >= energy;
        }
        return inserted > 0L;
    }

    private <T> void updatePayloadAfterPartialInsert(InFlightTransfer<T> transfer, long inserted) {
        T payload = transfer.getPayload();
        if (payload instanceof ItemStack stack) {
            // The amount is narrowed to int before shrinking. The stack is changed in place and
            // replaced by the shared empty constant once nothing is left.
            stack.shrink((int) inserted);
            if (stack.isEmpty()) {
                @SuppressWarnings("unchecked")
                T empty = (T) ItemStack.EMPTY;
                transfer.setPayload(empty);
            }
        } else if (payload instanceof FluidStack fluid) {
            fluid.shrink((int) inserted);
            if (fluid.isEmpty()) {
                @SuppressWarnings("unchecked")
                T empty = (T) FluidStack.EMPTY;
                transfer.setPayload(empty);
            }
        } else if (payload instanceof Integer) {
            // Integers are immutable, so a new value is stored, clamped at zero. For example, 100
            // with 40 inserted leaves 60, while 100 with 150 inserted leaves 0.
            int remaining = (Integer) payload - (int) inserted;
            @SuppressWarnings("unchecked")
            T typed = (T) Integer.valueOf(Math.max(0, remaining));
            transfer.setPayload(typed);
        }
    }

    private void notifyTubeActivity(InFlightTransfer<?> transfer, boolean isSource, long amount) {
        BlockPos tubePos;
        Direction tubeDir;
        if (isSource) {
            // The first route tube stands for the source side and the last route tube for the
            // destination side; an empty route records nothing.
            tubePos = transfer.getRoute().isEmpty() ? null : transfer.getRoute().get(0);
            tubeDir = transfer.getSourceDirection();
        } else {
            List<BlockPos> route = transfer.getRoute();
            tubePos = route.isEmpty() ? null : route.get(route.size() - 1);
            tubeDir = transfer.getDestDirection();
        }
        // Positions in unloaded chunks, or that no longer hold a tube, are skipped silently.
        if (tubePos != null && level.isLoaded(tubePos)) {
            BlockEntity be = level.getBlockEntity(tubePos);
            if (be instanceof TubeBlockEntity tube) {
                tube.recordTransferActivity(tubeDir, transfer.getTransferTypeId(), amount);
            }
        }
    }

    /**
     * Looks for a different endpoint on the buffer tube's network that can take the whole payload
     * now, and takes the first candidate in the network's iteration order. Unlike
     * findAlternateDestination, only the current destination is excluded, not the source. On
     * success the transfer is rerouted from the buffer tube and the new endpoint is reserved for
     * the payload amount.
     */
    private <T> boolean attemptBufferedReroute(InFlightTransfer<T> transfer, TransferType<T> type,
                                               T payload, BlockPos bufferTubePos) {
        TubesNetworkManager networkManager = TubesNetworkManager.get(level);
        TubeNetwork network = networkManager.getNetwork(bufferTubePos);
        if (network == null) {
            TubesLogger.debug(LOGGER, "Buffered reroute skipped: no network at tube {}", bufferTubePos);
            return false;
        }
        Identifier typeId = transfer.getTransferTypeId();
        if (typeId == null) {
            return false;
        }
        BlockPos currentDest = transfer.getDestEndpoint();
        TubeNetwork.EndpointRoute newRoute = null;
        BlockPos newDest = null;
        // Checks run from cheapest to costliest: identity and loading, capability, pathfinding,
        // the insert setting on the final tube's side, then the type's canInsert and a simulated
        // insert that changes nothing.
        for (BlockPos candidate : network.getEndpoints()) {
            if (candidate.equals(currentDest)) {
                continue;
            }
            if (!level.isLoaded(candidate)) {
                continue;
            }
            if (!hasCapability(candidate, type)) {
                continue;
            }
            TubeNetwork.EndpointRoute candidateRoute =
                    network.findBestRouteFromTubeToEndpoint(bufferTubePos, candidate);
            if (candidateRoute == null) {
                continue;
            }
            if (!isInsertionEnabled(candidateRoute.tubePos(), candidateRoute.tubeDir(), typeId)) {
                continue;
            }
            // The candidate is addressed from its face that points back at the final tube of the
            // route.
            Direction destSideFacingTube = candidateRoute.tubeDir().getOpposite();
            TransferContext destContext = TransferContext.of(level, candidate, destSideFacingTube);
            if (!type.canInsert(destContext)) {
                continue;
            }
            TransferSimulationResult<T> insertSim = type.simulateInsert(destContext, payload);
            if (!insertSim.success()) {
                continue;
            }
            newRoute = candidateRoute;
            newDest = candidate;
            break;
        }
        if (newRoute == null || newDest == null) {
            TubesLogger.debug(LOGGER, "Buffered reroute failed: no valid destination from tube {}", bufferTubePos);
            return false;
        }
        transfer.rerouteTo(newDest, newRoute.tubeDir(), newRoute.route());
        if (reservationTracker != null) {
            long payloadAmount = DestinationReservationTracker.getPayloadAmount(payload);
            if (payloadAmount > 0L) {
                reservationTracker.reserve(newDest, typeId, payloadAmount);
            }
        }
        TubesLogger.debug(LOGGER, "Buffered reroute: {} -> {} via {} tubes", bufferTubePos, newDest, newRoute.route().size());
        return true;
    }

    /**
     * Moves the id from oldPos's set to newPos's set; a null oldPos only adds, as on add and load.
     */
    private void updateTubeIndex(InFlightTransfer<?> transfer, @Nullable BlockPos oldPos, BlockPos newPos) {
        if (oldPos != null) {
            removeFromTubeIndex(oldPos, transfer.getId());
        }
        transfersByTube.computeIfAbsent(newPos, k -> new HashSet<>()).add(transfer.getId());
    }

    private void removeFromTubeIndex(InFlightTransfer<?> transfer) {
        removeFromTubeIndex(transfer.getCurrentTubePos(), transfer.getId());
    }

    /**
     * Empty sets are removed so the map holds only tubes that currently contain transfers; a
     * missing set is ignored.
     */
    private void removeFromTubeIndex(BlockPos tubePos, UUID transferId) {
        Set<UUID> set = transfersByTube.get(tubePos);
        if (set != null) {
            set.remove(transferId);
            if (set.isEmpty()) {
                transfersByTube.remove(tubePos);
            }
        }
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        // Only unfinished transfers are written, so completed ones still waiting for removal are
        // not restored by load.
        CompoundTag tag = new CompoundTag();
        ListTag transfersTag = new ListTag();
        for (InFlightTransfer<?> transfer : transfers.values()) {
            if (!transfer.isCompleted()) {
                transfersTag.add(transfer.save(registries));
            }
        }
        tag.put("transfers", transfersTag);
        tag.putLong("totalCompleted", totalTransfersCompleted);
        tag.putLong("totalReturned", totalTransfersReturned);
        tag.putLong("totalBuffered", totalTransfersBuffered);
        // Saving marks the state clean until the next change.
        dirty = false;
        return tag;
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        // Both maps are cleared first, so load replaces the current state rather than merging with
        // it.
        transfers.clear();
        transfersByTube.clear();
        var transfersTag = tag.getListOrEmpty("transfers");
        if (transfersTag.size() > 0) {
            TubesLogger.debug(LOGGER, "Loaded {} tube transfers", transfersTag.size());
        }
        for (int i = 0; i < transfersTag.size(); i++) {
            // Entries that are not compounds are logged and skipped, and the remaining entries
            // still load.
            CompoundTag transferTag = transfersTag.getCompound(i).orElse(null);
            if (transferTag == null) {
                LOGGER.warn("Failed to load transfer {}/{} (missing compound)", i + 1, transfersTag.size());
                continue;
            }
            // A null result is logged with the entry's stored type id and skipped, without failing
            // the rest of the load.
            InFlightTransfer<?> transfer = InFlightTransfer.load(transferTag, registries);
            if (transfer != null) {
                transfers.put(transfer.getId(), transfer);
                updateTubeIndex(transfer, null, transfer.getCurrentTubePos());
            } else {
                String typeId = transferTag.getString("typeId").orElse("<unknown>");
                LOGGER.warn("Failed to load transfer {}/{} (type={})",
                        i + 1, transfersTag.size(), typeId);
            }
        }
        // Each counter defaults to zero when it is absent from the tag.
        totalTransfersCompleted = tag.getLongOr("totalCompleted", 0);
        totalTransfersReturned = tag.getLongOr("totalReturned", 0);
        totalTransfersBuffered = tag.getLongOr("totalBuffered", 0);
        TubesLogger.debug(LOGGER, "Loaded {} tube transfers", transfersTag.size());
        dirty = false;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Handles a tube broken in the world. Transfers buffered there or currently inside it drop
     * item payloads at the tube and are completed; the next tick removes them from the map. Moving
     * transfers whose remaining path crosses the tube are then rerouted, returned or buffered.
     */
    public void onTubeRemoved(BlockPos tubePos) {
        dropBufferedTransfersAtTube(tubePos);
        // The tube's whole index entry is taken out at once; later index removals for these
        // transfers find no set and do nothing.
        Set<UUID> affectedIds = transfersByTube.remove(tubePos);
        // Even with nothing inside the broken tube, other transfers may still route through it, so
        // the path check runs on both branches.
        if (affectedIds == null || affectedIds.isEmpty()) {
            handleTransfersBlockedByRemoval(tubePos);
            return;
        }
        for (UUID id : affectedIds) {
            InFlightTransfer<?> transfer = transfers.get(id);
            if (transfer == null) {
                continue;
            }
            dropTransferContents(transfer, tubePos);
            transfer.markCompleted();
        }
        handleTransfersBlockedByRemoval(tubePos);
        dirty = true;
    }

    private void dropBufferedTransfersAtTube(BlockPos tubePos) {
        for (InFlightTransfer<?> transfer : transfers.values()) {
            if (transfer == null) {
                continue;
            }
            if (transfer.getState() != TransferState.BUFFERED) {
                continue;
            }
            BlockPos bufferTubePos = transfer.getBufferTubePos();
            if (!tubePos.equals(bufferTubePos)) {
                continue;
            }
            dropTransferContents(transfer, tubePos);
            transfer.markCompleted();
            dirty = true;
        }
    }

    private void handleTransfersBlockedByRemoval(BlockPos removedTube) {
        for (InFlightTransfer<?> transfer : transfers.values()) {
            if (transfer == null) {
                continue;
            }
            // Only traveling or returning transfers have a path that can be blocked, and transfers
            // already inside the removed tube were handled by the caller.
            if (!transfer.getState().isMoving()) {
                continue;
            }
            if (removedTube.equals(transfer.getCurrentTubePos())) {
                continue;
            }
            int removedIndex = transfer.getRoute().indexOf(removedTube);
            if (removedIndex < 0) {
                continue;
            }
            // The skip rules treat a traveling transfer as moving toward higher route indices and
            // a returning one toward lower indices. For example, with route [A, B, C, D] and
            // current index 1, a traveling transfer ignores the loss of A (index 0) but reacts to
            // C (index 2), while a returning one ignores C and reacts to A.
            int currentIndex = transfer.getCurrentSegmentIndex();
            if (transfer.getState() == TransferState.TRAVELING && removedIndex < currentIndex) {
                continue;
            }
            if (transfer.getState() == TransferState.RETURNING && removedIndex > currentIndex) {
                continue;
            }
            handleTubeBreakForMovingTransfer(transfer);
        }
    }

    /**
     * Check whether a tube is present at a position.
     */
    private boolean isTubePresent(BlockPos pos) {
        // Presence is judged by a tube block entity at the position, not by the block state.
        BlockEntity be = level.getBlockEntity(pos);
        return be instanceof TubeBlockEntity;
    }

    /**
     * Handle a tube break for a moving transfer by re-routing or returning/buffering.
     */
    private <T> void handleTubeBreakForMovingTransfer(InFlightTransfer<T> transfer) {
        // An unknown type or an empty payload cannot be rerouted, so the transfer simply ends
        // after releasing any reservation it holds.
        TransferType<T> type = resolveTransferType(transfer);
        if (type == null) {
            releaseDestReservationIfTraveling(transfer);
            transfer.markCompleted();
            return;
        }
        if (type.isEmpty(transfer.getPayload())) {
            releaseDestReservationIfTraveling(transfer);
            transfer.markCompleted();
            return;
        }
        TubesNetworkManager networkManager = TubesNetworkManager.get(level);
        BlockPos currentTubePos = transfer.getCurrentTubePos();
        TubeNetwork network = networkManager.getNetwork(currentTubePos);
        // Without a network at the current tube, no route can be searched, so the transfer is
        // turned around.
        if (network == null) {
            releaseDestReservationIfTraveling(transfer);
            initiateReturn(transfer);
            return;
        }
        Identifier typeId = transfer.getTransferTypeId();
        // A traveling transfer tries, in order: a new path to the same destination, a path to
        // another endpoint, then a return to the source. Only the middle option moves the
        // reservation.
        if (transfer.getState() == TransferState.TRAVELING) {
            TubeNetwork.EndpointRoute routeToDest = findValidRouteToEndpoint(
                    network, currentTubePos, transfer.getDestEndpoint(), type, typeId,
                    transfer.getPayload()
            );
            if (routeToDest != null) {
                transfer.rerouteTo(transfer.getDestEndpoint(), routeToDest.tubeDir(), routeToDest.route());
                dirty = true;
                return;
            }
            BlockPos newDest = findAlternateDestination(
                    network, transfer, type, currentTubePos, typeId
            );
            if (newDest != null) {
                TubeNetwork.EndpointRoute newRoute = findValidRouteToEndpoint(
                        network, currentTubePos, newDest, type, typeId,
                        transfer.getPayload()
                );
                if (newRoute != null) {
                    // Release must run before rerouteTo because it reads the destination from the
                    // transfer; the reserve afterwards reads the new destination.
                    long payloadAmount = DestinationReservationTracker.getPayloadAmount(transfer.getPayload());
                    releaseDestReservation(transfer, payloadAmount);
                    transfer.rerouteTo(newDest, newRoute.tubeDir(), newRoute.route());
                    if (reservationTracker != null && payloadAmount > 0L) {
                        reservationTracker.reserve(transfer.getDestEndpoint(), transfer.getTransferTypeId(), payloadAmount);
                    }
                    dirty = true;
                    return;
                }
            }
            releaseDestReservationIfTraveling(transfer);
            initiateReturn(transfer);
            return;
        }
        // A returning transfer tries a new path back to its source and is buffered in place if
        // none exists.
        TubeNetwork.EndpointRoute routeToSource = findValidRouteToEndpoint(
                network, currentTubePos, transfer.getSourceEndpoint(), type, typeId,
                transfer.getPayload()
        );
        if (routeToSource != null) {
            transfer.rerouteTo(transfer.getSourceEndpoint(), routeToSource.tubeDir(), routeToSource.route());
            dirty = true;
            return;
        }
        initiateBuffering(transfer);
    }

    /**
     * Returns the first network endpoint, other than the source and the current destination, that
     * is loaded, supports the type and passes findValidRouteToEndpoint; returns null when none
     * does.
     */
    private <T> BlockPos findAlternateDestination(TubeNetwork network, InFlightTransfer<T> transfer,
                                                  TransferType<T> type, BlockPos startTubePos, Identifier typeId) {
        BlockPos sourceEndpoint = transfer.getSourceEndpoint();
        BlockPos currentDest = transfer.getDestEndpoint();
        Set<BlockPos> endpoints = network.getEndpoints();
        if (endpoints.isEmpty()) {
            return null;
        }
        for (BlockPos candidate : endpoints) {
            if (candidate.equals(sourceEndpoint) || candidate.equals(currentDest)) {
                continue;
            }
            if (!level.isLoaded(candidate)) {
                continue;
            }
            if (!hasCapability(candidate, type)) {
                continue;
            }
            TubeNetwork.EndpointRoute route = findValidRouteToEndpoint(
                    network, startTubePos, candidate, type, typeId, transfer.getPayload()
            );
            if (route == null) {
                continue;
            }
            return candidate;
        }
        return null;
    }

    /**
     * An endpoint counts as reachable only if the tube side facing it has a module for this type
     * and that side's config for the type allows insertion. A missing module, a missing config or
     * a non-tube block all count as disabled.
     */
    private boolean isInsertionEnabled(BlockPos tubePos, Direction tubeSide, Identifier typeId) {
        if (typeId == null) {
            return false;
        }
        BlockEntity be = level.getBlockEntity(tubePos);
        if (be instanceof TubeBlockEntity tube) {
            if (!tube.hasModule(tubeSide, typeId)) {
                return false;
            }
            TubeSideConfig sideConfig = tube.getSideConfig(tubeSide);
            TubeTypeConfig typeConfig = sideConfig.getTypeConfig(typeId);
            if (typeConfig == null) {
                return false;
            }
            return typeConfig.allowsInsert();
        }
        return false;
    }

    /**
     * Combines pathfinding with the same insert checks used for buffered reroutes. A path must
     * exist, the final tube side must allow insertion, and the endpoint must accept the current
     * payload and simulate inserting it successfully.
     */
    private <T> TubeNetwork.EndpointRoute findValidRouteToEndpoint(TubeNetwork network, BlockPos startTubePos,
                                                                   BlockPos endpointPos, TransferType<T> type,
                                                                   Identifier typeId, T payload) {
        TubeNetwork.EndpointRoute route = network.findBestRouteFromTubeToEndpoint(startTubePos, endpointPos);
        if (route == null) {
            return null;
        }
        if (!isInsertionEnabled(route.tubePos(), route.tubeDir(), typeId)) {
            return null;
        }
        Direction destSideFacingTube = route.tubeDir().getOpposite();
        TransferContext destContext = TransferContext.of(level, endpointPos, destSideFacingTube);
        if (!type.canInsert(destContext)) {
            return null;
        }
        TransferSimulationResult<T> insertSim = type.simulateInsert(destContext, payload);
        if (!insertSim.success()) {
            return null;
        }
        return route;
    }

    private boolean hasCapability(BlockPos pos, TransferType<?> type) {
        // Capability is looked up through the registry at the endpoint position, using the type's
        // registered name; a type without a name never matches.
        Identifier typeId = type.getRegistryName();
        if (typeId == null) {
            return false;
        }
        return TransferTypeRegistry.supportsTypeAt(level, pos, typeId);
    }

    private void dropTransferContents(InFlightTransfer<?> transfer, BlockPos pos) {
        // Release dest reservation before dropping (item is leaving the system)
        releaseDestReservationIfTraveling(transfer);

        // Only non-empty item stacks are placed in the world, at the block centre; fluid, integer
        // and other payloads are not dropped.
        Object payload = transfer.getPayload();
        if (payload instanceof ItemStack stack && !stack.isEmpty()) {
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            TubesLogger.debug(LOGGER, "Dropped {} items from transfer {} at {}", stack.getCount(), transfer.getId(), pos);
        }
    }

    // -------------------------------------------------------------------------
    // Client sync
    // -------------------------------------------------------------------------

    private int syncCursor = 0;

    /**
     * Sends at most SYNC_BATCH_SIZE transfers per call and resumes where the previous call
     * stopped, so a large set is covered over several ticks. With 300 transfers, calls start at 0,
     * 128 and 256; the third wraps to indices 0 through 83 and leaves the cursor at 84. With 50
     * transfers, every call sends all 50 and the cursor stays at 0.
     */
    private void syncAllToNearbyClients() {
        if (transfers.isEmpty()) {
            return;
        }
        // A snapshot list gives index-based access for the batch; indices refer to the map's
        // iteration order at this call.
        List<InFlightTransfer<?>> transferList = new ArrayList<>(transfers.values());
        int total = transferList.size();
        if (total == 0) {
            return;
        }
        int batchCount = Math.min(SYNC_BATCH_SIZE, total);
        // floorMod keeps the cursor in range after the transfer count shrinks between calls.
        int startIndex = Math.floorMod(syncCursor, total);
        syncCursor = Math.floorMod(syncCursor + batchCount, total);
        int ticksPerSegment = TubesConfig.getTicksPerSegment();
        for (int i = 0; i < batchCount; i++) {
            int index = (startIndex + i) % total;
            InFlightTransfer<?> transfer = transferList.get(index);
            if (transfer.isCompleted()) {
                continue;
            }
            BlockPos tubePos = transfer.getCurrentTubePos();
            BlockPos nextTubePos = transfer.getNextTubePos();
            BlockPos prevTubePos = transfer.getPreviousTubePos();
            byte[] payloadBytes = serializePayloadForSync(transfer);
            TransferState state = transfer.getState();
            // Besides position and progress, the packet carries the route length, the segment
            // duration, returning and moving flags, the source and destination directions as their
            // 0 to 5 data values, and the serialized payload.
            InFlightSyncPacket packet = new InFlightSyncPacket(
                    transfer.getId(),
                    transfer.getTransferTypeId(),
                    tubePos,
                    nextTubePos,
                    prevTubePos,
                    transfer.getSegmentProgress(),
                    transfer.getCurrentSegmentIndex(),
                    transfer.getRouteSize(),
                    ticksPerSegment,
                    state == TransferState.RETURNING,
                    state.isMoving(),
                    (byte) transfer.getSourceDirection().get3DDataValue(),
                    (byte) transfer.getDestDirection().get3DDataValue(),
                    payloadBytes
            );
            // Recipients are chosen by their distance to the transfer's current tube.
            sendToNearbyPlayers(tubePos, packet);
        }
    }

    private void syncRemoveToClients(InFlightTransfer<?> transfer) {
        BlockPos tubePos = transfer.getCurrentTubePos();
        InFlightRemovePacket packet = new InFlightRemovePacket(transfer.getId());
        sendToNearbyPlayers(tubePos, packet);
    }

    /**
     * Delivers to players within 64 blocks of the block centre and stops once SYNC_BATCH_SIZE
     * players have been counted. The packet is dispatched by its concrete type, so only the two
     * in-flight packet kinds are ever sent.
     */
    private void sendToNearbyPlayers(BlockPos pos, Object packet) {
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.5;
        double z = pos.getZ() + 0.5;
        int sent = 0;
        for (ServerPlayer player : level.players()) {
            double distSq = player.distanceToSqr(x, y, z);
            if (distSq <= SYNC_DISTANCE_SQ) {
                if (packet instanceof InFlightSyncPacket syncPacket) {
                    PacketDistributor.sendToPlayer(player, syncPacket);
                } else if (packet instanceof InFlightRemovePacket removePacket) {
                    PacketDistributor.sendToPlayer(player, removePacket);
                }
                sent++;
                if (sent >= SYNC_BATCH_SIZE) {
                    break;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T> byte[] serializePayloadForSync(InFlightTransfer<T> transfer) {
        // Returns an empty array when the type is unregistered, the payload is empty or
        // serialization throws, so a sync packet can always be built.
        Optional<TransferType<?>> typeOpt = TransferTypeRegistry.get(transfer.getTransferTypeId());
        if (typeOpt.isEmpty()) {
            return new byte[0];
        }
        TransferType<T> type = (TransferType<T>) typeOpt.get();
        T payload = transfer.getPayload();
        if (type.isEmpty(payload)) {
            return new byte[0];
        }
        try {
            // The payload is written as an uncompressed NBT compound, using the level's registry
            // access for registry-backed data.
            CompoundTag tag = type.serializePayload(payload, level.registryAccess());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            NbtIo.write(tag, dos);
            return baos.toByteArray();
        } catch (Exception e) {
            TubesLogger.debug(LOGGER, "Failed to serialize payload for sync: {}", e.getMessage());
            return new byte[0];
        }
    }
}
