package dev.bridelor.mods.tubes.client.render;

import dev.bridelor.mods.tubes.config.TubesClientConfig;

import net.minecraft.world.phys.Vec3;

/**
 * Level of detail for transfer rendering.
 * Determines which rendering path to use based on distance from camera.
 */
public enum LODLevel {
    /**
     * Full detail rendering at close range.
     */
    HIGH,
    /**
     * Simplified rendering at medium range.
     */
    MEDIUM,
    /**
     * Minimal rendering at far range.
     */
    LOW,
    /**
     * No rendering at very far range.
     */
    NONE;

    /**
     * Calculate LOD level based on distance from camera.
     *
     * @param cameraPos Camera position
     * @param worldX    World X position of the object
     * @param worldY    World Y position of the object
     * @param worldZ    World Z position of the object
     * @return The appropriate LOD level
     */
    public static LODLevel getLODLevel(final Vec3 cameraPos, final double worldX, final double worldY, final double worldZ) {
        // With LOD disabled every distance maps to HIGH.
        if (!TubesClientConfig.isLODEnabled()) {
            return HIGH; // Always use high detail if LOD is disabled
        }

        final double dx = worldX - cameraPos.x;
        final double dy = worldY - cameraPos.y;
        final double dz = worldZ - cameraPos.z;
        final double distanceSq = dx * dx + dy * dy + dz * dz;

        final int mediumDist = TubesClientConfig.getLODMediumDistance();
        final int lowDist = TubesClientConfig.getLODLowDistance();

        // Use distance squared to avoid sqrt
        final int mediumDistSq = mediumDist * mediumDist;
        // Thresholds are compared squared. A medium distance of 16 gives 256, so a point 15 blocks
        // away (225) is HIGH. The medium distance must be below the low distance, or MEDIUM is
        // never returned.
        final int lowDistSq = lowDist * lowDist;

        if (distanceSq < mediumDistSq) {
            return HIGH;
        } else if (distanceSq < lowDistSq) {
            return MEDIUM;
        } else {
            // Everything at or beyond the low threshold is LOW; this method never returns NONE.
            return LOW;
        }
    }
}
