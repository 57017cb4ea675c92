// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A float value. */
public record FloatTag(float value) implements Tag {
    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeFloat(value);
    }

    @Override
    public Number asNumberValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
