/*
 * Steers an FP1 drone along its stored route by turning route state into autopilot heading and
 * altitude targets. Each call first lets FP1RouteData advance past reached waypoints, then aims at
 * the active waypoint. When a following point exists, the aim and altitude are shifted toward it
 * using FP1RouteFollowMath blends that grow as the drone nears a turning waypoint. Approach and
 * terminal phases are dropped back to cruise while a route is being flown.
 */
package net.vallavia.mhwarfare.modules.drones.fp1;

import java.util.List;

import net.vallavia.mhwarfare.modules.drones.autopilot.DroneRouteData;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.minecraft.core.BlockPos;

public final class FP1RouteAutopilot {
    private FP1RouteAutopilot() {
    }

    /**
     * Returns true only when targets were written. It returns false when the route is disabled,
     * finished or has no active point, and in that case the autopilot targets are left untouched.
     */
    public static boolean updateTargets(FP1Entity aircraft) {
        if (!FP1RouteData.isEnabled(aircraft)) {
            return false;
        }

        // advanceReachedWaypoints must run first so the active index and guidance leg are current.
        // It returns false once the last point is passed, which also ends route following here.
        if (!FP1RouteData.advanceReachedWaypoints(aircraft)) {
            return false;
        }

        List<DroneRouteData.MissionPoint> points = FP1RouteData.getMissionPoints(aircraft);
        int activeIndex = FP1RouteData.getActiveIndex(aircraft);
        if (points.isEmpty() || activeIndex >= points.size()) {
            return false;
        }

        DroneRouteData.MissionPoint active = points.get(activeIndex);
        BlockPos target = active.position();
        double activeX = target.m_123341_() + 0.5D;
        double activeZ = target.m_123343_() + 0.5D;
        double distanceSq = distanceSq(aircraft.m_20185_(), aircraft.m_20189_(), activeX, activeZ);
        double targetAltitude = target.m_123342_();

        // Within one block horizontally of the active centre the heading target is left as it was,
        // because the bearing to a point that close swings sharply with tiny moves.
        if (distanceSq > 1.0D) {
            double aimX = activeX;
            double aimZ = activeZ;
            if (activeIndex + 1 < points.size()) {
                DroneRouteData.MissionPoint next = points.get(activeIndex + 1);
                BlockPos nextTarget = next.position();
                double nextX = nextTarget.m_123341_() + 0.5D;
                double nextZ = nextTarget.m_123343_() + 0.5D;
                // The turn angle is measured from the guidance leg start, which is the drone's own
                // current position when guidance is invalid.
                double startX = FP1RouteData.getGuidanceLegStartX(aircraft);
                double startZ = FP1RouteData.getGuidanceLegStartZ(aircraft);
                double turn = FP1RouteFollowMath.turnDegrees(startX, startZ, activeX, activeZ, nextX, nextZ);
                double distance = Math.sqrt(distanceSq);
                double speed = aircraft.m_20184_().m_82553_();
                double anticipation = FP1RouteFollowMath.anticipationDistanceBlocks(active.radiusBlocks(), speed, turn);
                double blend = FP1RouteFollowMath.turnBlend(distance, active.radiusBlocks(), anticipation, turn);
                FP1RouteFollowMath.AimPoint aim = FP1RouteFollowMath.smoothedAimPoint(activeX, activeZ, nextX, nextZ, active.radiusBlocks(), speed, blend);
                aimX = aim.x();
                aimZ = aim.z();
                targetAltitude = FP1RouteFollowMath.smoothedAltitude(targetAltitude, nextTarget.m_123342_(), blend);
            }

            aircraft.setAutopilotTargetHeadingDegrees((float) FP1RouteFollowMath.headingDegrees(aircraft.m_20185_(), aircraft.m_20189_(), aimX, aimZ));
        }
        FP1AutopilotPhase phase = aircraft.getAutopilotPhase();
        if (phase == FP1AutopilotPhase.APPROACH || phase == FP1AutopilotPhase.TERMINAL) {
            phase = FP1AutopilotPhase.CRUISE;
            aircraft.setAutopilotPhase(phase);
        }
        // While climbing or boosting, the altitude target is only raised, never lowered; for
        // example, a current target of 120 and a route altitude of 90 keeps 120.
        if (phase == FP1AutopilotPhase.CLIMB || phase == FP1AutopilotPhase.BOOST) {
            aircraft.setAutopilotTargetAltitude((float) Math.max(aircraft.getAutopilotTargetAltitude(), targetAltitude));
        } else {
            aircraft.setAutopilotTargetAltitude((float) targetAltitude);
        }
        return true;
    }

    private static double distanceSq(double ax, double az, double bx, double bz) {
        double dx = ax - bx;
        double dz = az - bz;
        return dx * dx + dz * dz;
    }
}
