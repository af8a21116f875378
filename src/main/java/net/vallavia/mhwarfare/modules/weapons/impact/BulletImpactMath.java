/*
 * Sets the timing and count limits for bullet-impact marks, and turns a mark's age in ticks into
 * an opacity that stays full through the hold period and then eases to zero over the fade period.
 */
package net.vallavia.mhwarfare.modules.weapons.impact;

public final class BulletImpactMath {
    public static final int HOLD_TICKS = 20 * 60;
    public static final int FADE_TICKS = 20 * 5;
    public static final int LIFETIME_TICKS = HOLD_TICKS + FADE_TICKS;
    public static final int MAX_MARKS = 512;
    public static final int MAX_PER_BLOCK = 32;

    private BulletImpactMath() {
    }

    public static float alpha(float ageTicks) {
        if (!Float.isFinite(ageTicks)) return 0.0f;
        if (ageTicks <= HOLD_TICKS) return 1.0f;
        if (ageTicks >= LIFETIME_TICKS) return 0.0f;
        float progress = (ageTicks - HOLD_TICKS) / FADE_TICKS;
        // An inverted smoothstep over the fade: at age 1250, progress is (1250 - 1200) / 100 =
        // 0.5, so the alpha is 1 - 0.25 * (3 - 1) = 0.5.
        return 1.0f - progress * progress * (3.0f - 2.0f * progress);
    }
}
