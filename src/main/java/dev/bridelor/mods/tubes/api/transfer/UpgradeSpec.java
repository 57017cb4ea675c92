package dev.bridelor.mods.tubes.api.transfer;

import org.jetbrains.annotations.NotNull;

/**
 * Specifies max physical tiers per upgrade type and direction.
 */
public record UpgradeSpec(int maxExtraction, int maxInsertion) {

    /**
     * Tier 0 in both directions means the upgrade is unsupported.
     */
    public static final UpgradeSpec EMPTY = new UpgradeSpec(0, 0);
    
    /**
     * Negative tiers become 0. For example, (-1, 3) is stored as (0, 3). 0 is the lowest value
     * callers ever see.
     */
    public UpgradeSpec {
        // Clamp to 0 for safety
        maxExtraction = Math.max(0, maxExtraction);
        maxInsertion = Math.max(0, maxInsertion);
    }
    
    /**
     * Get maximum tier for the specified direction.
     * @param forExtraction true for extraction, false for insertion
     * @return Maximum tier
     */
    public int max(boolean forExtraction) { 
        return forExtraction ? maxExtraction : maxInsertion; 
    }
    
    @Override
    public @NotNull String toString() {
        return "UpgradeSpec{ex=" + maxExtraction + ", in=" + maxInsertion + "}";
    }
}
