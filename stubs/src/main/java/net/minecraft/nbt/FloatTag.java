// Stand-in for net.minecraft.nbt.FloatTag: a float value tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) {
        this.value = value;
    }

    /**
     * Vanilla reuses one shared tag for 0.0f; here every call allocates.
     */
    public static FloatTag m_128566_(float value) {
        return new FloatTag(value);
    }

    @Override public byte m_7060_() { return TAG_FLOAT; }
    @Override public Tag m_6426_() { return this; }
    @Override public Number m_8103_() { return value; }
    @Override public void write(DataOutput out) throws IOException { out.writeFloat(value); }
    @Override public String toString() { return value + "f"; }
}
