/*
 * Computes the bank and yaw commands that steer the GERAN-3 jet toward a target heading. command
 * measures two errors: target minus the direction of travel, which sets the bank, and target minus
 * where the nose points, which sets the yaw rate. The bank limit starts from the phase value and
 * can only shrink through climb recovery protection, the low-energy route limit and
 * Geran3JetLiftReserveMath. Each of those steps runs only when the inputs it needs are finite, and
 * the lift reserve's turn authority also scales the yaw command. trackHeadingDegrees supplies the
 * travel heading from a velocity vector.
 */
package net.vallavia.mhwarfare.modules.drones.geran3;

import net.vallavia.mhwarfare.modules.drones.physics.HighSpeedJetClimbRecoveryMath;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavRouteEnergyProtectionMath;

/**
 * Bank and yaw command for the GERAN-3 jet UAV.
 *
 * The track heading error sets the target bank within a phase-dependent bank limit, which is
 * further reduced by climb protection, low energy and the lift reserve. The body heading error
 * sets the yaw rate command.
 */
public final class Geran3JetTurnControlMath {
    public static final double CRUISE_BANK_LIMIT_DEGREES = 64.0D;
    public static final double CLIMB_BANK_LIMIT_DEGREES = 59.0D;

    /**
     * Reduced bank limit during the approach phase.
     */
    public static final double APPROACH_BANK_LIMIT_DEGREES = 48.0D;

    /**
     * Bank limit used by climb recovery protection.
     */
    public static final double PROTECTED_CLIMB_BANK_LIMIT_DEGREES = 30.0D;

    /**
     * Bank limit applied during climb when route energy is low; the path stays straight.
     */
    public static final double LOW_ENERGY_CLIMB_BANK_LIMIT_DEGREES = 0.0D;

    private static final double TRACK_ERROR_TO_BANK = 1.05D;
    private static final double BODY_ERROR_TO_YAW = 11.5D;
    private static final double TRACK_CAPTURE_DEADZONE_DEGREES = 1.25D;

    private Geran3JetTurnControlMath() {
    }

    public static Result command(Input input) {
        Input state = input == null ? Input.zero() : input;
        // Both errors are wrapped into [-180, 180) so the turn always takes the short way: a
        // target of 170 against a heading of −170 gives −20, not 340.
        double bodyHeadingError = wrapDegrees(state.targetHeadingDegrees() - state.bodyHeadingDegrees());
        double trackHeadingError = wrapDegrees(state.targetHeadingDegrees() - state.trackHeadingDegrees());

        double bankLimit = state.approachPhase()
                ? APPROACH_BANK_LIMIT_DEGREES
                : state.climbPhase() ? CLIMB_BANK_LIMIT_DEGREES : CRUISE_BANK_LIMIT_DEGREES;
        // Climb protection needs both altitude error and vertical speed. The shorter Input
        // constructors pass NaN for these, which skips this block and keeps the plain 59-degree
        // climb limit.
        if (state.climbPhase() && Double.isFinite(state.altitudeErrorBlocks())
                && Double.isFinite(state.verticalSpeedBlocksPerTick())) {
            bankLimit = HighSpeedJetClimbRecoveryMath.protectedBankLimitDegrees(
                    CLIMB_BANK_LIMIT_DEGREES,
                    PROTECTED_CLIMB_BANK_LIMIT_DEGREES,
                    state.altitudeErrorBlocks(),
                    state.verticalSpeedBlocksPerTick());
            if (Double.isFinite(state.speedBlocksPerTick())) {
                JetUavRouteEnergyProtectionMath.Result routeEnergyProtection =
                        JetUavRouteEnergyProtectionMath.command(
                                state.speedBlocksPerTick(),
                                Geran3FlightProfile.MINIMUM_OPERATION_SPEED_BLOCKS_PER_TICK,
                                Geran3FlightProfile.CRUISE_SPEED_BLOCKS_PER_TICK);
                // The 0-degree low-energy limit is handed to the route energy protection, which
                // decides how far the climb limit moves toward it.
                bankLimit = JetUavRouteEnergyProtectionMath.protectBankLimitDegrees(
                        bankLimit,
                        LOW_ENERGY_CLIMB_BANK_LIMIT_DEGREES,
                        routeEnergyProtection);
            }
        }
        Geran3JetLiftReserveMath.Result liftReserve = null;
        // This step is skipped in approach and when speed is NaN, and a NaN vertical speed here is
        // read by the lift reserve as no sink. The current bank limit serves both as the ordinary
        // limit that turn authority is measured against and as an upper bound on the result.
        if (!state.approachPhase() && Double.isFinite(state.speedBlocksPerTick())) {
            liftReserve = Geran3JetLiftReserveMath.command(
                    state.speedBlocksPerTick(),
                    state.verticalSpeedBlocksPerTick(),
                    bankLimit);
            bankLimit = Math.min(bankLimit, liftReserve.safeBankLimitDegrees());
        }
        // Track errors within 1.25 degrees give no bank, so small residual track errors command
        // wings level.
        double effectiveTrackError = Math.abs(trackHeadingError) <= TRACK_CAPTURE_DEADZONE_DEGREES
                ? 0.0D
                : trackHeadingError;
        // Example: a 30-degree track error asks for 31.5 degrees of bank, within the 64-degree
        // cruise limit. An 80-degree error asks for 84 and is cut to the limit.
        double targetBank = clamp(effectiveTrackError * TRACK_ERROR_TO_BANK, -bankLimit, bankLimit);

        // The yaw rate command opposes the body heading error.
        double yawRateCommand = clamp(-bodyHeadingError / BODY_ERROR_TO_YAW, -1.0D, 1.0D);
        // The yaw command saturates at 11.5 degrees of body error, and 5.75 degrees gives −0.5. In
        // climb it also passes through route energy protection, recomputed here because the
        // earlier result only exists inside the bank block.
        if (state.climbPhase() && Double.isFinite(state.speedBlocksPerTick())) {
            JetUavRouteEnergyProtectionMath.Result routeEnergyProtection =
                    JetUavRouteEnergyProtectionMath.command(
                            state.speedBlocksPerTick(),
                            Geran3FlightProfile.MINIMUM_OPERATION_SPEED_BLOCKS_PER_TICK,
                            Geran3FlightProfile.CRUISE_SPEED_BLOCKS_PER_TICK);
            yawRateCommand = JetUavRouteEnergyProtectionMath.protectTurnCommand(
                    yawRateCommand, routeEnergyProtection);
        }
        if (liftReserve != null) {
            // Turn authority from the lift reserve shrinks the yaw command in proportion to how
            // much of the bank limit survived.
            yawRateCommand *= liftReserve.turnAuthority();
        }
        return new Result(targetBank, yawRateCommand, bodyHeadingError, trackHeadingError, bankLimit);
    }

    /**
     * Horizontal velocity heading on the same compass coordinates as Minecraft entity yaw:
     * 0=south, 90=west, -180=north, and -90=east.
     */
    public static double trackHeadingDegrees(double velocityX, double velocityZ) {
        double x = finiteOrZero(velocityX);
        double z = finiteOrZero(velocityZ);
        // Below about 1e-6 blocks per tick of horizontal speed the direction is undefined, and 0
        // (south) is returned.
        if (x * x + z * z < 1.0e-12D) {
            return 0.0D;
        }
        // atan2(−x, z) matches the yaw convention: motion along +z gives 0, along −x gives 90, and
        // along +x gives −90.
        return wrapDegrees(Math.toDegrees(Math.atan2(-x, z)));
    }

    private static double wrapDegrees(double value) {
        // Java's % keeps the sign of the dividend, so results start in (−360, 360) and the two
        // checks fold them into [−180, 180). For example, 540 becomes 180 and then −180, and −190
        // becomes 170.
        double wrapped = finiteOrZero(value) % 360.0D;
        if (wrapped >= 180.0D) {
            wrapped -= 360.0D;
        }
        if (wrapped < -180.0D) {
            wrapped += 360.0D;
        }
        return wrapped;
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, finiteOrZero(value)));
    }

    public record Input(double targetHeadingDegrees, double bodyHeadingDegrees,
                        double trackHeadingDegrees, double rollDegrees, boolean climbPhase,
                        boolean approachPhase, double altitudeErrorBlocks,
                        double verticalSpeedBlocksPerTick, double speedBlocksPerTick) {
        /**
         * This form passes NaN for speed, which disables the energy protection and lift reserve
         * steps.
         */
        public Input(double targetHeadingDegrees, double bodyHeadingDegrees,
                     double trackHeadingDegrees, double rollDegrees, boolean climbPhase,
                     boolean approachPhase, double altitudeErrorBlocks,
                     double verticalSpeedBlocksPerTick) {
            this(targetHeadingDegrees, bodyHeadingDegrees, trackHeadingDegrees, rollDegrees,
                    climbPhase, approachPhase, altitudeErrorBlocks, verticalSpeedBlocksPerTick,
                    Double.NaN);
        }

        public Input(double targetHeadingDegrees, double bodyHeadingDegrees,
                     double trackHeadingDegrees, double rollDegrees, boolean climbPhase,
                     boolean approachPhase) {
            // Heading-only form: NaN altitude error, vertical speed and speed turn off every
            // protection except the phase bank limits.
            this(targetHeadingDegrees, bodyHeadingDegrees, trackHeadingDegrees, rollDegrees,
                    climbPhase, approachPhase, Double.NaN, Double.NaN, Double.NaN);
        }

        public static Input zero() {
            return new Input(0.0D, 0.0D, 0.0D, 0.0D, false, false, Double.NaN,
                    Double.NaN, Double.NaN);
        }
    }

    public record Result(double targetBankDegrees, double yawRateCommand,
                         double bodyHeadingErrorDegrees, double trackHeadingErrorDegrees,
                         double bankLimitDegrees) {
    }
}
