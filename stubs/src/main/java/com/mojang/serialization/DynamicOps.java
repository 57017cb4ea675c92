// Stand-in for DataFixerUpper, written from what the Tubes mod calls.
package com.mojang.serialization;

import net.minecraft.nbt.Tag;

/**
 * The format a codec reads and writes. Codecs here work on NBT tags; an ops converts between
 * tags and its own format T.
 */
public interface DynamicOps<T> {
    T fromTag(Tag tag);

    Tag toTag(T value);
}
