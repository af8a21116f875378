/*
 * Maps a normalized age or motor progress to trail rendering values (alpha fade, puff size,
 * cross-section radius and outward drift), clamping each input to 0..1 and easing it with
 * smoothstep.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.presentation;

public final class StingerTrailVisualMath {
    private static final float EARLY_INFLATE_FRACTION = 0.34f;
    private static final float ALPHA_HOLD_FRACTION = 0.18f;

    private StingerTrailVisualMath() {
    }

    public static float alphaEnvelope(float ageProgress) {
        float t = clamp01(ageProgress);
        // Full opacity holds for the first 18% of life; after that the fade is rescaled, so t =
        // 0.59 gives fade 0.5 and alpha 0.5, and t = 1 gives alpha 0.
        if (t <= ALPHA_HOLD_FRACTION) return 1f;
        float fade = clamp01((t - ALPHA_HOLD_FRACTION) / (1f - ALPHA_HOLD_FRACTION));
        return 1f - smoothstep(fade);
    }

    public static float sizeScale(float ageProgress) {
        float t = clamp01(ageProgress);
        float inflate = smoothstep(clamp01(t / EARLY_INFLATE_FRACTION));
        float spread = smoothstep(t);
        // Inflate saturates at t = 0.34 while spread keeps growing, so scale runs from 1.0 at
        // birth to 3.0 at t = 1.
        return 1.0f + inflate * 0.82f + spread * 1.18f;
    }

    public static double crossSectionRadius(float motorProgress) {
        float t = smoothstep(clamp01(motorProgress));
        // Eases from 0.055 at motor start to 0.16 at motor end; drift below follows the same curve
        // from 0.006 to 0.016.
        return 0.055d + t * 0.105d;
    }

    public static double outwardDrift(float motorProgress) {
        float t = smoothstep(clamp01(motorProgress));
        return 0.006d + t * 0.010d;
    }

    private static float smoothstep(float t) {
        return t * t * (3.0f - 2.0f * t);
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }
}
