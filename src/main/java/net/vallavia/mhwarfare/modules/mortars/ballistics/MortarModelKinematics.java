/*
 * Turns the tube elevation into model rotations for the tube and bipod, and into the muzzle's
 * world-space spawn offset. Angles are measured from the authored pose, so every rotation is zero
 * at 59.5 degrees. muzzleOffset pitches the authored muzzle point about the tube pivot, converts
 * it to blocks, and turns it by yaw into world X and Z.
 */
package net.vallavia.mhwarfare.modules.mortars.ballistics;

/**
 * Model-space geometry of the mortar tube, in model units.
 *
 * The muzzle point was recorded while the tube was at {@value #AUTHORED_ELEVATION_DEGREES}
 * degrees.
 */
public final class MortarModelKinematics {
    public static final float AUTHORED_ELEVATION_DEGREES = 59.5F;
    public static final float BIPOD_ELEVATION_FOLLOW = 0.35F;

    public static final double MODEL_UNITS_PER_BLOCK = 16.0D;
    public static final double TUBE_PIVOT_X_UNITS = 0.1D;
    public static final double TUBE_PIVOT_Y_UNITS = 0.0D;
    public static final double TUBE_PIVOT_Z_UNITS = 9.1D;
    public static final double SHELL_FIRE_X_UNITS = 0.1D;
    public static final double SHELL_FIRE_Y_UNITS = 18.6D;
    public static final double SHELL_FIRE_Z_UNITS = -2.3D;

    private static final float DEGREES_TO_RADIANS = (float) (Math.PI / 180.0D);

    private MortarModelKinematics() {
    }

    /**
     * At 70 degrees this gives (70 - 59.5) degrees, about 0.183 radians. At the authored angle it
     * gives 0.
     */
    public static float tubePivotRotationRadians(float elevationDegrees) {
        return (elevationDegrees - AUTHORED_ELEVATION_DEGREES) * DEGREES_TO_RADIANS;
    }

    /**
     * Worked example at 59.5 degrees and yaw 0: pitch is 0, relY = 18.6, relZ = -11.4, localY =
     * 1.1625, localZ = -0.14375, localX = 0.00625. The result is (-0.00625, 1.1625, 0.14375).
     */
    public static MuzzleOffset muzzleOffset(float yawDegrees, double elevationDegrees) {
        double pitchRadians = Math.toRadians(elevationDegrees - AUTHORED_ELEVATION_DEGREES);
        // The pitch rotation is about the X axis, so X is left at the pivot's own X.
        double relativeX = 0.0D;
        double relativeY = SHELL_FIRE_Y_UNITS;
        double relativeZ = SHELL_FIRE_Z_UNITS - TUBE_PIVOT_Z_UNITS;
        double rotatedRelativeY = relativeY * Math.cos(pitchRadians) - relativeZ * Math.sin(pitchRadians);
        double rotatedRelativeZ = relativeY * Math.sin(pitchRadians) + relativeZ * Math.cos(pitchRadians);
        double localX = (TUBE_PIVOT_X_UNITS + relativeX) / MODEL_UNITS_PER_BLOCK;
        double localY = (TUBE_PIVOT_Y_UNITS + rotatedRelativeY) / MODEL_UNITS_PER_BLOCK;
        double localZ = (TUBE_PIVOT_Z_UNITS + rotatedRelativeZ) / MODEL_UNITS_PER_BLOCK;
        double yawRadians = Math.toRadians(yawDegrees);
        // Local -Z and -X serve as forward and right, so both are negated before the yaw turn.
        double forwardOffset = -localZ;
        double rightOffset = -localX;
        // Forward maps to (-sin yaw, cos yaw), the same yaw convention
        // MortarShellOrientation.fromVelocity uses.
        double dx = -Math.sin(yawRadians) * forwardOffset + Math.cos(yawRadians) * rightOffset;
        double dz = Math.cos(yawRadians) * forwardOffset + Math.sin(yawRadians) * rightOffset;
        return new MuzzleOffset(dx, localY, dz);
    }

    /**
     * Bipod rotation, turning against the tube pivot by 65 percent of the tube angle.
     */
    public static float bipodLocalRotationRadians(float elevationDegrees) {
        return -tubePivotRotationRadians(elevationDegrees) * 0.65F;
    }

    /**
     * The compact constructor rejects NaN or infinite components, for example from a non-finite
     * elevation.
     */
    public record MuzzleOffset(double x, double y, double z) {
        public MuzzleOffset {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IllegalArgumentException("Muzzle offset must be finite");
            }
        }
    }
}
