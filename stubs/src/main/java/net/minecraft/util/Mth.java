// Stand-in for net.minecraft.util.Mth: the math helpers (clamp, lerp, wrap, floor, trig ...).
package net.minecraft.util;

public final class Mth {
    public static final float f_14302_ = (float) (Math.PI / 180.0D);

    private Mth() {
    }

    /**
     * This uses the exact Math.sin. Vanilla Mth.sin reads a 65536-entry lookup table, so results
     * differ slightly, and likewise for cos.
     */
    public static float m_14031_(float v) { return (float) Math.sin(v); }
    public static float m_14089_(float v) { return (float) Math.cos(v); }
    public static float m_14116_(float v) { return (float) Math.sqrt(v); }
    public static int m_14107_(double v) { return (int) Math.floor(v); }
    public static int m_14165_(double v) { return (int) Math.ceil(v); }
    public static int m_14045_(int v, int min, int max) { return v < min ? min : Math.min(v, max); }
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }
    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }
    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }
    public static float m_14121_(float from, float to, float step) { step = Math.abs(step); return from < to ? m_14036_(from + step, from, to) : m_14036_(from - step, to, from); }
    public static float m_14189_(float t, float a, float b) { return a + t * m_14177_(b - a); }
    public static int m_14098_(int deg) { int v = deg % 360; if (v >= 180) v -= 360; if (v < -180) v += 360; return v; }
    public static float m_14177_(float deg) { float v = deg % 360.0F; if (v >= 180.0F) v -= 360.0F; if (v < -180.0F) v += 360.0F; return v; }
    public static double m_14175_(double deg) { double v = deg % 360.0D; if (v >= 180.0D) v -= 360.0D; if (v < -180.0D) v += 360.0D; return v; }
    public static int m_14159_(int r, int g, int b) { return (r << 16) | (g << 8) | b; }

    public static int m_14169_(float hue, float saturation, float value) {
        int h = (int) (hue * 6.0F) % 6;
        float f = hue * 6.0F - (float) Math.floor(hue * 6.0F);
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - f * saturation);
        float t = value * (1.0F - (1.0F - f) * saturation);
        float r, g, b;
        // A negative hue such as -0.2 gives h = -1, which floorMod maps to 5 here. Vanilla
        // hsvToRgb throws a RuntimeException for it.
        switch (Math.floorMod(h, 6)) {
            case 0: r = value; g = t; b = p; break;
            case 1: r = q; g = value; b = p; break;
            case 2: r = p; g = value; b = t; break;
            case 3: r = p; g = q; b = value; break;
            case 4: r = t; g = p; b = value; break;
            default: r = value; g = p; b = q; break;
        }
        return m_14159_(m_14045_((int) (r * 255.0F), 0, 255), m_14045_((int) (g * 255.0F), 0, 255), m_14045_((int) (b * 255.0F), 0, 255));
    }
}
