/*
 * Steers a drone along its stored mission route by turning the active mission point into a
 * guidance target and then into pitch, roll, yaw and throttle inputs for the flight physics. tick
 * picks the active point and asks missionTarget for a target, which may be a look-ahead point on
 * the current leg, an orbit, or a step of a multi-phase approach. When that target asks for it,
 * tick moves to the next point, and it may hand off to a landing. Obstacle probes and terrain
 * samples then adjust heading and height before the bank, pitch, speed and throttle controllers
 * run. Approach phase, avoidance side and speed-controller memory persist between ticks in the
 * drone's persistent tag data under the TAG_ keys, which disengage and clearControllerMemory
 * remove.
 */
package net.vallavia.mhwarfare.modules.drones.autopilot;

import java.util.List;

import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1FlightMode;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1State;
import net.vallavia.mhwarfare.modules.drones.physics.DroneLoadoutSpecification;
import net.vallavia.mhwarfare.modules.drones.physics.Sych1FlightPhysics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Closed-loop waypoint guidance for the SYCH-1.
 *
 * <p>Computes guidance targets, desired bank, pitch and airspeed for the active mission point and
 * feeds the resulting attitude and throttle commands into the flight physics control inputs, so the
 * aircraft flies wide, predictive turns instead of snapping to a new heading.</p>
 */
public final class Sych1RouteAutopilot {
    /**
     * The two avoidance keys keep a chosen sidestep side and the game tick until which it still
     * applies, so a turn keeps going briefly after the way ahead clears.
     */
    private static final String TAG_AVOID_DIRECTION = "MHDronesAutopilotAvoidDirection";
    private static final String TAG_AVOID_UNTIL = "MHDronesAutopilotAvoidUntil";
    /**
     * The four approach keys hold one approach plan and the mission index it belongs to; a
     * different stored index makes updateApproachPlan start over.
     */
    private static final String TAG_APPROACH_INDEX = "MHDronesAutopilotApproachIndex";
    private static final String TAG_APPROACH_PHASE = "MHDronesAutopilotApproachPhase";
    private static final String TAG_APPROACH_HEADING = "MHDronesAutopilotApproachHeading";
    private static final String TAG_APPROACH_DIRECTION = "MHDronesAutopilotApproachDirection";
    /**
     * The last five keys carry speed-controller state from one call to the next: integral,
     * previous airspeed, previous tick, previous target speed and the last throttle target.
     */
    private static final String TAG_SPEED_INTEGRAL = "MHDronesAutopilotSpeedIntegral";
    private static final String TAG_LAST_AIRSPEED = "MHDronesAutopilotLastAirspeed";
    private static final String TAG_LAST_SPEED_TICK = "MHDronesAutopilotLastSpeedTick";
    private static final String TAG_LAST_TARGET_SPEED = "MHDronesAutopilotLastTargetSpeed";
    private static final String TAG_THROTTLE_TARGET = "MHDronesAutopilotThrottleTarget";
    /**
     * Fixed throttle used only while the drone is still on the ground in GROUND_TAKEOFF.
     */
    private static final double TAKEOFF_THROTTLE = 0.92;
    /**
     * Floor in blocks per second for planned speeds, and the lowest airspeed used in turn-radius
     * and bank maths, so a slow drone does not produce a tiny radius or a near-zero bank.
     */
    private static final double MIN_SAFE_AIRSPEED = 13.0;
    /**
     * Limit on the commanded bank, and the upper bound of the maximum bank used for speed
     * planning.
     */
    private static final double AUTOPILOT_MAX_BANK_DEGREES = 44.0;
    /**
     * Gravity in blocks per second squared for the coordinated-turn relation r = v² / (g · tan
     * bank) used throughout.
     */
    private static final double GRAVITY = 9.81;

    private Sych1RouteAutopilot()
    {
    }

    /**
     * Runs one guidance step. It returns at once unless the route is enabled and the drone is
     * FLYING or in GROUND_TAKEOFF, and disengages on an empty route. The active point can change
     * once per call: when the target asks to advance, the next index is stored and the target is
     * recomputed for it, so the new leg is flown on the same tick.
     */
    public static void tick(Sych1Entity dr)
    {
        if (!DroneRouteData.isEnabled(dr))
        {
            return;
        }

        Sych1State state = dr.getDroneState();
        if (state != Sych1State.FLYING && state != Sych1State.GROUND_TAKEOFF)
        {
            return;
        }

        List<DroneRouteData.MissionPoint> route = DroneRouteData.getMissionPoints(dr);
        if (route.isEmpty())
        {
            disengage(dr);
            return;
        }

        int active = DroneRouteData.getActiveIndex(dr);
        DroneRouteData.MissionPoint point = route.get(active);
        GuidanceTarget target = missionTarget(dr, route, active, point);

        // nextMissionIndex returns -1 after the last non-PATROL point; the index then stays where
        // it is and the drone keeps flying toward that last point.
        if (target.advanceMission())
        {
            int next = nextMissionIndex(route, active, point.command());
            if (next >= 0) {
                DroneRouteData.setActiveIndex(dr, next);
                active = next;
                point = route.get(active);
                target = missionTarget(dr, route, active, point);
            }
        }

        // A landing hand-off is tried only when the stored approach plan belongs to this index, is
        // not in its loop phase, and the heading is within 35 degrees of its course. A true result
        // ends the tick without writing control inputs.
        if (point.command() == DroneRouteData.MissionCommand.LAND && isApproachAligned(dr, active, 35.0)
                && tryFinishLandingApproach(dr, point)) {
            return;
        }

        // Guidance writes raw stick inputs, so direct control and ACROBAT mode are forced on every
        // tick. They are only set when they differ.
        if (!Sych1FlightPhysics.isDirectControlEnabled(dr)) {
            Sych1FlightPhysics.setDirectControlEnabled(dr, true);
        }
        if (Sych1FlightPhysics.getFlightMode(dr) != Sych1FlightMode.ACROBAT) {
            Sych1FlightPhysics.setFlightMode(dr, Sych1FlightMode.ACROBAT);
        }

        double dx = target.x() - dr.m_20185_();
        double dy = target.y() - dr.m_20186_();
        double dz = target.z() - dr.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Bearing uses atan2(-dx, dz) in degrees, the convention used across this class: 0 points
        // toward +Z and 90 toward -X. For example, a target 10 blocks along -X gives atan2(10, 0)
        // = 90.
        double bearing = Math.toDegrees(Math.atan2(-dx, dz));

        // Inside 28 blocks of a landing target no obstacle rays are cast. Ground near the landing
        // point therefore cannot cause a sidestep or a climb demand.
        Avoidance avoidance = point.command() == DroneRouteData.MissionCommand.LAND && horizontal < 28.0
                ? Avoidance.NONE
                : detectObstacles((ServerLevel) dr.m_9236_(), dr);
        // The avoidance offset is added before the angle is wrapped. A climb demand only raises
        // the vertical error and never lowers it.
        bearing = Mth.m_14175_(bearing + avoidance.headingOffsetDegrees());
        if (avoidance.climbBlocks() > 0.0) {
            dy = Math.max(dy, avoidance.climbBlocks());
        }
        // Terrain is sampled along the bearing that already includes the avoidance offset, and
        // this step can only raise dy further.
        dy = applyTerrainClearance((ServerLevel) dr.m_9236_(), dr, bearing, dy,
                point.command() == DroneRouteData.MissionCommand.LAND);

        // A positive heading error means the target lies at a larger yaw than the drone's current
        // heading.
        double headingError = Mth.m_14175_(bearing - dr.m_146908_());
        float pitch;
        float roll;
        float yaw;
        double desiredThrottle;

        // On the ground during takeoff the controllers are bypassed: fixed throttle, a slight
        // nose-up pitch input, no roll, and yaw of heading error over 90 held to ±0.22. For
        // example, 45 degrees off gives 0.5, which is held to 0.22.
        if (state == Sych1State.GROUND_TAKEOFF && dr.m_20096_()) {
            desiredThrottle = TAKEOFF_THROTTLE;
            pitch = 0.12F;
            roll = 0.0F;
            yaw = (float) Mth.m_14008_(headingError / 90.0, -0.22, 0.22);
        } else {
            // Velocity is per tick, so multiplying by 20 gives blocks per second.
            double verticalSpeed = dr.m_20184_().f_82480_ * 20.0;
            double airspeed = Sych1FlightPhysics.getAirspeedBlocksPerSecond(dr);
            // Order matters: the commanded bank feeds both the pitch and the throttle
            // calculations, which add lift and power for the turn load.
            double targetSpeed = predictiveTargetSpeed(dr, route, active, point, target, horizontal, dy, headingError, avoidance);
            double commandedBank = desiredBankDegrees(target, headingError, airspeed);
            double commandedPitch = desiredPitchDegrees(point, dy, horizontal, verticalSpeed, commandedBank, avoidance);
            roll = rollControlForBank(dr, commandedBank);
            pitch = pitchControlForAngle(dr, commandedPitch);
            yaw = coordinatedYawControl(dr, headingError);
            desiredThrottle = automaticThrottleTarget(dr, point, targetSpeed, airspeed, dy, verticalSpeed, commandedBank, avoidance);
            // Near a point that is not an orbit, roll and yaw are scaled down linearly with
            // distance, to 35% at 7 blocks or closer. For example, 10 blocks out keeps half.
            // Heading error swings quickly this close to a point, and the scaling limits how hard
            // that can roll the aircraft.
            if (!target.orbiting() && horizontal < 20.0) {
                float authority = (float) Mth.m_14008_(horizontal / 20.0, 0.35, 1.0);
                roll *= authority;
                yaw *= authority;
            }
        }

        // The throttle argument is throttleCommand's output, driven by the gap between the desired
        // and current throttle fraction rather than the desired value itself.
        Sych1FlightPhysics.setControlInputs(dr, pitch, roll, yaw, throttleCommand(dr, desiredThrottle));
    }

    /**
     * Chooses the guidance target in priority order. Orbits come first for a nearby LOITER or WAIT
     * point, then immediate advance for PATROL or a non-final TRANSIT inside a loose capture box.
     * After that comes the approach plan's stricter capture test, and finally the loop, the
     * inbound line or a look-ahead point on the leg. All coordinates aim at block centres (+0.5).
     */
    private static GuidanceTarget missionTarget(Sych1Entity dr, List<DroneRouteData.MissionPoint> route,
                                               int active, DroneRouteData.MissionPoint point) {
        BlockPos pos = point.position();
        double centerX = pos.m_123341_() + 0.5;
        double centerY = pos.m_123342_() + 0.5;
        double centerZ = pos.m_123343_() + 0.5;
        double distanceToWaypoint = Math.sqrt(
                (centerX - dr.m_20185_()) * (centerX - dr.m_20185_())
                        + (centerZ - dr.m_20189_()) * (centerZ - dr.m_20189_()));
        double verticalToWaypoint = centerY - dr.m_20186_();

        // LOITER and WAIT switch to orbiting within 1.8 radii or 36 blocks, whichever is larger;
        // for example, a 30-block radius starts orbiting at 54. Only WAIT can report completion
        // here, through its timer. LOITER orbits with advance false on this path.
        if ((point.command() == DroneRouteData.MissionCommand.LOITER
                || point.command() == DroneRouteData.MissionCommand.WAIT)
                && distanceToWaypoint <= Math.max(36.0, point.radiusBlocks() * 1.8)) {
            boolean complete = updateWaitTimer(dr, point, distanceToWaypoint, verticalToWaypoint);
            return orbitTarget(dr, point, complete);
        }

        // A final TRANSIT point is not self-advancing, so the drone keeps flying its approach to
        // it.
        boolean selfAdvancingCommand = point.command() == DroneRouteData.MissionCommand.PATROL
                || (point.command() == DroneRouteData.MissionCommand.TRANSIT && active + 1 < route.size());
        // This loose capture ignores approach geometry. It needs only 5 blocks of vertical error
        // and the larger of 7 blocks or the point's radius horizontally.
        if (selfAdvancingCommand
                && Math.abs(verticalToWaypoint) <= 5.0
                && distanceToWaypoint <= Math.max(7.0, point.radiusBlocks())) {
            return new GuidanceTarget(centerX, centerY, centerZ, false, 0.0, 0, true);
        }

        ApproachPlan approach = updateApproachPlan(dr, route, active, point, distanceToWaypoint);
        // The capture radius is 0.42 s of travel at the point's set speed, at least 7 blocks. For
        // example, 25 blocks/s gives 10.5.
        double captureRadius = Math.max(7.0, point.targetSpeedBlocksPerSecond() * 0.42);
        double approachHeading = Math.abs(Mth.m_14175_(approach.courseHeadingDegrees() - dr.m_146908_()));
        // The strict capture also rejects the loop phase and any heading more than 55 degrees off
        // the approach course. A point crossed sideways or while circling does not count.
        boolean reached = distanceToWaypoint <= captureRadius
                && Math.abs(verticalToWaypoint) <= 5.0
                && approach.phase() != 1
                && approachHeading <= 55.0;

        if (point.command() == DroneRouteData.MissionCommand.PATROL && reached) {
            return new GuidanceTarget(centerX, centerY, centerZ, false, 0.0, 0, true);
        }
        if (point.command() == DroneRouteData.MissionCommand.TRANSIT && reached && active + 1 < route.size()) {
            return new GuidanceTarget(centerX, centerY, centerZ, false, 0.0, 0, true);
        }

        // A WAIT point captured here orbits without advancing, and its timer is not run on this
        // path.
        if (point.command() == DroneRouteData.MissionCommand.WAIT && reached) {
            return orbitTarget(dr, point, false);
        }

        // Phase 1 flies the re-entry circle, phase 2 the inbound line, and phase 0 falls through
        // to the leg-following target.
        if (approach.phase() == 1) {
            return approachLoopTarget(dr, point, approach);
        }
        if (approach.phase() == 2) {
            return inboundTarget(dr, point, approach);
        }
        return segmentTarget(dr, route, active, point);
    }

    /**
     * Keeps a three-phase approach per mission index: direct flight, a re-entry loop on a circle
     * tangent to the inbound course, and the inbound line to the point. A new index resets to
     * direct with a fresh course. Otherwise the stored phase, course and turn side are reused,
     * which keeps the plan stable across ticks. The exit point and circle centre are recomputed
     * every call because the turn radius follows airspeed.
     */
    private static ApproachPlan updateApproachPlan(Sych1Entity dr, List<DroneRouteData.MissionPoint> route,
                                                  int active, DroneRouteData.MissionPoint point,
                                                  double distanceToWaypoint) {
        CompoundTag approachData = dr.getPersistentData();
        boolean newApproach = !approachData.m_128441_(TAG_APPROACH_INDEX)
                || approachData.m_128451_(TAG_APPROACH_INDEX) != active;
        double courseHeading;
        int direction;
        int phase;

        if (newApproach) {
            courseHeading = initialApproachHeading(dr, route, active, point);
            double toFinal = Mth.m_14175_(courseHeading - dr.m_146908_());
            // The initial turn side is the side of the course relative to the current heading: a
            // wrapped difference of zero or more gives +1, anything else -1.
            direction = toFinal >= 0.0 ? 1 : -1;
            phase = APPROACH_DIRECT;
            saveApproachState(approachData, active, phase, courseHeading, direction);
        } else {
            courseHeading = approachData.m_128459_(TAG_APPROACH_HEADING);
            direction = approachData.m_128451_(TAG_APPROACH_DIRECTION) < 0 ? -1 : 1;
            // The stored phase is held to 0..2, so any stored value outside that range maps to the
            // nearest valid phase.
            phase = Mth.m_14045_(approachData.m_128451_(TAG_APPROACH_PHASE), APPROACH_DIRECT,
                    APPROACH_INBOUND);
        }

        // Unit vector of the inbound course in the same yaw convention, with 0 along +Z.
        double inboundRadians = Math.toRadians(courseHeading);
        double inboundX = -Math.sin(inboundRadians);
        double inboundZ = Math.cos(inboundRadians);
        double targetX = point.position().m_123341_() + 0.5;
        double targetZ = point.position().m_123343_() + 0.5;
        double turnRadius = minimumTurnRadius(dr);
        // The exit point lies leadDistance back from the target along the reverse course: at least
        // 34 blocks or 1.3 turn radii. For example, a 40-block radius gives 52.
        double leadDistance = Math.max(34.0, turnRadius * 1.3);
        double exitX = targetX - inboundX * leadDistance;
        double exitZ = targetZ - inboundZ * leadDistance;
        // The circle centre is one turn radius from the exit point along a normal to the course,
        // with its sign set by the turn direction. The circle therefore touches the inbound line
        // exactly at the exit point.
        double centerNormalX = direction * inboundZ;
        double centerNormalZ = -direction * inboundX;
        double centerX = exitX - centerNormalX * turnRadius;
        double centerZ = exitZ - centerNormalZ * turnRadius;

        double directHeading = Math.toDegrees(Math.atan2(-(targetX - dr.m_20185_()), targetZ - dr.m_20189_()));
        double directTurnDistance = Math.abs(Mth.m_14175_(directHeading - dr.m_146908_()));
        double inboundHeadingError = Math.abs(Mth.m_14175_(courseHeading - dr.m_146908_()));
        // turnSide is the drone's signed distance from the target measured along the inbound
        // course. A positive value means it is already past the point in the direction of the
        // course.
        double turnSide = (dr.m_20185_() - targetX) * inboundX + (dr.m_20189_() - targetZ) * inboundZ;
        // Three triggers start the loop. The point is within 2.15 radii but more than 58 degrees
        // off the nose. Or the drone is over 7 blocks past it while within 2.8 radii. Or, on the
        // inbound line, it is within 1.15 radii but more than 62 degrees off course. The first two
        // fire only from the direct phase.
        boolean directTurnImpossible = distanceToWaypoint < turnRadius * 2.15 && directTurnDistance > 58.0;
        boolean missedInitialSide = turnSide > 7.0 && distanceToWaypoint < turnRadius * 2.8;
        boolean nearMissOnInbound = phase == APPROACH_INBOUND
                && distanceToWaypoint < turnRadius * 1.15
                && inboundHeadingError > 62.0;
        if ((phase == APPROACH_DIRECT && (directTurnImpossible || missedInitialSide)) || nearMissOnInbound) {
            phase = APPROACH_REENTRY_LOOP;
            // On entering the loop the turn side is chosen again from the direction to the point,
            // and the circle is rebuilt for that side before saving.
            direction = Mth.m_14175_(directHeading - dr.m_146908_()) >= 0.0 ? 1 : -1;
            centerNormalX = direction * inboundZ;
            centerNormalZ = -direction * inboundX;
            centerX = exitX - centerNormalX * turnRadius;
            centerZ = exitZ - centerNormalZ * turnRadius;
            saveApproachState(approachData, active, phase, courseHeading, direction);
        }

        if (phase == APPROACH_REENTRY_LOOP) {
            double toExitX = dr.m_20185_() - exitX;
            double toExitZ = dr.m_20189_() - exitZ;
            double distanceToExit = Math.sqrt(toExitX * toExitX + toExitZ * toExitZ);
            // The loop ends at the exit point, within the larger of 9 blocks or 0.38 radii and
            // within 28 degrees of the course; then phase 2 is saved. For example, a 40-block
            // radius allows 15.2 blocks.
            if (distanceToExit <= Math.max(9.0, turnRadius * 0.38)
                    && inboundHeadingError <= 28.0) {
                phase = APPROACH_INBOUND;
                saveApproachState(approachData, active, phase, courseHeading, direction);
            }
        }

        return new ApproachPlan(phase, courseHeading, direction, turnRadius, leadDistance,
                exitX, exitZ, centerX, centerZ);
    }

    /**
     * Course into the point comes from the previous point when there is one. For the first point
     * it comes from the last point when that one is PATROL, since the route wraps; otherwise from
     * the drone's position. An offset under 1 block gives no direction, so the current heading is
     * returned.
     */
    private static double initialApproachHeading(Sych1Entity dr, List<DroneRouteData.MissionPoint> route,
                                                 int active, DroneRouteData.MissionPoint point) {
        BlockPos previous = active > 0
                ? route.get(active - 1).position()
                : (route.size() > 1
                && route.get(route.size() - 1).command() == DroneRouteData.MissionCommand.PATROL
                ? route.get(route.size() - 1).position()
                : null);
        double inboundFromWestInMeters = previous == null
                ? point.position().m_123341_() + 0.5 - dr.m_20185_()
                : point.position().m_123341_() - previous.m_123341_();
        double inboundFromSouthInMeters = previous == null
                ? point.position().m_123343_() + 0.5 - dr.m_20189_()
                : point.position().m_123343_() - previous.m_123343_();
        if (inboundFromWestInMeters * inboundFromWestInMeters
                + inboundFromSouthInMeters * inboundFromSouthInMeters < 1.0) {
            return dr.m_146908_();
        }
        return Math.toDegrees(Math.atan2(-inboundFromWestInMeters, inboundFromSouthInMeters));
    }

    /**
     * Radius of a level coordinated turn at 38 degrees of bank, r = v² / (g · tan 38°), using at
     * least MIN_SAFE_AIRSPEED and held within 24..96 blocks. For example, 20 blocks/s gives 400 /
     * 7.66 ≈ 52.
     */
    private static double minimumTurnRadius(Sych1Entity dr) {
        double airspeed = Math.max(MIN_SAFE_AIRSPEED, Sych1FlightPhysics.getAirspeedBlocksPerSecond(dr));
        double radiusFromBankLimit = (airspeed * airspeed) / (GRAVITY * Math.tan(Math.toRadians(38.0)));
        return Mth.m_14008_(radiusFromBankLimit, 24.0, 96.0);
    }

    /**
     * All four approach keys are written together, so isApproachAligned and later calls see one
     * plan. The direction is stored as exactly -1 or 1.
     */
    private static void saveApproachState(CompoundTag data, int active, int phase,
                                          double headingDegrees, int direction) {
        data.m_128405_(TAG_APPROACH_INDEX, active);
        data.m_128405_(TAG_APPROACH_PHASE, phase);
        data.m_128347_(TAG_APPROACH_HEADING, headingDegrees);
        data.m_128405_(TAG_APPROACH_DIRECTION, direction < 0 ? -1 : 1);
    }

    /**
     * Circles the plan's centre at its turn radius in its turn direction, at approach altitude,
     * with advance always false.
     */
    private static GuidanceTarget approachLoopTarget(Sych1Entity dr, DroneRouteData.MissionPoint point,
                                                    ApproachPlan approach) {
        return circleTarget(dr, approach.circleX(), approach.circleZ(), approach.turnRadius(),
                approach.direction(), approachAltitude(dr, point), false);
    }

    /**
     * Projects the drone onto the line from the exit point to the target and adds 0.7 s of
     * airspeed (10..24 blocks) as a fraction of leadDistance, the line's length. The aim point is
     * that far along the line and never past the target. For example, halfway along a 52-block
     * line at 20 blocks/s gives progress 0.5 + 14/52 ≈ 0.77.
     */
    private static GuidanceTarget inboundTarget(Sych1Entity dr, DroneRouteData.MissionPoint point,
                                               ApproachPlan approach) {
        double targetX = point.position().m_123341_() + 0.5;
        double targetZ = point.position().m_123343_() + 0.5;
        double lineX = targetX - approach.exitX();
        double lineZ = targetZ - approach.exitZ();
        double lineLengthSq = lineX * lineX + lineZ * lineZ;
        double aircraftProgress = ((dr.m_20185_() - approach.exitX()) * lineX
                + (dr.m_20189_() - approach.exitZ()) * lineZ) / Math.max(1.0, lineLengthSq);
        double airspeed = Sych1FlightPhysics.getAirspeedBlocksPerSecond(dr);
        double lookAhead = Mth.m_14008_(airspeed * 0.7, 10.0, 24.0);
        double progress = Mth.m_14008_(aircraftProgress + lookAhead / Math.max(1.0, approach.leadDistance()),
                0.0, 1.0);
        return new GuidanceTarget(
                Mth.m_14139_(progress, approach.exitX(), targetX),
                approachAltitude(dr, point),
                Mth.m_14139_(progress, approach.exitZ(), targetZ),
                false,
                0.0,
                0,
                false
        );
    }

    /**
     * LAND points descend on the glide slope; every other command holds the point's centre height.
     */
    private static double approachAltitude(Sych1Entity dr, DroneRouteData.MissionPoint point) {
        return point.command() == DroneRouteData.MissionCommand.LAND
                ? landingAltitude(dr, point)
                : point.position().m_123342_() + 0.5;
    }

    /**
     * Look-ahead target on the leg from the previous point. Progress is the drone's projection
     * onto the leg plus 0.75 s of airspeed (10..28 blocks), kept within the leg's ends, and
     * altitude blends the two heights at that progress. For example, on a 100-block leg at 30% and
     * 20 blocks/s, progress is 0.3 + 15/100 = 0.45.
     */
    private static GuidanceTarget segmentTarget(Sych1Entity dr, List<DroneRouteData.MissionPoint> route,
                                               int active, DroneRouteData.MissionPoint point) {
        // The first point has no leg, and a leg under 1 block has no direction, so both aim
        // straight at the point.
        if (active <= 0) {
            BlockPos pos = point.position();
            return new GuidanceTarget(pos.m_123341_() + 0.5, approachAltitude(dr, point), pos.m_123343_() + 0.5,
                    false, 0.0, 0, false);
        }

        BlockPos previous = route.get(active - 1).position();
        BlockPos current = point.position();
        double ax = previous.m_123341_() + 0.5;
        double az = previous.m_123343_() + 0.5;
        double bx = current.m_123341_() + 0.5;
        double bz = current.m_123343_() + 0.5;
        double segmentX = bx - ax;
        double segmentZ = bz - az;
        double segmentLengthSq = segmentX * segmentX + segmentZ * segmentZ;
        if (segmentLengthSq < 1.0) {
            return new GuidanceTarget(bx, approachAltitude(dr, point), bz, false, 0.0, 0, false);
        }

        double segmentLength = Math.sqrt(segmentLengthSq);
        double aircraftProgress = ((dr.m_20185_() - ax) * segmentX
                + (dr.m_20189_() - az) * segmentZ) / segmentLengthSq;
        double airspeed = Sych1FlightPhysics.getAirspeedBlocksPerSecond(dr);
        double lookAhead = Mth.m_14008_(airspeed * 0.75, 10.0, 28.0);
        double progress = Mth.m_14008_(aircraftProgress + lookAhead / segmentLength, 0.0, 1.0);
        double altitude = Mth.m_14139_(progress, previous.m_123342_() + 0.5, current.m_123342_() + 0.5);
        // For LAND the blended height is replaced by the glide-slope height.
        if (point.command() == DroneRouteData.MissionCommand.LAND)
        {
            altitude = landingAltitude(dr, point);
        }
        return new GuidanceTarget(Mth.m_14139_(progress, ax, bx), altitude, Mth.m_14139_(progress, az, bz),
                false, 0.0, 0, false);
    }

    /**
     * Orbits the point's centre at its radius and height, with turn direction always +1.
     */
    private static GuidanceTarget orbitTarget(Sych1Entity dr, DroneRouteData.MissionPoint point,
                                             boolean advance) {
        return circleTarget(dr, point.position().m_123341_() + 0.5, point.position().m_123343_() + 0.5,
                point.radiusBlocks(), 1, point.position().m_123342_() + 0.5, advance);
    }

    /**
     * Builds a target for flying a circle. It starts from the tangent at the drone's angle around
     * the centre, bends it inward or outward from radius error and radial speed, and places the
     * aim point lookAhead blocks along that direction. The returned radius and direction feed the
     * bank feed-forward and the orbit speed limit.
     */
    private static GuidanceTarget circleTarget(Sych1Entity dr, double centerX, double centerZ, double radius,
                                              int turnDirection, double altitude, boolean advance) {
        double fromCenterX = dr.m_20185_() - centerX;
        double fromCenterZ = dr.m_20189_() - centerZ;
        double distance = Math.sqrt(fromCenterX * fromCenterX + fromCenterZ * fromCenterZ);
        // At the centre the outward direction is undefined. One perpendicular to the current
        // heading is made up instead, as if the drone were already on the circle flying along it.
        if (distance < 1.0) {
            double heading = Math.toRadians(dr.m_146908_());
            fromCenterX = -Math.cos(heading) * radius;
            fromCenterZ = -Math.sin(heading) * radius;
            distance = radius;
        }

        double outwardX = fromCenterX / distance;
        double outwardZ = fromCenterZ / distance;
        double direction = turnDirection < 0 ? -1.0 : 1.0;
        // The tangent is the outward unit vector turned 90 degrees; the sign picks the direction
        // of travel around the circle.
        double tangentX = -outwardZ * direction;
        double tangentZ = outwardX * direction;

        Vec3 velocity = dr.m_20184_().m_82490_(20.0);
        double groundSpeed = Math.max(1.0, Math.sqrt(velocity.f_82479_ * velocity.f_82479_
                + velocity.f_82481_ * velocity.f_82481_));
        double radialSpeed = velocity.f_82479_ * outwardX + velocity.f_82481_ * outwardZ;
        // radiusError is relative, so 0.1 means 10% outside, and closingFactor is the share of
        // ground speed moving outward. With 10% outside and no radial motion the correction is
        // 0.7, so the vector is the tangent minus 0.7 of the outward unit, held within ±1.6.
        double radiusError = (distance - radius) / Math.max(1.0, radius);
        double closingFactor = radialSpeed / groundSpeed;
        double radialCorrection = Mth.m_14008_(radiusError * 7.0 + closingFactor * 2.0, -1.6, 1.6);
        double vectorX = tangentX - outwardX * radialCorrection;
        double vectorZ = tangentZ - outwardZ * radialCorrection;
        // Tangent and outward are perpendicular unit vectors, so this length is sqrt(1 +
        // correction²) and never below 1.
        double vectorLength = Math.sqrt(vectorX * vectorX + vectorZ * vectorZ);

        // Look-ahead is 0.78 s of airspeed, capped at 0.32 of the radius. That cap is itself held
        // to 14..32, so small circles get a short aim distance.
        double maxLookAhead = Mth.m_14008_(radius * 0.32, 14.0, 32.0);
        double lookAhead = Mth.m_14008_(Sych1FlightPhysics.getAirspeedBlocksPerSecond(dr) * 0.78, 10.0, maxLookAhead);
        return new GuidanceTarget(
                dr.m_20185_() + vectorX / vectorLength * lookAhead,
                altitude,
                dr.m_20189_() + vectorZ / vectorLength * lookAhead,
                true,
                radius,
                turnDirection < 0 ? -1 : 1,
                advance
        );
    }

    /**
     * Only WAIT points are timed, and a negative start tick means not started. The timer starts on
     * the first tick the drone is within 10 blocks of the radius and 7 vertically, and that tick
     * returns false. Completion afterwards depends only on elapsed ticks, not on staying in place;
     * for example, 30 seconds needs 600 ticks.
     */
    private static boolean updateWaitTimer(Sych1Entity dr, DroneRouteData.MissionPoint point,
                                           double distance, double verticalError) {
        if (point.command() != DroneRouteData.MissionCommand.WAIT) {
            return false;
        }
        long now = dr.m_9236_().m_46467_();
        long start = DroneRouteData.getActionStartTick(dr);
        boolean established = Math.abs(distance - point.radiusBlocks()) <= 10.0
                && Math.abs(verticalError) <= 7.0;
        if (start < 0L && established) {
            DroneRouteData.setActionStartTick(dr, now);
            return false;
        }
        return start >= 0L && now - start >= point.waitSeconds() * 20L;
    }

    /**
     * PATROL wraps from the last point to index 0; every other command returns -1 at the end of
     * the route.
     */
    private static int nextMissionIndex(List<DroneRouteData.MissionPoint> route, int active,
                                        DroneRouteData.MissionCommand command) {
        if (command == DroneRouteData.MissionCommand.PATROL) {
            return active + 1 < route.size() ? active + 1 : 0;
        }
        return active + 1 < route.size() ? active + 1 : -1;
    }

    /**
     * Glide-slope height for the drone's current horizontal distance to the point's centre, used
     * for LAND by approachAltitude and segmentTarget.
     */
    private static double landingAltitude(Sych1Entity dr, DroneRouteData.MissionPoint point) {
        double horizontal = Math.sqrt(
                (point.position().m_123341_() + 0.5 - dr.m_20185_()) * (point.position().m_123341_() + 0.5 - dr.m_20185_())
                        + (point.position().m_123343_() + 0.5 - dr.m_20189_()) * (point.position().m_123343_() + 0.5 - dr.m_20189_())
        );
        // The glide slope is 0.08 block of height per block of distance, clamped to 1.5..24: gear
        // down at the landing throttle floor the airframe holds it, where on a steeper slope it
        // gains speed and falls behind. Example: 50 blocks out → 4 above the point.
        return point.position().m_123342_() + 0.5 + Mth.m_14008_(horizontal * 0.08, 1.5, 24.0);
    }

    /**
     * Lowers the gear inside 80 blocks, then hands off to landing within 7 blocks horizontally, no
     * more than 3 above the point's centre, at most 25 blocks/s and with gear down. The hand-off
     * turns off the route and direct control and drops speed-controller memory. It then scales
     * velocity and sets LANDING, and returning true makes tick stop writing inputs.
     */
    private static boolean tryFinishLandingApproach(Sych1Entity dr, DroneRouteData.MissionPoint point) {
        double horizontal = Math.sqrt(
                (point.position().m_123341_() + 0.5 - dr.m_20185_()) * (point.position().m_123341_() + 0.5 - dr.m_20185_())
                        + (point.position().m_123343_() + 0.5 - dr.m_20189_()) * (point.position().m_123343_() + 0.5 - dr.m_20189_())
        );
        if (horizontal < 80.0 && dr.isGearRetracted()) {
            dr.setGearRetracted(false);
        }
        double height = dr.m_20186_() - (point.position().m_123342_() + 0.5);
        double airspeed = Sych1FlightPhysics.getAirspeedBlocksPerSecond(dr);
        // Up to 25 blocks/s, the 62% kept below leaves 15.5 or less for the roll-out.
        if (horizontal > 7.0 || height > 3.0 || airspeed > 25.0 || dr.isGearRetracted()) {
            return false;
        }

        DroneRouteData.setEnabled(dr, false);
        Sych1FlightPhysics.setDirectControlEnabled(dr, false);
        clearControllerMemory(dr);
        // Only the horizontal velocity components are scaled; vertical motion is kept.
        dr.m_20256_(dr.m_20184_().m_82542_(0.62, 1.0, 0.62));
        dr.setDroneState(Sych1State.LANDING);
        return true;
    }

    /**
     * True only when a stored plan exists for this index, is not in the loop phase, and the
     * heading is within the given error of its course. With no stored plan it is false.
     */
    private static boolean isApproachAligned(Sych1Entity dr, int active, double maximumHeadingError) {
        CompoundTag data = dr.getPersistentData();
        return data.m_128441_(TAG_APPROACH_INDEX)
                && data.m_128451_(TAG_APPROACH_INDEX) == active
                && data.m_128451_(TAG_APPROACH_PHASE) != APPROACH_REENTRY_LOOP
                && Math.abs(Mth.m_14175_(data.m_128459_(TAG_APPROACH_HEADING) - dr.m_146908_()))
                <= maximumHeadingError;
    }

    /**
     * Bank is a turn feed-forward plus a heading correction. For circle targets the feed-forward
     * is atan(v² / (g · r)), signed by the turn direction; for example, 20 blocks/s on a 60-block
     * radius gives about 34 degrees. The correction is 0.72 degrees per degree of error, up to
     * ±31, and the sum is held to ±44.
     */
    private static double desiredBankDegrees(GuidanceTarget target, double headingError, double airspeed) {
        double curvatureBank = 0.0;
        if (target.turnRadius() > 1.0 && target.turnDirection() != 0) {
            double effectiveAirspeed = Math.max(MIN_SAFE_AIRSPEED, airspeed);
            curvatureBank = Math.toDegrees(Math.atan((effectiveAirspeed * effectiveAirspeed)
                    / (GRAVITY * target.turnRadius()))) * target.turnDirection();
        }
        double correction = Mth.m_14008_(headingError * 0.72, -31.0, 31.0);
        return Mth.m_14008_(curvatureBank + correction, -AUTOPILOT_MAX_BANK_DEGREES,
                AUTOPILOT_MAX_BANK_DEGREES);
    }

    /**
     * Pitch sums a base (2 for LAND, 3.8 otherwise), 0.62 of the path angle, a vertical-speed
     * correction and lift for bank. The path angle uses vertical error within ±32 over distance
     * within 12..72, so a close target cannot demand a near-vertical climb. Vertical speed aims at
     * 0.22 per block of error, from -4 up to 4.8, or 6 while climbing to avoid.
     */
    private static double desiredPitchDegrees(DroneRouteData.MissionPoint point, double verticalError,
                                              double horizontal, double verticalSpeed,
                                              double desiredBankDegrees, Avoidance avoidance) {
        double effectiveHorizontal = Mth.m_14008_(horizontal, 12.0, 72.0);
        double pathAngle = Math.toDegrees(Math.atan2(Mth.m_14008_(verticalError, -32.0, 32.0),
                effectiveHorizontal));
        double targetVerticalSpeed = Mth.m_14008_(verticalError * 0.22, -4.0,
                avoidance.climbBlocks() > 0.0 ? 6.0 : 4.8);
        double verticalSpeedCorrection = Mth.m_14008_((targetVerticalSpeed - verticalSpeed) * 1.18, -6.5, 7.0);
        double bankRadians = Math.toRadians(Math.min(55.0, Math.abs(desiredBankDegrees)));
        // Bank lift uses load factor 1 / cos(bank), with bank at most 55 and cosine at least 0.57.
        // For example, 30 degrees gives (1.155 − 1) · 5.5 ≈ 0.85 degrees of extra pitch.
        double coordinationLift = Mth.m_14008_((1.0 / Math.max(0.57, Math.cos(bankRadians)) - 1.0) * 5.5, 0.0, 4.5);
        double cruisePitch = point.command() == DroneRouteData.MissionCommand.LAND ? 2.0 : 3.8;
        double pitch = cruisePitch + pathAngle * 0.62 + verticalSpeedCorrection + coordinationLift;
        // Final pitch limits are -9..13 for LAND and -11..19 otherwise.
        return Mth.m_14008_(pitch, point.command() == DroneRouteData.MissionCommand.LAND ? -9.0 : -11.0,
                point.command() == DroneRouteData.MissionCommand.LAND ? 13.0 : 19.0);
    }

    /**
     * Proportional stick with rate damping: one full stick per 31 degrees of bank error, minus one
     * per 145 degrees per second of roll rate, held to ±0.86. For example, 20 degrees of error at
     * 30 deg/s gives 0.645 − 0.207 ≈ 0.44.
     */
    private static float rollControlForBank(Sych1Entity dr, double desiredBankDegrees) {
        double error = Mth.m_14175_(desiredBankDegrees - Sych1FlightPhysics.getRollDegrees(dr));
        double rate = Sych1FlightPhysics.getRollRateDegreesPerSecond(dr);
        return (float) Mth.m_14008_(error / 31.0 - rate / 145.0, -0.86, 0.86);
    }

    /**
     * Same form for pitch, with 24 degrees of error and 125 deg/s of rate per full stick, held to
     * ±0.72.
     */
    private static float pitchControlForAngle(Sych1Entity dr, double desiredPitchDegrees) {
        double error = Mth.m_14175_(desiredPitchDegrees - Sych1FlightPhysics.getPitchDegrees(dr));
        double rate = Sych1FlightPhysics.getPitchRateDegreesPerSecond(dr);
        return (float) Mth.m_14008_(error / 24.0 - rate / 125.0, -0.72, 0.72);
    }

    /**
     * Small rudder input: heading error over 190 minus yaw rate over 115, held to ±0.22. Most of
     * the turning comes from bank.
     */
    private static float coordinatedYawControl(Sych1Entity dr, double headingError) {
        double yawRate = Sych1FlightPhysics.getYawRateDegreesPerSecond(dr);
        return (float) Mth.m_14008_(headingError / 190.0 - yawRate / 115.0, -0.22, 0.22);
    }

    /**
     * Speed controller whose state lives in persistent data. Throttle is a feed-forward for the
     * target speed plus proportional and integral terms, minus a term on measured acceleration,
     * plus climb and bank-load terms. Values are written back on each call; a second call in the
     * same tick sees lastTick equal to now and takes acceleration as 0.
     */
    private static double automaticThrottleTarget(Sych1Entity dr, DroneRouteData.MissionPoint point,
                                                 double desiredSpeed, double airspeed, double verticalError,
                                                 double verticalSpeed, double desiredBankDegrees,
                                                 Avoidance avoidance) {
        CompoundTag memory = dr.getPersistentData();
        long now = dr.m_9236_().m_46467_();
        // With no stored tick the previous tick is assumed, giving 0.05 s. Gaps are counted at 20
        // ticks per second and held to 0.05..0.25 s.
        long lastTick = memory.m_128441_(TAG_LAST_SPEED_TICK)
                ? memory.m_128454_(TAG_LAST_SPEED_TICK)
                : now - 1L;
        double deltaSeconds = Mth.m_14008_((now - lastTick) / 20.0, 0.05, 0.25);
        double lastAirspeed = memory.m_128441_(TAG_LAST_AIRSPEED) ? memory.m_128459_(TAG_LAST_AIRSPEED) : airspeed;
        double lastSpeedTarget = memory.m_128441_(TAG_LAST_TARGET_SPEED)
                ? memory.m_128459_(TAG_LAST_TARGET_SPEED)
                : desiredSpeed;
        double acceleration = lastTick < now ? (airspeed - lastAirspeed) / deltaSeconds : 0.0;
        double speedError = desiredSpeed - airspeed;
        double integral = memory.m_128441_(TAG_SPEED_INTEGRAL) ? memory.m_128459_(TAG_SPEED_INTEGRAL) : 0.0;
        // A target jump of more than 3 blocks/s cuts the integral to 35%, so error built up
        // against the old target does not fight the new one.
        if (Math.abs(desiredSpeed - lastSpeedTarget) > 3.0) {
            integral *= 0.35;
        }
        // Within 0.35 blocks/s of the target the integral decays 4% per call; otherwise it
        // accumulates error times time, held to ±8.
        if (Math.abs(speedError) < 0.35) {
            integral *= 0.96;
        } else {
            integral = Mth.m_14008_(integral + speedError * deltaSeconds, -8.0, 8.0);
        }

        // Feed-forward rises linearly from 0.32 at 13 blocks/s to 0.75 at 36. For example, 24.5
        // gives 0.32 + 0.5 · 0.43 = 0.535.
        double speedAlpha = Mth.m_14008_((desiredSpeed - MIN_SAFE_AIRSPEED) / 23.0, 0.0, 1.0);
        double feedForward = 0.32 + speedAlpha * 0.43;
        // The desired ascent rate is 0.18 per block of error, within -3.5..4.2, or up to 5.5 while
        // climbing to avoid. The throttle adds 0.027 per block/s of shortfall, held to
        // -0.11..0.16.
        double desiredAscentRate = Mth.m_14008_(verticalError * 0.18, -3.5,
                avoidance.climbBlocks() > 0.0 ? 5.5 : 4.2);
        double energyForClimb = Mth.m_14008_((desiredAscentRate - verticalSpeed) * 0.027, -0.11, 0.16);
        double bankRadians = Math.toRadians(Math.min(55.0, Math.abs(desiredBankDegrees)));
        // The same load factor as in pitch adds 0.15 throttle per unit above 1, up to 0.13. For
        // example, 30 degrees of bank adds about 0.023.
        double loadFactor = 1.0 / Math.max(0.57, Math.cos(bankRadians));
        double energyForLoad = Mth.m_14008_((loadFactor - 1.0) * 0.15, 0.0, 0.13);
        double command = feedForward
                + speedError * 0.035
                + integral * 0.012
                - acceleration * 0.010
                + energyForClimb
                + energyForLoad;
        // Below 13.8 blocks/s, or while climbing to avoid, the throttle is raised to at least 0.76
        // or 0.80 before the final limits.
        if (airspeed < 13.8) {
            command = Math.max(command, 0.76);
        }
        if (avoidance.climbBlocks() > 0.0) {
            command = Math.max(command, 0.80);
        }
        // The final limits are 0.12..0.84 for LAND and 0.20..1.0 otherwise.
        command = Mth.m_14008_(command,
                point.command() == DroneRouteData.MissionCommand.LAND ? 0.12 : 0.20,
                point.command() == DroneRouteData.MissionCommand.LAND ? 0.84 : 1.0);

        memory.m_128347_(TAG_SPEED_INTEGRAL, integral);
        memory.m_128347_(TAG_LAST_AIRSPEED, airspeed);
        memory.m_128356_(TAG_LAST_SPEED_TICK, now);
        memory.m_128347_(TAG_LAST_TARGET_SPEED, desiredSpeed);
        memory.m_128347_(TAG_THROTTLE_TARGET, command);
        return command;
    }

    /**
     * Starts from the point's set speed and lowers it to each limit that applies: the orbit
     * radius, the turn still needed to face the target, and braking to the capture speed. It then
     * trims for large height errors and avoidance, and returns a value held to 13..36 blocks/s.
     */
    private static double predictiveTargetSpeed(Sych1Entity dr, List<DroneRouteData.MissionPoint> route,
                                               int active, DroneRouteData.MissionPoint point,
                                               GuidanceTarget target, double horizontal, double verticalError,
                                               double headingError, Avoidance avoidance) {
        double targetSpeed = point.targetSpeedBlocksPerSecond();
        double currentSpeed = Math.max(MIN_SAFE_AIRSPEED, Sych1FlightPhysics.getAirspeedBlocksPerSecond(dr));
        // Loadout authority scales the maximum bank (36 per unit, within 32..44) and the
        // deceleration (3.2 per unit, within 2.8..4.8 blocks/s²). At 36 degrees the lateral
        // acceleration is about 7.13 blocks/s².
        double authority = DroneLoadoutSpecification.resolveSych1(dr.getFrameStack())
                .controlAuthorityMultiplier();
        double maximumBank = Mth.m_14008_(36.0 * authority, 32.0,
                AUTOPILOT_MAX_BANK_DEGREES);
        double maximumLateralAcceleration = GRAVITY * Math.tan(Math.toRadians(maximumBank));
        double decelerationEnvelope = Mth.m_14008_(3.2 * authority, 2.8, 4.8);

        double curveLimit = targetSpeed;
        // Orbit limit is 0.88 of sqrt(a · r). For example, 7.13 on a 40-block radius gives about
        // 14.9.
        if (target.turnRadius() > 0.0) {
            curveLimit = Math.min(curveLimit,
                    Math.sqrt(maximumLateralAcceleration * target.turnRadius()) * 0.88);
        }

        // Heading error becomes an arc that turns by that much over a chord of 1.25 s of travel
        // (12..42 blocks, not beyond the target): curvature = 2 · sin(change) / chord. For
        // example, 90 degrees over 25 blocks gives radius 12.5 and a limit of 0.9 · sqrt(7.13 ·
        // 12.5) ≈ 8.5. Errors above 150 are taken as 150.
        double requiredHeadingChange = Math.toRadians(Math.min(150.0, Math.abs(headingError)));
        double chordDistance = Mth.m_14008_(Math.min(horizontal, currentSpeed * 1.25), 12.0, 42.0);
        double requiredCurvature = 2.0 * Math.sin(requiredHeadingChange) / chordDistance;
        if (requiredCurvature > 0.0001) {
            double requiredRadius = 1.0 / requiredCurvature;
            curveLimit = Math.min(curveLimit,
                    Math.sqrt(maximumLateralAcceleration * requiredRadius) * 0.90);
        }

        // Braking limit is the fastest speed from which the deceleration reaches exitSpeed over
        // the distance left before the capture radius, v = sqrt(exit² + 2ad). For example, an exit
        // of 18 with a = 3.2 over 50 blocks gives sqrt(644) ≈ 25.4.
        double exitSpeed = captureSpeed(route, active, point, targetSpeed, maximumLateralAcceleration);
        double remainingDistance = Math.max(0.0, horizontal - Math.max(7.0, targetSpeed * 0.42));
        double brakingLimit = Math.sqrt(exitSpeed * exitSpeed
                + 2.0 * decelerationEnvelope * remainingDistance);
        curveLimit = Math.min(curveLimit, brakingLimit);

        // Height errors beyond 6 blocks cut speed by 1/70 per extra block, to no less than 72%.
        // For example, 41 blocks off gives 0.5, which is held at 0.72.
        double climbEnergyPenalty = Mth.m_14008_(1.0 - Math.max(0.0, Math.abs(verticalError) - 6.0) / 70.0,
                0.72, 1.0);
        curveLimit *= climbEnergyPenalty;

        return Mth.m_14008_(curveLimit * avoidance.speedFactor(),
                MIN_SAFE_AIRSPEED, 36.0);
    }

    /**
     * Speed wanted when reaching the point. LAND uses 13.2 and orbit points use the circle-limited
     * speed. The route end, or no previous point, gives at most 18, and turns under 12 degrees
     * keep the full speed. Other points get a speed from a radius estimated from the turn angle
     * and the next leg.
     */
    private static double captureSpeed(List<DroneRouteData.MissionPoint> route, int active,
                                      DroneRouteData.MissionPoint point, double targetSpeed,
                                      double maximumLateralAcceleration) {
        if (point.command() == DroneRouteData.MissionCommand.LAND) {
            return 13.2;
        }
        if (point.command() == DroneRouteData.MissionCommand.LOITER
                || point.command() == DroneRouteData.MissionCommand.WAIT) {
            return Math.min(targetSpeed,
                    Math.sqrt(maximumLateralAcceleration * point.radiusBlocks()) * 0.86);
        }
        int next = nextMissionIndex(route, active, point.command());
        // next equals active for PATROL on a one-point route, which wraps from 0 back to 0.
        if (next < 0 || next == active) {
            return Math.min(targetSpeed, 18.0);
        }

        BlockPos previous = active > 0 ? route.get(active - 1).position() : null;
        if (previous == null && point.command() == DroneRouteData.MissionCommand.PATROL && route.size() > 1) {
            previous = route.get(route.size() - 1).position();
        }
        BlockPos current = point.position();
        BlockPos following = route.get(next).position();
        if (previous == null) {
            return Math.min(targetSpeed, 18.0);
        }

        double inboundHeading = headingBetween(previous, current);
        double outboundHeading = headingBetween(current, following);
        double turnAngle = Math.abs(Mth.m_14175_(outboundHeading - inboundHeading));
        if (turnAngle < 12.0) {
            return targetSpeed;
        }

        // The radius estimate is 36% of the next leg over sin(half the turn), with the sine at
        // least 0.3, held to 20..110. For example, a 100-block leg with a 90-degree turn gives
        // about 51 blocks and a speed of 0.86 · sqrt(7.13 · 51) ≈ 16.4.
        double followingDistance = horizontalDistance(current, following);
        double tangentLength = followingDistance * 0.36;
        double demand = Math.max(0.3, Math.sin(Math.toRadians(turnAngle * 0.5)));
        double effectiveRadius = Mth.m_14008_(tangentLength / demand, 20.0, 110.0);
        return Mth.m_14008_(Math.sqrt(maximumLateralAcceleration * effectiveRadius) * 0.86,
                MIN_SAFE_AIRSPEED, targetSpeed);
    }

    /**
     * Same yaw convention as the bearing in tick, computed between block corners.
     */
    private static double headingBetween(BlockPos from, BlockPos to) {
        double dx = to.m_123341_() - from.m_123341_();
        double dz = to.m_123343_() - from.m_123343_();
        return Math.toDegrees(Math.atan2(-dx, dz));
    }

    private static double horizontalDistance(BlockPos a, BlockPos b) {
        double dx = b.m_123341_() - a.m_123341_();
        double dz = b.m_123343_() - a.m_123343_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Casts block rays ahead and returns a heading offset, climb demand and speed factor. Three
     * parallel rays, down the middle and 1.35 blocks to each side, run along the nose for 1.45 s
     * of airspeed (14..36 blocks). If any is blocked, diagonal rays to each side and upward choose
     * between climbing and sidestepping.
     */
    private static Avoidance detectObstacles(ServerLevel level, Sych1Entity dr) {
        double airspeed = Sych1FlightPhysics.getAirspeedBlocksPerSecond(dr);
        double lookAhead = Mth.m_14008_(airspeed * 1.45, 14.0, 36.0);
        double yawRadians = Math.toRadians(dr.m_146908_());
        double pitchRadians = Math.toRadians(Sych1FlightPhysics.getPitchDegrees(dr));
        // Forward follows yaw and the physics pitch, with positive pitch tilting the ray upward.
        Vec3 forward = new Vec3(
                -Math.sin(yawRadians) * Math.cos(pitchRadians),
                Math.sin(pitchRadians),
                Math.cos(yawRadians) * Math.cos(pitchRadians)
        ).m_82541_();
        Vec3 left = new Vec3(Math.cos(yawRadians), 0.0, Math.sin(yawRadians));
        // The rays start 0.25 above the drone's position.
        Vec3 origin = dr.m_20182_().m_82520_(0.0, 0.25, 0.0);

        double center = pathClearance(level, dr, origin, origin.m_82549_(forward.m_82490_(lookAhead)), lookAhead);
        double wing = 1.35;
        center = Math.min(center, pathClearance(level, dr,
                origin.m_82549_(left.m_82490_(wing)),
                origin.m_82549_(left.m_82490_(wing)).m_82549_(forward.m_82490_(lookAhead)),
                lookAhead));
        center = Math.min(center, pathClearance(level, dr,
                origin.m_82549_(left.m_82490_(-wing)),
                origin.m_82549_(left.m_82490_(-wing)).m_82549_(forward.m_82490_(lookAhead)),
                lookAhead));

        // Clear ahead means all three rays run within 1 block of full length. A sidestep chosen
        // less than 40 ticks ago still applies 16 degrees that way, with a 3-block climb at 82%
        // speed; otherwise the stored side is dropped.
        if (center >= lookAhead - 1.0) {
            long until = dr.getPersistentData().m_128454_(TAG_AVOID_UNTIL);
            int side = dr.getPersistentData().m_128451_(TAG_AVOID_DIRECTION);
            if (until > level.m_46467_() && side != 0) {
                return new Avoidance(side * 16.0, 3.0, 0.82);
            }
            dr.getPersistentData().m_128473_(TAG_AVOID_DIRECTION);
            dr.getPersistentData().m_128473_(TAG_AVOID_UNTIL);
            return Avoidance.NONE;
        }

        double senseOffset = Mth.m_14008_(lookAhead * 0.32, 5.0, 10.0);
        double leftClearance = pathClearance(level, dr, origin,
                origin.m_82549_(forward.m_82490_(lookAhead)).m_82549_(left.m_82490_(senseOffset)), lookAhead);
        double rightClearance = pathClearance(level, dr, origin,
                origin.m_82549_(forward.m_82490_(lookAhead)).m_82549_(left.m_82490_(-senseOffset)), lookAhead);
        double overClearance = pathClearance(level, dr, origin,
                origin.m_82549_(forward.m_82490_(lookAhead)).m_82520_(0.0, 12.0, 0.0), lookAhead);
        // Severity is 0 for a ray that reaches the full look-ahead and 1 for a hit at the origin.
        double severity = 1.0 - Mth.m_14008_(center / lookAhead, 0.0, 1.0);

        // Climbing wins when the upward ray is clear by more than 2 blocks beyond the better side.
        // It asks for 10..20 blocks of climb at 72% speed with no heading change, and drops any
        // sidestep memory.
        if (overClearance > Math.max(leftClearance, rightClearance) + 2.0) {
            dr.getPersistentData().m_128473_(TAG_AVOID_DIRECTION);
            dr.getPersistentData().m_128473_(TAG_AVOID_UNTIL);
            return new Avoidance(0.0, 10.0 + severity * 10.0, 0.72);
        }

        // Otherwise the drone turns toward the side with more room, with ties going to -1, and
        // remembers that side for 40 ticks. It asks for 18..42 degrees, 5..13 blocks of climb and
        // 70% speed; for example, severity 0.5 gives 30 degrees and 9 blocks.
        double side = leftClearance >= rightClearance ? -1.0 : 1.0;
        dr.getPersistentData().m_128405_(TAG_AVOID_DIRECTION, (int) side);
        dr.getPersistentData().m_128356_(TAG_AVOID_UNTIL, level.m_46467_() + 40L);
        return new Avoidance(side * (18.0 + severity * 24.0), 5.0 + severity * 8.0, 0.70);
    }

    /**
     * Returns the distance from the start to the first block-collider hit, or fallback when
     * nothing is hit. The segment is walked in 2-block steps and cut at the last sample before one
     * that fails the level's check on its section column. If less than 1 block remains, no ray is
     * cast and fallback is returned.
     */
    private static double pathClearance(ServerLevel level, Sych1Entity dr, Vec3 from, Vec3 to, double fallback) {
        Vec3 delta = to.m_82546_(from);
        double distance = delta.m_82553_();
        Vec3 clippedTarget = to;
        if (distance > 0.0001) {
            Vec3 direction = delta.m_82490_(1.0 / distance);
            Vec3 previous = from;
            for (double step = 2.0; step <= distance; step += 2.0) {
                Vec3 sample = from.m_82549_(direction.m_82490_(Math.min(step, distance)));
                if (!level.m_7232_(SectionPos.m_123171_(Mth.m_14107_(sample.f_82479_)),
                        SectionPos.m_123171_(Mth.m_14107_(sample.f_82481_)))) {
                    clippedTarget = previous;
                    break;
                }
                previous = sample;
            }
        }
        if (clippedTarget.m_82557_(from) < 1.0) {
            return fallback;
        }
        HitResult hit = level.m_45547_(new ClipContext(
                from,
                clippedTarget,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                dr
        ));
        if (hit.m_6662_() == HitResult.Type.MISS) {
            return fallback;
        }
        return from.m_82554_(hit.m_82450_());
    }

    /**
     * Samples the surface height 8, 16, 24 and 32 blocks along the heading, skipping columns that
     * fail the level's check. It raises the vertical target so the drone ends up the required
     * clearance above the highest sample. For example, a surface of 70 with the drone at 75 needs
     * 80, so a dy of 0 becomes 5. With no usable sample the target is unchanged.
     */
    private static double applyTerrainClearance(ServerLevel level, Sych1Entity dr, double desiredHeadingDegrees,
                                               double currentVerticalTarget, boolean landing) {
        double yawRadians = Math.toRadians(desiredHeadingDegrees);
        double forwardX = -Math.sin(yawRadians);
        double forwardZ = Math.cos(yawRadians);
        double requiredY = Double.NEGATIVE_INFINITY;
        for (int distance = 8; distance <= 32; distance += 8) {
            int x = Mth.m_14107_(dr.m_20185_() + forwardX * distance);
            int z = Mth.m_14107_(dr.m_20189_() + forwardZ * distance);
            if (!level.m_7232_(SectionPos.m_123171_(x), SectionPos.m_123171_(z))) {
                continue;
            }
            int surface = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
            // While landing, every sample drops to 2 blocks of clearance, so ground that runs on
            // past the landing point does not hold the aircraft up. Otherwise 10 are required.
            double requiredClearance = landing ? 2.0 : 10.0;
            requiredY = Math.max(requiredY, surface + requiredClearance);
        }
        return Double.isFinite(requiredY)
                ? Math.max(currentVerticalTarget, requiredY - dr.m_20186_())
                : currentVerticalTarget;
    }

    /**
     * Turns off the route and direct control when they are on, then removes the avoidance,
     * approach and controller keys. A later engagement therefore starts a fresh approach plan and
     * speed controller.
     */
    public static void disengage(Sych1Entity dr) {
        if (DroneRouteData.isEnabled(dr)) {
            DroneRouteData.setEnabled(dr, false);
        }
        if (Sych1FlightPhysics.isDirectControlEnabled(dr)) {
            Sych1FlightPhysics.setDirectControlEnabled(dr, false);
        }
        dr.getPersistentData().m_128473_(TAG_AVOID_DIRECTION);
        dr.getPersistentData().m_128473_(TAG_AVOID_UNTIL);
        dr.getPersistentData().m_128473_(TAG_APPROACH_INDEX);
        dr.getPersistentData().m_128473_(TAG_APPROACH_PHASE);
        dr.getPersistentData().m_128473_(TAG_APPROACH_HEADING);
        dr.getPersistentData().m_128473_(TAG_APPROACH_DIRECTION);
        clearControllerMemory(dr);
    }

    /**
     * With these keys gone, automaticThrottleTarget's next call starts from the current airspeed
     * and target, a one-tick gap and a zero integral.
     */
    private static void clearControllerMemory(Sych1Entity dr) {
        dr.getPersistentData().m_128473_(TAG_SPEED_INTEGRAL);
        dr.getPersistentData().m_128473_(TAG_LAST_AIRSPEED);
        dr.getPersistentData().m_128473_(TAG_LAST_SPEED_TICK);
        dr.getPersistentData().m_128473_(TAG_LAST_TARGET_SPEED);
        dr.getPersistentData().m_128473_(TAG_THROTTLE_TARGET);
    }

    /**
     * Turns the throttle target into a rate-style input: zero inside a 0.004 deadband, otherwise
     * the gap over 0.06 held to ±1. For example, a target of 0.60 at 0.57 gives 0.5.
     */
    private static float throttleCommand(Sych1Entity dr, double desired) {
        double current = Sych1FlightPhysics.getThrottleFraction(dr);
        double error = desired - current;
        if (Math.abs(error) < 0.004) {
            return 0.0F;
        }
        return (float) Mth.m_14008_(error / 0.06, -1.0, 1.0);
    }

    /**
     * Phase values as stored under TAG_APPROACH_PHASE; reads are held within this range.
     */
    private static final int APPROACH_DIRECT = 0;
    private static final int APPROACH_REENTRY_LOOP = 1;
    private static final int APPROACH_INBOUND = 2;

    /**
     * Only circleTarget sets orbiting, a radius and a direction. Other targets pass 0 for both,
     * which disables the bank feed-forward and the orbit speed limit. advanceMission tells tick to
     * move to the next point.
     */
    private record GuidanceTarget(double x, double y, double z, boolean orbiting, double turnRadius,
                                  int turnDirection, boolean advanceMission)
    {
    }

    /**
     * circleX and circleZ are the loop circle's centre; exitX and exitZ are where the loop meets
     * the inbound line, leadDistance before the point.
     */
    private record ApproachPlan(int phase, double courseHeadingDegrees, int direction, double turnRadius,
                               double leadDistance, double exitX, double exitZ, double circleX,
                               double circleZ)
    {
    }

    /**
     * The heading offset is added to the bearing, and climbBlocks is a floor on the vertical
     * error, with 0 meaning none. speedFactor scales the planned speed, and NONE leaves guidance
     * unchanged.
     */
    private record Avoidance(double headingOffsetDegrees, double climbBlocks, double speedFactor)
    {
        private static final Avoidance NONE = new Avoidance(0.0, 0.0, 1.0);
    }
}
