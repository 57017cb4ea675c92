package dev.bridelor.mods.tubes.network.transfer;

import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.NotNull;

/**
 * Transfer modes for tubes.
 *
 * Modes:
 * - PUSH: Only pushes to destinations
 * - PULL: Only pulls from sources
 * - HYBRID: Both push and pull
 */
public enum TransferMode implements StringRepresentable {
    /**
     * Only pushes items to destinations.
     * Does not pull from anywhere.
     */
    PUSH("push"),

    /**
     * Only pulls items from sources.
     * Does not push to destinations.
     */
    PULL("pull"),

    /**
     * Both pushes to destinations and pulls from sources.
     */
    HYBRID("hybrid");

    /**
     * The value returned by getSerializedName. Changing it changes the serialized form of every
     * mode.
     */
    private final String name;

    TransferMode(String name) {
        this.name = name;
    }

    @NotNull
    @Override
    public String getSerializedName() {
        return name;
    }
}
