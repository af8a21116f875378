// Stand-in for net.minecraft.util.FormattedCharSequence: a styled text line (holds its plain text).
package net.minecraft.util;

public interface FormattedCharSequence {
    String plainText();

    static FormattedCharSequence of(String text) {
        return () -> text;
    }
}
