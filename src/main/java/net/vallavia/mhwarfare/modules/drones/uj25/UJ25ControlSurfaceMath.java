/*
 * Turns normalized pitch, yaw and roll rate commands plus airspeed into deflections for two V-tail
 * surfaces and two wing interceptors. It also turns interceptor deployment into an extra
 * deceleration. mix produces a SurfaceState, and extraDragMetersPerSecondSquared consumes it. The
 * record's constructor clamps every field again, so a state built anywhere else is still bounded.
 */
package net.vallavia.mhwarfare.modules.drones.uj25;

/**
 * Shared UJ-25 tail and wing interceptor mixing. Pure math without
 * Minecraft dependencies.
 */
public final class UJ25ControlSurfaceMath {
    private static final double MAXIMUM_EXTRA_SPOILER_DRAG_COEFFICIENT = 0.014;

    private UJ25ControlSurfaceMath() {
    }

    public static SurfaceState mix(
            double pitchRateCommand,
            double yawRateCommand,
            double rollRateCommand,
            double speedBlocksPerTick
    ) {
        double pitch = clamp(pitchRateCommand, -1.0, 1.0);
        double yaw = clamp(yawRateCommand, -1.0, 1.0);
        double roll = clamp(rollRateCommand, -1.0, 1.0);

        // Each tail surface takes negative pitch plus or minus yaw at 0.68 weight; pitch 0.5 and
        // yaw 1.0 give left 0.18 and right -1.18, which is clamped to -1.0.
        double leftTail = clamp(-pitch + yaw * 0.68, -1.0, 1.0);
        double rightTail = clamp(-pitch - yaw * 0.68, -1.0, 1.0);

        // Overspeed eases from 0 at cruise speed to 1 at maximum speed, and halfway between the
        // two the smoothstep gives 0.5.
        double overspeed = smoothStep(clamp(
                (finiteOrZero(speedBlocksPerTick) - UJ25JetProfile.CRUISE_SPEED_BLOCKS_PER_TICK)
                        / (UJ25JetProfile.MAXIMUM_SPEED_BLOCKS_PER_TICK - UJ25JetProfile.CRUISE_SPEED_BLOCKS_PER_TICK),
                0.0,
                1.0
        ));
        double differential = Math.abs(roll) * 0.82;
        // Roll raises only the interceptor on its own side, with negative roll meaning left. With
        // overspeed 1 and roll -0.5, the left side reaches 0.72 + 0.41 = 1.13, which is clamped to
        // 1, while the right side stays at 0.72.
        double leftInterceptor = overspeed * 0.72 + (roll < 0.0 ? differential : 0.0);
        double rightInterceptor = overspeed * 0.72 + (roll > 0.0 ? differential : 0.0);

        return new SurfaceState(
                leftTail,
                rightTail,
                clamp(leftInterceptor, 0.0, 1.0),
                clamp(rightInterceptor, 0.0, 1.0)
        );
    }

    public static double extraDragMetersPerSecondSquared(
            double dynamicPressurePascals,
            double wingAreaSquareMeters,
            double massKilograms,
            SurfaceState state
    ) {
        // A null state counts as fully retracted, which yields zero extra drag.
        SurfaceState surfaces = state == null ? SurfaceState.neutral() : state;
        double averageDeployment = (surfaces.leftInterceptor() + surfaces.rightInterceptor()) * 0.5;
        double force = Math.max(0.0, finiteOrZero(dynamicPressurePascals))
                * Math.max(0.0, finiteOrZero(wingAreaSquareMeters))
                * MAXIMUM_EXTRA_SPOILER_DRAG_COEFFICIENT
                * averageDeployment;
        // Mass is floored at 0.001 so that a zero or non-finite mass cannot divide by zero;
        // negative pressure or area gives zero force.
        return force / Math.max(0.001, finiteOrZero(massKilograms));
    }

    private static double smoothStep(double value) {
        double t = clamp(value, 0.0, 1.0);
        // The 3t² − 2t³ curve is flat at both ends, so the change into overspeed starts and
        // finishes gently.
        return t * t * (3.0 - 2.0 * t);
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, finiteOrZero(value)));
    }

    public record SurfaceState(
            double leftVTail,
            double rightVTail,
            double leftInterceptor,
            double rightInterceptor
    ) {
        public SurfaceState {
            leftVTail = clamp(leftVTail, -1.0, 1.0);
            rightVTail = clamp(rightVTail, -1.0, 1.0);
            leftInterceptor = clamp(leftInterceptor, 0.0, 1.0);
            rightInterceptor = clamp(rightInterceptor, 0.0, 1.0);
        }

        public static SurfaceState neutral() {
            return new SurfaceState(0.0, 0.0, 0.0, 0.0);
        }
    }
}
