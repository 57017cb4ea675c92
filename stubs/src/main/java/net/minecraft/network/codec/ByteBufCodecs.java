// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.nbt.CompoundTag;

/** Stream codecs for plain values. */
public final class ByteBufCodecs {
    private ByteBufCodecs() {
    }

    public static final StreamCodec<ByteBuf, Boolean> BOOL = of(ByteBuf::readBoolean, ByteBuf::writeBoolean);
    public static final StreamCodec<ByteBuf, Integer> INT = of(ByteBuf::readInt, ByteBuf::writeInt);
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = of(FriendlyByteBuf::readVarInt, FriendlyByteBuf::writeVarInt);
    /**
     * No length limit is checked here, unlike Minecraft's STRING_UTF8, which rejects strings over
     * its maximum length.
     */
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = of(buf -> {
        byte[] bytes = new byte[FriendlyByteBuf.readVarInt(buf)];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }, (buf, s) -> {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        FriendlyByteBuf.writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    });

    /** Sends a value as the NBT its codec makes. */
    public static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        // This stub wraps the encoded tag in a compound under v; Minecraft sends the encoded tag
        // itself, so the bytes differ.
        return of(buf -> {
            CompoundTag wrapper = FriendlyByteBuf.readNbt(buf);
            return codec.decodeTag(wrapper.get("v"));
        }, (buf, value) -> {
            CompoundTag wrapper = new CompoundTag();
            wrapper.put("v", codec.encodeTag(value));
            FriendlyByteBuf.writeNbt(buf, wrapper);
        });
    }

    private static <V> StreamCodec<ByteBuf, V> of(java.util.function.Function<ByteBuf, V> reader, java.util.function.BiConsumer<ByteBuf, V> writer) {
        return new StreamCodec<>() {
            @Override
            public V decode(ByteBuf buf) {
                return reader.apply(buf);
            }

            @Override
            public void encode(ByteBuf buf, V value) {
                writer.accept(buf, value);
            }
        };
    }
}
