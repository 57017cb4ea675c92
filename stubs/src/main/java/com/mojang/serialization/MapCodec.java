// Stand-in for DataFixerUpper, written from what the Tubes mod calls.
package com.mojang.serialization;

import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;

/** Reads and writes a value as fields of a compound tag. */
public abstract class MapCodec<A> {
    public abstract void encode(A value, CompoundTag into);

    public abstract A decode(CompoundTag from);

    /** A codec with no fields, always decoding to a fresh value from the factory. */
    public static <A> MapCodec<A> unit(Supplier<A> factory) {
        return new MapCodec<>() {
            @Override
            public void encode(A value, CompoundTag into) {
            }

            @Override
            public A decode(CompoundTag from) {
                return factory.get();
            }
        };
    }
}
