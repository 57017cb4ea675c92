// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * A level's saved data by id. Data saved earlier is decoded through its type's codec the first
 * time it is asked for; otherwise the type makes a fresh one.
 */
public final class DimensionDataStorage {
    private final Level level;
    private final Map<Identifier, SavedData> loaded = new HashMap<>();
    private final Map<Identifier, SavedDataType<?>> types = new HashMap<>();
    private final CompoundTag stored;

    public DimensionDataStorage(Level level, CompoundTag stored) {
        this.level = level;
        this.stored = stored;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        SavedData data = loaded.get(type.id());
        if (data == null) {
            Tag saved = stored.get(type.id().toString());
            data = saved != null
                ? type.codec().apply(level).parse(NbtOps.INSTANCE, saved).getOrThrow()
                : type.constructor().apply(level);
            loaded.put(type.id(), data);
            types.put(type.id(), type);
        }
        return (T) data;
    }

    /** Writes every loaded data through its codec, keyed by id; data not loaded stays as read. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public CompoundTag save() {
        CompoundTag out = stored.copy();
        loaded.forEach((id, data) -> {
            SavedDataType type = types.get(id);
            if (type != null) {
                out.put(id.toString(), ((com.mojang.serialization.Codec) type.codec().apply(level)).encodeTag(data));
                data.setDirty(false);
            }
        });
        return out;
    }
}
