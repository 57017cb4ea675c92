package dev.bridelor.mods.tubes.network.transfer;

import dev.bridelor.mods.tubes.network.TubeNetwork;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Handles destination selection based on priority, fair-share, and distance.
 */
public class PriorityRouter {

    /**
     * Selects the best destinations for a transfer, ordered by preference.
     *
     * @param source              The source endpoint
     * @param availableDestinations All available destination endpoints
     * @param currentTick         Current game tick (for fair-share calculation)
     * @param bestRoutes          Pre-calculated shortest paths from source to all endpoints
     * @return List of destinations in order of preference
     */
    public List<EndpointConfig> selectDestinations(
            EndpointConfig source,
            Collection<EndpointConfig> availableDestinations,
            long currentTick,
            Map<BlockPos, TubeNetwork.EndpointRoute> bestRoutes) {

        // Filter to only valid destinations
        List<EndpointConfig> candidates = new ArrayList<>();
        // The source's own position is skipped even when the collection contains it, and endpoints
        // that cannot pull are dropped. An empty result means there is nowhere to send.
        for (EndpointConfig dest : availableDestinations) {
            // Never target the source position itself
            if (dest.getPosition().equals(source.getPosition())) continue;

            // Destination must be able to pull (simplified check - just IO capability)
            if (!dest.canPull()) continue;

            candidates.add(dest);
        }

        // Sort by: priority (desc) -> fair-share -> transfer count -> distance -> position (asc for stability)
        candidates.sort((a, b) -> compareCandidates(a, b, currentTick, source.getPosition(), bestRoutes));

        // The list also holds destinations with no cached route; they sort last among otherwise
        // equal candidates but are not removed.
        return candidates;
    }

    /**
     * Comparison function for candidate destinations.
     * Returns negative if a is better than b, positive if b is better than a.
     * BlockPos comparison is used as deterministic tie-breaker to ensure consistent ordering.
     */
    private int compareCandidates(
            EndpointConfig a,
            EndpointConfig b,
            long currentTick,
            BlockPos sourcePos,
            Map<BlockPos, TubeNetwork.EndpointRoute> bestRoutes) {

        // 1. Higher priority is better (negative = a before b)
        int priorityCompare = Integer.compare(b.getPriority(), a.getPriority());
        // Reversed arguments give descending order, so priority 5 sorts before priority 2.
        if (priorityCompare != 0) return priorityCompare;

        // 2. Fair-share: longest time since last push wins
        long aTicksSince = a.getTicksSinceLastTransfer(currentTick);
        long bTicksSince = b.getTicksSinceLastTransfer(currentTick);
        // Comparing b before a puts the endpoint idle longest first; 100 ticks since its last
        // transfer beats 40.
        int fairShareCompare = Long.compare(bTicksSince, aTicksSince);  // Higher is better
        if (fairShareCompare != 0) return fairShareCompare;

        // 3. Fewer transfers received wins
        int countCompare = Integer.compare(a.getTransferCount(), b.getTransferCount());
        if (countCompare != 0) return countCompare;

        // 4. Shorter path wins (uses cached routes)
        // Handle null routes: treat null as Integer.MAX_VALUE (worst distance)
        TubeNetwork.EndpointRoute routeA = bestRoutes.get(a.getPosition());
        TubeNetwork.EndpointRoute routeB = bestRoutes.get(b.getPosition());
        // A destination missing from bestRoutes counts as the longest possible path. Two missing
        // ones compare equal and fall through to the next rule.
        int distanceA = routeA != null ? routeA.route().size() : Integer.MAX_VALUE;
        int distanceB = routeB != null ? routeB.route().size() : Integer.MAX_VALUE;
        int pathCompare = Integer.compare(distanceA, distanceB);
        if (pathCompare != 0) return pathCompare;

        // 5. Euclidean distance as tie-breaker for same-length paths
        double euclideanA = sourcePos.distSqr(a.getPosition());
        double euclideanB = sourcePos.distSqr(b.getPosition());
        int euclideanCompare = Double.compare(euclideanA, euclideanB);
        if (euclideanCompare != 0) return euclideanCompare;

        // 6. Deterministic tie-breaker: compare by BlockPos (x, then y, then z)
        // This ensures consistent ordering when all other criteria are equal
        return comparePositions(a.getPosition(), b.getPosition());
    }

    /**
     * Compares two positions deterministically (x, then y, then z).
     */
    private int comparePositions(BlockPos a, BlockPos b) {
        // Ascending x, then y, then z gives distinct positions a fixed order, so the result does
        // not depend on the iteration order of the input collection.
        int x = Integer.compare(a.getX(), b.getX());
        if (x != 0) return x;
        int y = Integer.compare(a.getY(), b.getY());
        if (y != 0) return y;
        return Integer.compare(a.getZ(), b.getZ());
    }
}
