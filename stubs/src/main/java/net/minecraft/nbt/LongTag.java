// Stand-in for net.minecraft.nbt.LongTag: a long value tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) {
        this.value = value;
    }

    /**
     * Vanilla returns cached instances for small values around zero; here each call allocates.
     */
    public static LongTag m_128882_(long value) {
        return new LongTag(value);
    }

    @Override public byte m_7060_() { return TAG_LONG; }
    @Override public Tag m_6426_() { return this; }
    @Override public Number m_8103_() { return value; }
    @Override public void write(DataOutput out) throws IOException { out.writeLong(value); }
    @Override public String toString() { return value + "L"; }
}
