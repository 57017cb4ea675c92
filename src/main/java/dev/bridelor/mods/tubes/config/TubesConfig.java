/*
 * Reads every common config value through readConfig, which returns a fixed fallback when the read
 * throws, such as when a value is requested before the config has loaded. Each fallback literal
 * matches the default declared in TubesCommonConfig, so early callers get default behavior instead
 * of an exception. Changing a default there means changing the matching literal here.
 */
package dev.bridelor.mods.tubes.config;

import java.util.function.Supplier;

/**
 * Convenience accessor for the Tubes mod configuration
 */
public class TubesConfig {

    /**
     * A constant with no config entry behind it, so it cannot be changed through any config file.
     */
    public static final int DEFAULT_PRIORITY = 50;

    public static boolean isDebugLoggingEnabled() {
        // Read fresh on each call, so the gate in TubesLogger follows live config changes.
        return readConfig(TubesCommonConfig.ENABLE_DEBUG_LOGGING::get, false);
    }

    public static int getDefaultTransferInterval() {
        return readConfig(TubesCommonConfig.DEFAULT_TRANSFER_INTERVAL::get, 20);
    }

    public static boolean shouldDropUpgradesOnDisconnect() {
        return readConfig(TubesCommonConfig.DROP_UPGRADES_ON_DISCONNECT::get, true);
    }

    public static int getTicksPerSegment() {
        return readConfig(TubesCommonConfig.TICKS_PER_SEGMENT::get, 20);
    }

    public static int getItemDefaultRate() {
        return readConfig(TubesCommonConfig.ITEM_DEFAULT_RATE::get, 4);
    }

    public static int getItemMaxStackUpgrades() {
        return readConfig(TubesCommonConfig.ITEM_MAX_STACK_UPGRADES::get, 4);
    }

    public static int getItemMaxSpeedUpgrades() {
        return readConfig(TubesCommonConfig.ITEM_MAX_SPEED_UPGRADES::get, 4);
    }

    public static int getFluidDefaultRate() {
        return readConfig(TubesCommonConfig.FLUID_DEFAULT_RATE::get, 1000);
    }

    public static int getFluidMaxStackUpgrades() {
        return readConfig(TubesCommonConfig.FLUID_MAX_STACK_UPGRADES::get, 16);
    }

    public static int getFluidMaxSpeedUpgrades() {
        return readConfig(TubesCommonConfig.FLUID_MAX_SPEED_UPGRADES::get, 4);
    }

    public static int getEnergyDefaultRate() {
        return readConfig(TubesCommonConfig.ENERGY_DEFAULT_RATE::get, 1000);
    }

    public static int getEnergyMaxStackUpgrades() {
        return readConfig(TubesCommonConfig.ENERGY_MAX_STACK_UPGRADES::get, 16);
    }

    public static int getEnergyMaxSpeedUpgrades() {
        return readConfig(TubesCommonConfig.ENERGY_MAX_SPEED_UPGRADES::get, 4);
    }

    /**
     * Any Exception thrown by the supplier, not only the not-yet-loaded case, silently gives the
     * fallback; Errors still propagate. For example, getFluidDefaultRate() before loading returns
     * 1000.
     */
    private static <T> T readConfig(Supplier<T> supplier, T fallback) {
        try {
            return supplier.get();
        } catch (Exception e) {
            return fallback;
        }
    }
}
