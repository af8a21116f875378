/*
 * Moves an aim value linearly toward 1 while aiming and toward 0 otherwise, and smooths it for
 * display.
 */
package net.vallavia.mhwarfare.modules.weapons.client;

/** Aim-down-sights progress math on a normalized 0..1 value. */
public final class WeaponAimMath {

    private WeaponAimMath() {
    }

    public static float advance(float current, boolean aiming, double deltaSeconds,
                                float aimInSeconds, float aimOutSeconds) {
        float value = clamp01(current);
        float duration = aiming ? aimInSeconds : aimOutSeconds;
        // A zero or negative duration snaps straight to the end value.
        if (duration <= 0.0F) {
            return aiming ? 1.0F : 0.0F;
        }

        // Example: deltaSeconds 0.05 with a 0.25 s aim-in adds 0.2 per call; a negative delta
        // counts as zero.
        float step = (float) (Math.max(0.0D, deltaSeconds) / duration);
        return aiming ? Math.min(1.0F, value + step) : Math.max(0.0F, value - step);
    }

    public static float ease(float value) {
        float x = clamp01(value);
        // Smoothstep: 0.5 stays 0.5, and 0.25 becomes 0.0625 * 2.5 = 0.15625.
        return x * x * (3.0F - 2.0F * x);
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
