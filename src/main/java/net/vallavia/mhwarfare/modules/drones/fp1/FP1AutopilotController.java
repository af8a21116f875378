/*
 * Per-tick autopilot for FP1 aircraft that picks a flight phase and writes smoothed power, pitch,
 * roll and yaw commands to the entity. initializeForLaunch sets the target heading, target
 * altitude and CLIMB phase, and tick rebuilds those targets if they are invalid. tick then
 * resolves the phase from booster state, route guidance and terrain avoidance, and derives target
 * pitch and power for that phase. The entity's platform hooks can then adjust power, turn and
 * pitch before the commands are rate-limited and clamped. Phase and targets live on the entity, so
 * route and terrain code called mid-tick can change them, which is why the phase is re-read
 * afterwards.
 */
package net.vallavia.mhwarfare.modules.drones.fp1;

import net.vallavia.mhwarfare.modules.drones.autopilot.DroneRouteData;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.geran2.Geran2FlightProfile;
import net.vallavia.mhwarfare.modules.drones.heavy.HeavyFixedWingAutopilotMath;
import net.vallavia.mhwarfare.modules.drones.heavy.HeavyFixedWingFlightProfile;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class FP1AutopilotController {
    /**
     * Default climb above launch height when no route point sets the altitude.
     */
    private static final double DEFAULT_CRUISE_HEIGHT_GAIN_BLOCKS = 96.0;
    /**
     * The target altitude stays this far below the level's maximum build height when possible.
     */
    private static final double BUILD_CEILING_MARGIN_BLOCKS = 24.0;
    private static final double BOOST_TARGET_PITCH_DEGREES = 13.0;
    private static final double CLIMB_MIN_PITCH_DEGREES = 6.0;
    private static final double CLIMB_MAX_PITCH_DEGREES = 12.0;
    private static final double CRUISE_MIN_PITCH_DEGREES = -5.0;
    private static final double CRUISE_MAX_PITCH_DEGREES = 5.0;
    private static final double CRUISE_CAPTURE_ALTITUDE_TOLERANCE = 7.0;
    /**
     * Scales the bank angle from targetBankDegrees before the platform turn hook sees it.
     */
    private static final double AUTOPILOT_BANK_MULTIPLIER = 1.267875;

    private FP1AutopilotController() {
    }

    public static void initializeForLaunch(FP1Entity aircraft, Vec3 launchDirection) {
        // A missing or near-zero launch direction falls back to the aircraft's current facing.
        Vec3 direction = launchDirection != null && launchDirection.m_82556_() > 1.0E-8
                ? launchDirection.m_82541_()
                : Vec3.m_82498_(aircraft.m_146909_(), aircraft.m_146908_());
        // Heading follows the game's yaw convention: +Z gives 0° and −X gives atan2(1, 0) = 90°.
        double heading = Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
        double desiredAltitude = aircraft.m_20186_() + DEFAULT_CRUISE_HEIGHT_GAIN_BLOCKS;

        if (FP1RouteData.isEnabled(aircraft)) {
            DroneRouteData.MissionPoint first = FP1RouteData.getActivePoint(aircraft);
            if (first != null) {
                // A route point sets the goal to its block Y, but never lower than 16 blocks above
                // the aircraft.
                desiredAltitude = Math.max(aircraft.m_20186_() + 16.0, first.position().m_123342_());
            }
        }

        double ceiling = aircraft.m_9236_().m_151558_() - BUILD_CEILING_MARGIN_BLOCKS;
        double targetAltitude = Math.min(desiredAltitude, ceiling);
        // When the ceiling leaves less than 16 blocks of climb, the target becomes 16 above,
        // capped 4 below the build limit. For example, at Y 300 with a limit of 320 the ceiling is
        // 296, so the target is min(316, 316) = 316.
        if (targetAltitude < aircraft.m_20186_() + 16.0) {
            targetAltitude = Math.min(aircraft.m_20186_() + 16.0, aircraft.m_9236_().m_151558_() - 4.0);
        }

        aircraft.setAutopilotTargetHeadingDegrees((float) heading);
        aircraft.setAutopilotTargetAltitude((float) targetAltitude);
        aircraft.setAutopilotPhase(FP1AutopilotPhase.CLIMB);
    }

    public static void tick(FP1Entity aircraft) {
        // Before release the phase is held at PRELAUNCH and no commands are written; a crashed
        // aircraft keeps its phase.
        if (!aircraft.isFlightReleased()) {
            if (!aircraft.isCrashed()) {
                aircraft.setAutopilotPhase(FP1AutopilotPhase.PRELAUNCH);
            }
            return;
        }

        // A crash, engine failure, fuel starvation or an empty tank zeroes every command and sets
        // the phase to FAILED.
        if (aircraft.isCrashed()
                || aircraft.getEngineState() == FP1EngineState.FAILED
                || aircraft.getEngineState() == FP1EngineState.FUEL_STARVED
                || aircraft.getFuelFraction() <= 0.0F) {
            aircraft.setAutopilotPhase(FP1AutopilotPhase.FAILED);
            aircraft.setAutopilotCommands(0.0F, 0.0F, 0.0F, 0.0F);
            return;
        }

        if (!Float.isFinite(aircraft.getAutopilotTargetHeadingDegrees())) {
            aircraft.setAutopilotTargetHeadingDegrees(aircraft.m_146908_());
        }
        // A non-finite target, or one at or below the world's minimum build height, is rebuilt
        // from the current facing. This also resets the phase to CLIMB.
        if (!Float.isFinite(aircraft.getAutopilotTargetAltitude())
                || aircraft.getAutopilotTargetAltitude() <= aircraft.m_9236_().m_141937_()) {
            initializeForLaunch(aircraft, Vec3.m_82498_(aircraft.m_146909_(), aircraft.m_146908_()));
        }

        FP1AutopilotPhase phase = aircraft.getAutopilotPhase();
        // An active booster burn forces BOOST. Once the burn ends, BOOST or PRELAUNCH moves on to
        // CLIMB.
        if (aircraft.getLaunchBoosterBurnTicks() > 0) {
            phase = FP1AutopilotPhase.BOOST;
            aircraft.setAutopilotPhase(phase);
        } else if (phase == FP1AutopilotPhase.BOOST || phase == FP1AutopilotPhase.PRELAUNCH) {
            phase = FP1AutopilotPhase.CLIMB;
            aircraft.setAutopilotPhase(phase);
        }

        // ABORT has no handling of its own and is flown as CRUISE.
        if (phase == FP1AutopilotPhase.ABORT) {
            phase = FP1AutopilotPhase.CRUISE;
            aircraft.setAutopilotPhase(phase);
        }

        // During boost only the last position is refreshed; route guidance and terrain avoidance
        // wait until after the burn.
        if (phase == FP1AutopilotPhase.BOOST) {
            FP1RouteData.refreshLastPosition(aircraft);
        } else {
            boolean missionGuidanceActive;
            // In STRIKE_POINT mode the route is tried first, and the platform's own strike
            // targeting is the fallback.
            if (FP1RouteData.getMissionMode(aircraft) == FP1MissionMode.STRIKE_POINT) {
                missionGuidanceActive = FP1RouteAutopilot.updateTargets(aircraft);
                if (!missionGuidanceActive) {
                    missionGuidanceActive = aircraft.updatePlatformStrikeTargets();
                }
            } else {
                missionGuidanceActive = FP1RouteAutopilot.updateTargets(aircraft);
            }
            // Re-read, because route guidance may have changed the phase.
            phase = aircraft.getAutopilotPhase();
            // Without active guidance, APPROACH and TERMINAL drop back to CRUISE.
            if (!missionGuidanceActive && (phase == FP1AutopilotPhase.APPROACH
                    || phase == FP1AutopilotPhase.TERMINAL)) {
                phase = FP1AutopilotPhase.CRUISE;
                aircraft.setAutopilotPhase(phase);
            }
            // Terrain avoidance is skipped only in TERMINAL. It may change the phase too, hence
            // the second re-read.
            if (phase != FP1AutopilotPhase.TERMINAL) {
                FP1TerrainAvoidance.apply(aircraft);
            }
            phase = aircraft.getAutopilotPhase();
        }

        HeavyFixedWingFlightProfile profile = aircraft.getHeavyFlightProfile();
        double altitudeError = aircraft.getAutopilotTargetAltitude() - aircraft.m_20186_();
        double speed = aircraft.m_20184_().m_82553_();

        // Climb hands over to cruise once the aircraft is within 7 blocks below the target
        // altitude (or above it) and flying at least 1.08 times stall speed.
        if (phase == FP1AutopilotPhase.CLIMB
                && altitudeError <= CRUISE_CAPTURE_ALTITUDE_TOLERANCE
                && speed >= profile.stallSpeedBlocksPerTick() * 1.08) {
            phase = FP1AutopilotPhase.CRUISE;
            aircraft.setAutopilotPhase(phase);
        }

        double targetPitchDegrees;
        float targetPowerCommand;
        switch (phase) {
            case BOOST -> {
                targetPitchDegrees = BOOST_TARGET_PITCH_DEGREES;
                targetPowerCommand = 1.0F;
            }
            case CLIMB -> {
                // Pitch rises 0.055° per block of altitude error, from 6° up to a 12° cap. For
                // example, 60 blocks below target gives 6 + 3.3 = 9.3°.
                targetPitchDegrees = HeavyFixedWingAutopilotMath.clamp(
                        CLIMB_MIN_PITCH_DEGREES + Math.max(0.0, altitudeError) * 0.055,
                        CLIMB_MIN_PITCH_DEGREES,
                        CLIMB_MAX_PITCH_DEGREES
                );
                targetPowerCommand = 1.0F;
            }
            case TERMINAL -> {
                targetPitchDegrees = 0.0;
                targetPowerCommand = 1.0F;
            }
            case CRUISE, APPROACH -> {
                // Cruise pitch follows altitude error and damps vertical velocity, clamped to ±5°.
                // For example, 20 blocks low while rising at 0.1 per tick gives 1.2 − 0.45 =
                // 0.75°.
                targetPitchDegrees = HeavyFixedWingAutopilotMath.clamp(
                        altitudeError * 0.060 - aircraft.m_20184_().f_82480_ * 4.5,
                        CRUISE_MIN_PITCH_DEGREES,
                        CRUISE_MAX_PITCH_DEGREES
                );
                targetPowerCommand = HeavyFixedWingAutopilotMath.cruisePower(
                        speed,
                        profile.cruiseSpeedBlocksPerTick()
                );
            }
            // A FAILED phase reaching here writes zero commands and skips all turn and pitch
            // logic.
            case FAILED -> {
                aircraft.setAutopilotCommands(0.0F, 0.0F, 0.0F, 0.0F);
                return;
            }
            case PRELAUNCH -> {
                targetPitchDegrees = 0.0;
                targetPowerCommand = 0.7F;
            }
            default -> {
                targetPitchDegrees = 0.0;
                targetPowerCommand = 0.7F;
            }
        }

        // For the FP1 and Geran2 profiles, the pitch target for climb, cruise and approach is
        // replaced by a lift-based value. The phase pitch values above therefore only reach other
        // profiles in those phases.
        if ((profile == FP1FlightProfile.PROFILE || profile == Geran2FlightProfile.PROFILE)
                && (phase == FP1AutopilotPhase.CLIMB
                || phase == FP1AutopilotPhase.CRUISE
                || phase == FP1AutopilotPhase.APPROACH)) {
            double horizontalSpeed = Math.hypot(
                    aircraft.m_20184_().f_82479_,
                    aircraft.m_20184_().f_82481_
            );
            // The desired climb rate is 0.025 per block of error, clamped to −0.40..0.55, so 40
            // blocks low asks for 0.55 rather than 1.0.
            double desiredVerticalSpeed = HeavyFixedWingAutopilotMath.clamp(
                    altitudeError * 0.025,
                    -0.40,
                    0.55
            );
            // Bank support follows cos(roll) but is floored at 0.65, which limits the extra lift
            // demand in steep turns. The lift denominator is floored at 0.004 so it never reaches
            // zero.
            double bankSupport = Math.max(0.65, Math.cos(Math.toRadians(aircraft.getRollDegrees())));
            double requiredLift = 0.043
                    / Math.max(0.004, speed * speed * profile.liftFactor() * bankSupport);
            double trim = Math.toDegrees((requiredLift - 0.62) / 2.25);
            // Target pitch is the sum of three terms: the desired flight path angle (with
            // horizontal speed floored at 0.8), the trim clamped to −6..10, and 8° per unit of
            // vertical speed error. The sum is clamped to −12..16.
            targetPitchDegrees = HeavyFixedWingAutopilotMath.clamp(
                    Math.toDegrees(Math.atan2(desiredVerticalSpeed, Math.max(0.8, horizontalSpeed)))
                            + HeavyFixedWingAutopilotMath.clamp(trim, -6.0, 10.0)
                            + (desiredVerticalSpeed - aircraft.m_20184_().f_82480_) * 8.0,
                    -12.0,
                    16.0
            );
        }

        // The entity may reshape the power target per phase before smoothing.
        targetPowerCommand = aircraft.adjustPlatformAutopilotPower(phase, targetPowerCommand);

        double headingError = HeavyFixedWingAutopilotMath.headingErrorDegrees(
                aircraft.getAutopilotTargetHeadingDegrees(),
                aircraft.m_146908_()
        );
        double targetRollDegrees = HeavyFixedWingAutopilotMath.targetBankDegrees(headingError)
                * AUTOPILOT_BANK_MULTIPLIER;
        float targetYawCommand = HeavyFixedWingAutopilotMath.yawCommand(headingError);
        FP1Entity.AutopilotTurnCommand platformTurn = aircraft.adjustPlatformAutopilotTurnCommand(
                phase,
                headingError,
                targetRollDegrees,
                targetYawCommand
        );
        targetRollDegrees = platformTurn.targetRollDegrees();
        targetYawCommand = platformTurn.yawCommand();

        // Entity pitch is negated so that nose-up is positive, matching the sign of the target
        // pitch.
        double currentAircraftPitchDegrees = -aircraft.m_146909_();
        float targetPitchCommand = HeavyFixedWingAutopilotMath.pitchCommand(
                targetPitchDegrees,
                currentAircraftPitchDegrees,
                aircraft.getAngularPitchRadiansPerSecond()
        );
        targetPitchCommand = aircraft.adjustPlatformAutopilotPitchCommand(
                phase,
                targetPitchDegrees,
                currentAircraftPitchDegrees,
                targetPitchCommand
        );
        float targetRollCommand = HeavyFixedWingAutopilotMath.rollCommand(
                targetRollDegrees,
                aircraft.getRollDegrees(),
                aircraft.getAngularRollRadiansPerSecond()
        );

        // Each command is passed to approach with its previous value, its target and a per-axis
        // rate. Power has the smallest rate (0.045) and roll the largest (0.095).
        float powerCommand = HeavyFixedWingAutopilotMath.approach(
                aircraft.getPowerCommand(),
                targetPowerCommand,
                0.045F
        );
        float pitchCommand = HeavyFixedWingAutopilotMath.approach(
                aircraft.getPitchCommand(),
                targetPitchCommand,
                0.085F
        );
        float rollCommand = HeavyFixedWingAutopilotMath.approach(
                aircraft.getRollCommand(),
                targetRollCommand,
                0.095F
        );
        float yawCommand = HeavyFixedWingAutopilotMath.approach(
                aircraft.getYawCommand(),
                targetYawCommand,
                0.075F
        );

        // The final clamps keep power in 0..1 and the three control axes in −1..1.
        aircraft.setAutopilotCommands(
                Mth.m_14036_(powerCommand, 0.0F, 1.0F),
                Mth.m_14036_(pitchCommand, -1.0F, 1.0F),
                Mth.m_14036_(rollCommand, -1.0F, 1.0F),
                Mth.m_14036_(yawCommand, -1.0F, 1.0F)
        );
    }
}
