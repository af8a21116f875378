/*
 * Steers an FP1Entity toward its stored strike point by writing target heading, target altitude
 * and autopilot phase onto the drone. updateTargets acts only in STRIKE_POINT mode with the route
 * enabled and no active route point. It raises the climb target during CLIMB and switches to
 * TERMINAL once range, height, heading and closing motion all allow it. Every other phase it does
 * not return early for becomes APPROACH, and nothing here moves the drone out of TERMINAL.
 * terminalPitchTarget separately gives a dive pitch for the same point, and both aim at the block
 * center from targetCenter.
 */
package net.vallavia.mhwarfare.modules.drones.fp1;

import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Autopilot guidance toward an FP-1 strike point. */
public final class FP1StrikePointAutopilot {
    /**
     * Height above the target center held during approach.
     */
    private static final double APPROACH_HEIGHT_BLOCKS = 48.0D;

    private FP1StrikePointAutopilot() {
    }

    /**
     * Returns false and writes nothing when the drone is not flying to a strike point; otherwise
     * true.
     */
    public static boolean updateTargets(FP1Entity drone) {
        if (FP1RouteData.getMissionMode(drone) != FP1MissionMode.STRIKE_POINT
                || !FP1RouteData.isEnabled(drone)
                || FP1RouteData.getActivePoint(drone) != null) {
            return false;
        }
        BlockPos point = FP1RouteData.getStrikePoint(drone);
        if (point == null) {
            return false;
        }

        Vec3 center = targetCenter(point);
        double dx = center.f_82479_ - drone.m_20185_();
        double dz = center.f_82481_ - drone.m_20189_();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        // Same yaw convention as FP1SoftWaypointMath.headingDegrees: 0 toward +Z, 90 toward -X.
        double desiredHeading = Math.toDegrees(Math.atan2(-dx, dz));
        // In the terminal phase, a nearby target behind the aircraft no longer steers it.
        if (drone.getAutopilotPhase() != FP1AutopilotPhase.TERMINAL
                || horizontalDistance > 32.0D
                || Math.abs(Mth.m_14177_((float) (desiredHeading - drone.m_146908_()))) < 90.0F) {
            drone.setAutopilotTargetHeadingDegrees((float) desiredHeading);
        }

        // Altitude is capped 8 blocks below the value from m_151558_.
        double highestSafeAltitude = drone.m_9236_().m_151558_() - 8.0D;
        // Target Y plus 48, never below the drone's current Y so approach does not descend, then
        // capped; target center 64.5 with the drone at 90 gives 112.5.
        double desiredAltitude = Math.min(Math.max(center.f_82480_ + APPROACH_HEIGHT_BLOCKS, drone.m_20186_()), highestSafeAltitude);
        if (drone.getAutopilotPhase() == FP1AutopilotPhase.CLIMB) {
            // During CLIMB the target altitude is only ever raised, and the phase stays CLIMB.
            drone.setAutopilotTargetAltitude(Math.max(drone.getAutopilotTargetAltitude(), (float) desiredAltitude));
            return true;
        }
        if (drone.getAutopilotPhase() == FP1AutopilotPhase.TERMINAL) {
            // Terminal phase only keeps the heading update above.
            return true;
        }
        // At least 96 blocks, growing with height above the target plus 16 ticks of travel; 80
        // blocks above at 2 blocks per tick gives 112.
        double terminalDistance = Math.max(96.0D,
                Math.max(0.0D, drone.m_20186_() - center.f_82480_) + drone.m_20184_().m_82553_() * 16.0D);
        // All four must hold: within range, more than 16 blocks above, heading error at most 30
        // degrees, and horizontal velocity with a component toward the target.
        if (horizontalDistance <= terminalDistance
                && drone.m_20186_() > center.f_82480_ + 16.0D
                && Math.abs(Mth.m_14177_((float) (desiredHeading - drone.m_146908_()))) <= 30.0F
                && (dx * drone.m_20184_().f_82479_ + dz * drone.m_20184_().f_82481_) > 0.0D) {
            drone.setAutopilotPhase(FP1AutopilotPhase.TERMINAL);
        } else {
            // Any phase reaching here that fails the terminal test becomes APPROACH with the
            // approach altitude.
            drone.setAutopilotTargetAltitude((float) desiredAltitude);
            drone.setAutopilotPhase(FP1AutopilotPhase.APPROACH);
        }
        return true;
    }

    /** Always false; there is no scripted terminal step. */
    public static boolean tickScriptedTerminal(FP1Entity drone) {
        return false;
    }

    /**
     * Pitch target in degrees toward the strike point, leading by eight ticks of horizontal travel
     * and clamped to [-75, 0]. Returns 0 when no strike point is being flown.
     */
    public static double terminalPitchTarget(FP1Entity drone) {
        BlockPos point = FP1RouteData.getStrikePoint(drone);
        // Same gating as updateTargets except that the mission mode is not checked.
        if (point == null || !FP1RouteData.isEnabled(drone) || FP1RouteData.getActivePoint(drone) != null) {
            return 0.0D;
        }
        Vec3 impact = targetCenter(point);
        Vec3 toImpact = impact.m_82546_(drone.m_20182_());
        double horizontal = Math.sqrt(toImpact.f_82479_ * toImpact.f_82479_ + toImpact.f_82481_ * toImpact.f_82481_);
        Vec3 horizontalVelocity = drone.m_20184_();
        // Only the X and Z velocity components enter forwardSpeed.
        double forwardSpeed = Math.sqrt(horizontalVelocity.f_82479_ * horizontalVelocity.f_82479_ + horizontalVelocity.f_82481_ * horizontalVelocity.f_82481_);
        // Aims 8 ticks of travel short of the target, at least 1 block; 50 blocks away at 3 blocks
        // per tick gives 26, steepening the pitch as the gap closes.
        double lead = Math.max(1.0D, horizontal - forwardSpeed * 8.0D);
        // With the target 30 blocks below and lead 26, atan2(-30, 26) is about -49 degrees; a
        // target above gives a positive angle, clamped to 0.
        double desiredPitch = Math.toDegrees(Math.atan2(toImpact.f_82480_, lead));
        return Double.isFinite(desiredPitch) ? Mth.m_14008_(desiredPitch, -75.0D, 0.0D) : 0.0D;
    }

    private static Vec3 targetCenter(BlockPos point) {
        // Offsets each axis by 0.5 to reach the middle of the block.
        return new Vec3(point.m_123341_() + 0.5D, point.m_123342_() + 0.5D, point.m_123343_() + 0.5D);
    }
}
