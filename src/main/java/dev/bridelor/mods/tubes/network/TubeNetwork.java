package dev.bridelor.mods.tubes.network;

import dev.bridelor.mods.tubes.api.transfer.TransferContext;
import dev.bridelor.mods.tubes.api.transfer.TransferSimulationResult;
import dev.bridelor.mods.tubes.api.transfer.TransferType;
import dev.bridelor.mods.tubes.api.transfer.TransferTypeRegistry;
import dev.bridelor.mods.tubes.block.TubeBlockEntity;
import dev.bridelor.mods.tubes.block.TubeSideConfig;
import dev.bridelor.mods.tubes.block.TubeTypeConfig;
import dev.bridelor.mods.tubes.config.TubesConfig;
import dev.bridelor.mods.tubes.config.TubesLogger;
import dev.bridelor.mods.tubes.network.transfer.DestinationReservationTracker;
import dev.bridelor.mods.tubes.network.transfer.EndpointConfig;
import dev.bridelor.mods.tubes.network.transfer.TransferEngine;
import dev.bridelor.mods.tubes.transfer.types.ItemTransferType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.neoforged.neoforge.fluids.FluidStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a network of connected tubes with cached routing.
 *
 * <p>
 * A tube network is a connected component of tube blocks. The network
 * tracks tube positions, discovered endpoints (adjacent inventories),
 * and pre-computed routes between endpoint pairs.
 * </p>
 *
 * <h3>Caching Strategy</h3>
 * <p>
 * Endpoints and routes are cached and only recalculated when the network
 * topology changes (tube placed/broken). This significantly reduces the
 * computational overhead of transfer processing.
 * </p>
 *
 * <h3>Chunk Awareness</h3>
 * <p>
 * Networks automatically pause when any segment is in an unloaded chunk.
 * This prevents processing on incomplete networks and saves server resources.
 * </p>
 *
 */
public class TubeNetwork {

    private static final Logger LOGGER = LoggerFactory.getLogger(TubeNetwork.class);
    private static final Direction[] DIRECTIONS = Direction.values();

    private final ServerLevel level;
    private final Set<BlockPos> tubes;

    // Cached adjacency list for efficient BFS (recalculated on topology change)
    private final Map<BlockPos, List<BlockPos>> adjacencyCache = new HashMap<>();

    // Cached endpoints (recalculated on topology change)
    private final Set<BlockPos> endpoints = new HashSet<>();

    // Pre-calculated routes: cache.get(from).get(to) = path
    private final Map<BlockPos, Map<BlockPos, List<BlockPos>>> routeCache = new HashMap<>();

    private boolean endpointsDiscovered = false;
    private boolean routesCached = false;
    private boolean graphDirty = false;

    // Whether this network has access to external capabilities
    private boolean active = false;

    private boolean dirtyEndpoints = true;

    /**
     * direction points from the source endpoint toward this tube, matching how
     * processPushTransfers builds it.
     */
    private record TubeConnectionInfo(BlockPos pos, Direction direction, TubeBlockEntity entity) {
    }

    public TubeNetwork(ServerLevel level, Set<BlockPos> tubes) {
        this.level = level;
        // The set is copied, so later changes to the caller's set do not reach this network.
        this.tubes = new HashSet<>(tubes);
        // Adjacency is built at once. Endpoints and routes are computed lazily on first use.
        buildAdjacencyCache();
    }

    /**
     * Builds the adjacency cache for fast neighbor lookups.
     * This is called after network changes to avoid recalculating neighbors during BFS.
     */
    private void buildAdjacencyCache() {
        long startTime = System.nanoTime();
        adjacencyCache.clear();

        for (BlockPos pos : tubes) {
            // Unloaded tubes get no adjacency entry, so the BFS treats them as dead ends. Loaded
            // tubes also drop unloaded neighbours from their lists.
            if (!level.isLoaded(pos))
                continue;

            List<BlockPos> neighbors = new ArrayList<>();
            for (BlockPos neighbor : getAdjacentPositions(pos)) {
                if (tubes.contains(neighbor) && level.isLoaded(neighbor)) {
                    neighbors.add(neighbor);
                }
            }
            adjacencyCache.put(pos, neighbors);
        }

        long duration = System.nanoTime() - startTime;
        // nanoTime is in nanoseconds; dividing by 1000 gives microseconds.
        TubesLogger.debug(LOGGER, "Built adjacency cache for {} tubes in {} μs", adjacencyCache.size(),
                duration / 1000);
    }

    private List<BlockPos> getAdjacentPositions(BlockPos pos) {
        // This order (above, below, north, south, east, west) breaks ties in findNearestTube and
        // findBestRouteFromTubeToEndpoint.
        return List.of(
                pos.above(), pos.below(),
                pos.north(), pos.south(),
                pos.east(), pos.west());
    }

    // ============ Endpoint Management ============

    /**
     * Registers an endpoint adjacent to a tube.
     * Marks the endpoints dirty so they are rediscovered on next access.
     *
     * @param endpointPos The position of the endpoint (e.g., a chest)
     * @param adjacentTubePos The position of the tube adjacent to the endpoint
     */
    public void registerEndpoint(BlockPos endpointPos, BlockPos adjacentTubePos) {
        // Mark as dirty to force re-calculation
        markEndpointsDirty();
        TubesLogger.debug(LOGGER, "Registered endpoint at {} (adjacent to tube at {})", endpointPos, adjacentTubePos);
    }

    /**
     * Unregisters an endpoint that is no longer adjacent to the network.
     * @param endpointPos The position of the endpoint
     */
    public void unregisterEndpoint(BlockPos endpointPos) {
        // Mark as dirty to force re-calculation
        markEndpointsDirty();
        TubesLogger.debug(LOGGER, "Unregistered endpoint at {}", endpointPos);
    }

    /**
     * Discovers all endpoints adjacent to any tube in the network.
     */
    private void discoverEndpoints() {
        // After one discovery in a dirty cycle, later calls return here even while graphDirty
        // stays true. graphDirty is cleared only by buildRouteCache.
        if (!dirtyEndpoints) return;

        if (endpointsDiscovered && !graphDirty) {
            return;
        }

        long startTime = System.nanoTime();
        endpoints.clear();

        // Find all adjacent positions that aren't tubes
        Set<BlockPos> candidateEndpoints = new HashSet<>();
        for (BlockPos tubePos : tubes) {
            if (!level.isLoaded(tubePos))
                continue;

            for (BlockPos neighbor : getAdjacentPositions(tubePos)) {
                if (!tubes.contains(neighbor) && level.isLoaded(neighbor)) {
                    candidateEndpoints.add(neighbor);
                }
            }
        }

        // Verify each candidate has capabilities
        for (BlockPos candidate : candidateEndpoints) {
            if (hasAnyCapability(candidate)) {
                endpoints.add(candidate);
            }
        }

        endpointsDiscovered = true;
        dirtyEndpoints = false;
        // A network with no endpoint capability nearby stays inactive, and processTransfers
        // returns before building routes.
        active = !endpoints.isEmpty();

        long duration = System.nanoTime() - startTime;
        TubesLogger.debug(LOGGER, "Discovered {} endpoints for network with {} tubes in {} μs",
                endpoints.size(), tubes.size(), duration / 1000);
    }

    /**
     * Checks if a position (non-tube) has any transfer capabilities (is an endpoint).
     */
    private boolean hasAnyCapability(BlockPos pos) {
        if (!level.isLoaded(pos))
            return false;

        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof TubeBlockEntity) {
            return false; // Tubes aren't endpoints
        }

        return TransferTypeRegistry.hasSupportAt(level, pos);
    }

    // ============ Route Caching ============

    /**
     * Pre-calculates routes between all endpoint pairs using BFS with cached adjacency.
     * Only recalculates if the network topology has changed.
     */
    private void buildRouteCache() {
        if (routesCached && !graphDirty) {
            return; // Use existing cache
        }

        long startTime = System.nanoTime();
        routeCache.clear();

        if (!endpointsDiscovered) {
            discoverEndpoints();
        }

        // Rebuild adjacency cache if graph changed
        if (graphDirty) {
            // removeTube drops only the removed tube's own entry. Its neighbours' lists still
            // point to it until this rebuild, so the BFS below would walk through it otherwise.
            buildAdjacencyCache();
        }

        if (endpoints.isEmpty()) {
            routesCached = true;
            graphDirty = false;
            return;
        }

        int routeCount = 0;

        // For each endpoint, BFS to find routes to all other endpoints
        for (BlockPos source : endpoints) {
            Map<BlockPos, List<BlockPos>> routesFromSource = new HashMap<>();

            for (BlockPos destination : endpoints) {
                if (source.equals(destination))
                    continue;

                // findRoute starts and ends at the first adjacent tube in getAdjacentPositions
                // order (above, below, north, south, east, west). So these cached routes may
                // differ from those chosen by findBestRouteFromTubeToEndpoint.
                List<BlockPos> route = findRoute(source, destination);
                if (route != null && !route.isEmpty()) {
                    routesFromSource.put(destination, route);
                    routeCount++;
                }
            }

            // Sources with no reachable destination get no entry, so getRoute returns null for
            // them.
            if (!routesFromSource.isEmpty()) {
                routeCache.put(source, routesFromSource);
            }
        }

        routesCached = true;
        graphDirty = false;

        long duration = System.nanoTime() - startTime;
        TubesLogger.debug(LOGGER, "Cached {} routes between {} endpoints in {} μs", routeCount, endpoints.size(),
                duration / 1000);
        TubesLogger.debug(LOGGER, "Adjacency cache ({} entries): {}", adjacencyCache.size(), adjacencyCache.keySet());
    }

    /**
     * Finds a route between two endpoint positions through the tube network.
     * Note: Slow, but makes getRoute O(1). Maybe a hybrid approach would be better.
     *
     * @param start The starting endpoint position
     * @param goal The destination endpoint position
     * @return Route as list of positions through tubes, or null if no route
     */
    private List<BlockPos> findRoute(BlockPos start, BlockPos goal) {
        // Find tubes adjacent to source and destination
        BlockPos startTube = findNearestTube(start);
        BlockPos goalTube = findNearestTube(goal);

        if (startTube == null || goalTube == null) {
            TubesLogger.debug(LOGGER, "findRoute: startTube={} goalTube={} for endpoints {} -> {}", startTube, goalTube,
                    start, goal);
            return null;
        }

        // Find shortest path through tubes
        return bfsRoute(startTube, goalTube);
    }

    /**
     * Finds a loaded tube in this network adjacent to the given position.
     */
    private BlockPos findNearestTube(BlockPos endpoint) {
        // The first loaded neighbour tube in getAdjacentPositions order is returned, not the
        // closest along the network.
        for (BlockPos neighbor : getAdjacentPositions(endpoint)) {
            if (tubes.contains(neighbor) && level.isLoaded(neighbor)) {
                return neighbor;
            }
        }
        return null;
    }

    /**
     * Finds ALL tubes in this network adjacent to the given endpoint position.
     */
    private List<BlockPos> findAllAdjacentTubes(BlockPos endpoint) {
        List<BlockPos> adjacentTubes = new ArrayList<>();
        for (BlockPos neighbor : getAdjacentPositions(endpoint)) {
            if (tubes.contains(neighbor) && level.isLoaded(neighbor)) {
                adjacentTubes.add(neighbor);
            }
        }
        return adjacentTubes;
    }

    /**
     * Reconstructs the path from BFS parent map.
     */
    private List<BlockPos> reconstructPath(Map<BlockPos, BlockPos> parent, BlockPos goal) {
        List<BlockPos> path = new ArrayList<>();
        BlockPos current = goal;

        // The walk stops at the start tube, whose parent is null, so the path includes both ends.
        while (current != null) {
            path.add(current);
            current = parent.get(current);
        }

        Collections.reverse(path);
        return path;
    }

    /**
     * Marks the network as dirty and forces full recalculation.
     */
    public void markDirty() {
        markGraphDirty();
        TubesLogger.debug(LOGGER, "Network marked dirty - {} tubes, {} endpoints", tubes.size(), endpoints.size());
    }

    // ============ Route Access ============

    /**
     * Gets the cached route between two positions.
     *
     * @param source Source position
     * @param destination Destination position
     * @return Route path or null if not cached
     */
    public List<BlockPos> getRoute(BlockPos source, BlockPos destination) {
        // This may trigger a full rediscovery and route rebuild before the lookup.
        ensureRoutesCached();

        Map<BlockPos, List<BlockPos>> routesFromSource = routeCache.get(source);
        if (routesFromSource == null)
            return null;
        return routesFromSource.get(destination);
    }

    // ============ Transfer Processing ============

    /**
     * Processes all possible transfers between endpoints in this network using PUSH-based model.
     *
     * <p>
     * Each source endpoint actively pushes items to pullers (destinations) through its
     * adjacent tubes. This avoids duplicate extraction and improves ordering.
     * </p>
     *
     * @param transferEngine The transfer engine for queueing transfers
     */
    public void processTransfers(TransferEngine transferEngine) {
        // Lazy discovery: only perform if graph changed or never discovered
        if (!endpointsDiscovered || graphDirty) {
            discoverEndpoints();
        }

        // If not active (no endpoints), skip processing
        if (!active)
            return;

        // Rebuild cache if needed
        ensureRoutesCached();

        if (endpoints.isEmpty())
            return;

        // Auto-create configs for any endpoints that don't have them (e.g., first placement)
        ensureEndpointConfigs(transferEngine);

        // PUSH-based: Sources actively push items to destinations
        processPushTransfers(transferEngine);
    }

    /**
     * Ensures we have cached routes. Rebuilds if network is dirty.
     */
    private void ensureRoutesCached() {
        if (!routesCached || graphDirty) {
            buildRouteCache();
        }
    }

    /**
     * Ensures all endpoints have configs. Auto-creates default configs for new endpoints.
     */
    private void ensureEndpointConfigs(TransferEngine transferEngine) {
        for (BlockPos endpointPos : endpoints) {
            // Auto-create config if missing (e.g., first chest placed on tube)
            if (transferEngine.getEndpointConfig(endpointPos) == null) {
                // A new EndpointConfig is stored only when none exists, so existing settings are
                // never overwritten.
                EndpointConfig defaultConfig = new EndpointConfig(endpointPos);
                transferEngine.setEndpointConfig(endpointPos, defaultConfig);
                TubesLogger.debug(LOGGER, "Created default config for endpoint at {}", endpointPos);
            }
        }
    }

    /**
     * Processes PUSH-based transfers: each source pushes to all possible destinations.
     */
    private void processPushTransfers(TransferEngine transferEngine) {
        long currentTick = transferEngine.getCurrentTick();
        // The before and after counts cover all sources in this call, so queued is the network's
        // total for the tick.
        int pendingBefore = transferEngine.getPendingTransactionCount();

        // Identify all sources and their destinations
        for (BlockPos sourcePos : endpoints) {
            EndpointConfig sourceConfig = transferEngine.getEndpointConfig(sourcePos);
            // An endpoint without config yet cannot push. ensureEndpointConfigs runs first so that
            // this does not happen for discovered endpoints.
            if (sourceConfig == null || !sourceConfig.canPush())
                continue;

            // Find all destinations (endpoints that can pull, excluding self)
            List<EndpointConfig> destinations = new ArrayList<>();
            for (BlockPos destPos : endpoints) {
                if (destPos.equals(sourcePos))
                    continue;

                EndpointConfig destConfig = transferEngine.getEndpointConfig(destPos);
                if (destConfig == null || !destConfig.canPull())
                    continue;

                destinations.add(destConfig);
            }

            if (destinations.isEmpty())
                continue;

            // For each transfer type, find a valid route and only push via the first working tube
            List<TubeConnectionInfo> adjacentTubes = new ArrayList<>();
            // Tubes are collected in DIRECTIONS order, which decides which tube is tried first for
            // each type.
            for (Direction dir : DIRECTIONS) {
                BlockPos adjacentTube = sourcePos.relative(dir);
                if (tubes.contains(adjacentTube)) {
                    BlockEntity be = level.getBlockEntity(adjacentTube);
                    if (be instanceof TubeBlockEntity tube) {
                        adjacentTubes.add(new TubeConnectionInfo(adjacentTube, dir, tube));
                    }
                }
            }
            if (adjacentTubes.isEmpty())
                continue;

            Set<Identifier> supportedTypeIds = TransferTypeRegistry.getSupportedTypeIds(level, sourcePos);
            TubesLogger.debug(LOGGER, "PUSH src={} types={} adjTubes={} dests={} tick={}",
                    sourcePos.toShortString(), supportedTypeIds.size(), adjacentTubes.size(), destinations.size(), currentTick);
            for (Identifier typeId : supportedTypeIds) {
                TransferType<?> transferType = TransferTypeRegistry.get(typeId).orElse(null);
                if (transferType == null) continue;

                for (TubeConnectionInfo tubeInfo : adjacentTubes) {
                    // processTransferType returns false only when the source is a crafter for
                    // items or this tube side is not enabled for extraction. Any other outcome
                    // stops the search, including an interval miss or nothing queued, so at most
                    // one tube per type is tried past those checks.
                    if (processTransferType(transferEngine, sourcePos, destinations, transferType, currentTick, tubeInfo.pos, tubeInfo.direction, tubeInfo.entity, sourceConfig)) {
                        break; // We found a valid tube connection for this type, stop trying others
                    }
                }
            }
        }

        int pendingAfter = transferEngine.getPendingTransactionCount();
        int queued = pendingAfter - pendingBefore;
        if (queued > 0) {
            TubesLogger.debug(LOGGER, "Network queued {} transfers this tick (pending: {} -> {})",
                    queued, pendingBefore, pendingAfter);
        }
    }

    /**
     * Process a single transfer type for a source-tube pair.
     * Returns true if a transfer was successfully queued (or if it failed deterministically and we should stop trying other tubes).
     */
    @SuppressWarnings("unchecked")
    private <T> boolean processTransferType(
            TransferEngine transferEngine,
            BlockPos sourcePos,
            List<EndpointConfig> destinations,
            TransferType<T> transferType,
            long currentTick,
            BlockPos tubePos,
            Direction endpointSide,
            TubeBlockEntity tubeEntity,
            EndpointConfig sourceConfig) {

        // endpointSide points from the source endpoint toward the tube, so its opposite is the
        // tube face that touches the endpoint. For example, with the tube east of a chest,
        // endpointSide is EAST and the tube side is WEST.
        Direction tubeSideFacingEndpoint = endpointSide.getOpposite();
        Identifier typeId = transferType.getRegistryName();
        // typeConfig is null when the type has no registry name or the side has no config for it.
        // The upgrade counts below then fall back to 0.
        TubeTypeConfig typeConfig = typeId != null ? tubeEntity.getSideConfig(tubeSideFacingEndpoint).getTypeConfig(typeId) : null;

        // Crafters internally manage their ItemHandler. Skip them as sources.
        if (transferType instanceof ItemTransferType && isCrafterEndpoint(sourcePos)) return false;

        // Check if this transfer type is enabled on the tube/module for this side
        if (!isTransferEnabled(tubeEntity, endpointSide, transferType)) return false;

        // Check provider capability quickly
        if (!hasCapability(sourcePos, transferType)) return true; // Fails deterministically for this type, stop trying other tubes

        int speedUpgradeCount = typeConfig != null ? typeConfig.getSpeedUpgradeCount() : 0;
        int stackUpgradeCount = typeConfig != null ? typeConfig.getStackUpgradeCount() : 0;

        int effectiveInterval = transferEngine.getEffectiveInterval(transferType, speedUpgradeCount, TubesConfig.getDefaultTransferInterval(), true);
        // getEffectiveInterval must return at least 1, since a zero divisor throws here. With an
        // interval of 20, only ticks 0, 20, 40 and so on go on. Returning true on the other ticks
        // also stops the caller from trying the next adjacent tube for this type.
        if (currentTick % effectiveInterval != 0) return true;

        int effectiveAmount = transferEngine.getEffectiveRate(transferType, stackUpgradeCount, true);

        // The context uses the source's own face toward the tube. The destination context below is
        // built the same way, from the opposite of tubeDir.
        TransferContext sourceContext = TransferContext.of(level, sourcePos, endpointSide);
        if (!transferType.canExtract(sourceContext)) return true; // Fails deterministically, stop trying other tubes

        // Update priorities for all destinations of this type before sorting
        for (EndpointConfig destConfig : destinations) {
            updateDestinationPriority(destConfig, destConfig.getPosition(), transferType);
        }

        // Pre-calculate best routes for all destinations to avoid repeated pathfinding
        Map<BlockPos, EndpointRoute> bestRoutes = new HashMap<>();
        for (EndpointConfig destConfig : destinations) {
            // Each destination costs one BFS per tube touching it, up to six, every time this
            // runs. These routes are not taken from routeCache.
            EndpointRoute route = findBestRouteFromTubeToEndpoint(tubePos, destConfig.getPosition());
            if (route != null) {
                bestRoutes.put(destConfig.getPosition(), route);
            }
        }

        // Check round-robin at tube/module level
        boolean roundRobinEnabled = isRoundRobinEnabled(tubeEntity, tubeSideFacingEndpoint, transferType);
        List<EndpointConfig> orderedDests = sortDestinations(transferEngine, sourceConfig, destinations, transferType, currentTick, tubeEntity, tubeSideFacingEndpoint, bestRoutes);

        boolean queuedAny = false;
        int startSlot = 0;
        // This caps the extract-and-match loop at 256 passes per source, tube and type, whatever
        // the inventory size.
        final int maxSlotIterations = 256; // Safety bound on slot scanning

        for (int iteration = 0; iteration < maxSlotIterations && !queuedAny; iteration++) {
            TransferSimulationResult<T> extractResult;

            if (transferType instanceof ItemTransferType itemType) {
                // Item extraction scans slots from startSlot, so a stack that no destination
                // accepts can be passed over on the next iteration.
                extractResult = (TransferSimulationResult<T>) itemType.simulateExtractStartingFromSlot(sourceContext, effectiveAmount, startSlot);
            } else {
                // Non-item types get a single attempt, because their extraction has no slot to
                // advance past.
                if (iteration > 0) return true; // Fluids/Energy cannot skip failed slots
                // Fluid/Energy path
                extractResult = transferType.simulateExtract(sourceContext, effectiveAmount);
            }

            if (!extractResult.success() || extractResult.resource().isEmpty()) {
                break; // Nothing extractable
            }

            T resource = extractResult.resource().get();

            boolean debugRR = roundRobinEnabled && TubesLogger.isDebugEnabled();

            for (EndpointConfig destConfig : orderedDests) {
                BlockPos destPos = destConfig.getPosition();
                if (!hasCapability(destPos, transferType)) { if (debugRR) TubesLogger.debug(LOGGER, "  RR skip {}: no capability", destPos.toShortString()); continue; }

                EndpointRoute bestRoute = bestRoutes.get(destPos);
                if (bestRoute == null) { if (debugRR) TubesLogger.debug(LOGGER, "  RR skip {}: no route", destPos.toShortString()); continue; }

                // Check the insertion config on the destination tube
                BlockEntity destTubeBE = level.getBlockEntity(bestRoute.tubePos());
                if (!(destTubeBE instanceof TubeBlockEntity destTubeEntity)) { if (debugRR) TubesLogger.debug(LOGGER, "  RR skip {}: no tube entity at {}", destPos.toShortString(), bestRoute.tubePos().toShortString()); continue; }
                // The reservation tracker is keyed by typeId, so a type without a registry name is
                // never queued.
                if (typeId == null) continue;
                if (!isInsertionEnabled(destTubeEntity, bestRoute.tubeDir(), transferType)) { if (debugRR) TubesLogger.debug(LOGGER, "  RR skip {}: insertion not enabled on tube {} side {}", destPos.toShortString(), bestRoute.tubePos().toShortString(), bestRoute.tubeDir()); continue; }

                Direction destSideFacingTube = bestRoute.tubeDir().getOpposite();
                TransferContext destContext = TransferContext.of(level, destPos, destSideFacingTube);
                if (!transferType.canInsert(destContext)) { if (debugRR) TubesLogger.debug(LOGGER, "  RR skip {}: canInsert=false", destPos.toShortString()); continue; }

                // Simulate the FULL insertion (not a probe per destination!)
                TransferSimulationResult<T> insertSim = transferType.simulateInsert(destContext, resource);
                if (!insertSim.success()) { if (debugRR) TubesLogger.debug(LOGGER, "  RR skip {}: simulateInsert failed ({})", destPos.toShortString(), insertSim.failureReason()); continue; }

                // The amount is the smaller of the per-tick rate and what the destination accepts
                // in simulation. The long is narrowed to int, which is safe because
                // effectiveAmount is an int.
                int queueAmount = (int) Math.min(effectiveAmount, insertSim.amount());

                // Reservation tracking
                DestinationReservationTracker tracker = transferEngine.getReservationTracker();
                if (tracker != null) {
                    // Reservations count amounts already queued toward this destination for this
                    // type but not yet delivered. The destination's real spare room is probed only
                    // when some amount is already reserved.
                    long reserved = tracker.getReserved(destPos, typeId);

                    if (reserved > 0) {
                        // With a probed capacity of 64 and 48 reserved, 16 remain, so queueAmount
                        // is capped at 16. With 64 reserved, the result is 0 and this destination
                        // is skipped.
                        long availableAfterReservations =
                                probeInsertCapacity(transferType, destContext, resource) - reserved;

                        if (availableAfterReservations <= 0) { if (debugRR) TubesLogger.debug(LOGGER, "  RR skip {}: fully reserved", destPos.toShortString()); continue; }
                        queueAmount = (int) Math.min(queueAmount, availableAfterReservations);
                    }
                }

                if (debugRR) TubesLogger.debug(LOGGER, "  RR selected {} for {} items", destPos.toShortString(), queueAmount);
                // FIRST VALID DESTINATION FOUND
                transferEngine.queueTransfer(sourcePos, destPos, transferType, queueAmount, tubePos, tubeSideFacingEndpoint, bestRoute.tubePos(), bestRoute.tubeDir(), extractResult.sourceSlot(), bestRoute.route());

                // Reserving right after queueing lets later sources in the same tick see this
                // amount as taken.
                if (tracker != null) tracker.reserve(destPos, typeId, queueAmount);
                queuedAny = true;
                break; // stop destination search
            }

            if (queuedAny) return true; // Success, we queued a transfer
            // A negative sourceSlot means the result carries no slot index, so there is nothing to
            // skip to.
            if (extractResult.sourceSlot() < 0) return true; // Fluids / Energy cannot skip failed slots

            // The next scan starts after the slot whose resource found no destination. The loop is
            // bounded by maxSlotIterations.
            startSlot = extractResult.sourceSlot() + 1;
        }

        return true; // Fails for all destinations, stop trying other tubes
    }

    /**
     * Probes how much of the given resource the destination can actually accept.
     */
    private <T> long probeInsertCapacity(TransferType<T> type, TransferContext destContext, T resource) {
        T probeResource = createProbeResource(resource);
        TransferSimulationResult<T> probeSim = type.simulateInsert(destContext, probeResource);
        if (!probeSim.success()) {
            return 0;
        }
        return probeSim.amount();
    }

    /**
     * Creates a copy of the resource with a huge amount suitable for probing destination capacity.
     */
    @SuppressWarnings("unchecked")
    private <T> T createProbeResource(T resource) {
        // The probe copy asks the destination how much it would take with no upper bound. The
        // original resource is not changed.
        if (resource instanceof ItemStack stack) {
            ItemStack copy = stack.copy();
            copy.setCount(Integer.MAX_VALUE);
            return (T) copy;
        }
        if (resource instanceof FluidStack fluid) {
            FluidStack copy = fluid.copy();
            copy.setAmount(Integer.MAX_VALUE);
            return (T) copy;
        }
        // Integer resources, which the energy path uses, are probed with Integer.MAX_VALUE.
        if (resource instanceof Integer) {
            return (T) Integer.valueOf(Integer.MAX_VALUE);
        }
        // Other resource types are probed with their own amount, so the probe reports at most that
        // amount.
        return resource; // Fallback: return as-is
    }

    /**
     * Checks if a transfer type is enabled on the tube module for the given endpoint side.
     *
     * @param tube The tube block entity
     * @param endpointToTubeSide The direction from endpoint toward tube (source side for extraction)
     * @param type The transfer type
     * @return true if the type can be extracted from on this side
     */
    private boolean isTransferEnabled(TubeBlockEntity tube, Direction endpointToTubeSide, TransferType<?> type) {
        // Convert to tube-side direction
        Direction tubeSide = endpointToTubeSide.getOpposite();
        Identifier typeId = type.getRegistryName();
        if (typeId == null) {
            return false;
        }

        // Check if module is installed on this side
        if (!tube.hasModule(tubeSide, typeId)) {
            return false; // No module installed for this type
        }

        TubeSideConfig sideConfig = tube.getSideConfig(tubeSide);
        TubeTypeConfig typeConfig = sideConfig.getTypeConfig(typeId);

        if (typeConfig == null) {
            return false;
        }

        // For extraction, check if extraction is allowed
        return typeConfig.allowsExtract();
    }

    /**
     * Checks if insertion (reverse) is enabled on the tube module for the given tube side.
     *
     * @param tube The tube block entity (intermediate tube on route)
     * @param tubeSide The direction from the tube toward the destination endpoint
     * @param type The transfer type
     * @return true if the type can be inserted from this side (reverse flow)
     */
    private boolean isInsertionEnabled(TubeBlockEntity tube, Direction tubeSide, TransferType<?> type) {
        Identifier typeId = type.getRegistryName();
        if (typeId == null) {
            return false;
        }

        // Check if module is installed on this side
        if (!tube.hasModule(tubeSide, typeId)) {
            return false; // No module installed for this type
        }

        TubeSideConfig sideConfig = tube.getSideConfig(tubeSide);
        TubeTypeConfig typeConfig = sideConfig.getTypeConfig(typeId);

        if (typeConfig == null) {
            return false;
        }

        // For insertion (reverse flow), check if insertion is allowed
        return typeConfig.allowsInsert();
    }

    /**
     * Checks if a position is a crafter endpoint (which internally manages its own ItemHandler).
     */
    private boolean isCrafterEndpoint(BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        return be instanceof CrafterBlockEntity;
    }

    /**
     * Updates a destination's priority based on the priority config of the tube adjacent to the destination.
     *
     * @param destConfig The destination endpoint config to update
     * @param destPos The destination endpoint position
     * @param type The transfer type to get priority for
     */
    private void updateDestinationPriority(EndpointConfig destConfig, BlockPos destPos, TransferType<?> type) {
        Identifier typeId = type.getRegistryName();
        if (typeId == null) {
            return;
        }

        // Find the tube adjacent to this destination endpoint that leads toward it
        for (Direction dir : DIRECTIONS) {
            BlockPos destTubePos = destPos.relative(dir);
            if (tubes.contains(destTubePos)) {
                BlockEntity destBE = level.getBlockEntity(destTubePos);
                if (destBE instanceof TubeBlockEntity destTube) {
                    // dir points from the destination to the tube, so its opposite is the tube
                    // face touching the destination. Only the first tube in DIRECTIONS order is
                    // read, and the priority stays unchanged if that face has no config for the
                    // type.
                    TubeSideConfig destSideConfig = destTube.getSideConfig(dir.getOpposite());
                    TubeTypeConfig destTypeConfig = destSideConfig.getTypeConfig(typeId);
                    if (destTypeConfig != null) {
                        destConfig.setPriority(destTypeConfig.priority);
                    }
                    return; // Found the tube adjacent to destination
                }
            }
        }
    }

    /**
     * Checks if round-robin is enabled on the tube module for the given side.
     * @param tube The tube block entity
     * @param tubeSide The direction of the module installed on the tube side
     * @param type The transfer type whose config is checked
     * @return true if round-robin is enabled
     */
    private boolean isRoundRobinEnabled(TubeBlockEntity tube, Direction tubeSide, TransferType<?> type) {
        Identifier typeId = type.getRegistryName();
        if (typeId == null) {
            return false;
        }
        TubeTypeConfig typeConfig = tube.getSideConfig(tubeSide).getTypeConfig(typeId);
        return typeConfig != null && typeConfig.roundRobin;
    }

    /**
     * Sorts destinations based on whether round-robin is enabled.
     */
    private List<EndpointConfig> sortDestinations(TransferEngine transferEngine, EndpointConfig sourceConfig, List<EndpointConfig> destinations, TransferType<?> type, long currentTick, TubeBlockEntity tube, Direction side, Map<BlockPos, EndpointRoute> bestRoutes) {
        Identifier typeId = type.getRegistryName();
        boolean roundRobin = false;
        if (typeId != null) {
            TubeTypeConfig typeConfig = tube.getSideConfig(side).getTypeConfig(typeId);
            if (typeConfig != null) {
                roundRobin = typeConfig.roundRobin;
            }
        }

        if (!roundRobin) {
            // Sort by priority first (higher priority = processed first)
            // Then by Section Path Length (shortest section route first for equal priorities)
            // Fallback to Euclidean distance for endpoints without routes
            List<EndpointConfig> orderedDests = new ArrayList<>(destinations);
            // Order is priority descending, then route length ascending, then squared distance
            // from the source. For example, two priority-5 destinations with routes of 3 and 7
            // tubes go in that order. A missing route sorts as Integer.MAX_VALUE, after every
            // routed destination.
            orderedDests.sort((a, b) -> {
                int priorityCompare = Integer.compare(b.getPriority(), a.getPriority());
                if (priorityCompare != 0)
                    return priorityCompare;

                EndpointRoute routeA = bestRoutes.get(a.getPosition());
                EndpointRoute routeB = bestRoutes.get(b.getPosition());
                int distanceA = routeA != null ? routeA.route().size() : Integer.MAX_VALUE;
                int distanceB = routeB != null ? routeB.route().size() : Integer.MAX_VALUE;

                int pathCompare = Integer.compare(distanceA, distanceB);
                if (pathCompare != 0)
                    return pathCompare;

                // Fallback to Euclidean if path lengths are equal or missing
                double euclideanA = sourceConfig.getPosition().distSqr(a.getPosition());
                double euclideanB = sourceConfig.getPosition().distSqr(b.getPosition());
                return Double.compare(euclideanA, euclideanB);
            });
            return orderedDests;
        } else {
            // Round-robin: let the router order the destinations
            List<EndpointConfig> result = transferEngine.getRouter().selectDestinations(sourceConfig, destinations, currentTick, bestRoutes);
            // The guard avoids building the summary string when debug logging is off.
            if (TubesLogger.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder("Round-robin sort for source ").append(sourceConfig.getPosition().toShortString()).append(" (tick ").append(currentTick).append("): ");
                for (int i = 0; i < result.size(); i++) {
                    EndpointConfig ep = result.get(i);
                    sb.append(ep.getPosition().toShortString())
                            .append("(ticksSince=").append(ep.getTicksSinceLastTransfer(currentTick)).append(",count=").append(ep.getTransferCount()).append(")");
                    if (i < result.size() - 1) sb.append(", ");
                }
                TubesLogger.debug(LOGGER, sb.toString());
            }
            return result;
        }
    }

    /**
     * Checks if an endpoint has a specific capability.
     */
    private boolean hasCapability(BlockPos pos, TransferType<?> type) {
        Identifier typeId = type.getRegistryName();
        if (typeId == null) {
            return false;
        }
        return TransferTypeRegistry.supportsTypeAt(level, pos, typeId);
    }
    // ============ State Queries ============

    /**
     * Checks if this network has unloaded or non-ticking chunks that should pause processing.
     *
     * <p>
     * Processing is paused if ANY tube is in an unloaded or non-ticking chunk.
     * This prevents processing on partially-loaded networks and saves server resources.
     * </p>
     *
     * <p>
     * Chunk Loader Support: If a player places a chunk loader on a chunk containing
     * a tube, that chunk becomes both loaded and ticking. This means logistics will
     * resume for all accessible endpoints, preventing accidental network partitioning.
     * </p>
     *
     * @return true if the network should pause processing (has unloaded or non-ticking tubes)
     */
    public boolean hasUnloadedChunks(ServerLevel level) {
        int unloadedCount = 0;
        int tickingCount = 0;
        int nonTickingCount = 0;

        for (BlockPos pos : tubes) {
            // Check if chunk is unloaded
            if (!level.isLoaded(pos)) {
                unloadedCount++;
                continue;
            }

            // Check chunk status
            var chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            boolean isTicking = chunk != null && level.shouldTickBlocksAt(pos);

            if (!isTicking) {
                nonTickingCount++;
            } else {
                tickingCount++;
            }
        }

        // A single unloaded or non-ticking tube pauses the whole network. An empty tube set never
        // pauses.
        if (unloadedCount + nonTickingCount > 0) {
            // Log occasionally, but not every tick
            if (level.getGameTime() % 200 == 0) { // Every 10 seconds
                TubesLogger.debug(LOGGER, "Network paused: {} ticking, {} non-ticking, {} unloaded tubes",
                        tickingCount, nonTickingCount, unloadedCount);
            }
            return true;
        }

        return false;
    }

    /**
     * Checks if this network is active (has at least one endpoint).
     */
    public boolean isActive() {
        if (!endpointsDiscovered || graphDirty) {
            discoverEndpoints();
        }
        return active;
    }

    // ============ Getters ============

    public Set<BlockPos> getTubes() {
        // This is a read-only view, so it reflects tubes added or removed later.
        return Collections.unmodifiableSet(tubes);
    }

    /**
     * Returns the endpoints discovered for this network.
     * Performs a discovery if needed.
     * @return an unmodifiable set of endpoint positions
     */
    public Set<BlockPos> getEndpoints() {
        if (!endpointsDiscovered || graphDirty) {
            discoverEndpoints();
        }
        // This is a read-only view of the live set, which is cleared and refilled on each
        // rediscovery.
        return Collections.unmodifiableSet(endpoints);
    }

    public boolean isDirty() {
        return graphDirty;
    }

    /**
     * Returns the number of cached routes.
     */
    public int getCachedRouteCount() {
        // This counts reachable destinations summed over all sources, without forcing a rebuild.
        return routeCache.values().stream().mapToInt(Map::size).sum();
    }

    // ============ Mutators ============

    /**
     * Adds a tube to the network, invalidating caches.
     */
    public void addTube(BlockPos pos) {
        // A position that is already present leaves the caches valid.
        if (tubes.add(pos)) {
            markGraphDirty();
            TubesLogger.debug(LOGGER, "Added tube at {} to network (size now: {})", pos, tubes.size());
        }
    }

    /**
     * Removes a tube from the network, invalidating caches.
     */
    public void removeTube(BlockPos pos) {
        if (tubes.remove(pos)) {
            // Only this tube's own list is removed. Neighbours keep stale references until
            // buildAdjacencyCache runs on the next rebuild.
            adjacencyCache.remove(pos);
            markGraphDirty();
            TubesLogger.debug(LOGGER, "Removed tube at {} from network (size now: {})", pos, tubes.size());
        }
    }

    /**
     * Marks the endpoints and the network graph as dirty, forcing a rediscovery on next access.
     */
    private void markEndpointsDirty() {
        // Registering an endpoint also sets graphDirty, so the next access rebuilds adjacency and
        // all routes as well as endpoints.
        endpointsDiscovered = false;
        graphDirty = true;
        dirtyEndpoints = true;
    }

    /**
     * Marks the network graph as dirty, forcing a rebuild on next access.
     */
    private void markGraphDirty() {
        markEndpointsDirty();
        // Clearing routesCached here is on top of graphDirty. Either one makes ensureRoutesCached
        // rebuild.
        routesCached = false;
    }

    /**
     * Finds the direction between two adjacent positions.
     * Returns null if the positions are not adjacent.
     */
    private Direction getDirectionBetween(BlockPos from, BlockPos to) {
        for (Direction dir : DIRECTIONS) {
            if (from.relative(dir).equals(to)) {
                return dir;
            }
        }
        return null;
    }

    /**
     * Performs a Breadth-First Search (BFS) to find the shortest path between two tubes.
     *
     * <p>
     * This is the core routing algorithm for the network. It traverses the
     * {@link #adjacencyCache} to find the minimum number of hops between nodes.
     * If a path is found, it is returned as a list of positions starting from {@code startTube}
     * and ending at {@code goalTube}.
     * </p>
     *
     * @param startTube The position of the starting tube
     * @param goalTube The position of the destination tube
     * @return A list of positions representing the path, or null if no path exists
     */
    private List<BlockPos> bfsRoute(BlockPos startTube, BlockPos goalTube) {
        if (startTube == null || goalTube == null) return null;
        // When the same tube touches both endpoints, the route is that one tube.
        if (startTube.equals(goalTube)) {
            return List.of(startTube);
        }

        Queue<BlockPos> queue = new LinkedList<>();
        Map<BlockPos, BlockPos> parent = new HashMap<>();
        Set<BlockPos> visited = new HashSet<>();

        queue.add(startTube);
        visited.add(startTube);
        // The null parent of the start ends the walk in reconstructPath.
        parent.put(startTube, null);

        while (!queue.isEmpty()) {
            BlockPos current = queue.poll();

            // The goal is tested when dequeued, not when discovered. The first dequeue of the goal
            // still gives a shortest hop count.
            if (current.equals(goalTube)) {
                return reconstructPath(parent, goalTube);
            }

            List<BlockPos> neighbors = adjacencyCache.get(current);
            if (neighbors != null) {
                for (BlockPos neighbor : neighbors) {
                    // Load state is checked again here, because a chunk may have unloaded since
                    // the adjacency lists were built.
                    if (!visited.contains(neighbor) && level.isLoaded(neighbor)) {
                        visited.add(neighbor);
                        parent.put(neighbor, current);
                        queue.add(neighbor);
                    }
                }
            }
        }

        return null; // No path found
    }

    /**
     * Data transfer object describing a routable path to an endpoint.
     *
     * <p>
     * When the router needs to send resources to a specific inventory/tank, it doesn't
     * just need the path through the network. It also needs to know exactly which
     * tube is physically touching the target endpoint and from which side to initiate
     * the final insertion.
     * </p>
     *
     * @param tubePos The position of the tube block adjacent to the destination endpoint.
     * @param tubeDir The {@link Direction} from the tube toward the endpoint.
     * @param route The list of tube positions describing the path, starting from the
     * tube adjacent to the source endpoint.
     */
    public record EndpointRoute(BlockPos tubePos, Direction tubeDir, List<BlockPos> route) {}

    /**
     * Finds the best route from a given start tube to an end endpoint.
     * It considers all tubes adjacent to the end endpoint and selects the shortest path.
     *
     * @param startTube The starting tube position
     * @param endpointPos The destination endpoint position
     * @return The best EndpointRoute (tubePos, tubeDir, route), or null if no route is found.
     */
    public EndpointRoute findBestRouteFromTubeToEndpoint(BlockPos startTube, BlockPos endpointPos) {
        if (startTube == null || endpointPos == null) return null;

        // Only the adjacency lists are rebuilt here. graphDirty stays true, so endpoints and the
        // full route cache are still rebuilt on their next access.
        if (graphDirty) {
            buildAdjacencyCache();
            routesCached = false; // Invalidate full cache too
        }

        List<BlockPos> adjacentTubes = findAllAdjacentTubes(endpointPos);
        if (adjacentTubes.isEmpty()) return null;

        EndpointRoute best = null;
        int bestDistance = Integer.MAX_VALUE;

        for (BlockPos tubePos : adjacentTubes) {
            // The tubes come from findAllAdjacentTubes, so a direction is expected. The null check
            // only skips a non-adjacent position.
            Direction tubeDir = getDirectionBetween(tubePos, endpointPos);
            if (tubeDir == null) continue;

            List<BlockPos> route = bfsRoute(startTube, tubePos);
            if (route != null && !route.isEmpty()) {
                int distance = route.size(); // Distance is measured in number of tubes
                // The comparison is strict, so on equal lengths the tube found first in
                // getAdjacentPositions order wins.
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new EndpointRoute(tubePos, tubeDir, route);
                }
            }
        }

        return best;
    }
}
