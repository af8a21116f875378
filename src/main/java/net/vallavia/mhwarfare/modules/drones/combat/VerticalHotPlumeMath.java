/*
 * Timing for a hot plume that lifts smoke. The rise starts at update 7, ramps up over six updates
 * and halts 8.5 blocks above the origin. A seeded sine gives a bounded sway angle.
 */
package net.vallavia.mhwarfare.modules.drones.combat;

public final class VerticalHotPlumeMath {
    private static final int PLUME_START_UPDATE = 7;
    private static final int PLUME_RAMP_UPDATES = 6;
    private static final double MAX_RISE_PER_UPDATE = 0.13D;
    private static final double MAX_RISE_ABOVE_ORIGIN_BLOCKS = 8.5D;
    private static final double OPEN_AIR_DRIFT_PER_UPDATE = 0.035D;
    private static final double CEILING_SPREAD_STEP_BLOCKS = 0.12D;
    private static final double MAX_SWAY_RADIANS = 0.16D;

    private VerticalHotPlumeMath() {
    }

    public static int plumeStartUpdate() {
        return PLUME_START_UPDATE;
    }

    public static boolean plumeActive(int ageUpdates) {
        return ageUpdates >= PLUME_START_UPDATE;
    }

    public static double riseStep(int ageUpdates) {
        if (!plumeActive(ageUpdates)) {
            return 0.0D;
        }
        // Age 7 gives ramp 1 and a step of 0.13/6 ≈ 0.022; ages 12 and up reach the full 0.13.
        int rampAge = ageUpdates - PLUME_START_UPDATE + 1;
        double strength = Math.min(1.0D, Math.max(0.0D, rampAge / (double) PLUME_RAMP_UPDATES));
        return MAX_RISE_PER_UPDATE * strength;
    }

    public static double maxRiseAboveOriginBlocks() {
        return MAX_RISE_ABOVE_ORIGIN_BLOCKS;
    }

    public static boolean canContinueRising(double currentY, double originY) {
        // Non-finite heights stop the rise, and exactly 8.5 blocks above the origin already counts
        // as too high.
        return Double.isFinite(currentY)
                && Double.isFinite(originY)
                && currentY - originY < MAX_RISE_ABOVE_ORIGIN_BLOCKS;
    }

    public static double openAirDriftPerUpdate() {
        return OPEN_AIR_DRIFT_PER_UPDATE;
    }

    public static double ceilingSpreadStepBlocks() {
        return CEILING_SPREAD_STEP_BLOCKS;
    }

    public static double swayRadians(long phaseSeed, int ageUpdates) {
        // The seed's low 10 bits shift the phase by up to about 17.4 radians so plumes sway out of
        // step; the result stays within ±0.16.
        double phase = ageUpdates * 0.31D + ((phaseSeed & 1023L) * 0.017D);
        return Math.sin(phase) * MAX_SWAY_RADIANS;
    }
}
