/*
 * Computes three attenuation factors for explosion camera shake. Each returns 0 for non-finite or
 * invalid input instead of throwing.
 */
package net.vallavia.mhwarfare.modules.drones.combat;

/**
 * Pure, deterministic attenuation helpers for explosion camera shake.
 */
public final class ExplosionCameraShakeMath {
    private ExplosionCameraShakeMath() {
    }

    public static double distanceEnvelope(double distance, double maxDistance) {
        if (!Double.isFinite(distance) || !Double.isFinite(maxDistance) || maxDistance <= 0.0) {
            return 0.0;
        }
        // Quadratic falloff: 19 blocks into a 38-block reach gives 0.5² = 0.25, and anything past
        // the reach gives 0.
        final double normalized = clamp01(1.0 - Math.max(0.0, distance) / maxDistance);
        return normalized * normalized;
    }

    public static double lifeEnvelope(double ageTicks, int lifetimeTicks) {
        if (!Double.isFinite(ageTicks) || lifetimeTicks <= 0) {
            return 0.0;
        }
        // The same quadratic curve over age: tick 3 of a 9-tick lifetime gives about 0.44.
        final double normalized = clamp01(1.0 - Math.max(0.0, ageTicks) / lifetimeTicks);
        return normalized * normalized;
    }

    /**
     * Exponential decay of the initial kick over the shake's age in ticks.
     */
    public static double kickEnvelope(double ageTicks) {
        if (!Double.isFinite(ageTicks) || ageTicks < 0.0) {
            return 0.0;
        }
        // One tick after the kick this gives e^-0.72 ≈ 0.49.
        return Math.exp(-ageTicks * 0.72);
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
