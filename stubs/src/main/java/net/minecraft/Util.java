// Stand-in for net.minecraft.Util: time and small helpers.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

public final class Util {
    private Util() {
    }

    public static long m_137550_() {
        return System.nanoTime() / 1000000L;
    }

    public static long m_137569_() {
        return System.nanoTime();
    }

    public static long m_137574_() {
        return System.currentTimeMillis();
    }

    public static <T> T m_137469_(T value, Consumer<? super T> init) {
        init.accept(value);
        return value;
    }

    public static <T> T m_137537_(Supplier<T> supplier) {
        return supplier.get();
    }
}
