// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;

/** Writes a block entity's values for saving. */
public interface ValueOutput {
    void putInt(String key, int value);

    <T> void store(String key, Codec<T> codec, T value);

    /** Writes into a compound tag. */
    static ValueOutput of(CompoundTag tag) {
        return new ValueOutput() {
            @Override
            public void putInt(String key, int value) {
                tag.putInt(key, value);
            }

            @Override
            public <T> void store(String key, Codec<T> codec, T value) {
                tag.put(key, codec.encodeTag(value));
            }
        };
    }
}
