package dev.bridelor.mods.tubes.upgrade;

import dev.bridelor.mods.tubes.config.TubesLogger;
import dev.bridelor.mods.tubes.util.NbtCompat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for tube upgrades, keyed by tube position.
 */
public class TubeUpgradeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(TubeUpgradeManager.class);
    
    /** Map of tube positions to their upgrades */
    private final Map<BlockPos, TubeUpgrades> upgradesByPosition;
    
    public TubeUpgradeManager() {
        this.upgradesByPosition = new HashMap<>();
    }
    
    /**
     * Get upgrades for a tube position.
     */
    public TubeUpgrades getUpgrades(BlockPos pos) {
        // An absent position yields a fresh empty instance that is not stored. Changes persist
        // only through setUpgrades.
        return upgradesByPosition.getOrDefault(pos, new TubeUpgrades(pos));
    }
    
    /**
     * Set upgrades for a tube. Removes the entry if all upgrades are removed.
     */
    public void setUpgrades(BlockPos pos, TubeUpgrades upgrades) {
        // An entry is dropped only when it has no upgrades and no owner. Team members alone do not
        // keep it.
        if (upgrades.getUpgrades().isEmpty() && upgrades.getOwner() == null) {
            // No upgrades or owner, remove the entry
            upgradesByPosition.remove(pos);
        } else {
            upgradesByPosition.put(pos, upgrades);
        }
    }
    
    /**
     * Remove upgrades for a tube.
     */
    public void removeUpgrades(BlockPos pos) {
        upgradesByPosition.remove(pos);
    }
    
    /**
     * Install an upgrade on a tube.
     */
    public void installUpgrade(BlockPos pos, UpgradeType type, int tier) {
        TubeUpgrades current = getUpgrades(pos);
        // Throws IllegalArgumentException for an out-of-range tier before the map is touched.
        TubeUpgrades updated = current.withUpgrade(type, tier);
        setUpgrades(pos, updated);
        
        TubesLogger.debug(LOGGER, "Installed {} upgrade tier {} at {}", type, tier, pos);
    }
    
    /**
     * Uninstall an upgrade from a tube.
     */
    public void uninstallUpgrade(BlockPos pos, UpgradeType type) {
        TubeUpgrades current = getUpgrades(pos);
        // Removing a type that is not installed changes nothing, except that an already-empty
        // entry gets pruned.
        TubeUpgrades updated = current.withoutUpgrade(type);
        setUpgrades(pos, updated);

        TubesLogger.debug(LOGGER, "Uninstalled {} upgrade at {}", type, pos);
    }

    /**
     * Get the actual transfer interval after applying speed upgrades.
     * @param pos The tube position
     * @param baseInterval The base transfer interval (in ticks)
     * @return The effective transfer interval after speed upgrades
     * @deprecated Use {@link #getEffectiveTransferInterval(int, int)} with a counted upgrade value instead.
     */
    @Deprecated
    public int getEffectiveTransferInterval(BlockPos pos, int baseInterval) {
        TubeUpgrades upgrades = getUpgrades(pos);
        int speedLevel = upgrades.getUpgradeTier(UpgradeType.SPEED);
        return getEffectiveTransferInterval(speedLevel, baseInterval);
    }

    /**
     * Get the actual transfer interval after applying speed upgrades.
     * @param speedUpgradeCount Number of speed upgrades
     * @param baseInterval The base transfer interval (in ticks)
     * @return The effective transfer interval after speed upgrades
     */
    public int getEffectiveTransferInterval(int speedUpgradeCount, int baseInterval) {
        // Zero or negative counts return the base unchanged, with no one-tick floor.
        if (speedUpgradeCount <= 0) {
            return baseInterval;
        }

        // Cap at hardcoded max (4 speed upgrades)
        int speedLevel = Math.min(speedUpgradeCount, 4);

        // Interval multiplier per speed level
        double multiplier = switch (speedLevel) {
            case 1 -> 0.75;
            case 2 -> 0.5;
            case 3 -> 0.25;
            case 4 -> 0.05;   // near instant
            default -> 1.0;   // Fallback (shouldn't happen)
        };

        // Round up and never go below one tick
        int effectiveInterval = (int) Math.ceil(baseInterval * multiplier);
        // With any speed upgrade the result is at least 1, even for a base of 0.
        return Math.max(1, effectiveInterval);
    }

    /**
     * Get the actual stack size after applying stack upgrades.
     * @param pos The tube position
     * @param baseStackSize The base stack size
     * @return The effective stack size after stack upgrades
     * @deprecated Use {@link #getEffectiveStackSize(int, int)} with a counted upgrade value instead.
     */
    @Deprecated
    public int getEffectiveStackSize(BlockPos pos, int baseStackSize) {
        TubeUpgrades upgrades = getUpgrades(pos);
        int stackLevel = upgrades.getUpgradeTier(UpgradeType.STACK);
        return getEffectiveStackSize(stackLevel, baseStackSize);
    }

    /**
     * Get the actual stack size after applying stack upgrades.
     * @param stackUpgradeCount Number of stack upgrades
     * @param baseStackSize The base stack size
     * @return The effective stack size after stack upgrades
     */
    public int getEffectiveStackSize(int stackUpgradeCount, int baseStackSize) {
        if (stackUpgradeCount <= 0) {
            return baseStackSize;
        }

        // Cap at 30 to avoid overflow
        int safeLevel = Math.min(stackUpgradeCount, 30);
        long multiplier = 1L << safeLevel; // 2^upgradeCount
        long result = baseStackSize * multiplier;

        return (int) Math.min(result, Integer.MAX_VALUE);
    }

    /**
     * Get all tubes with upgrades.
     */
    public Set<BlockPos> getAllUpgradedTubes() {
        // A read-only live view, so later installs and removals show through it.
        return Collections.unmodifiableSet(upgradesByPosition.keySet());
    }
    
    /**
     * Save all upgrades to NBT.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag upgradesList = new ListTag();
        
        for (var entry : upgradesByPosition.entrySet()) {
            CompoundTag upgradeTag = new CompoundTag();
            upgradeTag.put("pos", NbtCompat.writeBlockPos(entry.getKey()));
            upgradeTag.put("data", entry.getValue().save());
            upgradesList.add(upgradeTag);
        }
        
        tag.put("upgrades", upgradesList);
        // The count is written for reference. load rebuilds from the list and never reads it.
        tag.putInt("count", upgradesByPosition.size());
        return tag;
    }
    
    /**
     * Load all upgrades from NBT.
     */
    public void load(CompoundTag tag) {
        // Load replaces all existing entries rather than merging.
        upgradesByPosition.clear();

        ListTag upgradesList = tag.getListOrEmpty("upgrades");
        for (int i = 0; i < upgradesList.size(); i++) {
            // Non-compound entries, and entries missing pos or data, are skipped silently.
            CompoundTag upgradeTag = upgradesList.getCompound(i).orElse(null);
            if (upgradeTag != null) {
                BlockPos pos = NbtCompat.readBlockPos(upgradeTag, "pos").orElse(null);
                if (pos != null && upgradeTag.contains("data")) {
                    CompoundTag data = upgradeTag.getCompoundOrEmpty("data");
                    if (data != null) {
                        // Stored directly, without the empty-entry pruning in setUpgrades.
                        TubeUpgrades upgrades = TubeUpgrades.load(pos, data);
                        upgradesByPosition.put(pos, upgrades);
                    }
                }
            }
        }

        TubesLogger.debug(LOGGER, "Loaded {} tube upgrades from NBT", upgradesByPosition.size());
    }
}
