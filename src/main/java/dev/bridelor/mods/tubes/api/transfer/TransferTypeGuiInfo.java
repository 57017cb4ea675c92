package dev.bridelor.mods.tubes.api.transfer;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Information about a transfer type for GUI display.
 * 
 * @param id Transfer type ID
 * @param translationKey Translation key for display name
 * @param icon Icon texture path (for the tab icon), or null for default
 */
public record TransferTypeGuiInfo(
        Identifier id,
        String translationKey,
        @Nullable Identifier icon
) {
    
    /**
     * Simplified constructor without icon.
     */
    public TransferTypeGuiInfo(Identifier id, String translationKey) {
        // A null icon tells the GUI to use its default tab icon.
        this(id, translationKey, null);
    }
}
