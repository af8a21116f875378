/*
 * Finds the catapult carriage's pivot by rotating it about the rail pivot in the model's Y-Z
 * plane, then dividing by 16 model units per block. X stays 0.
 */
package net.vallavia.mhwarfare.modules.drones.launch;

public final class JetInterceptorCatapultMountMath {
    public static final double MODEL_UNITS_PER_BLOCK = 16.0D;
    public static final double RAIL_PIVOT_Y_UNITS = 7.0D;
    public static final double RAIL_PIVOT_Z_UNITS = 30.0D;
    public static final double CARRIAGE_PIVOT_Y_UNITS = 11.0D;
    public static final double CARRIAGE_PIVOT_Z_UNITS = 27.0D;

    private JetInterceptorCatapultMountMath() {
    }

    /**
     * The carriage pivot starts 4 units above the rail pivot and 3 units lower on Z. At 0 degrees
     * this gives (0, 0.6875, 1.6875) blocks, and at 90 degrees it gives Y 10 and Z 34 units, which
     * is (0, 0.625, 2.125).
     */
    public static LocalMountPoint carriagePivotBlocks(double railRotationDegrees) {
        double radians = Math.toRadians(railRotationDegrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double relativeY = CARRIAGE_PIVOT_Y_UNITS - RAIL_PIVOT_Y_UNITS;
        double relativeZ = CARRIAGE_PIVOT_Z_UNITS - RAIL_PIVOT_Z_UNITS;
        double transformedY = RAIL_PIVOT_Y_UNITS + relativeY * cos - relativeZ * sin;
        double transformedZ = RAIL_PIVOT_Z_UNITS + relativeY * sin + relativeZ * cos;
        return new LocalMountPoint(0.0D, transformedY / MODEL_UNITS_PER_BLOCK, transformedZ / MODEL_UNITS_PER_BLOCK);
    }

    public record LocalMountPoint(double xBlocks, double yBlocks, double zBlocks) {
    }
}
