/*
 * Computes volume, pitch and position prediction for the distant FP1 drone sound path. Between 112
 * and 360 blocks the distant path fades in as the local path fades out, using equal-power gains.
 * Beyond 360 blocks a tail fades it to silence at 2048 blocks, and staleGain fades it as ticks
 * pass since the last packet. volume multiplies these factors with engine spool and condition, and
 * pitch applies a partly weighted Doppler factor from DroneMotionAcousticsMath. predictCoordinate
 * extrapolates the last packet's position between telemetry updates.
 */
package net.vallavia.mhwarfare.modules.drones.audio;

public final class FP1LongRangeAudioMath {
    /**
     * Sets the start and end of the handover ramp; the midpoint, 236 blocks, gives a blend of 0.5.
     */
    public static final float START_DISTANCE_BLOCKS = 112.0F;
    public static final float FULL_DISTANCE_BLOCKS = 360.0F;
    /**
     * This earlier ramp is used only when no local path exists.
     */
    public static final float FALLBACK_START_DISTANCE_BLOCKS = 48.0F;
    public static final float FALLBACK_FULL_DISTANCE_BLOCKS = 128.0F;
    public static final float MAX_AUDIBLE_DISTANCE_BLOCKS = 2048.0F;
    /**
     * Sending extends 128 blocks beyond the audible limit.
     */
    public static final float SERVER_SEND_DISTANCE_BLOCKS = MAX_AUDIBLE_DISTANCE_BLOCKS + 128.0F;
    public static final float MAX_LONG_RANGE_VOLUME = 0.76F;
    public static final int TELEMETRY_INTERVAL_TICKS = 5;
    /**
     * Extrapolation stops after 12 ticks; packets stay fully audible for 10 ticks and are silent
     * from 36.
     */
    public static final int MAX_EXTRAPOLATION_TICKS = TELEMETRY_INTERVAL_TICKS * 2 + 2;
    public static final int FRESH_PACKET_TICKS = 10;
    public static final int STALE_PACKET_TICKS = (TELEMETRY_INTERVAL_TICKS * 8) - 4;

    private FP1LongRangeAudioMath() {
    }

    /**
     * Extrapolates linearly, with ticks clamped to 0 to 12. Example: position 100, velocity 0.5
     * and 20 ticks since the packet give 106; negative ticks return the position unchanged.
     */
    public static double predictCoordinate(final double position,
            final double velocityPerTick, final int ticksSincePacket) {
        final int predictionTicks = Math.max(0,
                Math.min(MAX_EXTRAPOLATION_TICKS, ticksSincePacket));
        return position + velocityPerTick * predictionTicks;
    }

    public static float distanceBlend(final float distanceBlocks) {
        return smoothStep(START_DISTANCE_BLOCKS, FULL_DISTANCE_BLOCKS, distanceBlocks);
    }

    /**
     * The square roots of 1 − blend and blend make the local and distant gains square-sum to 1,
     * for example about 0.707 each at 236 blocks. Without a ready distant path, the local path
     * stays at full gain.
     */
    public static float localHandoverGain(final float distanceBlocks,
            final boolean distantPathReady) {
        if (!distantPathReady) {
            return 1.0F;
        }
        return (float) Math.sqrt(Math.max(0.0F,
                1.0F - distanceBlend(distanceBlocks)));
    }

    /**
     * Equal-power handover gain for the distant path. Without a local path,
     * an earlier fallback ramp is used if it is louder.
     */
    public static float distantHandoverGain(final float distanceBlocks,
            final boolean localPathAvailable) {
        final float regular = (float) Math.sqrt(distanceBlend(distanceBlocks));
        if (localPathAvailable) {
            return regular;
        }
        // At 88 blocks the regular ramp is 0, but the fallback gives √0.5 ≈ 0.707.
        final float fallbackPower = smoothStep(FALLBACK_START_DISTANCE_BLOCKS,
                FALLBACK_FULL_DISTANCE_BLOCKS, distanceBlocks);
        return Math.max(regular, (float) Math.sqrt(fallbackPower));
    }

    /**
     * The tail is full up to 360 blocks and silent at 2048 blocks or for a non-finite distance.
     * Between those it follows (1 − progress)^0.85; for example, 1204 blocks (progress 0.5) gives
     * about 0.555.
     */
    public static float distanceTail(final float distanceBlocks) {
        if (!Float.isFinite(distanceBlocks)
                || distanceBlocks >= MAX_AUDIBLE_DISTANCE_BLOCKS) {
            return 0.0F;
        }
        if (distanceBlocks <= FULL_DISTANCE_BLOCKS) {
            return 1.0F;
        }
        final float progress = clamp01((distanceBlocks - FULL_DISTANCE_BLOCKS)
                / (MAX_AUDIBLE_DISTANCE_BLOCKS - FULL_DISTANCE_BLOCKS));
        return (float) Math.pow(1.0F - progress, 0.85D);
    }

    /**
     * Gain is full through tick 10, silent from tick 36 and smooth between; tick 23 gives 0.5.
     */
    public static float staleGain(final int ticksSincePacket) {
        if (ticksSincePacket <= FRESH_PACKET_TICKS) {
            return 1.0F;
        }
        if (ticksSincePacket >= STALE_PACKET_TICKS) {
            return 0.0F;
        }
        return 1.0F - smoothStep(FRESH_PACKET_TICKS, STALE_PACKET_TICKS,
                ticksSincePacket);
    }

    /**
     * This overload assumes a local path is available, so the fallback ramp never applies here.
     */
    public static float volume(final float distanceBlocks, final float spool,
            final float condition, final int ticksSincePacket) {
        return volume(distanceBlocks, spool, condition, ticksSincePacket, true);
    }

    /**
     * Long-range volume follows engine spool, condition, the distance handover
     * and tail, and packet staleness, capped at the maximum long-range volume.
     */
    public static float volume(final float distanceBlocks, final float spool,
            final float condition, final int ticksSincePacket,
            final boolean localPathAvailable) {
        final float normalizedSpool = clamp01(spool);
        // A near-zero spool returns silence before any other factor is evaluated.
        if (normalizedSpool <= 0.001F) {
            return 0.0F;
        }

        // Condition only shades volume between 0.82 and 1.0. Spool is shaped by an exponent of
        // 0.76, so spool 0.5 gives about 0.59.
        final float healthTone = 0.82F + clamp01(condition) * 0.18F;
        final float engine = (float) Math.pow(normalizedSpool, 0.76D);

        // Example: 400 blocks, full spool and condition, a fresh packet and a local path available
        // give 0.54 × 1 × 0.98 ≈ 0.529.
        final float gain = 0.54F
                * distantHandoverGain(distanceBlocks, localPathAvailable)
                * distanceTail(distanceBlocks)
                * staleGain(ticksSincePacket)
                * engine
                * healthTone;
        return Math.max(0.0F, Math.min(MAX_LONG_RANGE_VOLUME, gain));
    }

    public static float pitch(final float spool, final float radialBlocksPerSecond) {
        // Base pitch ranges from 0.78 to 0.95 with spool. Example: full spool while closing at 30
        // blocks per second gives 0.95 × 1.054 ≈ 1.001.
        final float base = 0.78F + clamp01(spool) * 0.17F;
        // Partial Doppler coupling instead of a full point-source shift.
        final float doppler =
                DroneMotionAcousticsMath.weightedDopplerFactor(radialBlocksPerSecond, 0.56F);
        return clamp(base * doppler, 0.68F, 1.12F);
    }

    /**
     * Equal or reversed edges act as a hard step at edge1.
     */
    private static float smoothStep(final float edge0, final float edge1, final float value) {
        if (edge1 <= edge0) {
            return value >= edge1 ? 1.0F : 0.0F;
        }
        final float t = clamp01((value - edge0) / (edge1 - edge0));
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Non-finite input yields 0, so a NaN spool reads as silent and a NaN distance gives blend 0.
     */
    private static float clamp01(final double value) {
        if (!Double.isFinite(value)) {
            return 0.0F;
        }
        return (float) Math.max(0.0D, Math.min(1.0D, value));
    }

    private static float clamp(final float value, final float minimum,
            final float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
