/*
 * Per-upgrade-type map of UpgradeSpec that TransferType queries for max tiers, with EMPTY standing
 * in for any type that is absent.
 */
package dev.bridelor.mods.tubes.api.transfer;

import dev.bridelor.mods.tubes.upgrade.UpgradeType;

import java.util.EnumMap;

/**
 * Per-type upgrade capabilities. Explicit, reflection-free.
 */
public final class UpgradeCapabilities {
    private final EnumMap<UpgradeType, UpgradeSpec> specs;

    public UpgradeCapabilities(EnumMap<UpgradeType, UpgradeSpec> specs) {
        // The map is copied, so later changes to the caller's map do not change these
        // capabilities.
        this.specs = new EnumMap<>(specs);
    }

    public UpgradeSpec get(UpgradeType type) {
        // A missing type yields EMPTY (0, 0), so callers such as supportsUpgrades never get null
        // and see no support.
        return specs.getOrDefault(type, UpgradeSpec.EMPTY);
    }
}
