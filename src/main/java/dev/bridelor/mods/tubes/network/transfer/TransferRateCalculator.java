package dev.bridelor.mods.tubes.network.transfer;

import dev.bridelor.mods.tubes.api.transfer.TransferType;
import dev.bridelor.mods.tubes.upgrade.TubeUpgradeManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculates transfer rates and intervals based on upgrades and transfer type capabilities.
 */
public class TransferRateCalculator {
    private static final Logger LOGGER = LoggerFactory.getLogger(TransferRateCalculator.class);

    private final TubeUpgradeManager upgradeManager;

    public TransferRateCalculator(TubeUpgradeManager upgradeManager) {
        this.upgradeManager = upgradeManager;
    }

    /**
     * Gets the base transfer rate from a transfer type.
     * Safely handles exceptions thrown by the transfer type.
     *
     * @param type The transfer type
     * @return The default rate (minimum 1), or 1 if the type throws an exception
     */
    public int getBaseRate(TransferType<?> type) {
        try {
            return Math.max(1, type.getDefaultRate());
        } catch (Exception e) {
            LOGGER.warn("TransferType {} threw exception in getDefaultRate(), using fallback value 1",
                type.getRegistryName(), e);
            return 1;
        }
    }

    /**
     * Calculates the effective rate for a transfer, considering upgrades and type capabilities.
     * This is the main entry point for rate calculation.
     *
     * @param type The transfer type being used
     * @param stackUpgradeCount Number of stack upgrades on the endpoint
     * @param isExtracting True if calculating extraction rate, false for insertion
     * @return The effective rate in units per transfer
     */
    public int getEffectiveRate(TransferType<?> type, int stackUpgradeCount, boolean isExtracting) {
        int baseRate = getBaseRate(type);
        // Held as a long so the clamp below can cap it at Integer.MAX_VALUE before the cast.
        long rate = baseRate;

        // Apply stack upgrades if the type supports them
        if (type.supportsStackUpgrades(isExtracting) && upgradeManager != null && stackUpgradeCount > 0) {
            try {
                rate = upgradeManager.getEffectiveStackSize(stackUpgradeCount, baseRate);
            } catch (Exception e) {
                // A throwing upgrade manager falls back to the base rate rather than failing the
                // rate lookup.
                rate = baseRate;
            }
        }

        // Clamp to [1, Integer.MAX_VALUE]
        if (rate < 1) {
            rate = 1;
        }
        if (rate > Integer.MAX_VALUE) {
            rate = Integer.MAX_VALUE;
        }
        return (int) rate;
    }

    /**
     * Calculates the effective transfer interval, considering upgrades and type capabilities.
     *
     * @param type The transfer type being used
     * @param speedUpgradeCount Number of speed upgrades on the endpoint
     * @param baseInterval The base interval in ticks
     * @param isExtracting True if calculating extraction interval, false for insertion
     * @return The effective interval in ticks (minimum 1)
     */
    public int getEffectiveInterval(TransferType<?> type, int speedUpgradeCount, int baseInterval, boolean isExtracting) {
        // Upgrades apply under the same three conditions as for the rate, and a throwing manager
        // again falls back to the base interval.
        int interval = baseInterval;

        // Apply speed upgrades if the type supports them
        if (type.supportsSpeedUpgrades(isExtracting) && upgradeManager != null && speedUpgradeCount > 0) {
            try {
                interval = upgradeManager.getEffectiveTransferInterval(speedUpgradeCount, baseInterval);
            } catch (Exception e) {
                interval = baseInterval;
            }
        }

        // The interval is never below one tick. For example, a base interval of 0 or -5 becomes 1.
        return Math.max(1, interval);
    }

}
