/*
 * Turns an altitude error into a pitch-rate command for the UJ-25 in one stateless pass. The error
 * sets a bounded vertical-speed target, and a damped correction toward it is clamped and then
 * passed through energy protection. The result becomes a flight-path angle; adding the trim angle
 * of attack and a phase-specific recovery term gives a target pitch. Pitch error over 8 degrees
 * plus the trim feed-forward, clamped to ±1, is the command.
 */
package net.vallavia.mhwarfare.modules.drones.uj25;

import net.vallavia.mhwarfare.modules.drones.physics.HighSpeedJetClimbRecoveryMath;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavRouteEnergyProtectionMath;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavTrimCompensationMath;

/** Altitude hold that converts the mission height into pitch-rate authority. */
public final class UJ25JetAltitudeControlMath {
	/**
	 * Vertical speeds are in blocks per tick. The raw target is held to -0.30 down and to 0.42
	 * (climb) or 0.34 (cruise) up, and the damped target to -0.34 down and 0.52 up.
	 */
	private static final double MAX_DESCENT_BLOCKS_PER_TICK = 0.30;
	private static final double ALTITUDE_ERROR_TO_VERTICAL_SPEED = 0.060;
	private static final double VERTICAL_SPEED_DAMPING = 0.72;
	private static final double MAX_CORRECTED_DESCENT_BLOCKS_PER_TICK = 0.34;
	private static final double MAX_CORRECTED_CLIMB_BLOCKS_PER_TICK = 0.52;
	private static final double MAX_CLIMB_BLOCKS_PER_TICK = 0.42;
	private static final double MAX_CRUISE_CLIMB_BLOCKS_PER_TICK = 0.34;
	private static final double PITCH_ERROR_RATE_SCALE_DEGREES = 8.0;

	private UJ25JetAltitudeControlMath() {
	}

	/**
	 * Worked climb case: altitude 100 with target 120 gives an error of 20, and 20 × 0.060 = 1.2,
	 * clamped to 0.42. At a current vertical speed of 0.1 the correction is (0.42 - 0.1) × 0.72 =
	 * 0.2304, so 0.6504 is clamped to 0.52 before energy protection.
	 */
	public static Result command(Input input) {
		Input safeInput = input == null ? Input.zero() : input;
		double speedTicks = Math.max(0.0, finiteOrZero(safeInput.speedBlocksPerTick()));
		// Speed times 20 ticks per second, floored at 25 so a slow jet does not get a
		// near-vertical flight-path angle: 0.5 blocks per tick gives 10, which is raised to 25.
		double speedMetersPerSecond = Math.max(25.0, speedTicks * 20.0);
		double altitudeError = finiteOrZero(safeInput.targetAltitudeBlocks() - safeInput.altitudeBlocks());
		double maximumClimb = safeInput.climbPhase() ? MAX_CLIMB_BLOCKS_PER_TICK : MAX_CRUISE_CLIMB_BLOCKS_PER_TICK;
		double desiredVerticalSpeedBlocksPerTick = clamp(
				altitudeError * ALTITUDE_ERROR_TO_VERTICAL_SPEED,
				-MAX_DESCENT_BLOCKS_PER_TICK,
				maximumClimb
		);
		double verticalSpeedBlocksPerTick = finiteOrZero(safeInput.verticalSpeedBlocksPerTick());
		double verticalSpeedCorrection = (desiredVerticalSpeedBlocksPerTick - verticalSpeedBlocksPerTick)
				* VERTICAL_SPEED_DAMPING;
		// A non-negative target never yields a negative corrected speed, so a jet below its target
		// altitude is not told to sink even while climbing faster than wanted.
		double minimumVerticalSpeed = desiredVerticalSpeedBlocksPerTick >= 0.0 ? 0.0 : -MAX_CORRECTED_DESCENT_BLOCKS_PER_TICK;
		double correctedVerticalSpeedBlocksPerTick = clamp(
				desiredVerticalSpeedBlocksPerTick + verticalSpeedCorrection,
				minimumVerticalSpeed,
				MAX_CORRECTED_CLIMB_BLOCKS_PER_TICK
		);
		JetUavRouteEnergyProtectionMath.Result verticalSpeedProtection = JetUavRouteEnergyProtectionMath.command(
				speedTicks,
				UJ25JetProfile.MINIMUM_OPERATION_SPEED_BLOCKS_PER_TICK,
				UJ25JetProfile.CRUISE_SPEED_BLOCKS_PER_TICK
		);
		correctedVerticalSpeedBlocksPerTick = JetUavRouteEnergyProtectionMath.protectVerticalSpeed(
				correctedVerticalSpeedBlocksPerTick,
				verticalSpeedProtection
		);
		JetUavTrimCompensationMath.Result nominalTrim = JetUavTrimCompensationMath.command(
				UJ25JetProfile.GAMEPLAY_REFERENCE_MASS_KG,
				UJ25JetProfile.PROFILE.aerodynamics(),
				UJ25JetProfile.PROFILE.controls(),
				speedTicks,
				safeInput.rollDegrees()
		);
		// Vertical speed per second is set against the floored horizontal speed: 0.52 × 20 = 10.4
		// against 30 gives about 19.1 degrees.
		double flightPathAngle = Math.atan2(correctedVerticalSpeedBlocksPerTick * 20.0, speedMetersPerSecond);
		double targetPitchDegrees = nominalTrim.trimAngleOfAttackDegrees() + Math.toDegrees(flightPathAngle);
		// The climb phase adds a sink-recovery pitch that first passes through energy protection;
		// cruise adds an altitude-capture term directly.
		if (safeInput.climbPhase()) {
			double sinkRecoveryPitchDegrees = HighSpeedJetClimbRecoveryMath.sinkRecoveryPitchDegrees(
					altitudeError,
					verticalSpeedBlocksPerTick
			);
			targetPitchDegrees += JetUavRouteEnergyProtectionMath.protectRecoveryPitchDegrees(
					sinkRecoveryPitchDegrees,
					verticalSpeedProtection
			);
		} else {
			targetPitchDegrees += HighSpeedJetClimbRecoveryMath.highEnergyAltitudeCapturePitchDegrees(
					altitudeError,
					verticalSpeedBlocksPerTick
			);
		}
		// The error term is positive when the current pitch is above the target: pitch 10 against
		// a target of 2 gives 1.0. Feed-forward is added before the clamp to [-1, 1].
		double pitchRateCommand = clamp(
				nominalTrim.feedForwardCommand()
						+ (finiteOrZero(safeInput.pitchDegrees()) - targetPitchDegrees) / PITCH_ERROR_RATE_SCALE_DEGREES,
				-1.0,
				1.0
		);
		return new Result(
				pitchRateCommand,
				targetPitchDegrees,
				nominalTrim.trimAngleOfAttackDegrees(),
				desiredVerticalSpeedBlocksPerTick,
				correctedVerticalSpeedBlocksPerTick,
				nominalTrim.feedForwardCommand()
		);
	}

	private static double finiteOrZero(double value) {
		return Double.isFinite(value) ? value : 0.0;
	}

	/**
	 * A non-finite value becomes zero before clamping, so it lands on zero or on whichever bound
	 * lies nearer to it.
	 */
	private static double clamp(double value, double minimum, double maximum) {
		return Math.max(minimum, Math.min(maximum, finiteOrZero(value)));
	}

	/**
	 * Heights are in blocks, speeds in blocks per tick and angles in degrees. Roll is handed to
	 * the trim model as given.
	 */
	public record Input(
			double altitudeBlocks,
			double targetAltitudeBlocks,
			double speedBlocksPerTick,
			double verticalSpeedBlocksPerTick,
			double pitchDegrees,
			double rollDegrees,
			boolean climbPhase
	) {
		public static Input zero() {
			return new Input(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, false);
		}
	}

	/**
	 * Intermediate targets and trim terms are returned alongside the command; UJ25LaunchAutopilot
	 * reads the target pitch and the command.
	 */
	public record Result(
			double pitchRateCommand,
			double targetPitchDegrees,
			double trimAngleOfAttackDegrees,
			double desiredVerticalSpeedBlocksPerTick,
			double correctedVerticalSpeedBlocksPerTick,
			double feedForwardCommand
	) {
	}
}
