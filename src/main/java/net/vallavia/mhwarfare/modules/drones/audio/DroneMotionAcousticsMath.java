/*
 * Turns per-tick source and listener motion into per-second speeds and derives listener effects
 * from them. radialVelocityBlocksPerSecond and relativeSpeedBlocksPerSecond produce the two
 * speeds. dopplerFactor and weightedDopplerFactor map radial speed to a bounded pitch ratio, and
 * motionResponse maps either speed to a blend amount. closestApproach combines distance with both
 * speeds to predict the nearest point of a straight-line pass. Non-finite inputs are treated as
 * zero or as a neutral value instead of raising errors, and no state is kept between calls.
 */
package net.vallavia.mhwarfare.modules.drones.audio;

/**
 * Shared drone motion acoustics: radial and relative speed, bounded Doppler
 * factors, motion response and closest-approach estimates.
 */
public final class DroneMotionAcousticsMath {
    /**
     * This value is the Doppler numerator and the base of the denominator, in blocks per second.
     */
    public static final float SPEED_OF_SOUND_BLOCKS_PER_SECOND = 343.0F;
    /**
     * Radial speed is clamped to ±120 before the Doppler ratio is taken, but the factor clamp of
     * 0.84 to 1.24 already binds near 65 blocks per second in either direction.
     */
    public static final float MAX_MODELLED_RADIAL_SPEED = 120.0F;
    public static final float MIN_DOPPLER_FACTOR = 0.84F;
    public static final float MAX_DOPPLER_FACTOR = 1.24F;

    private DroneMotionAcousticsMath() {
    }

    /**
     * Projects source and listener motion onto the current source-to-listener
     * direction. Positive values mean the two positions are separating;
     * negative values mean they are closing.
     */
    public static float radialVelocityBlocksPerSecond(
            final double sourceX,
            final double sourceY,
            final double sourceZ,
            final double listenerX,
            final double listenerY,
            final double listenerZ,
            final double sourceVelocityX,
            final double sourceVelocityY,
            final double sourceVelocityZ,
            final double listenerVelocityX,
            final double listenerVelocityY,
            final double listenerVelocityZ) {
        // The offset points from listener to source, so relative velocity along it means the two
        // are separating and gives a positive result.
        final double dx = sourceX - listenerX;
        final double dy = sourceY - listenerY;
        final double dz = sourceZ - listenerZ;
        final double distanceSqr = dx * dx + dy * dy + dz * dz;
        // Coincident positions or overflowing coordinates return 0 instead of dividing by zero.
        if (!Double.isFinite(distanceSqr) || distanceSqr < 1.0E-8D) {
            return 0.0F;
        }

        final double inverseDistance = 1.0D / Math.sqrt(distanceSqr);
        // Velocities arrive in blocks per tick; multiplying by 20 gives blocks per second at 20
        // ticks per second.
        final double relativeX = (sourceVelocityX - listenerVelocityX) * 20.0D;
        final double relativeY = (sourceVelocityY - listenerVelocityY) * 20.0D;
        final double relativeZ = (sourceVelocityZ - listenerVelocityZ) * 20.0D;
        // The dot product divided by distance is the part of the relative velocity that lies along
        // the unit offset.
        final double radial = (relativeX * dx + relativeY * dy + relativeZ * dz)
                * inverseDistance;
        return Double.isFinite(radial) ? (float) radial : 0.0F;
    }

    /**
     * Returns the magnitude of the relative velocity, converted from per tick to per second in the
     * same way; a NaN or overflowing result gives 0.
     */
    public static float relativeSpeedBlocksPerSecond(
            final double sourceVelocityX,
            final double sourceVelocityY,
            final double sourceVelocityZ,
            final double listenerVelocityX,
            final double listenerVelocityY,
            final double listenerVelocityZ) {
        final double dx = sourceVelocityX - listenerVelocityX;
        final double dy = sourceVelocityY - listenerVelocityY;
        final double dz = sourceVelocityZ - listenerVelocityZ;
        final double speed = Math.sqrt(dx * dx + dy * dy + dz * dz) * 20.0D;
        return Double.isFinite(speed) ? (float) speed : 0.0F;
    }

    /**
     * Separating (positive radial) lowers the ratio and closing raises it. Example: −30 gives 343
     * / 313 ≈ 1.096 and +30 gives 343 / 373 ≈ 0.920. A non-finite speed gives 1.
     */
    public static float dopplerFactor(final float radialBlocksPerSecond) {
        if (!Float.isFinite(radialBlocksPerSecond)) {
            return 1.0F;
        }
        final float radial = clamp(radialBlocksPerSecond,
                -MAX_MODELLED_RADIAL_SPEED, MAX_MODELLED_RADIAL_SPEED);
        final float denominator =
                SPEED_OF_SOUND_BLOCKS_PER_SECOND + radial;
        if (denominator <= 1.0F) {
            return MAX_DOPPLER_FACTOR;
        }
        return clamp(SPEED_OF_SOUND_BLOCKS_PER_SECOND / denominator,
                MIN_DOPPLER_FACTOR, MAX_DOPPLER_FACTOR);
    }

    /**
     * Scales the shift away from 1 by the tonal weight, clamped to 0 to 1. Example: factor 1.096
     * with weight 0.5 gives 1.048, and weight 0 leaves the pitch unchanged.
     */
    public static float weightedDopplerFactor(
            final float radialBlocksPerSecond, final float tonalWeight) {
        final float factor = dopplerFactor(radialBlocksPerSecond);
        return 1.0F + (factor - 1.0F) * clamp01(tonalWeight);
    }

    /**
     * Blends from the base to the maximum response as radial speed or overall
     * relative speed rises; overall speed counts for less than radial speed.
     */
    public static float motionResponse(final float baseResponse,
            final float maximumResponse,
            final float relativeSpeedBlocksPerSecond,
            final float radialBlocksPerSecond) {
        // The maximum is raised to the base if it is lower, so the result never drops below the
        // base.
        final float base = clamp01(baseResponse);
        final float maximum = Math.max(base, clamp01(maximumResponse));
        final float radialUrgency = smoothStep(5.0F, 58.0F,
                Math.abs(finiteOrZero(radialBlocksPerSecond)));
        // Overall-speed urgency is capped at 0.62, so speed with no radial part moves the response
        // at most 62% of the way. For example, 86 blocks per second with radial 0 yields urgency
        // 0.62.
        final float motionUrgency = smoothStep(14.0F, 86.0F,
                Math.abs(finiteOrZero(relativeSpeedBlocksPerSecond)))
                * 0.62F;
        // The stronger of the two cues wins; they are not added together.
        final float urgency = Math.max(radialUrgency, motionUrgency);
        return base + (maximum - base) * urgency;
    }

    /**
     * Estimates the smallest distance reached while closing and the time until
     * then, limited to the given horizon. Sources that are not closing keep
     * their current distance at time zero.
     */
    public static ClosestApproach closestApproach(final float distanceBlocks,
            final float relativeSpeedBlocksPerSecond,
            final float radialBlocksPerSecond,
            final float horizonSeconds) {
        // Negative distance, speed and horizon become 0, and so do non-finite values.
        final float distance = Math.max(0.0F, finiteOrZero(distanceBlocks));
        final float relativeSpeed =
                Math.max(0.0F, finiteOrZero(relativeSpeedBlocksPerSecond));
        final float radial = finiteOrZero(radialBlocksPerSecond);
        final float horizon = Math.max(0.0F, finiteOrZero(horizonSeconds));
        // Zero distance or zero relative speed also returns the current distance at time zero.
        if (distance <= 0.0001F || relativeSpeed <= 0.0001F
                || radial >= 0.0F) {
            return new ClosestApproach(distance, 0.0F);
        }

        // Models squared distance over time as d² + 2·d·r·t + s²·t², where r is radial speed and s
        // is overall speed; the minimum lies at t = −d·r / s². Example: d 100, s 50 and r −40 give
        // t 1.6 s and a miss of √3600 = 60. With a 1 s horizon, t clamps to 1 and the miss is
        // √4500 ≈ 67.1.
        final double speedSqr = (double) relativeSpeed * relativeSpeed;
        final double dot = (double) distance * radial;
        final double time = -dot / speedSqr;
        final double clampedTime = Math.max(0.0D,
                Math.min(horizon, time));
        final double missSqr = (double) distance * distance
                + 2.0D * dot * clampedTime
                + speedSqr * clampedTime * clampedTime;
        // The max keeps the root defined when the sum goes negative, which can happen from
        // rounding or when the radial speed exceeds the overall speed.
        final float miss =
                (float) Math.sqrt(Math.max(0.0D, missSqr));
        return new ClosestApproach(miss, (float) clampedTime);
    }

    /**
     * Applies the Hermite curve 3t² − 2t³ between the edges; equal or reversed edges collapse to a
     * hard step at edge1.
     */
    private static float smoothStep(final float edge0, final float edge1,
            final float value) {
        if (edge1 <= edge0) {
            return value >= edge1 ? 1.0F : 0.0F;
        }
        final float t = clamp01((value - edge0) / (edge1 - edge0));
        return t * t * (3.0F - 2.0F * t);
    }

    private static float finiteOrZero(final float value) {
        return Float.isFinite(value) ? value : 0.0F;
    }

    private static float clamp01(final float value) {
        return clamp(value, 0.0F, 1.0F);
    }

    private static float clamp(final float value, final float minimum,
            final float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Holds the closest distance in blocks and the time in seconds from now until that distance is
     * reached.
     */
    public record ClosestApproach(float distanceBlocks, float timeSeconds) {
    }
}
