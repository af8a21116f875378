/*
 * Decides when a fast-moving source near the listener should start a one-shot pass-by sound, when
 * that decision should be re-armed, and how loud the sound should be. prediction turns the current
 * distance, speeds and radial speed into a closest-approach estimate plus a viability flag.
 * shouldTrigger then checks whether the estimated time to closest approach falls in the start
 * window. shouldReset uses looser thresholds than the arming ones, so a source that drifts around
 * a boundary does not flip between armed and reset. volume scales loudness by how close the pass
 * will be and by the spool and condition inputs.
 */
package net.vallavia.mhwarfare.modules.drones.audio;

public final class JetPassByAudioMath {

    public static final float MINIMUM_SPEED_BLOCKS_PER_SECOND = 82.0f;

    public static final float ARM_DISTANCE_BLOCKS = 960.0f;

    public static final float MAXIMUM_CLOSEST_DISTANCE_BLOCKS = 190.0f;

    public static final float RESET_DISTANCE_BLOCKS = 1080.0f;

    public static final float MINIMUM_APPROACH_RADIAL_SPEED = -18.0f;

    public static final float PREDICTION_HORIZON_SECONDS = 4.4f;

    public static final float AUDIO_CLOSEST_POINT_SECONDS = 3.35f;

    public static final float START_WINDOW_SECONDS = 0.18f;

    public static final float MAXIMUM_LATE_START_SECONDS = 0.70f;

    public static final int COOLDOWN_TICKS = 320;

    public static final int MAX_PLAYBACK_TICKS = 300;

    private JetPassByAudioMath() {
    }

    /**
     * The closest-approach estimate is computed before the inputs are checked, so non-finite
     * inputs still reach closestApproach; the flag then comes out false. Viability needs every
     * input finite, distance at most 960, source speed at least 82, radial speed at most -18
     * (closing at 18 blocks per second or faster), and an estimated miss distance of 190 or less.
     */
    public static Prediction prediction(
            float distanceBlocks,
            float sourceSpeedBlocksPerSecond,
            float relativeSpeedBlocksPerSecond,
            float radialBlocksPerSecond
    ) {
        DroneMotionAcousticsMath.ClosestApproach approach =
                DroneMotionAcousticsMath.closestApproach(
                        distanceBlocks,
                        relativeSpeedBlocksPerSecond,
                        radialBlocksPerSecond,
                        PREDICTION_HORIZON_SECONDS
                );
        boolean viable = finite(distanceBlocks) &&
                finite(sourceSpeedBlocksPerSecond) &&
                finite(relativeSpeedBlocksPerSecond) &&
                finite(radialBlocksPerSecond) &&
                distanceBlocks <= ARM_DISTANCE_BLOCKS &&
                sourceSpeedBlocksPerSecond >= MINIMUM_SPEED_BLOCKS_PER_SECOND &&
                radialBlocksPerSecond <= MINIMUM_APPROACH_RADIAL_SPEED &&
                approach.distanceBlocks() <= MAXIMUM_CLOSEST_DISTANCE_BLOCKS;

        return new Prediction(
                viable,
                approach.distanceBlocks(),
                approach.timeSeconds()
        );
    }

    /**
     * A null or non-viable prediction, or an unarmed state, never triggers.
     */
    public static boolean shouldTrigger(boolean armed, Prediction prediction) {
        if (armed == false || prediction == null || prediction.viable() == false) {
            return false;
        }

        // Start playback so the loudest part of the sound lines up with the closest approach.
        float time = prediction.timeSeconds();
        // The accepted window is 2.65 to 3.53 seconds before closest approach. For example, 3.0
        // triggers, 3.6 is still too early, and 2.5 is too late to start.
        return time <= AUDIO_CLOSEST_POINT_SECONDS + START_WINDOW_SECONDS &&
                time >= AUDIO_CLOSEST_POINT_SECONDS - MAXIMUM_LATE_START_SECONDS;
    }

    /**
     * The reset thresholds sit outside the arming ones: distance above 1080 rather than 960, speed
     * below 82 × 0.72 = 59.04, or radial speed above +12, which means receding. Any non-finite
     * input also resets.
     */
    public static boolean shouldReset(
            float distanceBlocks,
            float sourceSpeedBlocksPerSecond,
            float radialBlocksPerSecond
    ) {
        return finite(distanceBlocks) == false ||
                finite(sourceSpeedBlocksPerSecond) == false ||
                finite(radialBlocksPerSecond) == false ||
                distanceBlocks > RESET_DISTANCE_BLOCKS ||
                sourceSpeedBlocksPerSecond < MINIMUM_SPEED_BLOCKS_PER_SECOND * 0.72f ||
                radialBlocksPerSecond > 12.0f;
    }

    /**
     * Closeness is 1 at 28 blocks or nearer and 0 at 190 or farther. At 28 blocks with spool 1 and
     * condition 1 the result is 0.92 × 1 × 1 = 0.92, under the 0.94 cap. With spool and condition
     * at 0 it is 0.92 × 0.62 × 0.84 ≈ 0.479. A far pass gives a base of 0.34 instead of 0.92.
     */
    public static float volume(
            float closestDistanceBlocks,
            float spool,
            float condition
    ) {
        float closeness = 1.0f - smoothStep(
                28.0f,
                MAXIMUM_CLOSEST_DISTANCE_BLOCKS,
                closestDistanceBlocks
        );
        float engine = 0.62f + 0.38f * clamp01(spool);
        float health = 0.84f + 0.16f * clamp01(condition);

        return clamp(
                (0.34f + closeness * 0.58f) * engine * health,
                0.0f,
                0.94f
        );
    }

    private static float smoothStep(float edge0, float edge1, float value) {
        // If the edges are equal or reversed, the curve falls back to a hard step at edge1, which
        // avoids dividing by zero or a negative span.
        if (edge1 <= edge0) {
            return value >= edge1 ? 1.0f : 0.0f;
        }

        float t = clamp01((value - edge0) / (edge1 - edge0));
        return t * t * (3.0f - 2.0f * t);
    }

    private static boolean finite(float value) {
        return Float.isFinite(value);
    }

    private static float clamp01(float value) {
        return clamp(value, 0.0f, 1.0f);
    }

    private static float clamp(float value, float minimum, float maximum) {
        // NaN and infinities collapse to the lower bound. As a result, a non-finite spool or
        // condition counts as 0.
        if (Float.isFinite(value) == false) {
            return minimum;
        }

        return Math.max(minimum, Math.min(maximum, value));
    }

    public record Prediction(boolean viable, float closestDistanceBlocks, float timeSeconds) {
    }
}
