// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A double value. */
public record DoubleTag(double value) implements Tag {
    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeDouble(value);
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
