package net.vallavia.mhwarfare.modules.weapons.presentation;

public final class WeaponHandlingPoseMath {
    private WeaponHandlingPoseMath() {
    }

    // Smoothstep of x between a and b, clamped to [0, 1].
    public static float smooth(float a, float b, float x) {
        // a and b must differ; when they are equal the division yields an infinity or NaN.
        float t = Math.max(0.0F, Math.min(1.0F, (x - a) / (b - a)));
        // For example, t = 0.5 gives 0.5 and t = 0.25 gives 0.15625.
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Fades in over [0, in] and out over [out, 1]; for example envelope(0.5, 0.14, 0.82) = 1.
     */
    public static float envelope(float x, float in, float out) {
        return smooth(0.0F, in, x) * (1.0F - smooth(out, 1.0F, x));
    }

    public static float pocket(float progress) {
        // Rises over 0.14-0.35 of the progress and falls back over 0.52-0.74.
        return smooth(0.14F, 0.35F, progress) *
                (1.0F - smooth(0.52F, 0.74F, progress));
    }

    public static float boltHand(float progress) {
        // Rises over 0.78-0.83 of the progress and falls back over 0.94-1.0.
        return smooth(0.78F, 0.83F, progress) *
                (1.0F - smooth(0.94F, 1.0F, progress));
    }

    /**
     * For example, progress 0.3 gives 1 and 0.6 gives -1; 0.9 gives about -0.58 as the envelope
     * fades out.
     */
    public static float inspectTurn(float progress) {
        // Turns one way, swings through to the opposite side, then returns to zero.
        return envelope(progress, 0.14F, 0.82F) * (1.0F -
                2.0F * smooth(0.36F, 0.55F, progress));
    }
}
