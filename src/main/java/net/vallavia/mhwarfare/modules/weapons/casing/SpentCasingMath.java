/*
 * Maps a casing's age in ticks to an opacity that stays at 1 through tick 1100 and then eases to 0
 * over the last 100 ticks of the 1200-tick lifetime; non-finite ages give 0.
 */
package net.vallavia.mhwarfare.modules.weapons.casing;

public final class SpentCasingMath {
    public static final int LIFETIME_TICKS = 1200;
    public static final int FADE_TICKS = 100;
    public static final int FADE_START_TICK = LIFETIME_TICKS - FADE_TICKS;

    private SpentCasingMath() {
    }

    public static float alpha(float ageTicks) {
        if (!Float.isFinite(ageTicks)) {
            return 0.0F;
        }
        if (ageTicks <= FADE_START_TICK) {
            return 1.0F;
        }
        if (ageTicks >= LIFETIME_TICKS) {
            return 0.0F;
        }

        // Smoothstep on the remaining fraction of the fade. At age 1150, t is 0.5 and alpha is
        // 0.25 × 2 = 0.5.
        float remaining = LIFETIME_TICKS - ageTicks;
        float t = remaining / FADE_TICKS;
        return t * t * (3.0F - 2.0F * t);
    }
}
