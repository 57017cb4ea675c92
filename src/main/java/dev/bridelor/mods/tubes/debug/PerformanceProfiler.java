/*
 * Collects named timing and counter metrics, shared across the whole process while profiling is
 * on, and logs them as tables on request. startSection and endSection time nested sections on each
 * thread through a thread-local stack. Each finished duration is folded into a shared ProfileEntry
 * keyed by name, while recordCount stores values under a "count:" key. generateReport splits
 * entries into timing, allocation and counter groups by key prefix, orders each group by its total
 * descending and logs one row per entry. start wipes earlier data, but stop only halts collection,
 * so the last session can still be reported.
 */
package dev.bridelor.mods.tubes.debug;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performance profiling utilities for identifying bottlenecks.
 * Tracks timing and count metrics for critical code paths.
 */
public class PerformanceProfiler {
    private static final Logger LOGGER = LoggerFactory.getLogger(PerformanceProfiler.class);

    /**
     * volatile so that a start or stop on one thread is seen by profiling calls on other threads
     * without locking.
     */
    private static volatile boolean enabled = false;
    /**
     * Shared by all threads. ConcurrentHashMap's computeIfAbsent creates at most one entry per
     * key, and ProfileEntry's synchronized methods guard the totals inside it.
     */
    private static final Map<String, ProfileEntry> metrics = new ConcurrentHashMap<>();
    /**
     * Each thread gets its own stack, so sections opened on different threads never mix. Nesting
     * works because endSection always pops the newest open section.
     */
    private static final ThreadLocal<Deque<ProfileSection>> sectionStack =
        ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Start performance profiling session.
     */
    public static void start() {
        enabled = true;
        // Starting again discards the previous session's results.
        metrics.clear();
        LOGGER.info("Performance profiling started");
    }

    /**
     * Stop performance profiling session.
     */
    public static void stop() {
        // Collected metrics are kept, so generateReport can still print them after stopping.
        enabled = false;
        LOGGER.info("Performance profiling stopped");
    }

    /**
     * Start timing a section of code.
     * Must be paired with endSection() call.
     *
     * @param name Section identifier
     */
    public static void startSection(String name) {
        // When disabled, this returns before touching the stack, costing only one flag read.
        if (!enabled) return;

        Deque<ProfileSection> stack = sectionStack.get();
        stack.push(new ProfileSection(name, System.nanoTime()));
    }

    /**
     * End timing a section of code.
     * Must be called in LIFO order (reverse of startSection).
     *
     * @param name Section identifier (must match startSection)
     */
    public static void endSection(String name) {
        if (!enabled) return;

        Deque<ProfileSection> stack = sectionStack.get();
        // An end with nothing open is logged and otherwise ignored.
        if (stack.isEmpty()) {
            LOGGER.warn("endSection('{}') called without matching startSection", name);
            return;
        }

        ProfileSection section = stack.pop();
        // On a mismatch the popped section is already gone and no time is recorded. Example: start
        // A, start B, end A pops B, warns, and leaves A open.
        if (!section.name.equals(name)) {
            LOGGER.warn("endSection('{}') does not match startSection('{}')", name, section.name);
            return;
        }

        // The key is the bare name with no prefix, so categorizeEntry places it in the timing
        // group.
        long duration = System.nanoTime() - section.startTime;
        metrics.computeIfAbsent(name, k -> new ProfileEntry(name)).recordSample(duration);
    }

    /**
     * Record a count metric (non-time, non-memory).
     * For tracking frequency of events.
     *
     * @param name Metric name
     * @param count Count value
     */
    public static void recordCount(String name, long count) {
        if (!enabled) return;
        // Storing counts under "count:" plus the name keeps them apart from a timing section with
        // the same name.
        recordCount("count:", name, count);
    }

    /**
     * Generate a formatted profiling report.
     */
    public static void generateReport() {
        // metrics is empty after start or clear until something is recorded. This method ignores
        // enabled, so it also works after stop.
        if (metrics.isEmpty()) {
            LOGGER.info("No profiling data collected. Start profiling first with /tubes profile start");
            return;
        }

        LOGGER.info("========================================");
        LOGGER.info("TUBES PERFORMANCE PROFILING REPORT");
        LOGGER.info("========================================");

        // Organize metrics by prefix
        List<ProfileEntry> timingEntries = new ArrayList<>();
        List<ProfileEntry> allocationEntries = new ArrayList<>();
        List<ProfileEntry> countEntries = new ArrayList<>();

        for (ProfileEntry entry : metrics.values()) {
            // Each entry lands in exactly one group, chosen by its key prefix.
            categorizeEntry(entry, timingEntries, allocationEntries, countEntries);
        }

        // Print timing section
        if (!timingEntries.isEmpty()) {
            LOGGER.info("");
            LOGGER.info("TIMING SECTIONS:");
            LOGGER.info("Name                              | Calls      | Total (ms) | Avg (μs)  | Min (μs)  | Max (μs)");
            LOGGER.info("----------------------------------|------------|------------|-----------|-----------|----------");

            // Comparing b before a sorts by largest total time first.
            timingEntries.sort((a, b) -> Double.compare(b.getTotalTimeMs(), a.getTotalTimeMs()));
            for (ProfileEntry entry : timingEntries) {
                // Times are stored in nanoseconds and shown in milliseconds for the total and
                // microseconds for the rest. Example: 3 samples totalling 4,500,000 ns print 4.50
                // ms total and 1500.00 μs average.
                LOGGER.info(String.format("%-32s | %10d | %10.2f | %9.2f | %9.2f | %9.2f",
                    entry.name,
                    entry.sampleCount,
                    entry.getTotalTimeMs(),
                    entry.getAverageTimeMicros(),
                    entry.getMinTimeMicros(),
                    entry.getMaxTimeMicros()));
            }
        }

        // Print allocation section
        if (!allocationEntries.isEmpty()) {
            LOGGER.info("");
            LOGGER.info("MEMORY ALLOCATIONS:");
            LOGGER.info("Category                          | Allocations | Total (KB) | Avg (bytes)");
            LOGGER.info("----------------------------------|-------------|------------|------------");

            allocationEntries.sort((a, b) -> Long.compare(b.getTotalBytes(), a.getTotalBytes()));
            for (ProfileEntry entry : allocationEntries) {
                String name = stripPrefix(entry.name, "alloc:");
                LOGGER.info(String.format("%-32s | %11d | %10.2f | %11.2f",
                    name,
                    entry.sampleCount,
                    entry.getTotalBytes() / 1024.0,
                    entry.getAverageBytes()));
            }
        }

        // Print count section
        if (!countEntries.isEmpty()) {
            LOGGER.info("");
            LOGGER.info("COUNTERS:");
            LOGGER.info("Name                              | Total      | Avg");
            LOGGER.info("----------------------------------|------------|------------");

            countEntries.sort((a, b) -> Long.compare(b.getTotalCount(), a.getTotalCount()));
            for (ProfileEntry entry : countEntries) {
                String name = stripPrefix(entry.name, "count:");
                // The average is total count per recordCount call: recording 5 and then 7 prints a
                // total of 12 and an average of 6.00.
                LOGGER.info(String.format("%-32s | %10d | %11.2f",
                    name,
                    entry.getTotalCount(),
                    entry.getAverageCount()));
            }
        }

        LOGGER.info("========================================");
    }

    private static void recordCount(String prefix, String name, long count) {
        String key = prefix + name;
        // ProfileEntry::new receives the full prefixed key as the entry name, which
        // categorizeEntry later reads.
        metrics.computeIfAbsent(key, ProfileEntry::new).recordCount(count);
    }

    private static void categorizeEntry(ProfileEntry entry,
                                        List<ProfileEntry> timingEntries,
                                        List<ProfileEntry> allocationEntries,
                                        List<ProfileEntry> countEntries) {
        if (entry.name.startsWith("alloc:")) {
            allocationEntries.add(entry);
        } else if (entry.name.startsWith("count:")) {
            countEntries.add(entry);
        } else {
            // Any key without a known prefix is treated as a timing section.
            timingEntries.add(entry);
        }
    }

    private static String stripPrefix(String value, String prefix) {
        // A value that lacks the prefix comes back unchanged.
        return value.startsWith(prefix) ? value.substring(prefix.length()) : value;
    }

    /**
     * Clear all profiling data without generating a report.
     */
    public static void clear() {
        // Unlike start, this leaves enabled untouched, so a running session keeps collecting into
        // the emptied map.
        metrics.clear();
        LOGGER.info("Profiling data cleared");
    }

    /**
     * Represents a timing section in progress.
     */
    private static class ProfileSection {
        final String name;
        /**
         * A System.nanoTime reading, meaningful only when subtracted from a later nanoTime
         * reading.
         */
        final long startTime;

        ProfileSection(String name, long startTime) {
            this.name = name;
            this.startTime = startTime;
        }
    }

    /**
     * Accumulates timing and allocation data for a single profiling point.
     */
    private static class ProfileEntry {
        final String name;
        /**
         * One entry serves whichever kind of metric its key selects, with sampleCount shared by
         * all kinds, and the fields for the other kinds stay at their initial values.
         */
        long sampleCount = 0;
        long totalTimeNanos = 0;
        /**
         * Starting at Long.MAX_VALUE makes the first sample always the minimum, and
         * getMinTimeMicros reports an untouched value as 0.
         */
        long minTimeNanos = Long.MAX_VALUE;
        long maxTimeNanos = 0;
        long totalBytes = 0;
        long totalCount = 0;

        ProfileEntry(String name) {
            this.name = name;
        }

        /**
         * synchronized because several threads may end sections with the same name and update one
         * entry at once.
         */
        synchronized void recordSample(long durationNanos) {
            sampleCount++;
            totalTimeNanos += durationNanos;
            minTimeNanos = Math.min(minTimeNanos, durationNanos);
            maxTimeNanos = Math.max(maxTimeNanos, durationNanos);
        }

        synchronized void recordAllocation(long bytes) {
            sampleCount++;
            totalBytes += bytes;
        }

        synchronized void recordCount(long count) {
            sampleCount++;
            totalCount += count;
        }

        double getTotalTimeMs() {
            return totalTimeNanos / 1_000_000.0;
        }

        double getAverageTimeMicros() {
            // Returns 0 for an entry with no samples instead of dividing by zero.
            return sampleCount > 0 ? (double) totalTimeNanos / sampleCount / 1000.0 : 0;
        }

        double getMinTimeMicros() {
            return minTimeNanos != Long.MAX_VALUE ? minTimeNanos / 1000.0 : 0;
        }

        double getMaxTimeMicros() {
            return maxTimeNanos / 1000.0;
        }

        long getTotalBytes() {
            return totalBytes;
        }

        double getAverageBytes() {
            return sampleCount > 0 ? (double) totalBytes / sampleCount : 0;
        }

        long getTotalCount() {
            return totalCount;
        }

        double getAverageCount() {
            return sampleCount > 0 ? (double) totalCount / sampleCount : 0;
        }
    }
}
