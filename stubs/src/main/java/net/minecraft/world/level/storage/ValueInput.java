// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Reads a block entity's saved values. */
public interface ValueInput {
    int getIntOr(String key, int fallback);

    <T> Optional<T> read(String key, Codec<T> codec);

    HolderLookup.Provider lookup();

    /** Reads from a compound tag. */
    static ValueInput of(CompoundTag tag, HolderLookup.Provider lookup) {
        return new ValueInput() {
            @Override
            public int getIntOr(String key, int fallback) {
                return tag.getIntOr(key, fallback);
            }

            @Override
            public <T> Optional<T> read(String key, Codec<T> codec) {
                Tag value = tag.get(key);
                // A value that fails to decode gives an empty result here and is not reported,
                // while Minecraft's tag reader also reports it to its problem reporter.
                return value == null ? Optional.empty() : codec.parse(lookup.createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE), value).result();
            }

            @Override
            public HolderLookup.Provider lookup() {
                return lookup;
            }
        };
    }
}
