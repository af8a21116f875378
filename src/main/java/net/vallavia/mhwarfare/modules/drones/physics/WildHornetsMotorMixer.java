/*
 * Mixes a throttle and three attitude inputs into four motor outputs for an X-layout quadcopter.
 * mix clamps each input, scales the attitude terms by a throttle-dependent authority from
 * controlAuthorityScale, adds them to the collective with per-motor signs, and clamps every motor
 * to 0..1.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

public final class WildHornetsMotorMixer {
    private static final double ATTITUDE_AUTHORITY = 0.34;
    private static final double YAW_AUTHORITY = 0.22;
    private static final double LOW_THROTTLE_MIN_AUTHORITY = 0.20;
    private static final double FULL_AUTHORITY_THROTTLE = 0.35;

    private WildHornetsMotorMixer() {
    }

    /**
     * Pitch, roll and yaw are clipped to -1..1 before scaling. Example: throttle 0.5, pitch 1,
     * roll 0, yaw 0 gives authority 1 and pitchCommand 0.34, so both front motors get 0.84 and
     * both rear motors 0.16.
     */
    public static MotorCommands mix(double throttle, double pitch, double roll, double yaw) {
        double collective = clamp(throttle, 0.0D, 1.0D);
        double authority = controlAuthorityScale(collective);
        double pitchCommand = clamp(pitch, -1.0D, 1.0D) * ATTITUDE_AUTHORITY * authority;
        double rollCommand = clamp(roll, -1.0D, 1.0D) * ATTITUDE_AUTHORITY * authority;
        double yawCommand = clamp(yaw, -1.0D, 1.0D) * YAW_AUTHORITY * authority;

        // Standard quadcopter X mixer.
        double frontLeft = collective + pitchCommand + rollCommand - yawCommand;
        double frontRight = collective + pitchCommand - rollCommand + yawCommand;
        double rearLeft = collective - pitchCommand + rollCommand + yawCommand;
        double rearRight = collective - pitchCommand - rollCommand - yawCommand;

        // Near 0 or 1 the per-motor clamp can cut part of an attitude term, so the spread between
        // motors can come out smaller than commanded.
        return new MotorCommands(clamp(frontLeft, 0.0D, 1.0D),
                clamp(frontRight, 0.0D, 1.0D),
                clamp(rearLeft, 0.0D, 1.0D),
                clamp(rearRight, 0.0D, 1.0D));
    }

    /**
     * A smoothstep ramp from 0.20 at zero throttle to 1.0 at 0.35 throttle and above. Example:
     * throttle 0.175 gives normalized 0.5, shaped 0.5, and a result of 0.2 + 0.8 * 0.5 = 0.6.
     */
    static double controlAuthorityScale(double throttle) {
        double normalized = clamp(throttle, 0.0D, FULL_AUTHORITY_THROTTLE) / FULL_AUTHORITY_THROTTLE;
        double shaped = normalized * normalized * (3.0D - 2.0D * normalized);
        return LOW_THROTTLE_MIN_AUTHORITY + (1.0D - LOW_THROTTLE_MIN_AUTHORITY) * shaped;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public record MotorCommands(double frontLeft, double frontRight, double rearLeft, double rearRight) {
        public double average() {
            return (this.frontLeft + this.frontRight + this.rearLeft + this.rearRight) * 0.25D;
        }
    }
}
