/*
 * Holds per-upgrade-type tier limits and builds capability sets from configured maxima.
 * getPhysicalMaxTier reads a fixed table filled once in the static initializer, while
 * buildCapabilities wraps limits the caller supplies into UpgradeSpec entries keyed by type.
 */
package dev.bridelor.mods.tubes.upgrade;

import dev.bridelor.mods.tubes.api.transfer.UpgradeCapabilities;
import dev.bridelor.mods.tubes.api.transfer.UpgradeSpec;

import java.util.EnumMap;
import java.util.Map;

/**
 * Default tier caps for physical tube upgrades.
 */
public final class UpgradeDefaults {
    private static final Map<UpgradeType, Integer> PHYSICAL_MAX_TIERS = new EnumMap<>(UpgradeType.class);

    static {
        PHYSICAL_MAX_TIERS.put(UpgradeType.SPEED, 4);
        PHYSICAL_MAX_TIERS.put(UpgradeType.STACK, 64);
        PHYSICAL_MAX_TIERS.put(UpgradeType.FILTER, 1);
    }

    private UpgradeDefaults() {
    }

    /** Returns the physical maximum tier for the given upgrade type, or 1 if none is registered. */
    public static int getPhysicalMaxTier(UpgradeType type) {
        // Every current constant is in the table, so the fallback of 1 is reached only for null or
        // a constant without an entry.
        return PHYSICAL_MAX_TIERS.getOrDefault(type, 1);
    }

    public static UpgradeCapabilities buildCapabilities(int speedMax, int stackMax, int filterMaxExtraction, int filterMaxInsertion) {
        EnumMap<UpgradeType, UpgradeSpec> map = new EnumMap<>(UpgradeType.class);
        map.put(UpgradeType.SPEED, new UpgradeSpec(speedMax, 0));
        map.put(UpgradeType.STACK, new UpgradeSpec(stackMax, 0));
        // Only FILTER fills both UpgradeSpec arguments, while SPEED and STACK pass 0 as the
        // second.
        map.put(UpgradeType.FILTER, new UpgradeSpec(filterMaxExtraction, filterMaxInsertion));
        return new UpgradeCapabilities(map);
    }
}
