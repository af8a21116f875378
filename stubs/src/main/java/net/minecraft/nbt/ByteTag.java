// Stand-in for net.minecraft.nbt.ByteTag: a byte value tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) {
        this.value = value;
    }

    /**
     * Vanilla hands out cached shared instances for every byte value; here each call allocates.
     */
    public static ByteTag m_128266_(byte value) {
        return new ByteTag(value);
    }

    @Override public byte m_7060_() { return TAG_BYTE; }
    @Override public Tag m_6426_() { return this; }
    @Override public Number m_8103_() { return value; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }
    @Override public String toString() { return value + "b"; }
}
