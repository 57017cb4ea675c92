/*
 * Holds one moment's view of every tube network: the full snapshot list, four filtered sublists,
 * summed counts and the manager's status. format renders these as a plain-text block of status,
 * summary and totals. It adds warnings only when the bottleneck or unloaded-chunk list is
 * non-empty. TubeNetworkDebugger builds each sublist by filtering allNetworks, so one snapshot can
 * sit in several lists at once.
 */
package dev.bridelor.mods.tubes.debug;

import java.util.List;

/**
 * Comprehensive debug report for tube networks.
 * Contains all information needed for manual inspection and debugging.
 */
public record DebugReport(
        List<NetworkSnapshot> allNetworks,
        List<NetworkSnapshot> idleNetworks,
        List<NetworkSnapshot> bottleneckNetworks,
        List<NetworkSnapshot> unloadedChunkNetworks,
        List<NetworkSnapshot> dirtyNetworks,
        int totalTubes,
        int totalEndpoints,
        int totalRoutes,
        boolean managerInitialized,
        long ticksSinceLoad,
        long reportGenerationTimeMs
) {
    /**
     * Format the report as a human-readable string.
     */
    public String format() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== Tubes Network Debug Report ===\n\n");

        sb.append("System Status:\n");
        sb.append("  Manager Initialized: ").append(yesNo(managerInitialized)).append("\n");
        sb.append("  Ticks Since Load: ").append(ticksSinceLoad).append("\n");
        // Whole milliseconds, so a report that took under one millisecond prints 0 ms.
        sb.append("  Report Generation Time: ").append(reportGenerationTimeMs).append(" ms\n\n");

        sb.append("Network Summary:\n");
        sb.append("  Total Networks: ").append(allNetworks.size()).append("\n");
        // Active here means not idle. A network flagged active but with no endpoints counts as
        // idle, so it is left out of this count.
        sb.append("  Active Networks: ").append(getActiveNetworkCount()).append("\n");
        sb.append("  Idle Networks: ").append(idleNetworks.size()).append("\n");
        sb.append("  Dirty Networks: ").append(dirtyNetworks.size()).append("\n");
        sb.append("  Paused (Unloaded Chunks): ").append(unloadedChunkNetworks.size()).append("\n");
        sb.append("  Networks with Bottlenecks: ").append(bottleneckNetworks.size()).append("\n\n");

        sb.append("Totals:\n");
        sb.append("  Total Tubes: ").append(totalTubes).append("\n");
        sb.append("  Total Endpoints: ").append(totalEndpoints).append("\n");
        sb.append("  Total Cached Routes: ").append(totalRoutes).append("\n\n");

        // Warnings
        if (!bottleneckNetworks.isEmpty() || !unloadedChunkNetworks.isEmpty()) {
            // The header is printed once if either list is non-empty, and each check below then
            // adds its own line.
            sb.append("\u26a0 WARNINGS:\n");
        }
        if (!bottleneckNetworks.isEmpty()) {
            sb.append("  ").append(bottleneckNetworks.size()).append(" network(s) may have bottlenecks\n");
        }

        if (!unloadedChunkNetworks.isEmpty()) {
            sb.append("  ").append(unloadedChunkNetworks.size()).append(" network(s) affected by unloaded chunks\n");
        }

        return sb.toString();
    }

    private int getActiveNetworkCount() {
        // Example: 10 networks with 3 idle gives 7. This relies on idleNetworks being drawn from
        // allNetworks, or the difference stops meaning anything.
        return allNetworks.size() - idleNetworks.size();
    }

    private static String yesNo(boolean value) {
        return value ? "Yes" : "No";
    }
}
