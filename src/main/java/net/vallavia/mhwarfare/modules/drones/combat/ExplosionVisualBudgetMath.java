/*
 * Caps and counts that limit explosion visuals: admitting lingering smoke against a per-level and
 * a local cap, sizing debris from blast radius, and totalling particles for a thermal effect.
 * Callers pass in the active counts.
 */
package net.vallavia.mhwarfare.modules.drones.combat;

public final class ExplosionVisualBudgetMath {
    private static final int MAX_LINGERING_SMOKE_PER_LEVEL = 16;
    private static final int MAX_LOCAL_LINGERING_SMOKE = 4;
    private static final int MAX_SURFACE_DEBRIS = 28;
    private static final int MAX_REMOTE_ACTIVE_EFFECTS = 24;

    private ExplosionVisualBudgetMath() {
    }

    public static boolean admitLingeringSmoke(int activePerLevel, int activeLocal) {
        // Negative counts read as zero, and smoke is admitted only while at most 15 per level and
        // 3 locally are already active.
        return Math.max(0, activePerLevel) < MAX_LINGERING_SMOKE_PER_LEVEL
                && Math.max(0, activeLocal) < MAX_LOCAL_LINGERING_SMOKE;
    }

    public static int surfaceDebrisCount(float radius) {
        // Radius is clamped to 1..12 first. Radius 6 gives 8 + round(9.9) = 18, radius 12 gives
        // 28, the cap, and radius 0.5 counts as 1, giving 10.
        float safeRadius = Math.max(1.0F, Math.min(12.0F, radius));
        int requested = 8 + Math.round(safeRadius * 1.65F);
        return Math.max(8, Math.min(MAX_SURFACE_DEBRIS, requested));
    }

    public static int maxLingeringSmokePerLevel() {
        return MAX_LINGERING_SMOKE_PER_LEVEL;
    }

    public static int maxLocalLingeringSmoke() {
        return MAX_LOCAL_LINGERING_SMOKE;
    }

    public static int maxRemoteActiveEffects() {
        return MAX_REMOTE_ACTIVE_EFFECTS;
    }

    public static int babaYagaThermalInitialParticles(int loadedPayloads) {
        // Payloads are clamped to 0..4. With 0 payloads the sum is 4+44+52+20 = 120; with 4 it is
        // 8+76+92+36 = 212.
        int payloads = Math.max(0, Math.min(4, loadedPayloads));
        int explosions = 4 + payloads;
        int flames = 44 + payloads * 8;
        int smoke = 52 + payloads * 10;
        int sparks = 20 + payloads * 4;
        return explosions + flames + smoke + sparks;
    }
}
