/*
 * Steers a UJ-25 along its route, one call per update. It reads the mission points and active
 * index from FP1RouteData and tests whether the active waypoint was swept through. It then picks
 * an aim point and altitude: strike shaping is used near the end of strike missions, and corner
 * anticipation from UJ25RouteTurnMath when a next point exists. Finally it may advance the
 * waypoint and writes the heading, altitude and turn severity onto the aircraft. Route progress
 * lives in FP1RouteData and the targets live on the aircraft, so this is the step that links the
 * two.
 */
package net.vallavia.mhwarfare.modules.drones.uj25;

import java.util.List;

import net.vallavia.mhwarfare.modules.drones.autopilot.DroneRouteData;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1AutopilotPhase;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1MissionMode;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1RouteData;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1SoftWaypointMath;
import net.minecraft.core.BlockPos;

public final class UJ25RouteAutopilot {
    private UJ25RouteAutopilot() {
    }

    /**
     * Returns true when targets were written, or when the final waypoint was accepted and an
     * active point still remains. It returns false when the route is disabled, guidance cannot be
     * ensured, or the index is past the list. It also returns false when advancing past the final
     * point failed or left no active point.
     */
    public static boolean updateTargets(UJ25Entity aircraft) {
        if (!FP1RouteData.isEnabled(aircraft) || !FP1RouteData.ensureGuidanceForAnticipatedTurn(aircraft)) {
            return false;
        }

        List<DroneRouteData.MissionPoint> points = FP1RouteData.getMissionPoints(aircraft);
        int activeIndex = FP1RouteData.getActiveIndex(aircraft);
        if (points.isEmpty() || activeIndex >= points.size()) {
            return false;
        }

        DroneRouteData.MissionPoint active = points.get(activeIndex);
        BlockPos activeBlock = active.position();
        double activeX = activeBlock.m_123341_() + 0.5D;
        double activeZ = activeBlock.m_123343_() + 0.5D;
        // Taken before refreshLastPosition, so the sweep uses the previous position as stored
        // before this call's refresh.
        boolean activeHit = crossedSoftRadius(aircraft, activeX, activeZ, active.radiusBlocks());

        FP1RouteData.refreshLastPosition(aircraft);
        double speed = aircraft.m_20184_().m_82553_();
        double targetAltitude = activeBlock.m_123342_();
        double targetX = activeX;
        double targetZ = activeZ;

        boolean strikeMission = FP1RouteData.getMissionMode(aircraft) == FP1MissionMode.STRIKE_POINT;
        if (strikeMission) {
            BlockPos strikePoint = FP1RouteData.getStrikePoint(aircraft);
            // Strike shaping covers only the last two points: with five points that is indices 3
            // and 4, and with one point it is index 0.
            if (strikePoint != null && activeIndex >= Math.max(0, points.size() - 2)) {
                // The strike point's Y plus 0.5 is bounded by two level heights, the first raised
                // by 4 and the second lowered by 8.
                double strikeApproachAltitude = UJ25StrikeProfileMath.approachAltitude(
                        strikePoint.m_123342_() + 0.5D,
                        aircraft.m_9236_().m_141937_() + 4.0D,
                        aircraft.m_9236_().m_151558_() - 8.0D);
                BlockPos finalRoutePoint = points.get(points.size() - 1).position();
                double distanceToFinal = Math.hypot(
                        aircraft.m_20185_() - (finalRoutePoint.m_123341_() + 0.5D),
                        aircraft.m_20189_() - (finalRoutePoint.m_123343_() + 0.5D));
                // On the final point the approach altitude applies fully. On the point before it,
                // the altitude phases in by horizontal distance to the final point and by current
                // speed.
                double preparation = activeIndex == points.size() - 1
                        ? 1.0D
                        : UJ25StrikeProfileMath.routePreparationBlend(distanceToFinal, speed);
                targetAltitude = UJ25StrikeProfileMath.preparedRouteAltitude(
                        targetAltitude,
                        strikeApproachAltitude,
                        preparation);
            }
        }

        // A following point exists, so the aim is shifted off the corner and the altitude leans
        // toward the next waypoint.
        if (activeIndex + 1 < points.size()) {
            DroneRouteData.MissionPoint next = points.get(activeIndex + 1);
            BlockPos nextBlock = next.position();
            double nextX = nextBlock.m_123341_() + 0.5D;
            double nextZ = nextBlock.m_123343_() + 0.5D;
            double startX = FP1RouteData.getGuidanceLegStartX(aircraft);
            double startZ = FP1RouteData.getGuidanceLegStartZ(aircraft);
            UJ25RouteTurnMath.Plan plan = UJ25RouteTurnMath.plan(
                    aircraft.m_20185_(),
                    aircraft.m_20189_(),
                    aircraft.m_20184_().f_82479_,
                    aircraft.m_20184_().f_82481_,
                    startX,
                    startZ,
                    activeX,
                    activeZ,
                    nextX,
                    nextZ,
                    active.radiusBlocks(),
                    speed);
            targetX = plan.aimX();
            targetZ = plan.aimZ();
            targetAltitude = UJ25RouteTurnMath.smoothedAltitude(targetAltitude, nextBlock.m_123342_(), plan.blend());
            aircraft.setUJ25AnticipatedTurnSeverity(UJ25RouteTurnMath.anticipatedTurnSeverity(plan.turnDegrees()));

            // Advances on a swept hit of the soft radius or on the planner's early-turn verdict,
            // whichever comes first.
            if (activeHit || plan.advanceCurrentWaypoint()) {
                if (FP1RouteData.advanceActiveWaypointForAnticipatedTurn(aircraft)) {
                    active = next;
                }
            }
        } else {
            // With no next point there is no corner to plan, so severity is fixed at 0.86 for
            // strikes and 0 otherwise.
            aircraft.setUJ25AnticipatedTurnSeverity(strikeMission ? 0.86D : 0.0D);
            // The final point is accepted on a hit, or once the aircraft is near it and moving
            // away. The strike test also accepts anywhere inside a slightly larger direct radius.
            boolean accepted = activeHit
                    || (strikeMission
                    ? UJ25RouteTurnMath.shouldAcceptFinalStrikePass(
                            aircraft.m_20185_(),
                            aircraft.m_20189_(),
                            aircraft.m_20184_().f_82479_,
                            aircraft.m_20184_().f_82481_,
                            activeX,
                            activeZ,
                            active.radiusBlocks(),
                            speed)
                    : UJ25RouteTurnMath.shouldAcceptFinalPass(
                            aircraft.m_20185_(),
                            aircraft.m_20189_(),
                            aircraft.m_20184_().f_82479_,
                            aircraft.m_20184_().f_82481_,
                            activeX,
                            activeZ,
                            active.radiusBlocks(),
                            speed));
            if (accepted) {
                // Heading and altitude are not written on this path.
                return FP1RouteData.advanceActiveWaypointForAnticipatedTurn(aircraft)
                        && FP1RouteData.getActivePoint(aircraft) != null;
            }
        }

        // Skips the heading update within 1 block of the aim, where atan2 of a tiny offset would
        // swing wildly.
        if (distanceSq(aircraft.m_20185_(), aircraft.m_20189_(), targetX, targetZ) > 1.0D) {
            aircraft.setAutopilotTargetHeadingDegrees((float) UJ25RouteTurnMath.headingDegrees(
                    aircraft.m_20185_(),
                    aircraft.m_20189_(),
                    targetX,
                    targetZ));
        }

        FP1AutopilotPhase phase = aircraft.getAutopilotPhase();
        // Route following keeps the autopilot in cruise, pulling it out of the approach and
        // terminal phases.
        if (phase == FP1AutopilotPhase.APPROACH || phase == FP1AutopilotPhase.TERMINAL) {
            phase = FP1AutopilotPhase.CRUISE;
            aircraft.setAutopilotPhase(phase);
        }
        if (phase == FP1AutopilotPhase.CLIMB || phase == FP1AutopilotPhase.BOOST) {
            // While climbing or boosting the target only rises: an existing 120 with a route
            // altitude of 90 stays at 120.
            aircraft.setAutopilotTargetAltitude((float) Math.max(aircraft.getAutopilotTargetAltitude(), targetAltitude));
        } else {
            aircraft.setAutopilotTargetAltitude((float) targetAltitude);
        }
        return true;
    }

    /**
     * Tests the straight segment from the stored previous position to the current one, so a fast
     * aircraft that steps past the radius between calls still registers. If that step is longer
     * than max(32, twice the speed) blocks, for example 40 at speed 20, it falls back to a point
     * test at the current position.
     */
    private static boolean crossedSoftRadius(UJ25Entity aircraft, double x, double z, double radius) {
        double safeRadius = Math.max(1.0D, radius);
        double previousX = FP1RouteData.getGuidancePreviousX(aircraft);
        double previousZ = FP1RouteData.getGuidancePreviousZ(aircraft);
        double maximumSweep = Math.max(32.0D, aircraft.m_20184_().m_82553_() * 2.0D);
        if (distanceSq(previousX, previousZ, aircraft.m_20185_(), aircraft.m_20189_())
                > maximumSweep * maximumSweep) {
            return distanceSq(aircraft.m_20185_(), aircraft.m_20189_(), x, z) <= safeRadius * safeRadius;
        }
        return FP1SoftWaypointMath.segmentDistanceSq(
                previousX,
                previousZ,
                aircraft.m_20185_(),
                aircraft.m_20189_(),
                x,
                z) <= safeRadius * safeRadius;
    }

    private static double distanceSq(double ax, double az, double bx, double bz) {
        double dx = ax - bx;
        double dz = az - bz;
        return dx * dx + dz * dz;
    }
}
