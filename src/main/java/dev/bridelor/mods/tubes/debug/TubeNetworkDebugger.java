package dev.bridelor.mods.tubes.debug;

import dev.bridelor.mods.tubes.config.TubesLogger;
import dev.bridelor.mods.tubes.network.TubeNetwork;
import dev.bridelor.mods.tubes.network.TubesNetworkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debug utilities for inspecting tube network state.
 * Provides information about network structure and routing.
 */
public class TubeNetworkDebugger {
    private static final Logger LOGGER = LoggerFactory.getLogger(TubeNetworkDebugger.class);

    private final ServerLevel level;
    private final TubesNetworkManager manager;

    public TubeNetworkDebugger(ServerLevel level) {
        this.level = level;
        // The manager is looked up once, so this debugger stays tied to the level it was built
        // with.
        this.manager = TubesNetworkManager.get(level);
    }

    /**
     * Capture snapshot of all connected networks for inspection.
     */
    public List<NetworkSnapshot> captureAllNetworks() {
        long startTime = System.nanoTime();
        List<NetworkSnapshot> snapshots = new ArrayList<>();
        // The id is only the position in the manager's iteration order. The same network can get a
        // different id in a later capture.
        int networkId = 0;

        for (TubeNetwork network : manager.getNetworks()) {
            NetworkSnapshot snapshot = captureNetwork(network, networkId++);
            snapshots.add(snapshot);
        }

        long duration = System.nanoTime() - startTime;
        TubesLogger.debug(LOGGER, "Captured {} network snapshots in {} μs",
            snapshots.size(), duration / 1000);

        return snapshots;
    }

    /**
     * Capture detailed snapshot of a single network.
     */
    private NetworkSnapshot captureNetwork(TubeNetwork network, int networkId) {
        Set<BlockPos> tubes = network.getTubes();
        Set<BlockPos> endpoints = network.getEndpoints();
        // Read before the route lookups below, which rebuild the route cache and clear the flag.
        boolean dirty = network.isDirty();

        // Capture all cached routes for inspection
        Map<BlockPos, List<BlockPos>> routes = new HashMap<>();
        // Looks up a route for every ordered pair of distinct endpoints. For example, 10 endpoints
        // means 90 getRoute calls per network on every capture.
        for (BlockPos source : endpoints) {
            for (BlockPos dest : endpoints) {
                if (!source.equals(dest)) {
                    addRoute(routes, network, source, dest);
                }
            }
        }

        return new NetworkSnapshot(
            networkId,
            tubes,
            endpoints,
            routes,
            network.isActive(),
            dirty,
            network.getCachedRouteCount(),
            network.hasUnloadedChunks(level)
        );
    }

    /**
     * Get list of idle networks (inactive or no endpoints).
     */
    public List<NetworkSnapshot> getIdleNetworks() {
        // Each of these getters runs a full capture again, including all route lookups.
        // generateReport captures once and filters that one list instead.
        return captureAllNetworks().stream()
            .filter(NetworkSnapshot::isIdle)
            .toList();
    }

    /**
     * Get list of networks with bottleneck conditions.
     * (Heuristic-based: fewer cached routes than half the possible endpoint pairs).
     */
    public List<NetworkSnapshot> getBottleneckNetworks() {
        return captureAllNetworks().stream()
            .filter(NetworkSnapshot::hasBottleneck)
            .toList();
    }

    /**
     * Get list of networks with unloaded chunks (paused transfers).
     */
    public List<NetworkSnapshot> getUnloadedChunkNetworks() {
        return captureAllNetworks().stream()
            .filter(NetworkSnapshot::hasUnloadedChunks)
            .toList();
    }

    /**
     * Get list of networks marked as dirty.
     */
    public List<NetworkSnapshot> getDirtyNetworks() {
        return captureAllNetworks().stream()
            .filter(NetworkSnapshot::isDirty)
            .toList();
    }

    /**
     * Generate comprehensive debug report with all findings.
     */
    public DebugReport generateReport() {
        long startTime = System.nanoTime();

        List<NetworkSnapshot> all = captureAllNetworks();
        List<NetworkSnapshot> idle = all.stream().filter(NetworkSnapshot::isIdle).toList();
        List<NetworkSnapshot> bottleneck = all.stream().filter(NetworkSnapshot::hasBottleneck).toList();
        List<NetworkSnapshot> unloaded = all.stream().filter(NetworkSnapshot::hasUnloadedChunks).toList();
        List<NetworkSnapshot> dirty = all.stream().filter(NetworkSnapshot::isDirty).toList();

        // These totals sum over every network, idle ones included.
        int totalTubes = all.stream().mapToInt(NetworkSnapshot::getTubeCount).sum();
        int totalEndpoints = all.stream().mapToInt(NetworkSnapshot::getEndpointCount).sum();
        int totalRoutes = all.stream().mapToInt(NetworkSnapshot::getCachedRouteCount).sum();

        long duration = System.nanoTime() - startTime;

        return new DebugReport(
            all,
            idle,
            bottleneck,
            unloaded,
            dirty,
            totalTubes,
            totalEndpoints,
            totalRoutes,
            manager.isFullyInitialized(),
            manager.getTicksSinceLoad(),
            duration / 1000000
        );
    }

    private static void addRoute(Map<BlockPos, List<BlockPos>> routes,
                                TubeNetwork network,
                                BlockPos source,
                                BlockPos dest) {
        List<BlockPos> route = network.getRoute(source, dest);
        // A null or empty route counts as no route and is left out of the map.
        if (route != null && !route.isEmpty()) {
            routes.put(dest, route);
        }
    }
}
