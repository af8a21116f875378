// Stand-in for net.minecraft.util.Mth: the math helpers (clamp, lerp, wrap, floor, trig ...).
package net.minecraft.util;

public final class Mth {
    public static final float f_13994_ = (float) Math.PI;
    public static final float f_144830_ = (float) (Math.PI * 2.0D);
    public static final float f_144831_ = (float) (Math.PI / 2.0D);
    public static final float f_14302_ = (float) (Math.PI / 180.0D);
    public static final float f_144832_ = (float) (180.0D / Math.PI);
    public static final float f_144833_ = 1.0E-5F;

    private Mth() {
    }

    public static float m_14031_(float v) { return (float) Math.sin(v); }
    public static float m_14089_(float v) { return (float) Math.cos(v); }
    public static float m_14116_(float v) { return (float) Math.sqrt(v); }
    public static int m_14143_(float v) { return (int) Math.floor(v); }
    public static int m_14107_(double v) { return (int) Math.floor(v); }
    public static long m_14134_(double v) { return (long) Math.floor(v); }
    public static int m_14167_(float v) { return (int) Math.ceil(v); }
    public static int m_14165_(double v) { return (int) Math.ceil(v); }
    public static float m_14154_(float v) { return Math.abs(v); }
    public static int m_14040_(int v) { return Math.abs(v); }
    public static int m_14045_(int v, int min, int max) { return v < min ? min : Math.min(v, max); }
    public static long m_14053_(long v, long min, long max) { return v < min ? min : Math.min(v, max); }
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    public static double m_14005_(double a, double b) { return Math.max(Math.abs(a), Math.abs(b)); }
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }
    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }
    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }
    public static double m_14085_(double a, double b, double t) { return t < 0 ? a : t > 1 ? b : m_14139_(t, a, b); }
    public static float m_144920_(float a, float b, float t) { return t < 0 ? a : t > 1 ? b : m_14179_(t, a, b); }
    public static double m_14112_(double v, double a, double b) { return (v - a) / (b - a); }
    public static float m_184655_(float v, float a, float b) { return (v - a) / (b - a); }
    public static double m_144914_(double v, double a1, double b1, double a2, double b2) { return m_14139_(m_14112_(v, a1, b1), a2, b2); }
    public static float m_184631_(float v, float a1, float b1, float a2, float b2) { return m_14179_(m_184655_(v, a1, b1), a2, b2); }
    public static double m_144851_(double v, double a1, double b1, double a2, double b2) { return m_14085_(a2, b2, m_14112_(v, a1, b1)); }
    public static float m_14121_(float from, float to, float step) { step = Math.abs(step); return from < to ? m_14036_(from + step, from, to) : m_14036_(from - step, to, from); }
    public static float m_14148_(float from, float to, float step) { float d = m_14118_(from, to); return m_14121_(from, from + d, step); }
    public static float m_14118_(float a, float b) { return m_14177_(b - a); }
    public static float m_14189_(float t, float a, float b) { return a + t * m_14177_(b - a); }
    public static int m_14098_(int deg) { int v = deg % 360; if (v >= 180) v -= 360; if (v < -180) v += 360; return v; }
    public static float m_14177_(float deg) { float v = deg % 360.0F; if (v >= 180.0F) v -= 360.0F; if (v < -180.0F) v += 360.0F; return v; }
    public static double m_14175_(double deg) { double v = deg % 360.0D; if (v >= 180.0D) v -= 360.0D; if (v < -180.0D) v += 360.0D; return v; }
    public static float m_14187_(float x) { return x - (float) Math.floor(x); }
    public static double m_14185_(double x) { return x - Math.floor(x); }
    public static int m_14173_(int a, int b) { return Math.floorDiv(a, b); }
    public static int m_14100_(int a, int b) { return Math.floorMod(a, b); }
    public static float m_14091_(float a, float b) { return (a % b + b) % b; }
    public static double m_14109_(double a, double b) { return (a % b + b) % b; }
    public static boolean m_14033_(float a, float b) { return Math.abs(b - a) < 1.0E-5F; }
    public static boolean m_14082_(double a, double b) { return Math.abs(b - a) < 1.0E-5F; }
    public static float m_14207_(float v) { return v * v; }
    public static double m_144952_(double v) { return v * v; }
    public static int m_144944_(int v) { return v * v; }
    public static double m_211589_(double a, double b) { return a * a + b * b; }
    public static double m_184645_(double a, double b) { return Math.sqrt(a * a + b * b); }
    public static double m_211592_(double a, double b, double c) { return a * a + b * b + c * c; }
    public static double m_184648_(double a, double b, double c) { return Math.sqrt(a * a + b * b + c * c); }
    public static float m_14195_(float v) { return 1.0F / (float) Math.sqrt(v); }
    public static double m_14193_(double v) { return 1.0D / Math.sqrt(v); }
    public static int m_14205_(double v) { return (int) Math.signum(v); }
    public static int m_14125_(int v) { int r = 1; while (r < v) r <<= 1; return r; }
    public static int m_144942_(int v) { return 31 - Integer.numberOfLeadingZeros(Math.max(1, v)); }
    public static int m_14159_(int r, int g, int b) { return (r << 16) | (g << 8) | b; }

    public static int m_14169_(float hue, float saturation, float value) {
        int h = (int) (hue * 6.0F) % 6;
        float f = hue * 6.0F - (float) Math.floor(hue * 6.0F);
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - f * saturation);
        float t = value * (1.0F - (1.0F - f) * saturation);
        float r, g, b;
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

    public static int m_216271_(RandomSource random, int min, int max) { return min >= max ? min : random.m_188503_(max - min + 1) + min; }
    public static float m_216283_(RandomSource random, float min, float max) { return min >= max ? min : random.m_188501_() * (max - min) + min; }
    public static double m_216263_(RandomSource random, double min, double max) { return min >= max ? min : random.m_188500_() * (max - min) + min; }
}
