/*
 * Picks one tick's throttle, pitch, yaw and roll commands and matching surface deflections for the
 * UJ-25 from its flight phase, keeping no state between calls. Pitch targets follow the phase
 * priority booster, climb, terminal, then cruise or approach. In climb and cruise, a finite
 * vertical speed hands pitch to UJ25JetAltitudeControlMath. Bank is bounded by guidance, then
 * tightened in terminal and protected climbs. Throttle comes from UJ25LaunchEnergyMath, a
 * low-energy climb rule or UJ25SmartThrottleMath. Callers pass the previous pitch command back in
 * so terminal dives are rate-limited.
 */
package net.vallavia.mhwarfare.modules.drones.uj25;

import net.vallavia.mhwarfare.modules.drones.physics.HighSpeedJetClimbRecoveryMath;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavRouteEnergyProtectionMath;

/** Booster, climb, cruise, approach and terminal supervisory modes. */
public final class UJ25LaunchAutopilot {
	/** Maximum change of the terminal pitch command per tick. */
	public static final double TERMINAL_PITCH_COMMAND_SLEW_PER_TICK = 0.22;

	/** Bank limit for protected climbs. */
	private static final double PROTECTED_CLIMB_BANK_LIMIT_DEGREES = 28.0;

	/** Bank limit for climbs at low energy. */
	private static final double LOW_ENERGY_CLIMB_BANK_LIMIT_DEGREES = 0.0;

	/** Pitch ceiling for climbs under route altitude control. */
	private static final double MAX_RECOVERY_CLIMB_PITCH_DEGREES = 18.0;

	private UJ25LaunchAutopilot() {
	}

	public static Command command(Input input) {
		Input safeInput = input == null ? Input.zero() : input;
		double speedBlocksPerTick = Math.max(0.0, finiteOrZero(safeInput.speedBlocksPerTick()));
		// The heading error is wrapped to [-180, 180): target 350 against heading 10 gives 340,
		// which wraps to -20.
		double headingError = wrapDegrees(safeInput.targetHeadingDegrees() - safeInput.headingDegrees());
		double altitudeError = finiteOrZero(safeInput.targetAltitudeBlocks() - safeInput.altitudeBlocks());
		// Below the minimum operation speed, the booster and climb branches use fixed pitch
		// targets and the low-energy climb throttle rule applies.
		boolean lowEnergy = speedBlocksPerTick < UJ25JetProfile.MINIMUM_OPERATION_SPEED_BLOCKS_PER_TICK;
		double targetPitchDegrees;
		// The booster wins over every phase flag, then climb, then terminal, so a climb flag set
		// together with terminal still gets climb targets. Climb pitch is 0.16 per block of error
		// within 2 to 13, so an error of 50 gives 8.
		if (safeInput.boosterActive()) {
			targetPitchDegrees = lowEnergy ? 14.0 : 12.0;
		} else if (safeInput.climbPhase()) {
			targetPitchDegrees = lowEnergy ? 8.0 : clamp(altitudeError * 0.16, 2.0, 13.0);
		} else if (safeInput.terminalPhase()) {
			// The requested dive angle is kept within 12 to 60 and negated: the default 52.5 gives
			// -52.5, and 5 gives -12.
			targetPitchDegrees = -clamp(safeInput.terminalPitchDegrees(), 12.0, 60.0);
		} else {
			// Cruise uses 0.100 per block within -7 to 8, and approach uses 0.075 within -8 to 6.
			// An error of 50 gives 5.0 in cruise and 3.75 in approach.
			targetPitchDegrees = clamp(
					altitudeError * (safeInput.approachPhase() ? 0.075 : 0.100),
					safeInput.approachPhase() ? -8.0 : -7.0,
					safeInput.approachPhase() ? 6.0 : 8.0
			);
		}
		// Runs only in climb or cruise, and only when a finite vertical speed was supplied; the
		// shorter Input constructors leave it NaN, which keeps this off. When it runs, its target
		// pitch replaces the mode target chosen above.
		boolean runtimeRouteAltitudeControl = Double.isFinite(safeInput.verticalSpeedBlocksPerTick())
				&& !safeInput.boosterActive()
				&& !safeInput.approachPhase()
				&& !safeInput.terminalPhase();
		UJ25JetAltitudeControlMath.Result altitudeControl = runtimeRouteAltitudeControl
				? UJ25JetAltitudeControlMath.command(new UJ25JetAltitudeControlMath.Input(
				safeInput.altitudeBlocks(),
				safeInput.targetAltitudeBlocks(),
				speedBlocksPerTick,
				safeInput.verticalSpeedBlocksPerTick(),
				safeInput.pitchDegrees(),
				safeInput.rollDegrees(),
				safeInput.climbPhase()
		)) : null;
		if (altitudeControl != null) {
			targetPitchDegrees = altitudeControl.targetPitchDegrees();
		}
		// A non-finite guidance limit becomes 0 and so clamps to 2; terminal dives are further
		// held to 48 degrees.
		double maximumBankDegrees = clamp(safeInput.guidanceBankLimitDegrees(), 2.0, 72.0);
		if (safeInput.terminalPhase()) {
			maximumBankDegrees = Math.min(48.0, maximumBankDegrees);
		}
		JetUavRouteEnergyProtectionMath.Result climbEnergyProtection = null;
		// In a climb with no booster and a known vertical speed, the bank limit passes through two
		// protections. Each is given the current limit and a tighter fallback: 28 degrees, then 0,
		// each capped by the current limit. The energy protection result is kept so it can limit
		// yaw below.
		if (safeInput.climbPhase() && !safeInput.boosterActive() && Double.isFinite(safeInput.verticalSpeedBlocksPerTick())) {
			maximumBankDegrees = HighSpeedJetClimbRecoveryMath.protectedBankLimitDegrees(
					maximumBankDegrees,
					Math.min(PROTECTED_CLIMB_BANK_LIMIT_DEGREES, maximumBankDegrees),
					altitudeError,
					safeInput.verticalSpeedBlocksPerTick()
			);
			climbEnergyProtection = JetUavRouteEnergyProtectionMath.command(
					speedBlocksPerTick,
					UJ25JetProfile.MINIMUM_OPERATION_SPEED_BLOCKS_PER_TICK,
					UJ25JetProfile.CRUISE_SPEED_BLOCKS_PER_TICK
			);
			maximumBankDegrees = JetUavRouteEnergyProtectionMath.protectBankLimitDegrees(
					maximumBankDegrees,
					Math.min(LOW_ENERGY_CLIMB_BANK_LIMIT_DEGREES, maximumBankDegrees),
					climbEnergyProtection
			);
		}
		// The roll target is twice the heading error within the bank limit: an error of -20 asks
		// for -40, held at -28 under a 28-degree limit.
		double targetRollDegrees = clamp(headingError * 2.0, -maximumBankDegrees, maximumBankDegrees);
		// A 28-degree bank adds 28 × 0.06 = 1.68 degrees to the pitch target; booster and terminal
		// phases get no allowance.
		if (!safeInput.boosterActive() && !safeInput.terminalPhase()) {
			/* Add a bounded pitch allowance that grows with the commanded bank. */
			double turnEnergyAllowance = Math.min(4.5, Math.abs(targetRollDegrees) * 0.06);
			targetPitchDegrees += turnEnergyAllowance;
		}
		// The 18-degree ceiling applies only to climbs under route altitude control, after the
		// turn allowance has been added.
		if (altitudeControl != null && safeInput.climbPhase()) {
			targetPitchDegrees = Math.min(MAX_RECOVERY_CLIMB_PITCH_DEGREES, targetPitchDegrees);
		}
		double throttle;
		// Booster throttle depends only on speed. A low-energy climb scales from 0.90 to 0.98 with
		// the speed ratio, so half the minimum speed gives 0.94. Every other case uses the smart
		// throttle model, which also sees phase, turn and impact-time inputs.
		if (safeInput.boosterActive()) {
			throttle = UJ25LaunchEnergyMath.launchThrottle(speedBlocksPerTick);
		} else if (safeInput.climbPhase() && lowEnergy) {
			/* Low-energy climb: hold near-full throttle to regain speed. */
			double energyUrgency = clamp(speedBlocksPerTick / UJ25JetProfile.MINIMUM_OPERATION_SPEED_BLOCKS_PER_TICK, 0.0, 1.0);
			throttle = 0.90 + energyUrgency * 0.08;
		} else {
			throttle = UJ25SmartThrottleMath.command(
					new UJ25SmartThrottleMath.Input(
							speedBlocksPerTick,
							headingError,
							targetRollDegrees,
							altitudeError,
							safeInput.climbPhase(),
							safeInput.approachPhase(),
							safeInput.terminalPhase(),
							safeInput.strikeSecondsToImpact(),
							safeInput.anticipatedTurnSeverity()
					)
			).throttle();
		}
		// Without route control, the command is the pitch error over 8 degrees: pitch 0 against a
		// target of 4 gives -0.5.
		double pitchCommand = altitudeControl != null
				? altitudeControl.pitchRateCommand()
				: clamp((safeInput.pitchDegrees() - targetPitchDegrees) / 8.0, -1.0, 1.0);
		// In a terminal dive the command moves at most 0.22 per tick from the previous one:
		// previous 0.1 and new -0.9 give -0.12. Without a finite previous command, the new one is
		// used as it is.
		if (safeInput.terminalPhase() && Double.isFinite(safeInput.previousPitchCommand())) {
			pitchCommand = approach(
					safeInput.previousPitchCommand(),
					pitchCommand,
					TERMINAL_PITCH_COMMAND_SLEW_PER_TICK
			);
		}
		// Roll error is divided by 9 degrees and heading error by 8, both clamped to ±1. Yaw has
		// the opposite sign to the heading error, so an error of -20 gives 1.0.
		double rollCommand = clamp((targetRollDegrees - safeInput.rollDegrees()) / 9.0, -1.0, 1.0);
		double yawCommand = clamp(-headingError / 8.0, -1.0, 1.0);
		// Set only in protected climbs, so yaw is limited there alone.
		if (climbEnergyProtection != null) {
			yawCommand = JetUavRouteEnergyProtectionMath.protectTurnCommand(
					yawCommand,
					climbEnergyProtection
			);
		}
		UJ25ControlSurfaceMath.SurfaceState surfaces = UJ25ControlSurfaceMath.mix(
				pitchCommand,
				yawCommand,
				rollCommand,
				speedBlocksPerTick
		);
		return new Command(
				throttle,
				pitchCommand,
				yawCommand,
				rollCommand,
				surfaces
		);
	}

	/**
	 * Steps current toward target by at most maximumDelta without overshooting. A non-finite
	 * current jumps straight to target. A negative or non-finite step becomes 0, which leaves
	 * current unchanged.
	 */
	private static double approach(double current, double target, double maximumDelta) {
		if (!Double.isFinite(current)) {
			return finiteOrZero(target);
		}
		target = finiteOrZero(target);
		maximumDelta = Math.max(0.0, finiteOrZero(maximumDelta));
		return current < target
				? Math.min(current + maximumDelta, target)
				: Math.max(current - maximumDelta, target);
	}

	/**
	 * The remainder keeps the sign of its input, then one shift maps it into [-180, 180): 540
	 * gives 180 and then -180, and -340 gives 20.
	 */
	private static double wrapDegrees(double degrees) {
		degrees = finiteOrZero(degrees) % 360.0;
		if (degrees >= 180.0) {
			degrees -= 360.0;
		}
		if (degrees < -180.0) {
			degrees += 360.0;
		}
		return degrees;
	}

	private static double finiteOrZero(double value) {
		return Double.isFinite(value) ? value : 0.0;
	}

	private static double clamp(double value, double minimum, double maximum) {
		return Math.max(minimum, Math.min(maximum, finiteOrZero(value)));
	}

	/**
	 * The full form carries vertical speed. The shorter forms set vertical speed and the previous
	 * pitch command to NaN, and the 13-value form adds a 72-degree bank limit and zero turn
	 * severity.
	 */
	public record Input(
			double speedBlocksPerTick,
			double altitudeBlocks,
			double targetAltitudeBlocks,
			double headingDegrees,
			double targetHeadingDegrees,
			double pitchDegrees,
			double rollDegrees,
			boolean boosterActive,
			boolean climbPhase,
			boolean approachPhase,
			boolean terminalPhase,
			double terminalPitchDegrees,
			double strikeSecondsToImpact,
			double guidanceBankLimitDegrees,
			double anticipatedTurnSeverity,
			double previousPitchCommand,
			double verticalSpeedBlocksPerTick
	) {
		public Input(
				double speedBlocksPerTick,
				double altitudeBlocks,
				double targetAltitudeBlocks,
				double headingDegrees,
				double targetHeadingDegrees,
				double pitchDegrees,
				double rollDegrees,
				boolean boosterActive,
				boolean climbPhase,
				boolean approachPhase,
				boolean terminalPhase,
				double terminalPitchDegrees,
				double strikeSecondsToImpact,
				double guidanceBankLimitDegrees,
				double anticipatedTurnSeverity,
				double previousPitchCommand
		) {
			this(
					speedBlocksPerTick,
					altitudeBlocks,
					targetAltitudeBlocks,
					headingDegrees,
					targetHeadingDegrees,
					pitchDegrees,
					rollDegrees,
					boosterActive,
					climbPhase,
					approachPhase,
					terminalPhase,
					terminalPitchDegrees,
					strikeSecondsToImpact,
					guidanceBankLimitDegrees,
					anticipatedTurnSeverity,
					previousPitchCommand,
					Double.NaN
			);
		}

		public Input(
				double speedBlocksPerTick,
				double altitudeBlocks,
				double targetAltitudeBlocks,
				double headingDegrees,
				double targetHeadingDegrees,
				double pitchDegrees,
				double rollDegrees,
				boolean boosterActive,
				boolean climbPhase,
				boolean approachPhase,
				boolean terminalPhase,
				double terminalPitchDegrees,
				double strikeSecondsToImpact,
				double guidanceBankLimitDegrees,
				double anticipatedTurnSeverity
		) {
			this(
					speedBlocksPerTick,
					altitudeBlocks,
					targetAltitudeBlocks,
					headingDegrees,
					targetHeadingDegrees,
					pitchDegrees,
					rollDegrees,
					boosterActive,
					climbPhase,
					approachPhase,
					terminalPhase,
					terminalPitchDegrees,
					strikeSecondsToImpact,
					guidanceBankLimitDegrees,
					anticipatedTurnSeverity,
					Double.NaN,
					Double.NaN
			);
		}

		public Input(
				double speedBlocksPerTick,
				double altitudeBlocks,
				double targetAltitudeBlocks,
				double headingDegrees,
				double targetHeadingDegrees,
				double pitchDegrees,
				double rollDegrees,
				boolean boosterActive,
				boolean climbPhase,
				boolean approachPhase,
				boolean terminalPhase,
				double terminalPitchDegrees,
				double strikeSecondsToImpact
		) {
			this(
					speedBlocksPerTick,
					altitudeBlocks,
					targetAltitudeBlocks,
					headingDegrees,
					targetHeadingDegrees,
					pitchDegrees,
					rollDegrees,
					boosterActive,
					climbPhase,
					approachPhase,
					terminalPhase,
					terminalPitchDegrees,
					strikeSecondsToImpact,
					72.0,
					0.0
			);
		}

		/**
		 * Used for a null input: wings level, no phase, a default dive of 52.5 and an infinite
		 * impact time. Route control, climb protections and terminal slew therefore all stay off.
		 */
		public static Input zero() {
			return new Input(
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					false,
					false,
					false,
					false,
					52.5,
					Double.POSITIVE_INFINITY,
					72.0,
					0.0
			);
		}
	}

	/**
	 * The rates are the clamped ±1 commands, and surfaces is the mixer's output for them at the
	 * current speed.
	 */
	public record Command(
			double throttle,
			double pitchRate,
			double yawRate,
			double rollRate,
			UJ25ControlSurfaceMath.SurfaceState surfaces
	) {
	}
}
