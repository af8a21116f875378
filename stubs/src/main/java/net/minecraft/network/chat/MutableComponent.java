// Stand-in for net.minecraft.network.chat.MutableComponent: a literal or translatable (key + args) text with a style and
// appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    private MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null);
    }

    static MutableComponent translatable(String key, Object[] args) {
        return new MutableComponent(null, key, args == null ? new Object[0] : args);
    }

    public String translationKey() { return key; }

    @Override
    public String contentsString() {
        if (key == null) {
            return text;
        }
        if (args.length == 0) {
            return key;
        }
        StringBuilder sb = new StringBuilder(key).append('[');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append(", ");
            Object a = args[i];
            sb.append(a instanceof Component c ? c.getString() : String.valueOf(a));
        }
        return sb.append(']').toString();
    }

    @Override public List<Component> m_7360_() { return siblings; }

    @Override
    public MutableComponent m_6879_() {
        return key == null ? literal(text) : translatable(key, args.clone());
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = m_6879_();
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    public MutableComponent m_6270_(Style s) { this.style = s; return this; }
    public MutableComponent m_130938_(UnaryOperator<Style> f) { return m_6270_(f.apply(style)); }
    public MutableComponent m_130940_(ChatFormatting f) { return m_6270_(style.m_131140_(f)); }
    public MutableComponent m_7220_(Component c) { siblings.add(c); return this; }
    public MutableComponent m_130946_(String s) { return m_7220_(Component.m_237113_(s)); }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && java.util.Objects.equals(m.text, text) && java.util.Objects.equals(m.key, key)
            && Arrays.equals(m.args, args) && m.siblings.equals(siblings) && m.style.equals(style);
    }

    /**
     * Hashes only the flattened text, so components that differ only in style share a hash, while
     * vanilla hashes contents, style and siblings.
     */
    @Override
    public int hashCode() {
        return getString().hashCode();
    }

    /**
     * Gives the plain text, while vanilla prints the contents, siblings and style as a structure.
     */
    @Override
    public String toString() {
        return getString();
    }
}
