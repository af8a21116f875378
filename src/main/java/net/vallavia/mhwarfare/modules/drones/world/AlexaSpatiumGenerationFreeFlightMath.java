package net.vallavia.mhwarfare.modules.drones.world;

/**
 * Altitude rules for Alexa's high-altitude transit above the world's build height.
 */
public final class AlexaSpatiumGenerationFreeFlightMath {
    /**
     * Minimum height above sea level of the transit floor, while still respecting the real top of
     * the current build.
     */
    public static final double MINIMUM_HEIGHT_ABOVE_SEA_LEVEL = 160.0;

    /** Reserve a small amount of air above the top playable block. */
    public static final double ABOVE_MAX_BUILD_HEIGHT_MARGIN = 16.0;

    /** How far ahead a descent is projected when checking it against the floor. */
    public static final double DESCENT_LOOKAHEAD_TICKS = 20.0;

    /** How far the projected position may drop below the floor and still be admitted. */
    public static final double PROJECTED_FLOOR_RELAXATION_BLOCKS = 8.0;

    private AlexaSpatiumGenerationFreeFlightMath() {
    }

    public static boolean canAdvance(
        boolean releasedForFlight,
        boolean jetCatapultLocked,
        boolean crashed,
        boolean removed,
        boolean alive,
        double currentY,
        double requestedVerticalVelocity,
        int seaLevel,
        int maxBuildHeight
    ) {
        // Any disqualifying flag or non-finite input refuses before the floor is computed.
        if (!releasedForFlight
            || jetCatapultLocked
            || crashed
            || removed
            || !alive
            || !Double.isFinite(currentY)
            || !Double.isFinite(requestedVerticalVelocity)) {
            return false;
        }

        // For example, with sea level 63 and max build 320, the floor is max(223, 336) = 336.
        double floor = entryFloor(seaLevel, maxBuildHeight);
        if (currentY < floor) {
            // Below the transit floor the aircraft still flies through the normal world.
            return false;
        }

        // Only descent is projected, and climbing counts as zero. For example, at vy -0.5 the
        // drone projects 10 blocks down, so from floor+1 it reaches floor-9, which is below
        // floor-8 and refused.
        double projectedY = currentY
            + Math.min(0.0, requestedVerticalVelocity) * DESCENT_LOOKAHEAD_TICKS;
        return projectedY >= floor - PROJECTED_FLOOR_RELAXATION_BLOCKS;
    }

    public static double entryFloor(int seaLevel, int maxBuildHeight) {
        return Math.max(
            seaLevel + MINIMUM_HEIGHT_ABOVE_SEA_LEVEL,
            maxBuildHeight + ABOVE_MAX_BUILD_HEIGHT_MARGIN
        );
    }
}
