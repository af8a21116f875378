/*
 * Limits for smoke that follows terrain. candidateAngle offers six headings around the current
 * one, and acceptsSurfaceDelta bounds how far the surface may rise or fall. verticalStep caps the
 * height change per update, and horizontalScale slows steep climbs. wrapRadians keeps angles
 * within one turn.
 */
package net.vallavia.mhwarfare.modules.drones.combat;

public final class TerrainAwareSmokeFlowMath {
    private static final int UPDATE_INTERVAL_TICKS = 2;
    private static final double HORIZONTAL_STEP_BLOCKS = 0.10D;
    private static final double SURFACE_HOVER_BLOCKS = 0.28D;
    private static final double MAX_SURFACE_RISE_BLOCKS = 1.25D;
    private static final double MAX_SURFACE_DROP_BLOCKS = 1.75D;
    private static final double MAX_RISE_PER_UPDATE = 0.14D;
    private static final double MAX_DROP_PER_UPDATE = 0.20D;
    private static final double CLIMB_HORIZONTAL_SCALE = 0.22D;
    private static final double CLIMB_THRESHOLD_BLOCKS = 0.36D;
    /**
     * The order is straight ahead, ±45 degrees, ±90 degrees, then back, so lower indexes stay
     * nearer the heading.
     */
    private static final double[] CANDIDATE_ANGLE_OFFSETS = {
            0.0D,
            Math.PI / 4.0D,
            -Math.PI / 4.0D,
            Math.PI / 2.0D,
            -Math.PI / 2.0D,
            Math.PI
    };

    private TerrainAwareSmokeFlowMath() {
    }

    public static int updateIntervalTicks() {
        return UPDATE_INTERVAL_TICKS;
    }

    public static double horizontalStepBlocks() {
        return HORIZONTAL_STEP_BLOCKS;
    }

    public static double surfaceHoverBlocks() {
        return SURFACE_HOVER_BLOCKS;
    }

    public static double maxSurfaceRiseBlocks() {
        return MAX_SURFACE_RISE_BLOCKS;
    }

    public static double maxSurfaceDropBlocks() {
        return MAX_SURFACE_DROP_BLOCKS;
    }

    public static int candidateCount() {
        return CANDIDATE_ANGLE_OFFSETS.length;
    }

    public static double candidateAngle(double headingRadians, int candidateIndex) {
        // Out-of-range indexes are clamped to the first or last offset.
        int safeIndex = Math.max(0, Math.min(CANDIDATE_ANGLE_OFFSETS.length - 1, candidateIndex));
        return wrapRadians(headingRadians + CANDIDATE_ANGLE_OFFSETS[safeIndex]);
    }

    public static boolean acceptsSurfaceDelta(double deltaY) {
        // A step is accepted from 1.75 blocks down to 1.25 up; non-finite values are rejected.
        return Double.isFinite(deltaY)
                && deltaY <= MAX_SURFACE_RISE_BLOCKS
                && deltaY >= -MAX_SURFACE_DROP_BLOCKS;
    }

    public static double verticalStep(double deltaY) {
        if (!Double.isFinite(deltaY)) {
            return 0.0D;
        }
        // Rises are capped at 0.14 and drops at 0.20: a delta of 0.5 becomes 0.14, -1.0 becomes
        // -0.20, and 0.05 passes unchanged.
        if (deltaY > 0.0D) {
            return Math.min(deltaY, MAX_RISE_PER_UPDATE);
        }
        return Math.max(deltaY, -MAX_DROP_PER_UPDATE);
    }

    public static double horizontalScale(double surfaceDeltaY) {
        if (!Double.isFinite(surfaceDeltaY)) {
            return 0.0D;
        }
        // A climb above 0.36 blocks moves at 22% of horizontal speed; a non-finite delta scales it
        // to 0.
        return surfaceDeltaY > CLIMB_THRESHOLD_BLOCKS ? CLIMB_HORIZONTAL_SCALE : 1.0D;
    }

    public static double wrapRadians(double radians) {
        if (!Double.isFinite(radians)) {
            return 0.0D;
        }
        // Java's % keeps the dividend's sign, so the corrections give (-π, π]: 3π/2 becomes -π/2
        // and -3π/2 becomes π/2.
        double wrapped = radians % (Math.PI * 2.0D);
        if (wrapped <= -Math.PI) {
            wrapped += Math.PI * 2.0D;
        } else if (wrapped > Math.PI) {
            wrapped -= Math.PI * 2.0D;
        }
        return wrapped;
    }
}
