package dev.bridelor.mods.tubes.network.transfer;

import net.minecraft.resources.Identifier;

/**
 * Key for tracking extraction sources to prevent duplicate extractions.
 */
record SourceKey(long pos, Identifier type) {
}
