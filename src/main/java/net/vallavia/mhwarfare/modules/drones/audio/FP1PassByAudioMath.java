/*
 * Arming state lives outside this class: shouldTrigger and shouldTriggerClosest take it as a flag,
 * shouldArm and shouldArmPredicted decide when it may be set, and shouldReset decides when it
 * should be cleared. The distances nest as hysteresis: arm within 210 blocks, fire within 118, and
 * reset only beyond 230. Arming needs the drone closing and firing needs it separating, so the
 * event follows the closest point of a pass. volume and pitch scale with distance, speed and
 * condition.
 */
package net.vallavia.mhwarfare.modules.drones.audio;

/**
 * Arming, trigger and reset rules for the FP1 pass-by sound event, plus its
 * volume and pitch.
 */
public final class FP1PassByAudioMath {
    /**
     * This speed floor is shared by arming and firing; reset uses 72% of it (12.96 blocks per
     * second), so small dips do not disarm.
     */
    public static final float MINIMUM_SPEED_BLOCKS_PER_SECOND = 18.0F;
    public static final float ARM_DISTANCE_BLOCKS = 210.0F;
    public static final float MAXIMUM_TRIGGER_DISTANCE_BLOCKS = 118.0F;
    /**
     * The reset distance is 20 blocks beyond the arm distance, so a drone hovering near 210 blocks
     * does not toggle.
     */
    public static final float RESET_DISTANCE_BLOCKS = 230.0F;

    /**
     * Radial speed thresholds: negative values mean the drone is closing,
     * positive values mean it is separating.
     */
    public static final float ARM_RADIAL_SPEED = -4.0F;
    /**
     * Firing requires separating at 0.75 blocks per second or more, which means the closest point
     * has passed.
     */
    public static final float RELEASE_RADIAL_SPEED = 0.75F;
    public static final int COOLDOWN_TICKS = 160;

    private FP1PassByAudioMath() {
    }

    /**
     * Every input must be finite, and the drone must be closing at 4 blocks per second or more.
     */
    public static boolean shouldArm(final float distanceBlocks,
            final float speedBlocksPerSecond, final float radialBlocksPerSecond) {
        return finite(distanceBlocks) && finite(speedBlocksPerSecond)
                && finite(radialBlocksPerSecond)
                && distanceBlocks <= ARM_DISTANCE_BLOCKS
                && speedBlocksPerSecond >= MINIMUM_SPEED_BLOCKS_PER_SECOND
                && radialBlocksPerSecond <= ARM_RADIAL_SPEED;
    }

    /**
     * Adds a straight-line prediction over 4.5 s, which rejects a drone heading wide. Example: 200
     * blocks, relative speed 60 and radial −20 give a closest distance near 188.6, above 118, so
     * it does not arm. The speed threshold uses the source's own speed, while the prediction uses
     * relative speed.
     */
    public static boolean shouldArmPredicted(final float distanceBlocks,
            final float sourceSpeedBlocksPerSecond,
            final float relativeSpeedBlocksPerSecond,
            final float radialBlocksPerSecond) {
        if (!shouldArm(distanceBlocks, sourceSpeedBlocksPerSecond, radialBlocksPerSecond)) {
            return false;
        }
        final DroneMotionAcousticsMath.ClosestApproach closest =
                DroneMotionAcousticsMath.closestApproach(distanceBlocks,
                        relativeSpeedBlocksPerSecond, radialBlocksPerSecond, 4.5F);
        return closest.distanceBlocks() <= MAXIMUM_TRIGGER_DISTANCE_BLOCKS;
    }

    /**
     * Uses the same 4.5 s prediction, returned as a distance; a drone that is not closing gets its
     * current distance back.
     */
    public static float predictedClosestDistance(final float distanceBlocks,
            final float relativeSpeedBlocksPerSecond,
            final float radialBlocksPerSecond) {
        return DroneMotionAcousticsMath.closestApproach(distanceBlocks,
                relativeSpeedBlocksPerSecond, radialBlocksPerSecond, 4.5F)
                .distanceBlocks();
    }

    /**
     * Tests the current distance.
     */
    public static boolean shouldTrigger(final boolean armed,
            final float distanceBlocks, final float speedBlocksPerSecond,
            final float radialBlocksPerSecond) {
        return armed && finite(distanceBlocks) && finite(speedBlocksPerSecond)
                && finite(radialBlocksPerSecond)
                && distanceBlocks <= MAXIMUM_TRIGGER_DISTANCE_BLOCKS
                && speedBlocksPerSecond >= MINIMUM_SPEED_BLOCKS_PER_SECOND
                && radialBlocksPerSecond >= RELEASE_RADIAL_SPEED;
    }

    /**
     * Tests the supplied closest distance instead of the current one, so a pass whose nearest
     * point fell within 118 blocks can still fire once the drone is farther away.
     */
    public static boolean shouldTriggerClosest(final boolean armed,
            final float closestDistanceBlocks,
            final float speedBlocksPerSecond,
            final float radialBlocksPerSecond) {
        return armed && finite(closestDistanceBlocks)
                && finite(speedBlocksPerSecond) && finite(radialBlocksPerSecond)
                && closestDistanceBlocks <= MAXIMUM_TRIGGER_DISTANCE_BLOCKS
                && speedBlocksPerSecond >= MINIMUM_SPEED_BLOCKS_PER_SECOND
                && radialBlocksPerSecond >= RELEASE_RADIAL_SPEED;
    }

    /**
     * A non-finite distance or speed also resets.
     */
    public static boolean shouldReset(final float distanceBlocks,
            final float speedBlocksPerSecond) {
        return !finite(distanceBlocks) || !finite(speedBlocksPerSecond)
                || distanceBlocks > RESET_DISTANCE_BLOCKS
                || speedBlocksPerSecond < MINIMUM_SPEED_BLOCKS_PER_SECOND * 0.72F;
    }

    public static float volume(final float distanceBlocks,
            final float speedBlocksPerSecond, final float condition) {
        // The distance factor is 1 within 12 blocks and 0 at 118; the speed factor rises from 0 at
        // 18 to 1 at 58 blocks per second.
        final float distance = 1.0F - smoothStep(12.0F,
                MAXIMUM_TRIGGER_DISTANCE_BLOCKS, distanceBlocks);
        final float speed = smoothStep(MINIMUM_SPEED_BLOCKS_PER_SECOND, 58.0F,
                speedBlocksPerSecond);
        final float healthTone = 0.84F + clamp01(condition) * 0.16F;
        // Volume keeps a floor of 0.34 even at the trigger limit. The sum peaks at 1.24 and is
        // clamped to 1.2, then shaded by condition between 0.84 and 1.0. Example: 12 blocks, 58
        // blocks per second and full condition give 1.2.
        return clamp(0.34F + distance * (0.48F + speed * 0.42F),
                0.0F, 1.2F) * healthTone;
    }

    /**
     * Pitch rises slightly with speed, within a small bounded range.
     */
    public static float pitch(final float speedBlocksPerSecond) {
        return 0.90F + smoothStep(MINIMUM_SPEED_BLOCKS_PER_SECOND, 58.0F,
                speedBlocksPerSecond) * 0.12F;
    }

    /**
     * Unlike the other smoothStep copies, a non-finite value or equal or reversed edges give 0.
     */
    private static float smoothStep(final float edge0, final float edge1,
            final float value) {
        if (!finite(value) || edge1 <= edge0) {
            return 0.0F;
        }
        final float t = clamp01((value - edge0) / (edge1 - edge0));
        return t * t * (3.0F - 2.0F * t);
    }

    private static boolean finite(final float value) {
        return Float.isFinite(value);
    }

    private static float clamp01(final float value) {
        return clamp(value, 0.0F, 1.0F);
    }

    private static float clamp(final float value, final float minimum,
            final float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
