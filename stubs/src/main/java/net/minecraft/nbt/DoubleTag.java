// Stand-in for net.minecraft.nbt.DoubleTag: a double value tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) {
        this.value = value;
    }

    /**
     * Vanilla reuses one shared tag for 0.0; here every call allocates.
     */
    public static DoubleTag m_128500_(double value) {
        return new DoubleTag(value);
    }

    @Override public byte m_7060_() { return TAG_DOUBLE; }
    @Override public Tag m_6426_() { return this; }
    @Override public Number m_8103_() { return value; }
    @Override public void write(DataOutput out) throws IOException { out.writeDouble(value); }
    @Override public String toString() { return value + "d"; }
}
