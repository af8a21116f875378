/*
 * Gives fixed x, y, z origins for left and right control-surface debris on each airframe, keyed by
 * platform index 0 to 3.
 */
package net.vallavia.mhwarfare.modules.drones.fp1;

public final class ControlSurfaceDebrisOrigins {
    private ControlSurfaceDebrisOrigins() {}

    /**
     * Each call returns a new array. Right-side entries have negative x and left-side entries
     * positive x. Any platform outside 0..3 throws IllegalArgumentException.
     */
    public static double[] center(int platform, boolean right) {
        return switch (platform) {
            case 0 -> right
                    ? new double[]{-41.8, 12.2, -4.45}
                    : new double[]{41.9, 12.2, -4.35};
            // Platforms 1 and 2 share the same control surface origins.
            case 1, 2 -> right
                    ? new double[]{-26.85, 4.1, 29.55}
                    : new double[]{26.85, 4.5, 29.55};
            case 3 -> right
                    ? new double[]{-19.1328191063, 4.9676429921, 2.9643393603}
                    : new double[]{19.1328191063, 4.9676429921, 2.9643393603};
            default -> throw new IllegalArgumentException("unknown airframe");
        };
    }
}
