// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

/** The NBT format itself. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag fromTag(Tag tag) {
        return tag;
    }

    @Override
    public Tag toTag(Tag value) {
        return value;
    }
}
