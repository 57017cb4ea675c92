// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A number: a byte, int, long, float or double, told apart by its tag id. */
public record NumericTag(byte getId, Number value) implements Tag {
    public static NumericTag ofByte(byte value) {
        return new NumericTag(TAG_BYTE, value);
    }

    public static NumericTag ofInt(int value) {
        return new NumericTag(TAG_INT, value);
    }

    public static NumericTag ofLong(long value) {
        return new NumericTag(TAG_LONG, value);
    }

    public static NumericTag ofFloat(float value) {
        return new NumericTag(TAG_FLOAT, value);
    }

    public static NumericTag ofDouble(double value) {
        return new NumericTag(TAG_DOUBLE, value);
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (getId) {
            case TAG_BYTE -> out.writeByte(value.byteValue());
            case TAG_INT -> out.writeInt(value.intValue());
            case TAG_LONG -> out.writeLong(value.longValue());
            case TAG_FLOAT -> out.writeFloat(value.floatValue());
            default -> out.writeDouble(value.doubleValue());
        }
    }

    @Override
    public Number asNumberValue() {
        return value;
    }

    /**
     * This stub prints the bare number; Minecraft's text form adds a type suffix such as b, L or
     * f.
     */
    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
