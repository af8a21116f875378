// Stand-in for net.minecraft.Util: time and small helpers.
package net.minecraft;

public final class Util {
    private Util() {
    }

    public static long m_137550_() {
        return System.nanoTime() / 1000000L;
    }
}
