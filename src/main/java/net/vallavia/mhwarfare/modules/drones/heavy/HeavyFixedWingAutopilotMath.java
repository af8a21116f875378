/*
 * Turns heading, attitude and speed errors into control commands. Each command is a proportional
 * gain, with rate damping added for pitch and roll, and is then clamped to a fixed range.
 */
package net.vallavia.mhwarfare.modules.drones.heavy;

/**
 * Small, pure helpers for converting navigation intent into bounded command
 * inputs.
 */
public final class HeavyFixedWingAutopilotMath {
    private HeavyFixedWingAutopilotMath() {}

    /**
     * Java's % keeps the dividend's sign, so both corrections are needed to land in [-180, 180).
     * For example, 540 becomes 180, then -180, and -190 becomes 170.
     */
    public static double wrapDegrees(double degrees) {
        degrees %= 360.0D;
        if (degrees >= 180.0D) {
            degrees -= 360.0D;
        }
        if (degrees < -180.0D) {
            degrees += 360.0D;
        }
        return degrees;
    }

    public static double headingErrorDegrees(double targetYaw, double currentYaw) {
        // Gives the signed shortest turn: a target of 10 with a current yaw of 350 gives -340,
        // which wraps to 20.
        return wrapDegrees(targetYaw - currentYaw);
    }

    public static float pitchCommand(double targetPitchDegrees, double actualPitchDegrees,
                                     double actualPitchRateRadiansPerSecond) {
        double pitchError = targetPitchDegrees - actualPitchDegrees;
        double rateDegrees = Math.toDegrees(actualPitchRateRadiansPerSecond);
        // A positive pitch error gives a negative command. For example, a target of 10 degrees, an
        // actual of 1 and no rate give -9 / 18 = -0.5.
        double command = (-pitchError / 18.0D) - (rateDegrees / 95.0D);
        return (float) clamp(command, -1.0D, 1.0D);
    }

    public static float rollCommand(double targetRollDegrees, double actualRollDegrees,
                                    double actualRollRateRadiansPerSecond) {
        double rollError = wrapDegrees(targetRollDegrees - actualRollDegrees);
        double rateDegrees = Math.toDegrees(actualRollRateRadiansPerSecond);
        // The error is wrapped so a roll across the ±180 seam takes the short way. Without rate,
        // an error of 24 degrees or more saturates the command.
        double command = (rollError / 24.0D) - (rateDegrees / 120.0D);
        return (float) clamp(command, -1.0D, 1.0D);
    }

    public static float yawCommand(double headingErrorDegrees) {
        // Saturates at ±0.65 once the heading error reaches about 33.8 degrees.
        return (float) clamp(headingErrorDegrees / 52.0D, -0.65D, 0.65D);
    }

    public static double targetBankDegrees(double headingErrorDegrees) {
        // A heading error of 56.25 degrees or more gives the full 18-degree bank.
        return clamp(headingErrorDegrees * 0.32D, -18.0D, 18.0D);
    }

    public static float cruisePower(double actualSpeedBlocksPerTick, double targetSpeedBlocksPerTick) {
        double speedError = targetSpeedBlocksPerTick - actualSpeedBlocksPerTick;
        // Gives 0.72 at matched speed. The command reaches 1.0 at a deficit of 0.875 blocks per
        // tick and the 0.46 floor at an excess of 0.8125.
        return (float) clamp(0.72D + speedError * 0.32D, 0.46D, 1.0D);
    }

    /**
     * Non-finite inputs are treated as 0 and a negative step as 0, so the result moves toward
     * target without overshooting it.
     */
    public static float approach(float current, float target, float maximumDelta) {
        if (!Float.isFinite(current)) {
            current = 0.0F;
        }
        if (!Float.isFinite(target)) {
            target = 0.0F;
        }
        maximumDelta = Math.max(0.0F, maximumDelta);
        if (current < target) {
            return Math.min(current + maximumDelta, target);
        }
        return Math.max(current - maximumDelta, target);
    }

    public static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
