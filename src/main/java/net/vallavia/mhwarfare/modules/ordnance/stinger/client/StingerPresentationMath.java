/*
 * Drives the launcher's raise and lower animation. A raw progress from 0 (carried) to 1 (aimed)
 * moves over time, easedProgress reshapes it, and rootPose turns the eased value into a root
 * offset and rotation that blends from the carry pose to zero.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.client;

public final class StingerPresentationMath {

    public static final float RAISE_DURATION_SECONDS = 0.28f;
    public static final float LOWER_DURATION_SECONDS = 0.34f;

    private static final float CARRY_POS_Y = -1.2f;
    private static final float CARRY_POS_Z = 1.4f;
    private static final float CARRY_ROT_X = (float) Math.toRadians(8.0);
    private static final float CARRY_ROT_Z = (float) Math.toRadians(-7.0);

    private StingerPresentationMath() {
    }

    /**
     * Negative deltas count as zero and the result stays in 0..1. Raising takes 0.28 s and
     * lowering 0.34 s, so with a 0.05 s delta from 0 the raise step is 0.05/0.28 ≈ 0.179.
     */
    public static float advanceProgress(float current, boolean aiming, double deltaSeconds) {
        float clamped = clamp01(current);
        double safeDelta = Math.max(0.0, deltaSeconds);
        float duration = aiming ? RAISE_DURATION_SECONDS : LOWER_DURATION_SECONDS;
        float step = duration <= 0.0f ? 1.0f : (float) (safeDelta / duration);
        return aiming ? Math.min(1.0f, clamped + step) : Math.max(0.0f, clamped - step);
    }

    // Smoothstep easing
    public static float easedProgress(float rawProgress) {
        float clamped = clamp01(rawProgress);
        // For example, 0.25 gives 0.0625 × 2.5 = 0.15625, which is slow near both ends.
        return clamped * clamped * (3.0f - 2.0f * clamped);
    }

    /**
     * At 0 this returns the carry pose (y −1.2, z 1.4, rotations 8° and −7° in radians). At 1
     * everything is zero. At 0.5 it gives y −0.6 and z 0.7.
     */
    public static RootPose rootPose(float easedProgress) {
        float progress = clamp01(easedProgress);
        return new RootPose(
            0.0f,
            lerp(progress, CARRY_POS_Y, 0.0f),
            lerp(progress, CARRY_POS_Z, 0.0f),
            lerp(progress, CARRY_ROT_X, 0.0f),
            0.0f,
            lerp(progress, CARRY_ROT_Z, 0.0f)
        );
    }

    private static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    public record RootPose(float posX, float posY, float posZ, float rotX, float rotY, float rotZ) {
    }
}
