// Stand-in for DataFixerUpper, written from what the Tubes mod calls.
package com.mojang.serialization;

import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Encodes values to NBT tags and decodes them back; other formats go through their ops. */
public interface Codec<A> {
    Codec<String> STRING = of(StringTag::valueOf, tag -> tag instanceof StringTag s ? s.value() : null);

    /** Encodes to a tag; throws IllegalArgumentException when the value cannot be encoded. */
    Tag encodeTag(A value);

    /** Decodes from a tag; throws IllegalArgumentException when the tag does not hold a value. */
    A decodeTag(Tag tag);

    static <A> Codec<A> of(Function<A, Tag> encoder, Function<Tag, A> decoder) {
        return new Codec<>() {
            @Override
            public Tag encodeTag(A value) {
                return encoder.apply(value);
            }

            @Override
            public A decodeTag(Tag tag) {
                A value = decoder.apply(tag);
                if (value == null) {
                    throw new IllegalArgumentException("Not a valid value: " + tag);
                }
                return value;
            }
        };
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        try {
            return DataResult.success(ops.fromTag(encodeTag(value)));
        } catch (RuntimeException e) {
            return DataResult.error(() -> "Failed to encode " + value + ": " + e.getMessage());
        }
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return DataResult.success(decodeTag(ops.toTag(input)));
        } catch (RuntimeException e) {
            return DataResult.error(() -> "Failed to decode " + input + ": " + e.getMessage());
        }
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return of(b -> self.encodeTag(from.apply(b)), tag -> to.apply(self.decodeTag(tag)));
    }

    /** A codec for a compound field group; used by the model and saved-data codecs. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public void encode(A value, CompoundTag into) {
                into.put(name, self.encodeTag(value));
            }

            @Override
            public A decode(CompoundTag from) {
                return self.decodeTag(from.get(name));
            }
        };
    }
}
