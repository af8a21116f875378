/*
 * Predicts, from a shell's position and per-tick velocity and a listener's position, whether an
 * incoming-shell whistle should play and how. evaluate first rejects shells that are far away,
 * have non-finite values or are not descending fast enough. It then calls predictClosestApproach,
 * which steps the shell forward tick by tick under a constant downward acceleration to find its
 * nearest point to the listener. The miss distance, the time to that point and the current
 * distance are shaped by smoothStep and clamp into a volume, progress and pass profile. Every
 * rejected case returns Parameters.SILENT.
 */
package net.vallavia.mhwarfare.modules.mortars.sound;

/**
 * Pure prediction of how a shell will pass relative to a player.  This class
 * does not reference any Minecraft classes.
 */
public final class MortarIncomingWhistleMath {
    /**
     * The seconds and ticks values agree at 20 ticks per second, the rate evaluate uses when it
     * divides ticks by 20; a shell whose closest approach lies more than 52 ticks ahead stays
     * silent.
     */
    public static final double WARNING_DURATION_SECONDS = 2.6D;
    public static final int WARNING_DURATION_TICKS = 52;
    public static final int MAX_PREDICTION_TICKS = 100;
    /**
     * Equals 1152 blocks; at a greater current distance evaluate returns SILENT before any
     * prediction runs.
     */
    public static final double MAX_AUDIBLE_DISTANCE_BLOCKS = 72.0D * 16.0D;

    public static final double MAX_THREAT_DISTANCE_BLOCKS = 96.0D;
    public static final double FULL_THREAT_DISTANCE_BLOCKS = 10.0D;
    public static final double DIRECT_HIT_DISTANCE_BLOCKS = 5.0D;
    /**
     * evaluate requires velocityY below -0.20, so a shell that is rising, level, or falling 0.2
     * blocks per tick or slower is silent.
     */
    public static final double MIN_DESCENT_SPEED_BLOCKS_PER_TICK = 0.20D;

    /**
     * Subtracted from the vertical velocity once per simulated tick, after that tick's move.
     */
    private static final double MORTAR_GRAVITY = 0.036160714285714296D;

    private MortarIncomingWhistleMath() {
    }

    public static Parameters evaluate(
            final double shellX,
            final double shellY,
            final double shellZ,
            final double velocityX,
            final double velocityY,
            final double velocityZ,
            final double listenerX,
            final double listenerY,
            final double listenerZ
    ) {
        final double rawDistanceX = listenerX - shellX;
        final double rawDistanceY = listenerY - shellY;
        final double rawDistanceZ = listenerZ - shellZ;
        final double currentDistance = Math.sqrt(
                rawDistanceX * rawDistanceX
                        + rawDistanceY * rawDistanceY
                        + rawDistanceZ * rawDistanceZ
        );

        if (!Double.isFinite(currentDistance)
                || currentDistance > MAX_AUDIBLE_DISTANCE_BLOCKS
                || velocityY >= -MIN_DESCENT_SPEED_BLOCKS_PER_TICK) {
            return Parameters.SILENT;
        }

        final Prediction prediction = predictClosestApproach(
                shellX, shellY, shellZ,
                velocityX, velocityY, velocityZ,
                listenerX, listenerY, listenerZ
        );
        // Silent unless the nearest point is reached within the 52-tick warning window and passes
        // within 96 blocks of the listener.
        if (!prediction.valid()
                || prediction.timeTicks() <= 0
                || prediction.timeTicks() > WARNING_DURATION_TICKS
                || prediction.distanceBlocks() > MAX_THREAT_DISTANCE_BLOCKS) {
            return Parameters.SILENT;
        }

        // Guards the division when the listener sits on the shell; a zero factor then makes
        // radialVelocity 0.
        final double inverseDistance = currentDistance > 0.000001D
                ? 1.0D / currentDistance
                : 0.0D;
        // Projects the velocity onto the unit vector from shell to listener, so the value is
        // positive while the shell closes in; the factor 20 turns blocks per tick into blocks per
        // second, and negative (receding) values clamp to 0.
        final double radialVelocity = (rawDistanceX * velocityX
                + rawDistanceY * velocityY
                + rawDistanceZ * velocityZ)
                * inverseDistance;
        final double closingSpeed = Math.max(0.0D, radialVelocity * 20.0D);

        // Progress rises linearly over the warning window toward closest approach.
        final double progress = 1.0D
                - (double) prediction.timeTicks() / (double) WARNING_DURATION_TICKS;
        // With timeTicks limited to 1..52 above, progress already lies between 0 and 51/52; for
        // example, 13 ticks to go gives 1 - 13/52 = 0.75.
        final double clampedProgress = clamp(progress, 0.0D, 1.0D);

        // 1 when the predicted miss is within 10 blocks, 0 at 96 or more, eased in between; a
        // 53-block miss is at the midpoint and gives 0.5.
        final double approachIntensity = 1.0D - smoothStep(
                FULL_THREAT_DISTANCE_BLOCKS,
                MAX_THREAT_DISTANCE_BLOCKS,
                prediction.distanceBlocks()
        );
        // Same easing on the current distance between 720 and 1152 blocks, so only far listeners
        // are quieted, by at most 12 percent through listenerLoudness.
        final double listenerDistanceIntensity = 1.0D - smoothStep(
                72.0D * 10.0D,
                MAX_AUDIBLE_DISTANCE_BLOCKS,
                currentDistance
        );
        // whistleVolume spans 0.68 to 1.08 and listenerLoudness spans 0.88 to 1.0, so the product
        // lies between 0.5984 and 1.08, which the clamp bounds; pitch is always returned as 1.0.
        final double whistleVolume =
                0.68D + approachIntensity * 0.40D;
        final double listenerLoudness = 0.88D + listenerDistanceIntensity * 0.12D;
        final double volume = clamp(whistleVolume * listenerLoudness, 0.0D, 1.08D);

        // A predicted miss of 5 blocks or less counts as DIRECT_HIT, and anything over 5 up to 96
        // counts as NEAR_PASS.
        final PassProfile profile = prediction.distanceBlocks() <= DIRECT_HIT_DISTANCE_BLOCKS
                ? PassProfile.DIRECT_HIT
                : PassProfile.NEAR_PASS;

        return new Parameters(
                (float) volume,
                1.0F,
                (float) currentDistance,
                (float) prediction.distanceBlocks(),
                (float) closingSpeed,
                prediction.timeTicks() / 20.0F,
                (float) clampedProgress,
                profile
        );
    }

    /**
     * Simulates up to 100 ticks with no drag on any axis. Each tick moves by the current velocity
     * and only then applies gravity to the vertical part, so with velocityY -1 the first tick
     * drops y by exactly 1 and the second by about 1.036. Strict less-than keeps the earliest tick
     * when distances tie, and non-finite input returns INVALID.
     */
    public static Prediction predictClosestApproach(
            final double shellX,
            final double shellY,
            final double shellZ,
            final double velocityX,
            final double velocityY,
            final double velocityZ,
            final double listenerX,
            final double listenerY,
            final double listenerZ
    ) {
        if (!allFinite(
                shellX, shellY, shellZ,
                velocityX, velocityY, velocityZ,
                listenerX, listenerY, listenerZ
        )) {
            return Prediction.INVALID;
        }

        double x = shellX;
        double y = shellY;
        double z = shellZ;
        double nextVelocityY = velocityY;
        double bestDistanceSquared = Double.POSITIVE_INFINITY;
        int bestTick = -1;

        for (int tick = 1; tick <= MAX_PREDICTION_TICKS; tick++) {
            x += velocityX;
            y += nextVelocityY;
            z += velocityZ;
            nextVelocityY -= MORTAR_GRAVITY;

            final double dx = listenerX - x;
            final double dy = listenerY - y;
            final double dz = listenerZ - z;
            final double distanceSquared = dx * dx + dy * dy + dz * dz;
            if (distanceSquared < bestDistanceSquared) {
                bestDistanceSquared = distanceSquared;
                bestTick = tick;
            }
        }

        // The loop always runs, so bestTick stays -1 only if every simulated distance was NaN or
        // infinite from overflow.
        if (bestTick < 0 || !Double.isFinite(bestDistanceSquared)) {
            return Prediction.INVALID;
        }

        return new Prediction(bestTick, Math.sqrt(bestDistanceSquared), true);
    }

    private static boolean allFinite(final double... values) {
        for (final double value : values) {
            if (!Double.isFinite(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hermite easing 3u² - 2u³ of value's position between the edges, clamped to 0..1; equal or
     * reversed edges fall back to a hard step at edge1.
     */
    private static double smoothStep(
            final double edge0,
            final double edge1,
            final double value
    ) {
        if (edge1 <= edge0) {
            return value >= edge1 ? 1.0D : 0.0D;
        }
        final double unit = clamp((value - edge0) / (edge1 - edge0), 0.0D, 1.0D);
        return unit * unit * (3.0D - 2.0D * unit);
    }

    private static double clamp(
            final double value,
            final double minimum,
            final double maximum
    ) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public enum PassProfile {
        NEAR_PASS,
        DIRECT_HIT
    }

    /**
     * timeTicks is the 1-based tick of nearest approach and distanceBlocks the distance at that
     * tick; INVALID pairs valid false with -1 ticks and infinite distance.
     */
    public record Prediction(int timeTicks, double distanceBlocks, boolean valid) {
        public static final Prediction INVALID = new Prediction(
                -1,
                Double.POSITIVE_INFINITY,
                false
        );
    }

    public record Parameters(
            float volume,
            float pitch,
            float distanceBlocks,
            float closestApproachBlocks,
            float closingSpeedBlocksPerSecond,
            float timeToClosestSeconds,
            float progress,
            PassProfile profile
    ) {
        /**
         * Zero volume makes audible() false, and the infinite distances and time mark that no
         * approach was predicted.
         */
        public static final Parameters SILENT = new Parameters(
                0.0F,
                1.0F,
                Float.POSITIVE_INFINITY,
                Float.POSITIVE_INFINITY,
                0.0F,
                Float.POSITIVE_INFINITY,
                0.0F,
                PassProfile.NEAR_PASS
        );

        public boolean audible() {
            return volume > 0.0001F;
        }

        public boolean directHit() {
            return profile == PassProfile.DIRECT_HIT;
        }
    }
}
