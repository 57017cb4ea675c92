/*
 * Keeps the per-dimension registry of tube positions and the connected networks they form, and
 * persists tube positions, endpoint settings, upgrades and in-flight transfers with the world
 * save. Tubes are added and removed one at a time, merging networks or splitting them into
 * connected components, while a full flood-fill rebuild reassigns every tube after a load or
 * reset. Each server tick runs a fixed order: an initialization delay, any pending rebuild, queued
 * and cache-driven endpoint discovery, per-network transfer queuing, engine execution, then
 * in-flight advancement. The transfer engine, reservation tracker and in-flight manager are
 * created once per manager and wired together so they share reservation state.
 */
package dev.bridelor.mods.tubes.network;

import com.mojang.serialization.Codec;

import dev.bridelor.mods.tubes.api.transfer.TransferTypeRegistry;
import dev.bridelor.mods.tubes.block.TubeBlockEntity;
import dev.bridelor.mods.tubes.config.TubesLogger;
import dev.bridelor.mods.tubes.debug.TubesDebugCommand;
import dev.bridelor.mods.tubes.network.transfer.DestinationReservationTracker;
import dev.bridelor.mods.tubes.network.transfer.EndpointConfig;
import dev.bridelor.mods.tubes.network.transfer.InFlightManager;
import dev.bridelor.mods.tubes.network.transfer.TransferEngine;
import dev.bridelor.mods.tubes.network.transfer.TransferMode;
import dev.bridelor.mods.tubes.upgrade.TubeUpgradeManager;
import dev.bridelor.mods.tubes.util.NbtCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As SavedData, every setDirty call here flags the whole manager to be re-encoded through the
 * codec at the next world save.
 */
public class TubesNetworkManager extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(TubesNetworkManager.class);
    private static final String DATA_NAME = "tubes_network_manager";

    /**
     * Cached once so the many six-direction neighbour loops below reuse one array.
     */
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Number of game ticks a loaded manager waits before processing; see tick for the worked
     * example.
     */
    private static final int INITIALIZATION_DELAY_TICKS = 20;

    private ServerLevel level;
    private TransferEngine transferEngine;
    /**
     * Created in the constructor rather than in setLevel, because setLevel hands it to the
     * transfer engine and loadFromTag fills it.
     */
    private final TubeUpgradeManager upgradeManager;

    // In-flight transfer tracking for arrival-time-based transport with destination reservations
    private InFlightManager inFlightManager;
    private DestinationReservationTracker reservationTracker;

    /**
     * A key with a null value means the tube is registered but has no network yet, which is the
     * state after a load or clearAllNetworks until rebuildNetworks runs.
     */
    private final Map<BlockPos, TubeNetwork> tubeToNetwork = new HashMap<>();
    private final Set<TubeNetwork> networks = new HashSet<>();
    /**
     * Set by loading, by markNetworkDirty on a tube without a network, and by the reset methods;
     * consumed once in tick.
     */
    private boolean needsRebuild = false;
    /**
     * Insertion-ordered and de-duplicated, so a tube scheduled several times in one tick is
     * processed once, in the order it was first queued.
     */
    private final Set<BlockPos> pendingCapabilityUpdates = new LinkedHashSet<>();

    /**
     * Stays false from load until the delay in tick elapses or forceInitialization is called.
     */
    private boolean fullyInitialized = false;
    /**
     * Only set by markInitializationPending, so a manager created without saved data keeps 0 and
     * the delay is measured from game time zero.
     */
    private long worldLoadTick = 0;
    /**
     * Starts at -1 so the first tick call, at any non-negative game time, is never treated as a
     * repeat.
     */
    private long lastProcessedTick = -1;
    private TubesNetworkManager() {
        this.upgradeManager = new TubeUpgradeManager();
    }

    /**
     * Bind the level and create the transfer components that depend on it
     */
    private void setLevel(ServerLevel level) {
        // Rebinding only logs; the engine and in-flight manager below keep the level they were
        // constructed with, because they are never recreated.
        if (this.level != null && this.level != level) {
            LOGGER.warn("Attempting to change level reference on TubesNetworkManager! Old: {}, New: {}",
                this.level.dimension(), level.dimension());
        }
        this.level = level;

        // Each component is created only when absent, so repeated calls do not replace existing
        // state.
        if (this.transferEngine == null) {
            this.transferEngine = new TransferEngine(level, this.upgradeManager);
        }

        // The tracker must exist before the in-flight manager block below, which passes it on; the
        // engine and in-flight manager therefore share one tracker instance.
        if (this.reservationTracker == null) {
            this.reservationTracker = new DestinationReservationTracker();
            this.transferEngine.setReservationTracker(this.reservationTracker);
        }

        // The engine receives the in-flight manager so transfers it starts can be handed off for
        // timed arrival.
        if (this.inFlightManager == null) {
            this.inFlightManager = new InFlightManager(level);
            this.inFlightManager.setReservationTracker(this.reservationTracker);
            this.transferEngine.setInFlightManager(this.inFlightManager);
        }
    }

    /**
     * SavedData type for this manager
     */
    private static final SavedDataType<TubesNetworkManager> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("tubes", DATA_NAME),
        level -> createForLevel((ServerLevel)level),
        level -> createCodec((ServerLevel)level),
        null // DataFixTypes - null means no automatic fixes
    );

    /**
     * Used directly when no saved data exists and by the codec before loading, so every instance
     * has its level and components bound before any other method runs.
     */
    private static TubesNetworkManager createForLevel(ServerLevel level) {
        TubesNetworkManager manager = new TubesNetworkManager();
        manager.setLevel(level);
        return manager;
    }

    /**
     * Create codec for this SavedData type
     */
    private static Codec<TubesNetworkManager> createCodec(ServerLevel level) {
        // Decoding builds a fresh bound manager and fills it; encoding reads the level from the
        // instance because the codec receives only the manager.
        return CompoundTag.CODEC.xmap(
            tag -> {
                TubesNetworkManager manager = createForLevel(level);
                manager.loadFromTag(tag, level.registryAccess());
                return manager;
            },
            manager -> {
                // Get level from the manager instance itself
                ServerLevel managerLevel = manager.level;
                // A manager without a level encodes as an empty tag rather than throwing.
                if (managerLevel == null) {
                    LOGGER.warn("Attempted to save TubesNetworkManager without a bound level");
                    return new CompoundTag();
                }
                return manager.save(new CompoundTag(), managerLevel.registryAccess());
            }
        );
    }

    /**
     * Get or create the TubesNetworkManager for the given level
     */
    public static TubesNetworkManager get(ServerLevel level) {
        // Returns the stored instance for this level's data storage, building one through TYPE
        // (empty or decoded from disk) only on first access.
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Load state from tag (called by the codec)
     */
    private void loadFromTag(CompoundTag tag, HolderLookup.Provider provider) {
        long startTime = System.nanoTime();

        // A missing list yields an empty list, so an absent key loads zero tubes instead of
        // failing.
        ListTag tubesList = tag.getListOrEmpty("tubes");

        for (int i = 0; i < tubesList.size(); i++) {
            CompoundTag tubeTag = tubesList.getCompound(i).orElse(null);
            if (tubeTag == null) continue;

            BlockPos pos = NbtCompat.readBlockPos(tubeTag, "pos").orElse(null);
            if (pos != null) {
                // Positions only: networks are not persisted, so each tube maps to null until
                // rebuildNetworks assigns it one.
                tubeToNetwork.put(pos, null);
            }
        }

        // Load endpoint configs
        ListTag configsList = tag.getListOrEmpty("endpointConfigs");
        for (int i = 0; i < configsList.size(); i++) {
            CompoundTag configTag = configsList.getCompound(i).orElse(null);
            if (configTag == null) continue;

            BlockPos pos = NbtCompat.readBlockPos(configTag, "pos").orElse(null);
            if (pos != null) {
                // Every saved config creates an engine entry, and each field below falls back to
                // the entry's current value when its key is absent.
                var config = transferEngine.getOrCreateEndpointConfig(pos);

                config.setPriority(configTag.getIntOr("priority", config.getPriority()));
                // An unknown mode name is logged and leaves the config's existing mode in place.
                var modeStr = configTag.getString("mode").orElse(null);
                if (modeStr != null) {
                    try {
                        var mode = TransferMode.valueOf(modeStr);
                        config.setMode(mode);
                    } catch (IllegalArgumentException e) {
                        LOGGER.warn("Invalid transfer mode for endpoint at {}", pos);
                    }
                }
                config.setEnabled(configTag.getBooleanOr("enabled", config.isEnabled()));

                // Load transient state for round-robin fairness
                long lastTransferTick = configTag.getLongOr("lastTransferTick", -20L);
                // Without a saved value, lastTransferTick defaults to -20 and transferCount to 0.
                int transferCount = configTag.getIntOr("transferCount", 0);
                config.restoreFairShareState(lastTransferTick, transferCount);
            }
        }

        // Load network count statistic (won't actually create networks, just informational)
        if (tag.contains("networkCount")) {
            int savedNetworkCount = tag.getIntOr("networkCount", 0);
            TubesLogger.debug(LOGGER, "Saved data indicates {} networks existed before reload", savedNetworkCount);
        }

        // Load upgrades
        if (tag.contains("upgrades")) {
            // Upgrades and in-flight data are each loaded only if their key is present, so older
            // saves lacking them keep empty managers.
            CompoundTag upgrades = tag.getCompoundOrEmpty("upgrades");
            upgradeManager.load(upgrades);
        }

        // Load in-flight transfers
        if (tag.contains("inFlightTransfers")) {
            CompoundTag inflight = tag.getCompoundOrEmpty("inFlightTransfers");
            inFlightManager.load(inflight, provider);
        }

        // Rebuild reservation tracker from loaded in-flight transfers
        this.reservationTracker.rebuildFromInFlight(inFlightManager.getActiveTransfers());

        // Reservations are not written by save, so the tracker is rebuilt from restored transfers
        // above; the delay and rebuild flags then defer all processing to later ticks, when chunks
        // and block entities are available.
        markInitializationPending();
        needsRebuild = true;

        long duration = System.nanoTime() - startTime;
        TubesLogger.debug(LOGGER, "Loaded TubesNetworkManager for dimension {} with {} tubes and {} endpoint configs in {} ms",
            level.dimension().identifier(), tubeToNetwork.size(),
                transferEngine.getEndpointConfig(BlockPos.ZERO) != null ? "saved" : "no",
                duration / 1_000_000);
    }

    /**
     * Save state to tag (called by the codec)
     */
    public @NotNull CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider provider) {
        long startTime = System.nanoTime();

        ListTag tubesList = new ListTag();
        // Every registered position is written, including those whose network is still null.
        for (BlockPos pos : tubeToNetwork.keySet()) {
            CompoundTag tubeTag = new CompoundTag();
            tubeTag.put("pos", NbtCompat.writeBlockPos(pos));
            tubesList.add(tubeTag);
        }
        tag.put("tubes", tubesList);

        ListTag configsList = new ListTag();
        // Null entries from the engine are skipped rather than written.
        for (EndpointConfig config : transferEngine.getAllEndpointConfigs()) {
            if (config == null) continue;

            CompoundTag configTag = new CompoundTag();
            configTag.put("pos", NbtCompat.writeBlockPos(config.getPosition()));
            configTag.putInt("priority", config.getPriority());
            configTag.putString("mode", config.getMode().name());
            configTag.putBoolean("enabled", config.isEnabled());

            configTag.putLong("lastTransferTick", config.getLastTransferTick());
            configTag.putInt("transferCount", config.getTransferCount());

            configsList.add(configTag);
        }
        tag.put("endpointConfigs", configsList);

        // Written for the debug log on load only; loadFromTag reads it but builds no networks from
        // it.
        tag.putInt("networkCount", networks.size());
        tag.putLong("lastSaveTick", level.getGameTime());
        tag.putBoolean("needsRebuild", needsRebuild);

        // Save upgrades
        tag.put("upgrades", upgradeManager.save());

        // Save in-flight transfers
        tag.put("inFlightTransfers", inFlightManager.save(provider));

        long duration = System.nanoTime() - startTime;
        TubesLogger.debug(LOGGER, "Saved TubesNetworkManager for dimension {} with {} tubes, {} networks, {} configs, {} upgrades, {} in-flight in {} μs",
            level.dimension().identifier(), tubeToNetwork.size(), networks.size(), configsList.size(), upgradeManager.getAllUpgradedTubes().size(), inFlightManager.getActiveTransferCount(), duration / 1000);

        return tag;
    }

    /**
     * Register a tube, joining the adjacent network or merging several adjacent networks
     */
    public void registerTube(BlockPos pos) {
        // A position restored from a save is already a key with a null network, so re-registering
        // it here is skipped and it gets a network only from rebuildNetworks.
        if (tubeToNetwork.containsKey(pos)) {
            TubesLogger.debug(LOGGER, "Tube at {} already registered, skipping", pos);
            return;
        }

        // Neighbours with a null network are ignored, so a tube next to not-yet-rebuilt tubes
        // starts its own network.
        Set<TubeNetwork> adjacentNetworks = new HashSet<>();
        for (Direction dir : DIRECTIONS) {
            BlockPos neighbor = pos.relative(dir);
            TubeNetwork neighborNetwork = tubeToNetwork.get(neighbor);
            if (neighborNetwork != null) {
                adjacentNetworks.add(neighborNetwork);
            }
        }

        // Three cases by how many distinct networks touch the new tube: none creates a one-tube
        // network, one extends it, and two or more are merged first.
        if (adjacentNetworks.isEmpty()) {
            Set<BlockPos> tubes = Collections.singleton(pos);
            TubeNetwork network = new TubeNetwork(level, tubes);
            networks.add(network);
            tubeToNetwork.put(pos, network);
        } else if (adjacentNetworks.size() == 1) {
            // The set has exactly one element here.
            TubeNetwork network = adjacentNetworks.iterator().next();
            network.addTube(pos);
            tubeToNetwork.put(pos, network);
        } else {
            // For example, placing a tube between network A of 3 tubes and network B of 2 merges
            // them into 5 tubes, and addTube below makes 6.
            TubeNetwork network = mergeNetworks(adjacentNetworks);
            network.addTube(pos);
            tubeToNetwork.put(pos, network);
        }

        // The tube itself is told to refresh its connections, and a block update is sent so
        // clients redraw it.
        if (level != null) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof TubeBlockEntity tube) {
                tube.notifyConnectionChanged();
            }
            
            BlockState state = level.getBlockState(pos);
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
        }


        if (level != null) {
            notifyNeighboringTubes(pos);
        }

        setDirty();
    }

    /**
     * Unregister a tube and handle network splitting
     * When a tube is removed, its network may split into separate connected components
     */
    public void unregisterTube(BlockPos pos) {
        // Removing the key first means later lookups, including component rebuilding, no longer
        // see this position.
        TubeNetwork oldNetwork = tubeToNetwork.remove(pos);

        // Drop upgrades when tube is removed
        upgradeManager.removeUpgrades(pos);

        if (oldNetwork == null) {
            LOGGER.warn("Tube at {} was not in any network (already removed?)", pos);
            // Before the first rebuild no tube has a network yet, but transfers may still pass it.
            inFlightManager.onTubeRemoved(pos);
            if (level != null) {
                notifyNeighboringTubes(pos);
            }
            setDirty();
            return;
        }

        // The old network is shrunk in place first so its remaining tubes can be checked for a
        // split.
        oldNetwork.removeTube(pos);

        // Check if network split into multiple components
        Set<BlockPos> remainingTubes = oldNetwork.getTubes();
        // An emptied network is dropped; a network left with a single tube cannot be split and is
        // kept as is.
        if (remainingTubes.isEmpty()) {
            networks.remove(oldNetwork);
        } else if (remainingTubes.size() > 1) {
            // For example, removing the middle of a straight line of three tubes leaves two
            // non-adjacent tubes, which yield two one-tube components.
            List<Set<BlockPos>> components = findConnectedComponents(remainingTubes);
            // With one component the old network object stays and only its tube set has shrunk;
            // with several, each gets a new network and every tube is remapped.
            if (components.size() > 1) {
                networks.remove(oldNetwork);
                for (Set<BlockPos> component : components) {
                    TubeNetwork newNetwork = new TubeNetwork(level, component);
                    networks.add(newNetwork);

                    for (BlockPos tubePos : component) {
                        tubeToNetwork.put(tubePos, newNetwork);
                    }

                }
            }
        }

        // Handle in-flight transfers for removed tube
        inFlightManager.onTubeRemoved(pos);

        if (level != null) {
            notifyNeighboringTubes(pos);
        }

        setDirty();
    }

    /**
     * Notify tubes neighboring the given position that their connections changed.
     *
     * Only notifies tube block entities, not endpoint machines.
     */
    private void notifyNeighboringTubes(BlockPos centerPos) {
        for (Direction dir : DIRECTIONS) {
            BlockPos neighborPos = centerPos.relative(dir);

            BlockEntity be = level.getBlockEntity(neighborPos);
            if (be instanceof TubeBlockEntity neighborTube) {
                neighborTube.notifyConnectionChanged();
            }
        }
    }

    /**
     * Queue endpoint/neighbor discovery for a tube block entity; the queue is
     * processed on the next tick.
     */
    public void scheduleDeferredUpdate(BlockPos tubePos) {
        // Stored as an immutable copy, since a mutable position passed in could change after being
        // queued.
        pendingCapabilityUpdates.add(tubePos.immutable());
    }

    private void processDeferredUpdates() {
        if (pendingCapabilityUpdates.isEmpty()) {
            return;
        }

        // The queue is copied and cleared before processing, so tubes queued while processing (for
        // example from onNeighborChanged) are kept for the next tick instead of modifying the set
        // being iterated.
        var updates = new ArrayList<>(pendingCapabilityUpdates);
        pendingCapabilityUpdates.clear();

        for (BlockPos tubePos : updates) {
            // Tubes unregistered since being queued, or in unloaded chunks, are skipped and not
            // re-queued.
            if (!tubeToNetwork.containsKey(tubePos) || !level.isLoaded(tubePos)) {
                continue;
            }

            // Re-check every side of the tube for an endpoint.
            for (Direction dir : DIRECTIONS) {
                BlockPos neighborPos = tubePos.relative(dir);
                // Drop cached endpoint data before re-checking the side.
                TransferTypeRegistry.invalidateEndpoint(level, neighborPos);
                // The opposite direction is the neighbour's face toward the tube; for a neighbour
                // east of the tube, its west face is checked.
                boolean isEndpoint = isEndpoint(level, neighborPos, dir.getOpposite());

                if (isEndpoint) {
                    registerEndpoint(neighborPos, tubePos);
                } else {
                    unregisterEndpoint(neighborPos);
                }
            }

            // Marks the tube's network for a topology refresh, or schedules a full rebuild if the
            // tube has no network yet.
            markNetworkDirty(tubePos);

            // The tube block entity is told after endpoints are updated, so it sees the new
            // registrations.
            if (level.getBlockEntity(tubePos) instanceof TubeBlockEntity tube) {
                tube.onNeighborChanged();
            }

        }
    }

    /**
     * Called every tick to process any tube cache entries that became dirty.
     */
    private void processDirtyCaches() {
        // The loop changes no keys of tubeToNetwork, because endpoint registration and
        // markNetworkDirty only read it, so iterating its entries directly is allowed.
        for (var entry : tubeToNetwork.entrySet()) {
            BlockPos tubePos = entry.getKey();
            if (!level.isLoaded(tubePos)) continue;
            if (!(level.getBlockEntity(tubePos) instanceof TubeBlockEntity tube)) continue;
            if (!tube.hasAnyCacheDirty()) continue;

            // Consume per-type dirty sides
            EnumSet<Direction> dirtySides = EnumSet.noneOf(Direction.class);
            // Consuming clears each cache's dirty sides, and the union gives one re-check per side
            // even if several transfer types flagged it.
            if (tube.getItemCache() != null)   dirtySides.addAll(tube.getItemCache().consumeDirtySides());
            if (tube.getFluidCache() != null)  dirtySides.addAll(tube.getFluidCache().consumeDirtySides());
            if (tube.getEnergyCache() != null) dirtySides.addAll(tube.getEnergyCache().consumeDirtySides());
            if (dirtySides.isEmpty()) continue;

            boolean changed = false;
            for (Direction dir : dirtySides) {
                BlockPos neighborPos = tubePos.relative(dir);
                TransferTypeRegistry.invalidateEndpoint(level, neighborPos);
                // Same per-side check as processDeferredUpdates, limited to the sides flagged
                // dirty.
                boolean isEndpoint = isEndpoint(level, neighborPos, dir.getOpposite());
                if (isEndpoint) {
                    registerEndpoint(neighborPos, tubePos);
                } else {
                    unregisterEndpoint(neighborPos);
                }
                changed = true;
            }

            // Network and tube are notified once per tube, not once per side.
            if (changed) {
                markNetworkDirty(tubePos);
                tube.notifyConnectionChanged();
            }
        }
    }

    /**
     * Check if a position is a valid endpoint (has supported transfer capabilities).
     */
    private boolean isEndpoint(ServerLevel level, BlockPos pos, Direction accessSide) {
        // Unloaded positions report false rather than loading the chunk.
        if (!level.isLoaded(pos)) {
            return false;
        }

        var blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) {
            return false;
        }

        // Neighbouring tubes are network members, never endpoints.
        if (blockEntity instanceof TubeBlockEntity) {
            return false;
        }

        // Any exception from a capability lookup is treated as no endpoint on that side.
        try {
            return TransferTypeRegistry.hasSupportAtSide(level, pos, accessSide);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Merge multiple networks into one
     */
    private TubeNetwork mergeNetworks(Set<TubeNetwork> networksToMerge) {
        // Source networks are removed from the set as their tubes are collected, so none of them
        // survives the merge.
        Set<BlockPos> allTubes = new HashSet<>();
        for (TubeNetwork network : networksToMerge) {
            allTubes.addAll(network.getTubes());
            networks.remove(network);
        }

        // The merged network is built from the union; the new tube itself is added by the caller.
        TubeNetwork mergedNetwork = new TubeNetwork(level, allTubes);
        networks.add(mergedNetwork);

        // Every tube of the merged networks is remapped, so no position still points to a
        // discarded network.
        for (BlockPos tubePos : allTubes) {
            tubeToNetwork.put(tubePos, mergedNetwork);
        }

        return mergedNetwork;
    }

    /**
     * Find connected components in a set of tubes (BFS flood-fill)
     * Returns multiple sets if the tubes are not all connected
     */
    private List<Set<BlockPos>> findConnectedComponents(Set<BlockPos> tubes) {
        List<Set<BlockPos>> components = new ArrayList<>();
        Set<BlockPos> visited = new HashSet<>();

        // Each unvisited position starts a new component, so the number of components equals the
        // number of separate groups.
        for (BlockPos start : tubes) {
            if (visited.contains(start)) {
                continue;
            }

            Set<BlockPos> component = new HashSet<>();
            Queue<BlockPos> queue = new LinkedList<>();
            queue.add(start);
            // Positions are marked visited when queued, not when polled, so each is queued at most
            // once.
            visited.add(start);

            while (!queue.isEmpty()) {
                BlockPos current = queue.poll();
                component.add(current);

                for (Direction dir : DIRECTIONS) {
                    BlockPos neighbor = current.relative(dir);
                    // Only positions inside the given set are followed, so tubes outside it never
                    // join a component.
                    if (tubes.contains(neighbor) && !visited.contains(neighbor)) {
                        visited.add(neighbor);
                        queue.add(neighbor);
                    }
                }
            }

            // Each component returned is non-empty.
            components.add(component);
        }

        return components;
    }

    /**
     * Register an endpoint (called when a tube discovers it)
     */
    public void registerEndpoint(BlockPos endpointPos, BlockPos adjacentTubePos) {
        // Only tubes that already have a network can register endpoints; during the delay or
        // before a rebuild the call is logged at trace level and has no effect.
        TubeNetwork network = tubeToNetwork.get(adjacentTubePos);
        if (network != null) {
            network.registerEndpoint(endpointPos, adjacentTubePos);
            setDirty(); // Mark as dirty so config changes are saved
            TubesLogger.debug(LOGGER, "Registered endpoint at {} via tube at {}", endpointPos, adjacentTubePos);
        } else {
            // Network not yet built for this tube
            LOGGER.trace("Endpoint at {} registered but network not yet built", endpointPos);
        }
    }

    /**
     * Unregister an endpoint (called when a tube loses connection)
     */
    public void unregisterEndpoint(BlockPos endpointPos) {
        // Remove from all networks (endpoint might be connected via multiple tubes)
        for (TubeNetwork network : networks) {
            // Removal is applied to every network, so an endpoint touching several networks is
            // removed from all of them.
            network.unregisterEndpoint(endpointPos);
        }
        setDirty(); // Mark as dirty so config changes are saved
        TubesLogger.debug(LOGGER, "Unregistered endpoint at {}", endpointPos);
    }

    public void tick() {
        long tickStart = System.nanoTime();
        long currentTick = this.level.getGameTime();

        // Repeat calls in the same game tick return immediately, so each tick's work runs at most
        // once.
        if (currentTick == lastProcessedTick) return;
        lastProcessedTick = currentTick;

        // Log a summary once every 20 ticks
        boolean shouldLogTick = (currentTick % 20 == 0) && !networks.isEmpty();

        // Check if globally paused by debug command
        // Pausing returns before the initialization check. The delay is measured in game time, so
        // paused ticks still count toward it.
        if (TubesDebugCommand.isGlobalPaused()) {
            return;
        }

        // Wait for initialization delay after world load
        if (!fullyInitialized) {
            // For example, after loading at game time 1000, ticks 1000 to 1019 return here and
            // tick 1020 (20 ticks since load) completes initialization.
            long ticksSinceLoad = currentTick - worldLoadTick;
            if (ticksSinceLoad < INITIALIZATION_DELAY_TICKS) {
                return; // Skip processing, let chunks load
            }

            fullyInitialized = true;
            TubesLogger.debug(LOGGER, "TubesNetworkManager fully initialized for dimension {} after {} ticks",
                level.dimension().identifier(), ticksSinceLoad);

            // Transactions queued before initialization are discarded, so processing starts from
            // an empty queue.
            transferEngine.clearPendingTransactions();
        }

        // Rebuilding comes before endpoint discovery because registerEndpoint ignores tubes whose
        // network is still null.
        if (needsRebuild) {
            rebuildNetworks();
            needsRebuild = false;
        }

        // Fire neighbor-change discovery queued by scheduleDeferredUpdate.
        processDeferredUpdates();

        // Process any tube cache entries that became dirty.
        processDirtyCaches();

        // Only process active networks
        int activeNetworks = 0;
        int idleNetworks = 0;
        int pausedNetworks = 0;
        // Networks that are inactive or touch unloaded chunks are counted and skipped, queuing no
        // transactions this tick.
        for (TubeNetwork network : networks) {
            if (!network.isActive()) {
                idleNetworks++;
                continue;
            }

            // Skip tick processing for networks with unloaded chunks
            if (network.hasUnloadedChunks(level)) {
                pausedNetworks++;
                continue; // Skip - cannot tick tubes in unloaded chunks
            }

            // Queue size before and after a network pass gives how many transactions that one
            // network added.
            int qBefore = transferEngine.getPendingTransactionCount();
            network.processTransfers(transferEngine);
            int qAfter = transferEngine.getPendingTransactionCount();
            if (qAfter - qBefore > 1) {
                // A single network pass is expected to queue at most one transaction.
                TubesLogger.debug(LOGGER, "WARNING: single network queued {} transactions (expected 0-1)", qAfter - qBefore);
            }
            activeNetworks++;
        }

        // Queuing comes first, then the engine executes everything queued by all networks in one
        // batch.
        int pendingBefore = transferEngine.getPendingTransactionCount();
        int successfulTransfers = transferEngine.processTransfers();

        // Tick in-flight transfers (arrival-time-based transport)
        int inFlightBefore = inFlightManager.getActiveTransferCount();
        inFlightManager.tick();
        int inFlightAfter = inFlightManager.getActiveTransferCount();
        // The net drop in active in-flight transfers across this tick is reported as completed.
        int completed = inFlightBefore - inFlightAfter;

        // Mark dirty if in-flight transfers changed
        if (inFlightManager.isDirty()) {
            // Only changed in-flight state flags the save; otherwise a tick with no changes leaves
            // the data clean.
            setDirty();
        }

        // Periodic activity expiry check (every 40 ticks = 2 seconds)
        if (currentTick % 40 == 0) {
            // Runs on game times divisible by 40, and only on ticks that got past the pause and
            // initialization checks.
            checkActivityExpiry();
        }

        long tickDuration = System.nanoTime() - tickStart;
        if (shouldLogTick) {
            TubesLogger.debug(LOGGER, "Tick {} complete: {} active, {} idle, {} paused networks, {} pending -> {} successful, {} in-flight ({} completed) in {} μs",
                currentTick, activeNetworks, idleNetworks, pausedNetworks, pendingBefore, successfulTransfers,
                inFlightAfter, completed, tickDuration / 1_000);
        }
    }

    /**
     * Rebuild all networks by flood-filling from each tube
     */
    private void rebuildNetworks() {
        NetworkRebuildMetrics metrics = new NetworkRebuildMetrics();
        metrics.startRebuild();

        // A full rebuild discards all networks and recomputes them from tube positions alone.
        networks.clear();
        Set<BlockPos> visited = new HashSet<>();
        // Copied so the map values can be replaced inside the loop while iterating this separate
        // set.
        Set<BlockPos> allTubes = new HashSet<>(tubeToNetwork.keySet());

        // Counts networks for the per-network log only.
        int networkId = 0;
        for (BlockPos start : allTubes) {
            if (visited.contains(start)) {
                continue;
            }

            long floodFillStart = System.nanoTime();

            // The shared visited set puts each tube in exactly one network across all flood-fills.
            Set<BlockPos> networkTubes = floodFill(start, allTubes, visited);
            long floodFillDuration = System.nanoTime() - floodFillStart;

            if (!networkTubes.isEmpty()) {
                TubeNetwork network = new TubeNetwork(level, networkTubes);
                networks.add(network);
                networkId++;

                for (BlockPos pos : networkTubes) {
                    // Overwrites null and stale entries alike, so after a rebuild every registered
                    // tube has a network.
                    tubeToNetwork.put(pos, network);
                }

                metrics.recordNetwork(floodFillDuration);
                metrics.logNetwork(LOGGER, networkId, networkTubes.size(), floodFillDuration);
            }
        }

        metrics.logSummary(LOGGER, level.dimension().identifier(), networks.size());

        // Notify every tube so its connections are refreshed after the rebuild
        for (BlockPos pos : allTubes) {
            // Tubes without a loaded tube block entity are not notified.
            if (level.getBlockEntity(pos) instanceof TubeBlockEntity tube) {
                tube.notifyConnectionChanged();
            }
        }
    }

    /**
     * Flood-fill to find all connected tubes
     */
    private Set<BlockPos> floodFill(BlockPos start, Set<BlockPos> allTubes, Set<BlockPos> visited) {
        // Same breadth-first search as findConnectedComponents, but with visited owned by the
        // caller so it spans all starting points.
        Set<BlockPos> network = new HashSet<>();
        Queue<BlockPos> queue = new LinkedList<>();
        queue.add(start);
        visited.add(start);

        while (!queue.isEmpty()) {
            BlockPos current = queue.poll();
            network.add(current);

            for (Direction dir : DIRECTIONS) {
                BlockPos neighbor = current.relative(dir);
                // Neighbours are followed only if registered, so unregistered tube blocks split
                // networks.
                if (allTubes.contains(neighbor) && !visited.contains(neighbor)) {
                    visited.add(neighbor);
                    queue.add(neighbor);
                }
            }
        }

        return network;
    }

    public TubeNetwork getNetwork(BlockPos pos) {
        // Null both for unknown positions and for registered tubes awaiting a rebuild.
        return tubeToNetwork.get(pos);
    }

    public int getNetworkCount() {
        return networks.size();
    }

    public TransferEngine getTransferEngine() {
        return transferEngine;
    }

    /**
     * Check if the manager has been fully initialized after world load
     */
    public boolean isFullyInitialized() {
        return fullyInitialized;
    }

    /**
     * Force initialization without waiting for the load delay
     */
    public void forceInitialization() {
        // Has the same effect as the end of the delay in tick, including discarding queued
        // transactions.
        this.fullyInitialized = true;
        this.transferEngine.clearPendingTransactions();
        TubesLogger.debug(LOGGER, "TubesNetworkManager forcefully initialized for dimension {}",
            level.dimension().identifier());
    }

    /**
     * Get the number of ticks since world load
     */
    public long getTicksSinceLoad() {
        // For a manager that was never loaded from saved data, worldLoadTick is 0, so this equals
        // the current game time.
        return level.getGameTime() - worldLoadTick;
    }

    /**
     * Mark a specific tube's network as dirty (needs topology rebuild)
     */
    public void markNetworkDirty(BlockPos tubePos) {
        // Tubes without a network cannot mark one, so they fall back to scheduling a full rebuild.
        TubeNetwork network = tubeToNetwork.get(tubePos);
        if (network != null) {
            network.markDirty();
            setDirty();
            TubesLogger.debug(LOGGER, "Marked network containing tube at {} as dirty", tubePos);
        } else {
            // Covers both unregistered positions and registered tubes whose network is still null.
            needsRebuild = true;
            setDirty();
            TubesLogger.debug(LOGGER, "Tube at {} not in network, marking for rebuild", tubePos);
        }
    }

    /**
     * Mark all networks as dirty and schedule a full rebuild
     */
    public void markAllNetworksDirty() {
        // Marks every existing network and also schedules the full rebuild, which replaces them on
        // the next processed tick.
        for (TubeNetwork network : networks) {
            network.markDirty();
        }
        needsRebuild = true;
        setDirty();
        TubesLogger.debug(LOGGER, "Marked all {} networks as dirty", networks.size());
    }

    /**
     * Get all networks
     */
    public Set<TubeNetwork> getNetworks() {
        // A read-only view, so callers see later changes but cannot change the set.
        return Collections.unmodifiableSet(networks);
    }

    /**
     * Get the upgrade manager for this dimension
     */
    public TubeUpgradeManager getUpgradeManager() {
        return upgradeManager;
    }

    /**
     * Clear all networks data
     * Forces rebuild on next tick
     */
    public void clearAllNetworks() {
        int count = networks.size();
        networks.clear();

        // Clear tube-to-network mapping but keep tube positions for rebuild
        Set<BlockPos> tubePositions = new HashSet<>(tubeToNetwork.keySet());
        // Clearing and re-inserting the same keys leaves every position registered with a null
        // network.
        tubeToNetwork.clear();

        // Re-add positions with null networks to trigger rebuild
        for (BlockPos pos : tubePositions) {
            // With null values, registerTube skips these positions and they regain networks only
            // through the rebuild on the next processed tick.
            tubeToNetwork.put(pos, null);
        }

        // A dirty flag is also set, so the reset state is saved even if no rebuild runs before the
        // next save.
        needsRebuild = true;
        setDirty();
        LOGGER.warn("Cleared all {} networks for dimension {} (emergency reset)",
            count, level.dimension().identifier());
    }

    /**
     * Mark initialization as needed (called during world load)
     */
    private void markInitializationPending() {
        this.fullyInitialized = false;
        // Fixes the start of the initialization delay at the game time of loading.
        this.worldLoadTick = level.getGameTime();
    }

    /**
     * Let each registered tube check whether its activity has expired
     */
    private void checkActivityExpiry() {
        // Tubes without a loaded tube block entity are skipped.
        for (BlockPos pos : tubeToNetwork.keySet()) {
            if (level.getBlockEntity(pos) instanceof TubeBlockEntity tube) {
                tube.checkActivityExpiry();
            }
        }
    }

}
