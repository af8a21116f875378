// Stand-in for net.minecraft.network.chat.TextColor: an RGB text colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;

    private TextColor(int value) {
        this.value = value;
    }

    public static TextColor m_131266_(int rgb) {
        return new TextColor(rgb & 0xFFFFFF);
    }

    public static TextColor m_131270_(ChatFormatting f) {
        Integer c = f.m_126665_();
        return c == null ? null : new TextColor(c);
    }

    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }
    @Override public int hashCode() { return value; }
    /**
     * Always prints hex here, while vanilla prints a named legacy colour, such as red, by its
     * name.
     */
    @Override public String toString() { return String.format("#%06X", value); }
}
