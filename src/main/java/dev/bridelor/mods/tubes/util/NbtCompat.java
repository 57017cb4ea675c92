/*
 * Reads and writes block positions and UUIDs in CompoundTag form, returning Optional instead of
 * failing on missing or malformed data. readBlockPos accepts a nested compound holding a packed
 * pos long or x, y and z ints, or a bare long under the key. UUIDs are stored as their string
 * form.
 */
package dev.bridelor.mods.tubes.util;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class NbtCompat {
    private NbtCompat() {
    }

    public static CompoundTag writeBlockPos(BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        // Returns a fresh compound holding the packed long. The caller stores it under its own
        // key, which readBlockPos then unpacks.
        tag.putLong("pos", pos.asLong());
        return tag;
    }

    public static Optional<BlockPos> readBlockPos(CompoundTag tag, String key) {
        if (tag == null) return Optional.empty();
        CompoundTag nested = tag.getCompoundOrEmpty(key);
        Optional<BlockPos> pos = readBlockPosFromCompound(nested);
        if (pos.isPresent()) return pos;
        // Reached when the key holds something readBlockPosFromCompound could not read, and
        // getLongOr gives 0 when that value is not numeric.
        if (tag.contains(key)) return Optional.of(BlockPos.of(tag.getLongOr(key, 0L)));
        return Optional.empty();
    }

    public static void putUUID(CompoundTag tag, String key, UUID uuid) {
        if (tag == null || uuid == null) return;
        tag.putString(key, uuid.toString());
    }

    public static Optional<UUID> getUUID(CompoundTag tag, String key) {
        if (tag == null) return Optional.empty();
        // Try newer getString(...) returning Optional (if present)
        try {
            var stored = tag.getString(key);
            // Malformed text gives an empty result through parseUuid instead of throwing.
            if (stored != null && stored.isPresent()) return parseUuid(stored.get());
            return Optional.empty();
        } catch (NoSuchMethodError e) {
        }
        // Fallback: read the string via getString(...).orElse(null)
        try {
            var s = tag.getString(key).orElse(null);
            if (s != null) return parseUuid(s);
        } catch (Exception ignored) {
        }
        return Optional.empty();
    }

    private static Optional<BlockPos> readBlockPosFromCompound(CompoundTag child) {
        if (child == null || child.isEmpty()) return Optional.empty();
        // A packed pos takes precedence over separate x, y and z fields.
        if (child.contains("pos")) return Optional.of(BlockPos.of(child.getLongOr("pos", 0L)));
        if (child.contains("x") && child.contains("y") && child.contains("z")) {
            return Optional.of(new BlockPos(child.getIntOr("x", 0), child.getIntOr("y", 0), child.getIntOr("z", 0)));
        }
        return Optional.empty();
    }

    private static Optional<UUID> parseUuid(String s) {
        try {
            return Optional.of(UUID.fromString(s));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }
}
