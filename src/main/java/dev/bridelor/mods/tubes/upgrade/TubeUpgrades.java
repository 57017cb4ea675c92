/*
 * Holds the upgrades of one tube position, keyed by type with a tier each, along with an optional
 * owner UUID and a set of team member UUIDs. withUpgrade and withoutUpgrade return new instances
 * built through the private constructor, which copies the map and set, so an instance already
 * handed out never changes. save writes upgrades by enum constant name, the owner as a string and
 * team members under member_N keys. load reverses this, dropping unknown upgrade keys and strings
 * that do not parse as UUIDs.
 */
package dev.bridelor.mods.tubes.upgrade;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * Represents upgrades installed on a single tube.
 * Immutable; changes return a new instance.
 */
public class TubeUpgrades {
    private final BlockPos position;
    /**
     * A type absent from the map counts as tier 0, per getUpgradeTier.
     */
    private final Map<UpgradeType, Integer> upgrades;
    /**
     * TubeUpgradeManager.setUpgrades drops a position whose map is empty and whose owner is null.
     */
    @Nullable private final UUID owner; // For team system
    private final Set<UUID> teamMembers; // For team system
    
    public TubeUpgrades(BlockPos position) {
        this.position = position;
        this.upgrades = new EnumMap<>(UpgradeType.class);
        this.owner = null;
        this.teamMembers = new HashSet<>();
    }
    
    private TubeUpgrades(BlockPos position, Map<UpgradeType, Integer> upgrades, 
                        @Nullable UUID owner, Set<UUID> teamMembers) {
        this.position = position;
        // Copying into fresh collections keeps the new instance from sharing state with the
        // caller's or the previous instance's collections.
        this.upgrades = new EnumMap<>(upgrades);
        this.owner = owner;
        this.teamMembers = new HashSet<>(teamMembers);
    }
    
    /**
     * Create a new TubeUpgrades with an upgrade installed.
     */
    public TubeUpgrades withUpgrade(UpgradeType type, int tier) {
        // Tier 0 is rejected; removing an upgrade goes through withoutUpgrade. If the physical
        // maximum for a type were 4, tier 5 would throw.
        if (tier < 1 || tier > UpgradeDefaults.getPhysicalMaxTier(type)) {
            throw new IllegalArgumentException("Invalid tier " + tier + " for " + type);
        }
        
        Map<UpgradeType, Integer> newUpgrades = new EnumMap<>(upgrades);
        // put replaces any existing tier for the type instead of adding to it.
        newUpgrades.put(type, tier);
        return new TubeUpgrades(position, newUpgrades, owner, teamMembers);
    }
    
    /**
     * Create a new TubeUpgrades with an upgrade removed.
     */
    public TubeUpgrades withoutUpgrade(UpgradeType type) {
        Map<UpgradeType, Integer> newUpgrades = new EnumMap<>(upgrades);
        newUpgrades.remove(type);
        return new TubeUpgrades(position, newUpgrades, owner, teamMembers);
    }
    
    /**
     * Get the tier of a specific upgrade type (0 if not installed).
     */
    public int getUpgradeTier(UpgradeType type) {
        return upgrades.getOrDefault(type, 0);
    }
    
    /**
     * Get all installed upgrades.
     */
    public Map<UpgradeType, Integer> getUpgrades() {
        // A read-only view; callers cannot change this instance's map through it.
        return Collections.unmodifiableMap(upgrades);
    }
    
    /**
     * Get the owner of this tube (null if no owner).
     */
    @Nullable
    public UUID getOwner() {
        return owner;
    }
    
    /**
     * Save to NBT.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        
        // Save upgrades
        CompoundTag upgradesTag = new CompoundTag();
        for (var entry : upgrades.entrySet()) {
            // Keys are enum constant names, for example SPEED is stored as "SPEED", and load looks
            // up the same names.
            upgradesTag.putInt(entry.getKey().name(), entry.getValue());
        }
        tag.put("upgrades", upgradesTag);
        
        // Save owner
        if (owner != null) {
            tag.putString("owner", owner.toString());
        }
        
        // Save team members
        if (!teamMembers.isEmpty()) {
            CompoundTag teamTag = new CompoundTag();
            int index = 0;
            for (UUID member : teamMembers) {
                // Numbering follows HashSet iteration order, so indices can differ between saves;
                // load only checks the member_ prefix, so the order does not matter.
                teamTag.putString("member_" + index, member.toString());
                index++;
            }
            tag.put("team", teamTag);
        }
        
        return tag;
    }
    
    /**
     * Load from NBT.
     */
    public static TubeUpgrades load(BlockPos position, CompoundTag tag) {
        // A null tag gives an instance with no upgrades, no owner and no team.
        if (tag == null) {
            return new TubeUpgrades(position);
        }
        
        Map<UpgradeType, Integer> upgrades = new EnumMap<>(UpgradeType.class);
        UUID owner = null;
        Set<UUID> teamMembers = new HashSet<>();
        
        // Load upgrades
        if (tag.contains("upgrades")) {
            CompoundTag upgradesTag = tag.getCompoundOrEmpty("upgrades");
            if (upgradesTag != null) {
                // Only names of current UpgradeType constants are read; other keys in the compound
                // are dropped.
                for (UpgradeType type : UpgradeType.values()) {
                    if (upgradesTag.contains(type.name())) {
                        // Stored tiers are restored as they are, without the range check that
                        // withUpgrade applies.
                        upgrades.put(type, upgradesTag.getIntOr(type.name(), 0));
                    }
                }
            }
        }
        
        // Load owner
        if (tag.contains("owner")) {
            try {
                String s = tag.getStringOr("owner", null);
                if (s != null) {
                    // A malformed owner string makes parseUuid return empty, leaving the tube
                    // unowned.
                    owner = parseUuid(s).orElse(null);
                }
            } catch (Exception ignored) {
                // Invalid UUID, ignore
            }
        }
        
        // Load team members
        if (tag.contains("team")) {
            CompoundTag teamTag = tag.getCompoundOrEmpty("team");
            if (teamTag != null) {
                for (String key : teamTag.keySet()) {
                    // Keys without the member_ prefix are ignored, and duplicate UUIDs collapse
                    // into one entry in the set.
                    if (key.startsWith("member_")) {
                        try {
                            String s = teamTag.getStringOr(key, null);
                            if (s != null) {
                                parseUuid(s).ifPresent(teamMembers::add);
                            }
                        } catch (Exception ignored) {
                            // Invalid UUID, ignore
                        }
                    }
                }
            }
        }
        
        return new TubeUpgrades(position, upgrades, owner, teamMembers);
    }
    
    /**
     * Wraps UUID.fromString so that a malformed string becomes an empty Optional instead of an
     * exception.
     */
    private static Optional<UUID> parseUuid(String value) {
        try {
            return Optional.of(UUID.fromString(value));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }
}
