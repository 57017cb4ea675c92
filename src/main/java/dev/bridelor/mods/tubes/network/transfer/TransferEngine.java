/*
 * Collects the transfer transactions queued during a tick and runs them as one batch when
 * processTransfers is called, then empties the queue. Each transaction is checked against the
 * endpoint push/pull settings and limited to one attempt per source position and transfer type in
 * each batch. It is then simulated for extraction and insertion, and either committed at once or,
 * when an in-flight manager is set and the transaction carries a route, extracted and handed to
 * that manager as a travelling transfer. Destination reservations are released for every
 * transaction that does not become an in-flight transfer.
 */
package dev.bridelor.mods.tubes.network.transfer;

import dev.bridelor.mods.tubes.api.transfer.TransferContext;
import dev.bridelor.mods.tubes.api.transfer.TransferSimulationResult;
import dev.bridelor.mods.tubes.api.transfer.TransferType;
import dev.bridelor.mods.tubes.block.TubeBlockEntity;
import dev.bridelor.mods.tubes.config.TubesLogger;
import dev.bridelor.mods.tubes.debug.TubesDebugCommand;
import dev.bridelor.mods.tubes.transfer.types.ItemTransferType;
import dev.bridelor.mods.tubes.upgrade.TubeUpgradeManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main transfer engine that processes push/pull transactions.
 * This class orchestrates all resource transfers between handlers.
 */
public class TransferEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger(TransferEngine.class);

    private final ServerLevel level;
    /**
     * Filled by queueTransfer and emptied by processTransfers or clearPendingTransactions; queue
     * order decides which transaction is attempted when several share a source and type.
     */
    private final List<TransferTransaction<?>> pendingTransactions = new ArrayList<>();
    /**
     * Keyed by endpoint block position; a position with no entry places no push/pull restriction
     * and has no activity recorded.
     */
    private final Map<BlockPos, EndpointConfig> endpointConfigs = new HashMap<>();
    private final PriorityRouter router = new PriorityRouter();
    private final TransferRateCalculator rateCalculator;

    /**
     * While null, every transaction completes instantly, even one that has a route.
     */
    @Nullable private InFlightManager inFlightManager;

    /**
     * While null, the reservation release calls do nothing.
     */
    @Nullable private DestinationReservationTracker reservationTracker;

    public TransferEngine(ServerLevel level, TubeUpgradeManager upgradeManager) {
        this.level = level;
        this.rateCalculator = new TransferRateCalculator(upgradeManager);
    }

    public void setInFlightManager(@Nullable InFlightManager manager) {
        this.inFlightManager = manager;
    }

    public void setReservationTracker(@Nullable DestinationReservationTracker tracker) {
        this.reservationTracker = tracker;
    }

    @Nullable
    public DestinationReservationTracker getReservationTracker() {
        return reservationTracker;
    }

    /**
     * Returns only the count of successful transactions; every queued transaction is counted as
     * executed, failed or filtered, and all of them are dropped afterwards, so a failed one is not
     * retried unless it is queued again.
     */
    public int processTransfers() {
        if (pendingTransactions.isEmpty()) {
            return 0;
        }

        long gameTime = level.getGameTime();
        long startNs = System.nanoTime();
        int executed = 0;
        int failed = 0;
        int filtered = 0;
        // Only the first queued transaction for each source position and type is attempted,
        // whether or not it succeeds; later ones are counted as failed. For example, with two item
        // transactions from one chest to different destinations, the second is skipped even if the
        // first fails.
        Set<SourceKey> processedSources = new HashSet<>();

        TubesLogger.debug(LOGGER, "Processing {} pending transactions on tick {}", pendingTransactions.size(), gameTime);

        if (TubesLogger.isDebugEnabled() && pendingTransactions.size() > 1) {
            for (int i = 0; i < pendingTransactions.size(); i++) {
                var tx = pendingTransactions.get(i);
                TubesLogger.debug(LOGGER, "  TX[{}]: src={} dst={} type={} amount={}",
                    i, tx.getSource().toShortString(), tx.getDestination().toShortString(),
                    tx.getType().getRegistryName(), tx.getAmount());
            }
        }

        for (TransferTransaction<?> transaction : pendingTransactions) {
            if (!passesFilters(transaction)) {
                filtered++;
                releaseReservation(transaction);
                continue;
            }

            // asLong packs the position into one long, so equal positions give equal keys.
            SourceKey sourceKey = new SourceKey(transaction.getSource().asLong(), transaction.getType().getRegistryName());
            if (!processedSources.add(sourceKey)) {
                TubesLogger.debug(LOGGER, "Skipping duplicate extraction from {} for type {}", transaction.getSource(), sourceKey.type());
                releaseReservation(transaction);
                failed++;
                continue;
            }

            if (executeTransaction(transaction)) {
                executed++;
                recordTransfer(transaction, gameTime);

                // A delayed success keeps its destination reservation because the resource is
                // still travelling, so the reservation is not released here; this condition must
                // match the one in executeTransaction and recordTransfer.
                boolean inFlightDeferred = inFlightManager != null && transaction.hasFullRoute();
                if (!inFlightDeferred) {
                    releaseReservation(transaction);
                }
            } else {
                failed++;
                releaseReservation(transaction);
            }
        }

        // Nothing carries over to the next call, successful or not.
        pendingTransactions.clear();

        long elapsedNs = System.nanoTime() - startNs;
        TubesDebugCommand.recordTransferStats(executed, failed, filtered, elapsedNs);

        if (executed > 0 || failed > 0) {
            TubesLogger.debug(LOGGER, "Transfer summary: {} success, {} failed, {} filtered in {} μs",
                executed, failed, filtered, elapsedNs / 1000);
        }

        return executed;
    }

    /**
     * Blocks a transaction only when both endpoints have a config. If either config is missing the
     * transaction passes, even when the other side forbids it; for example, a source that cannot
     * push still passes when its destination has no config.
     */
    private boolean passesFilters(TransferTransaction<?> transaction) {
        EndpointConfig sourceConfig = endpointConfigs.get(transaction.getSource());
        EndpointConfig destConfig = endpointConfigs.get(transaction.getDestination());

        if (sourceConfig == null || destConfig == null) {
            return true;
        }

        if (!sourceConfig.canPush()) {
            return false;
        }

        return destConfig.canPull();
    }

    /**
     * Releases the transaction's current amount, which executeTransaction may already have
     * lowered; for example, 64 queued and 20 simulated releases 20.
     */
    private void releaseReservation(TransferTransaction<?> transaction) {
        if (reservationTracker != null) {
            Identifier typeId = transaction.getType().getRegistryName();
            reservationTracker.release(transaction.getDestination(), typeId, transaction.getAmount());
        }
    }

    /**
     * Stamps both endpoint configs with the game time. Tube activity for delayed transfers is not
     * recorded here; executeDelayedTransaction records it on the source tube only, with an amount
     * of 0.
     */
    private void recordTransfer(TransferTransaction<?> transaction, long gameTime) {
        EndpointConfig sourceConfig = endpointConfigs.get(transaction.getSource());
        EndpointConfig destConfig = endpointConfigs.get(transaction.getDestination());
        long amount = transaction.getAmount();

        if (sourceConfig != null) {
            sourceConfig.recordTransfer(gameTime);
        }
        if (destConfig != null) {
            destConfig.recordTransfer(gameTime);
        }

        boolean inFlightDeferred = inFlightManager != null && transaction.hasFullRoute();
        if (!inFlightDeferred) {
            notifyTubeActivity(transaction.getSourceTubePos(), transaction.getSourceTubeDirection(), transaction.getType().getRegistryName(), amount);
            notifyTubeActivity(transaction.getDestTubePos(), transaction.getDestTubeDirection(), transaction.getType().getRegistryName(), amount);
        }
    }

    /**
     * Checks run in a fixed order: both positions loaded, amount positive, destination accepts,
     * source offers, simulated extraction, and simulated insertion of exactly the extracted
     * resource. Only after all of these pass does the code branch to the delayed or instant path,
     * which changes the handlers.
     */
    private <T> boolean executeTransaction(TransferTransaction<T> transaction) {
        if (!level.isLoaded(transaction.getSource()) || !level.isLoaded(transaction.getDestination())) {
            return false;
        }

        if (transaction.getAmount() <= 0) {
            return false;
        }

        TransferType<T> type = transaction.getType();
        // Pass the handler-facing side: OPPOSITE of the tube direction per Minecraft behavior
        var sourceContext = TransferContext.of(level, transaction.getSource(), transaction.getSourceTubeDirection().getOpposite());
        var destContext = TransferContext.of(level, transaction.getDestination(), transaction.getDestTubeDirection().getOpposite());

        if (!type.canInsert(destContext)) {
            return false;
        }

        // Check if we can extract
        if (!type.canExtract(sourceContext)) {
            return false;
        }

        // Simulate extraction from source to see what we can get. Items start at the slot that
        // TubeNetwork chose and queued, as it did for its own simulation.
        @SuppressWarnings("unchecked")
        TransferSimulationResult<T> extractResult = type instanceof ItemTransferType itemType && transaction.getSourceSlot() >= 0
            ? (TransferSimulationResult<T>) itemType.simulateExtractStartingFromSlot(sourceContext, transaction.getAmount(), transaction.getSourceSlot())
            : type.simulateExtract(sourceContext, transaction.getAmount());

        // A failed or empty simulation ends the transaction without touching either handler.
        if (!extractResult.success() || extractResult.resource().isEmpty()) {
            return false;
        }

        // Use the actual extracted amount, don't simulate insert with desired amount
        T resource = extractResult.resource().orElseThrow(() -> new IllegalStateException("Extraction success but no resource"));

        // Update transaction amount to what we actually extracted
        if (extractResult.amount() < transaction.getAmount()) {
            // Lowers the stored amount to the simulated yield, for example from 64 to 20 when only
            // 20 are available, so later reservation release and activity recording use 20.
            transaction.setAmount((int) extractResult.amount());
        }

        // Simulates inserting the resource that was actually extracted, not the requested amount,
        // so a destination with room for 20 is not refused because 64 were requested.
        TransferSimulationResult<T> insertResult = type.simulateInsert(destContext, resource);
        if (!insertResult.success()) {
            return false;
        }

        // Check if full route is available for delayed transfer
        boolean useRouting = inFlightManager != null && transaction.hasFullRoute();

        // Same condition as in processTransfers and recordTransfer; if these disagree,
        // reservations and tube activity would not match the path taken.
        if (useRouting) {
            // DELAYED MODE: Extract but don't insert
            return executeDelayedTransaction(transaction, type, sourceContext, extractResult);
        } else {
            // INSTANT MODE: Complete transfer immediately
            return executeInstantTransaction(transaction, type, sourceContext, destContext, extractResult);
        }
    }

    /**
     * Removes the resource from the source with extractOnly and wraps it, together with a random
     * id and the transaction's route and endpoints, in an InFlightTransfer; nothing is inserted
     * into the destination here.
     */
    private <T> boolean executeDelayedTransaction(TransferTransaction<T> transaction, TransferType<T> type, TransferContext sourceContext, TransferSimulationResult<T> extractResult) {
        // Extract resource from source
        T extracted = type.extractOnly(sourceContext, extractResult);

        // An empty extraction fails, so no transfer carrying nothing is created.
        if (type.isEmpty(extracted)) {
            return false;
        }

        // Create in-flight transfer
        var inFlight = new InFlightTransfer<>(
            UUID.randomUUID(),
            type.getRegistryName(),
            extracted,
            transaction.getRoute(),
            transaction.getSource(),
            transaction.getDestination(),
            transaction.getSourceTubeDirection(),
            transaction.getDestTubeDirection()
        );

        if (inFlightManager == null) {
            return false;
        }

        inFlightManager.addTransfer(inFlight);

        // Record transfer activity on the source tube
        notifyTubeActivity(transaction.getSourceTubePos(), transaction.getSourceTubeDirection(), type.getRegistryName(), 0);

        return true;
    }

    /**
     * Success means commitTransfer reported more than zero units moved, so a partial commit still
     * counts as success.
     */
    private <T> boolean executeInstantTransaction(TransferTransaction<T> transaction, TransferType<T> type, TransferContext sourceContext, TransferContext destContext, TransferSimulationResult<T> extractResult) {
        // Commit the transfer (TransferType handles extraction + insertion)
        long transferred = type.commitTransfer(sourceContext, destContext, extractResult);
        return transferred > 0;
    }

    /**
     * Notify tube at position that it transferred resources.
     * Directly calls recordTransferActivity on the tube block entity.
     */
    private void notifyTubeActivity(BlockPos tubePos, Direction tubeDir, Identifier transferType, long amount) {
        // A transaction built without tube positions or directions keeps them null, because
        // TransferTransaction skips null pairs, so those notifications do nothing.
        if (tubePos == null || tubeDir == null || transferType == null) {
            return;
        }

        BlockEntity be = level.getBlockEntity(tubePos);
        // Positions that hold no tube block entity are ignored.
        if (be instanceof TubeBlockEntity tube) {
            tube.recordTransferActivity(tubeDir, transferType, amount);
        }
    }

    /**
     * Amounts of zero or less are dropped without queuing. A null or empty route leaves the
     * transaction without a full route, so it runs instantly. A negative sourceSlot means
     * extraction does not start at a chosen slot.
     */
    public void queueTransfer(BlockPos source, BlockPos destination, TransferType<?> type, int amount, BlockPos sourceTubePos, Direction sourceTubeDir, BlockPos destTubePos, Direction destTubeDir, int sourceSlot, @Nullable List<BlockPos> route) {
        if (amount <= 0) {
            return;
        }

        TransferTransaction<?> transaction = new TransferTransaction<>(source, destination, type, amount, sourceTubePos, sourceTubeDir, destTubePos, destTubeDir);
        transaction.setSourceSlot(sourceSlot);
        if (route != null && !route.isEmpty()) {
            transaction.setRoute(route);
        }
        pendingTransactions.add(transaction);

        TubesLogger.debug(LOGGER, "QUEUE #{}: src={} dst={} type={} amount={} slot={}",
            pendingTransactions.size(), source.toShortString(), destination.toShortString(),
            type.getRegistryName(), amount, sourceSlot);
    }

    /**
     * Delegates to the calculator, which clamps the result to at least 1.
     */
    public int getEffectiveRate(TransferType<?> type, int stackUpgradeCount, boolean isExtracting) {
        return rateCalculator.getEffectiveRate(type, stackUpgradeCount, isExtracting);
    }

    /**
     * Delegates to the calculator, which never returns less than 1 tick.
     */
    public int getEffectiveInterval(TransferType<?> type, int speedUpgradeCount, int baseInterval, boolean isExtracting) {
        return rateCalculator.getEffectiveInterval(type, speedUpgradeCount, baseInterval, isExtracting);
    }

    public void clearPendingTransactions() {
        pendingTransactions.clear();
    }

    /**
     * Creates the config with the EndpointConfig(BlockPos) constructor and stores it on the first
     * request for a position.
     */
    public EndpointConfig getOrCreateEndpointConfig(BlockPos pos) {
        return endpointConfigs.computeIfAbsent(pos, EndpointConfig::new);
    }

    /**
     * Returns null for a position without a config; such an endpoint is unrestricted in
     * passesFilters.
     */
    public EndpointConfig getEndpointConfig(BlockPos pos) {
        return endpointConfigs.get(pos);
    }

    public Collection<EndpointConfig> getAllEndpointConfigs() {
        // Read-only view backed by the map, so it reflects configs added later.
        return Collections.unmodifiableCollection(endpointConfigs.values());
    }

    /**
     * Replaces any config already stored for the position.
     */
    public void setEndpointConfig(BlockPos pos, EndpointConfig config) {
        endpointConfigs.put(pos, config);
    }

    public PriorityRouter getRouter() {
        return router;
    }

    @Nullable
    public InFlightManager getInFlightManager() {
        return inFlightManager;
    }

    public long getCurrentTick() {
        return level.getGameTime();
    }

    public int getPendingTransactionCount() {
        return pendingTransactions.size();
    }
}
