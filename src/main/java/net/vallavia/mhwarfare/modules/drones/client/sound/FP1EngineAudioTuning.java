package net.vallavia.mhwarfare.modules.drones.client.sound;

/** Client-side FP1 engine presentation rules with no Minecraft dependencies. */
public final class FP1EngineAudioTuning {
    private static final float ORIGINAL_ENGINE_BASE_VOLUME = 0.9f;
    private static final float ENGINE_GAIN_MULTIPLIER = 1.8f;
    private static final float BOOSTER_TO_ENGINE_GAIN_MULTIPLIER = 2.5f;

    private FP1EngineAudioTuning() {
    }

    /** Uses replicated spool only while the engine is attached. */
    public static float spool(float synchronizedSpool, boolean engineAttached) {
        // A detached engine or a non-finite spool gives silence, so a leftover replicated spool
        // cannot keep the motor audible.
        if (!engineAttached || !Float.isFinite(synchronizedSpool)) {
            return 0f;
        }

        return clamp01(synchronizedSpool);
    }

    public static float condition(
            float healthFraction,
            double structureAuthority,
            double propulsionAuthority
    ) {
        float health = clamp01(healthFraction);
        float structure = clamp01(structureAuthority);
        float propulsion = clamp01(propulsionAuthority);

        // Structural damage should weaken tone before flight collapses; propellers remain primary.
        float weightedStructure = 0.58f + structure * 0.42f;
        // Structure never lowers the result below 0.58: zero structure with full health and
        // propulsion gives 0.58. Health or propulsion alone can take it to 0.
        return clamp01(Math.min(health, Math.min(propulsion, weightedStructure)));
    }

    /** Original engine base volume scaled by the engine gain multiplier. */
    public static float engineBaseVolume() {
        // 0.9 * 1.8 = 1.62. The booster gets 1.62 * 2.5 = 4.05. Both stay under their ceilings of
        // 1.9 and 4.2.
        return ORIGINAL_ENGINE_BASE_VOLUME * ENGINE_GAIN_MULTIPLIER;
    }

    public static float boosterBaseVolume() {
        return engineBaseVolume() * BOOSTER_TO_ENGINE_GAIN_MULTIPLIER;
    }

    public static float engineGainMultiplier() {
        return ENGINE_GAIN_MULTIPLIER;
    }

    /** Booster gain relative to the engine. */
    public static float boosterToEngineGainMultiplier() {
        return BOOSTER_TO_ENGINE_GAIN_MULTIPLIER;
    }

    public static float motorPitch(float spool) {
        // Pitch runs from 0.84 at zero spool to 1.06 at full spool.
        return 0.84f + clamp01(spool) * 0.22f;
    }

    public static float boosterPitch(float speedBlocksPerSecond) {
        // The trim stops growing at 90 blocks per second. At 45 it is 0.0275, giving pitch 0.9275.
        // The top pitch is 0.955.
        float speedTrim = clamp01(speedBlocksPerSecond / 90f) * 0.055f;
        return 0.90f + speedTrim;
    }

    /** Ramps to full intensity over the first four burn ticks. */
    public static float boosterIntensity(int burnTicks) {
        if (burnTicks <= 0) {
            return 0f;
        }

        // Tick 1 gives 0.25, tick 2 gives 0.5, and tick 4 or later gives 1.
        return Math.min(1f, burnTicks / 4f);
    }

    /** Safety ceiling for the engine loop volume. */
    public static float maximumEngineLoopVolume() {
        return 1.9f;
    }

    /** Safety ceiling for the booster loop volume. */
    public static float maximumBoosterLoopVolume() {
        return 4.2f;
    }

    public static float volumeResponse() {
        return 0.055f;
    }

    public static float boosterVolumeResponse() {
        return 0.22f;
    }

    public static float pitchResponse() {
        return 0.035f;
    }

    public static float boosterPitchResponse() {
        return 0.12f;
    }

    private static float clamp01(double value) {
        // NaN and both infinities map to 0, not to the nearest bound.
        if (!Double.isFinite(value)) {
            return 0f;
        }

        return (float) Math.max(0.0, Math.min(1.0, value));
    }
}
