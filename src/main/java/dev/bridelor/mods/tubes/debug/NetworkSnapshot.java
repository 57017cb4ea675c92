/*
 * Freezes one network's counts and flags at capture time, so reports can filter and sum them
 * without touching the live network. Only the sizes of the tube and endpoint sets are kept. isIdle
 * and hasBottleneck derive their answers purely from those stored values.
 */
package dev.bridelor.mods.tubes.debug;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Represents a snapshot of a single network's state for debugging.
 */
public class NetworkSnapshot {
    private final int networkId;
    private final boolean active;
    private final boolean dirty;
    private final int cachedRouteCount;
    private final int tubeCount;
    private final int endpointCount;
    private final boolean hasUnloadedChunks;

    public NetworkSnapshot(int networkId, Set<BlockPos> tubes, Set<BlockPos> endpoints,
                          Map<BlockPos, List<BlockPos>> routes, boolean active, boolean dirty,
                          int cachedRouteCount, boolean hasUnloadedChunks) {
        this.networkId = networkId;
        this.active = active;
        this.dirty = dirty;
        this.cachedRouteCount = cachedRouteCount;
        this.hasUnloadedChunks = hasUnloadedChunks;
        // The sets are read only for their sizes, so later changes to them do not alter this
        // snapshot.
        this.tubeCount = tubes.size();
        this.endpointCount = endpoints.size();
    }

    public int getNetworkId() { return networkId; }
    public boolean isDirty() { return dirty; }
    public int getCachedRouteCount() { return cachedRouteCount; }
    public int getTubeCount() { return tubeCount; }
    public int getEndpointCount() { return endpointCount; }
    public boolean hasUnloadedChunks() { return hasUnloadedChunks; }

    public boolean isIdle() {
        // Idle when inactive, or when active but with no endpoints to route between.
        return !active || endpointCount == 0;
    }

    public boolean hasBottleneck() {
        if (endpointCount < 3) return false; // Bottlenecks less likely with few nodes
        // Example: 4 endpoints give 4*3 = 12 ordered pairs, so the network is flagged when fewer
        // than 6 routes are cached. With 3 endpoints the threshold is 3. N*(N-1) is always even,
        // so halving it is exact.
        int expectedRoutes = endpointCount * (endpointCount - 1); // N * (N-1) for bidirectional
        return cachedRouteCount < expectedRoutes / 2;
    }
}
