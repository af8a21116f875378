/*
 * Follows the same structure as FP1LongRangeAudioMath with a much shorter handover: the distant
 * path takes over between 12 and 34 blocks. The tail reaches silence at 5120 blocks, and the
 * fallback ramp equals the regular one. volume multiplies handover, tail, staleness, engine and
 * condition factors, while pitch follows Doppler only weakly. predictCoordinate extrapolates the
 * last telemetry packet, and staleGain fades the sound as packets age.
 */
package net.vallavia.mhwarfare.modules.drones.audio;

public final class JetLongRangeAudioMath {
    /**
     * The handover completes by 34 blocks, with its midpoint at 23.
     */
    public static final float START_DISTANCE_BLOCKS = 12.0F;
    public static final float FULL_DISTANCE_BLOCKS = 34.0F;
    /**
     * These match the regular ramp, so localPathAvailable does not change the result of
     * distantHandoverGain.
     */
    public static final float FALLBACK_START_DISTANCE_BLOCKS = 12.0F;
    public static final float FALLBACK_FULL_DISTANCE_BLOCKS = 34.0F;
    public static final float MAX_AUDIBLE_DISTANCE_BLOCKS = 5120.0F;
    /**
     * Sending extends 256 blocks beyond the audible limit, 5376 blocks in total.
     */
    public static final float SERVER_SEND_DISTANCE_BLOCKS = MAX_AUDIBLE_DISTANCE_BLOCKS + 256.0F;
    public static final float MAX_LONG_RANGE_VOLUME = 0.54F;
    public static final int TELEMETRY_INTERVAL_TICKS = 5;
    /**
     * Timing matches the FP1 path: extrapolate up to 12 ticks, full gain through tick 10 and
     * silence from tick 36.
     */
    public static final int MAX_EXTRAPOLATION_TICKS = TELEMETRY_INTERVAL_TICKS * 2 + 2;
    public static final int FRESH_PACKET_TICKS = 10;
    public static final int STALE_PACKET_TICKS = (TELEMETRY_INTERVAL_TICKS * 8) - 4;

    private JetLongRangeAudioMath() {
    }

    /**
     * Ticks are clamped to 0 to 12; for example, position 10, velocity −1 and 5 ticks give 5.
     */
    public static double predictCoordinate(final double position,
            final double velocityPerTick, final int ticksSincePacket) {
        final int ticks = Math.max(0,
                Math.min(MAX_EXTRAPOLATION_TICKS, ticksSincePacket));
        return position + velocityPerTick * ticks;
    }

    public static float distanceBlend(final float distanceBlocks) {
        return smoothStep(START_DISTANCE_BLOCKS, FULL_DISTANCE_BLOCKS, distanceBlocks);
    }

    /**
     * Forms an equal-power pair with distantHandoverGain, with both about 0.707 at 23 blocks.
     * Without a ready distant path, the local path stays at full gain.
     */
    public static float localHandoverGain(final float distanceBlocks,
            final boolean distantPathReady) {
        if (!distantPathReady) {
            return 1.0F;
        }
        return (float) Math.sqrt(Math.max(0.0F, 1.0F - distanceBlend(distanceBlocks)));
    }

    public static float distantHandoverGain(final float distanceBlocks,
            final boolean localPathAvailable) {
        final float regular = (float) Math.sqrt(distanceBlend(distanceBlocks));
        if (localPathAvailable) {
            return regular;
        }
        final float fallback = smoothStep(FALLBACK_START_DISTANCE_BLOCKS,
                FALLBACK_FULL_DISTANCE_BLOCKS, distanceBlocks);
        return Math.max(regular, (float) Math.sqrt(fallback));
    }

    /**
     * Fades smoothly from full gain at the full distance down to silence at the
     * maximum audible distance instead of cutting off abruptly.
     */
    public static float distanceTail(final float distanceBlocks) {
        if (!Float.isFinite(distanceBlocks)
                || distanceBlocks >= MAX_AUDIBLE_DISTANCE_BLOCKS) {
            return 0.0F;
        }
        if (distanceBlocks <= FULL_DISTANCE_BLOCKS) {
            return 1.0F;
        }

        // The exponent of 1.35 makes this tail fall faster than the FP1 one; halfway, at 2577
        // blocks, the gain is about 0.392.
        final float progress = clamp01((distanceBlocks - FULL_DISTANCE_BLOCKS)
                / (MAX_AUDIBLE_DISTANCE_BLOCKS - FULL_DISTANCE_BLOCKS));
        return (float) Math.pow(1.0F - progress, 1.35D);
    }

    /**
     * Gain is full through tick 10, silent from tick 36 and 0.5 at tick 23.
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

    public static float volume(final float distanceBlocks, final float spool,
            final float condition, final int ticksSincePacket,
            final boolean localPathAvailable) {
        // A near-zero spool returns silence at once.
        final float normalizedSpool = clamp01(spool);
        if (normalizedSpool <= 0.001F) {
            return 0.0F;
        }

        // The engine factor keeps a floor of 0.30, so any spool above 0.001 gives at least about
        // 0.30. Condition shades volume between 0.78 and 1.0.
        final float engine = 0.30F + 0.70F * (float) Math.pow(normalizedSpool, 0.72D);
        final float healthTone = 0.78F + 0.22F * clamp01(condition);
        // Example: 34 blocks, full spool and condition and a fresh packet give 0.46 × 1 × 1 × 1 ×
        // 1 × 1 = 0.46.
        final float gain = 0.46F
                * distantHandoverGain(distanceBlocks, localPathAvailable)
                * distanceTail(distanceBlocks)
                * staleGain(ticksSincePacket)
                * engine
                * healthTone;
        return Math.max(0.0F, Math.min(MAX_LONG_RANGE_VOLUME, gain));
    }

    public static float pitch(final float spool, final float radialBlocksPerSecond) {
        // Base pitch spans only 0.96 to 1.02. Example: full spool while closing at 30 blocks per
        // second gives a Doppler factor of 1 + 0.096 × 0.12 ≈ 1.012, so pitch is 1.02 × 1.012 ≈
        // 1.032.
        final float base = 0.96F + clamp01(spool) * 0.06F;
        // Weak Doppler coupling keeps the distant jet tone nearly steady.
        final float doppler =
                DroneMotionAcousticsMath.weightedDopplerFactor(radialBlocksPerSecond, 0.12F);
        return Math.max(0.86F, Math.min(1.12F, base * doppler));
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
     * Non-finite input gives 0, so a NaN spool is silent.
     */
    private static float clamp01(final double value) {
        if (!Double.isFinite(value)) {
            return 0.0F;
        }
        return (float) Math.max(0.0D, Math.min(1.0D, value));
    }
}
