/*
 * Collects timing for one rebuild pass: startRebuild stamps the start and clears the totals,
 * recordNetwork adds each network's flood-fill time in nanoseconds, and logSummary reports the
 * totals in milliseconds and the average in microseconds.
 */
package dev.bridelor.mods.tubes.network;

import dev.bridelor.mods.tubes.config.TubesLogger;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;

public class NetworkRebuildMetrics
{
    private long totalStartTime;
    private long totalFloodFillTime;
    private int networkCount;

    public void startRebuild()
    {
        this.totalStartTime = System.nanoTime();
        this.totalFloodFillTime = 0;
        this.networkCount = 0;
    }

    public void recordNetwork(long floodFillTime)
    {
        this.totalFloodFillTime += floodFillTime;
        this.networkCount++;
    }

    public void logSummary(Logger logger, Identifier dimension, int totalNetworks)
    {
        long totalDuration = System.nanoTime() - this.totalStartTime;
        // With 3 networks totalling 6,000,000 ns the average is 2,000,000 ns, so 2000 μs; with no
        // networks the division is skipped and 0 is logged.
        long avgFloodFillTime = this.networkCount > 0 ? (this.totalFloodFillTime / this.networkCount / 1000) : 0;

        logger.info("Rebuilt {} networks in dimension {} - Total: {} ms, Flood-fill: {} ms ({} μs avg per network)",
            totalNetworks,
            dimension,
            totalDuration / 1_000_000,
            this.totalFloodFillTime / 1_000_000,
            avgFloodFillTime);
    }

    public void logNetwork(Logger logger, int networkId, int tubeCount, long floodFillDuration)
    {
        // The duration is converted from nanoseconds to microseconds by integer division, so 1999
        // ns logs as 1 μs.
        TubesLogger.debug(logger, "Network #{} built with {} tubes in {} μs",
            networkId, tubeCount, floodFillDuration / 1000);
    }
}
