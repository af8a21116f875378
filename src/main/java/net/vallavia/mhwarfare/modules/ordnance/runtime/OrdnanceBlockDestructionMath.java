/*
 * Pure functions that turn an ordnance mass and its authored blast radius into a crater radius and
 * a destroy-speed limit for terrain damage. Inputs that are not finite count as zero, and each
 * result is clamped to fixed bounds.
 */
package net.vallavia.mhwarfare.modules.ordnance.runtime;

/** Deterministic terrain crater sizing. */
public final class OrdnanceBlockDestructionMath {

	private static final int MIN_RADIUS_BLOCKS = 4;
	private static final int MAX_RADIUS_BLOCKS = 12;
	private static final double MIN_DESTROY_SPEED = 8.0;
	private static final double MAX_DESTROY_SPEED = 20.0;

	private OrdnanceBlockDestructionMath() {
	}

	/**
	 * Mass is capped at 100, and a blast radius of zero or less imposes no cap. For example, 10 kg
	 * gives 4 + 6 = 10; an authored blast of 6 then cuts this to 6. 20 kg gives 16, which clamps
	 * to 12.
	 */
	public static int craterRadiusBlocks(double gameplayMassKilograms, double blastRadiusBlocks) {
		double mass = clamp(finiteOrZero(gameplayMassKilograms), 0.0, 100.0);
		double authoredBlast = clamp(finiteOrZero(blastRadiusBlocks), 0.0, 64.0);
		double massScaled = MIN_RADIUS_BLOCKS + mass * 0.60;
		double bounded = clamp(massScaled, MIN_RADIUS_BLOCKS, MAX_RADIUS_BLOCKS);
		// An authored blast below 4 still yields the minimum radius of 4.
		if (authoredBlast > 0.0) {
			bounded = Math.min(bounded, Math.max(MIN_RADIUS_BLOCKS, authoredBlast));
		}
		return (int) Math.round(bounded);
	}

	/**
	 * Blocks that resist more than this are spared. 5 kg gives 8 + 6 = 14, and any mass of 10 kg
	 * or more reaches the cap of 20.
	 */
	public static float maxDestroySpeed(double gameplayMassKilograms) {
		double mass = clamp(finiteOrZero(gameplayMassKilograms), 0.0, 100.0);
		return (float) clamp(MIN_DESTROY_SPEED + mass * 1.20, MIN_DESTROY_SPEED, MAX_DESTROY_SPEED);
	}

	private static double finiteOrZero(double value) {
		return Double.isFinite(value) ? value : 0.0;
	}

	private static double clamp(double value, double minimum, double maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}
}
