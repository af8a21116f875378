/*
 * Computes one tick of pitch control for the GERAN-3 jet from its altitude, speed and attitude.
 * command first turns the altitude error into a vertical-speed demand bounded per flight phase and
 * damps it against the measured vertical speed. Outside approach, route energy protection may then
 * limit that demand. The result becomes a path angle added to the trim angle of attack from
 * JetUavTrimCompensationMath, and the trim feed-forward is mixed with a pitch-error feedback into
 * a pitch-rate command clamped to [-1, 1]. It keeps no state, so each call depends only on its
 * Input and the shared Geran3FlightProfile.JET_PROFILE.
 */
package net.vallavia.mhwarfare.modules.drones.geran3;

import net.vallavia.mhwarfare.modules.drones.physics.HighSpeedJetClimbRecoveryMath;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavAerodynamicProfile;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavControlProfile;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavRouteEnergyProtectionMath;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavTrimCompensationMath;

/**
 * Altitude controller for the GERAN-3 jet UAV.
 *
 * Converts altitude error into a bounded vertical-speed demand, turns that demand into a path angle
 * on top of the trim angle of attack, and adds the trim feed-forward to the resulting pitch-rate
 * command.
 */
public final class Geran3JetAltitudeControlMath {
    /**
     * Gain from blocks of altitude error to blocks per tick of vertical speed. The limits below
     * are all in blocks per tick, and approach allows a faster descent (0.40) than climb (0.18).
     */
    private static final double ALTITUDE_ERROR_TO_VERTICAL_SPEED = 0.012D;
    private static final double MAX_CLIMB_BLOCKS_PER_TICK = 0.30D;
    private static final double MAX_CRUISE_CLIMB_BLOCKS_PER_TICK = 0.28D;
    private static final double MAX_APPROACH_CLIMB_BLOCKS_PER_TICK = 0.18D;
    private static final double MAX_DESCENT_BLOCKS_PER_TICK = 0.20D;
    private static final double MAX_APPROACH_DESCENT_BLOCKS_PER_TICK = 0.40D;
    private static final double APPROACH_VERTICAL_SPEED_DAMPING = 0.60D;
    private static final double ROUTE_VERTICAL_SPEED_DAMPING = 0.66D;
    private static final double PITCH_ERROR_RATE_SCALE_DEGREES = 8.0D;

    private Geran3JetAltitudeControlMath() {
    }

    public static Result command(Input input) {
        // A null input is treated as all zeros with neither phase flag set.
        Input state = input == null ? Input.zero() : input;
        JetUavAerodynamicProfile aero = Geran3FlightProfile.JET_PROFILE.aerodynamics();
        JetUavControlProfile controls = Geran3FlightProfile.JET_PROFILE.controls();

        double speedBlocksPerTick = Math.max(0.0D, finiteOrZero(state.speedBlocksPerTick()));
        // Blocks per tick times 20 ticks per second gives metres per second. The 25 m/s floor
        // keeps the path-angle calculation meaningful when the jet is slow or stopped.
        double airspeedMetersPerSecond = Math.max(25.0D, speedBlocksPerTick * 20.0D);

        JetUavTrimCompensationMath.Result trim = JetUavTrimCompensationMath.command(310.0D, aero,
                controls, speedBlocksPerTick, state.rollDegrees());
        double trimAngleOfAttackRadians = Math.toRadians(trim.trimAngleOfAttackDegrees());

        double altitudeErrorBlocks = finiteOrZero(state.targetAltitudeBlocks() - state.altitudeBlocks());
        // Approach takes precedence over climb when both flags are set, and climb and cruise share
        // the same descent limit.
        double maximumClimbBlocksPerTick = state.approachPhase()
                ? MAX_APPROACH_CLIMB_BLOCKS_PER_TICK
                : state.climbPhase() ? MAX_CLIMB_BLOCKS_PER_TICK : MAX_CRUISE_CLIMB_BLOCKS_PER_TICK;
        double maximumDescentBlocksPerTick = state.approachPhase()
                ? MAX_APPROACH_DESCENT_BLOCKS_PER_TICK
                : MAX_DESCENT_BLOCKS_PER_TICK;
        // Example: being 10 blocks below target gives 0.12 blocks per tick, which is inside the
        // cruise limit. Being 50 blocks below gives 0.6, which is clamped to 0.28 in cruise or
        // 0.30 in climb.
        double desiredVerticalSpeed = clamp(altitudeErrorBlocks * ALTITUDE_ERROR_TO_VERTICAL_SPEED,
                -maximumDescentBlocksPerTick, maximumClimbBlocksPerTick);
        double actualVerticalSpeed = finiteOrZero(state.verticalSpeedBlocksPerTick());
        if (state.approachPhase()) {
            // Approach damping pushes the demand further toward the desired rate. A desired rate
            // of 0.12 with an actual rate of 0.02 gives 0.12 + 0.10 × 0.60 = 0.18, exactly the
            // approach climb cap.
            double verticalSpeedError = desiredVerticalSpeed - actualVerticalSpeed;
            desiredVerticalSpeed = clamp(desiredVerticalSpeed + verticalSpeedError * APPROACH_VERTICAL_SPEED_DAMPING,
                    -maximumDescentBlocksPerTick, maximumClimbBlocksPerTick);
        } else {
            double verticalSpeedError = desiredVerticalSpeed - actualVerticalSpeed;
            double dampedDemand = desiredVerticalSpeed + verticalSpeedError * ROUTE_VERTICAL_SPEED_DAMPING;
            // When the raw demand is a climb, the damped value may not drop below zero. Rising
            // faster than asked therefore slows the climb but never commands a descent.
            double minimumDemand = desiredVerticalSpeed >= 0.0D ? 0.0D : -maximumDescentBlocksPerTick;
            desiredVerticalSpeed = clamp(dampedDemand, minimumDemand, maximumClimbBlocksPerTick);
        }

        // This stays null in approach, where no route energy protection is computed.
        JetUavRouteEnergyProtectionMath.Result routeEnergyProtection = null;
        if (!state.approachPhase()) {
            routeEnergyProtection = JetUavRouteEnergyProtectionMath.command(
                    speedBlocksPerTick,
                    Geran3FlightProfile.MINIMUM_OPERATION_SPEED_BLOCKS_PER_TICK,
                    Geran3FlightProfile.CRUISE_SPEED_BLOCKS_PER_TICK);
            desiredVerticalSpeed = JetUavRouteEnergyProtectionMath.protectVerticalSpeed(
                    desiredVerticalSpeed, routeEnergyProtection);
        }
        // The vertical demand is also converted to metres per second before the angle is taken:
        // 0.28 × 20 = 5.6 m/s over 100 m/s of airspeed gives about 3.2 degrees.
        double pathAngleRadians = Math.atan2(desiredVerticalSpeed * 20.0D, airspeedMetersPerSecond);
        double targetPitchDegrees = Math.toDegrees(trimAngleOfAttackRadians + pathAngleRadians);
        // In climb, an extra recovery pitch from HighSpeedJetClimbRecoveryMath is added after
        // passing through the route energy result computed above.
        if (state.climbPhase()) {
            double upwardEnergyRecoveryPitchDegrees =
                    HighSpeedJetClimbRecoveryMath.sinkRecoveryPitchDegrees(
                            altitudeErrorBlocks, state.verticalSpeedBlocksPerTick());
            targetPitchDegrees += JetUavRouteEnergyProtectionMath.protectRecoveryPitchDegrees(
                    upwardEnergyRecoveryPitchDegrees, routeEnergyProtection);
        } else if (!state.approachPhase()) {
            // Outside climb and approach, add a pitch term that levels out residual climb or sink
            // near the requested altitude.
            targetPitchDegrees += HighSpeedJetClimbRecoveryMath.altitudeCapturePitchDegrees(
                    altitudeErrorBlocks, state.verticalSpeedBlocksPerTick());
        }
        double feedForwardCommand = trim.feedForwardCommand();
        // The feedback is positive when the nose is above the target, and it is scaled so 8
        // degrees of pitch error equals one full unit of command before the clamp.
        double feedbackCommand = (finiteOrZero(state.pitchDegrees()) - targetPitchDegrees)
                / PITCH_ERROR_RATE_SCALE_DEGREES;
        double pitchRateCommand = clamp(feedForwardCommand + feedbackCommand, -1.0D, 1.0D);

        return new Result(
                pitchRateCommand,
                targetPitchDegrees,
                Math.toDegrees(trimAngleOfAttackRadians),
                desiredVerticalSpeed,
                feedForwardCommand);
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }

    private static double clamp(double value, double minimum, double maximum) {
        // Non-finite values become 0 before clamping, so NaN yields 0 if the range contains it and
        // otherwise the nearest bound.
        return Math.max(minimum, Math.min(maximum, finiteOrZero(value)));
    }

    public record Input(
            double altitudeBlocks,
            double targetAltitudeBlocks,
            double speedBlocksPerTick,
            double verticalSpeedBlocksPerTick,
            double pitchDegrees,
            double rollDegrees,
            boolean climbPhase,
            boolean approachPhase) {
        public static Input zero() {
            return new Input(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, false, false);
        }
    }

    public record Result(
            double pitchRateCommand,
            double targetPitchDegrees,
            double trimAngleOfAttackDegrees,
            double desiredVerticalSpeedBlocksPerTick,
            double feedForwardCommand) {
    }
}
