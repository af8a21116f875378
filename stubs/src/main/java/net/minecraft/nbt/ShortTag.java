// Stand-in for net.minecraft.nbt.ShortTag: a short value tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) {
        this.value = value;
    }

    /**
     * Always allocates a new tag; the game hands out cached tags for small values.
     */
    public static ShortTag m_129258_(short value) {
        return new ShortTag(value);
    }

    @Override public byte m_7060_() { return TAG_SHORT; }
    @Override public Tag m_6426_() { return this; }
    @Override public Number m_8103_() { return value; }
    @Override public void write(DataOutput out) throws IOException { out.writeShort(value); }
    @Override public String toString() { return value + "s"; }
}
