// Stand-in for net.minecraft.nbt.IntTag: a int value tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) {
        this.value = value;
    }

    /**
     * Vanilla returns cached instances for small values around zero; here each call allocates.
     */
    public static IntTag m_128679_(int value) {
        return new IntTag(value);
    }

    @Override public byte m_7060_() { return TAG_INT; }
    @Override public Tag m_6426_() { return this; }
    @Override public Number m_8103_() { return value; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(value); }
    @Override public String toString() { return value + ""; }
}
