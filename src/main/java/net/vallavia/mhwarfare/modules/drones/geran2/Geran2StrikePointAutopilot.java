/*
 * Guides a strike-point mission for an FP1Entity in two stages. updateTargets sets altitude and
 * heading targets while the aircraft climbs and approaches, and it switches the phase to TERMINAL
 * once the entry geometry fits. From then on, tickScriptedTerminal moves the aircraft itself, tick
 * by tick, toward the target until impact. The approach state is a horizontal axis, a reposition
 * or inbound mode, the tick the mode began, the last progress tick and the best staging distance.
 * It is kept in one compound in the aircraft's persistent data, tagged with the packed strike
 * block position, so it lasts across ticks; it is removed when the mission ends or the aircraft
 * leaves strike guidance. shouldCommandFullPower reads the same compound to decide on throttle.
 */
package net.vallavia.mhwarfare.modules.drones.geran2;

import java.util.List;

import net.vallavia.mhwarfare.modules.drones.autopilot.DroneRouteData;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1AutopilotPhase;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1MissionMode;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1RouteData;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1TerminalTransitionMath;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

public final class Geran2StrikePointAutopilot {
    /**
     * Lower bound on the length of each terminal move, in blocks. It is also used as the speed
     * when the measured speed is not finite.
     */
    private static final double TERMINAL_MIN_STEP_BLOCKS = 0.72;

    /**
     * The terminal tick snaps onto the target within the larger of this radius and the current
     * step length.
     */
    private static final double EXACT_CAPTURE_RADIUS_BLOCKS = 1.15;

    /**
     * Added to the current speed on each terminal tick, so the scripted step grows by 0.03 blocks
     * per tick until the profile maximum bounds it.
     */
    private static final double TERMINAL_ACCELERATION_PER_TICK = 0.030;

    /**
     * Largest yaw change per terminal tick in orientWithinAttackEnvelope. The pitch and roll
     * limits below work the same way.
     */
    private static final double TERMINAL_YAW_STEP_DEGREES = 3.2;

    private static final double TERMINAL_PITCH_STEP_DEGREES = 4.2;

    private static final double TERMINAL_ROLL_STEP_DEGREES = 3.0;

    /**
     * Extra horizontal distance, beyond the gate distance, at which the reposition staging point
     * sits on the plan axis. With a 40-block gate the staging point is 680 blocks from the target.
     */
    private static final double REPOSITION_SETUP_DISTANCE_BLOCKS = 640.0;

    /**
     * Key of the plan compound in persistent data. The keys below name its entries.
     */
    private static final String APPROACH_PLAN_TAG = "MHGeran2StrikeApproachV2";

    private static final String PLAN_TARGET = "Target";

    private static final String PLAN_AXIS_X = "AxisX";

    private static final String PLAN_AXIS_Z = "AxisZ";

    private static final String PLAN_MODE = "Mode";

    private static final String PLAN_MODE_STARTED_TICK = "ModeStartedTick";

    private static final String PLAN_LAST_PROGRESS_TICK = "LastProgressTick";

    /**
     * Closest staging distance seen so far. A newly written plan stores -1.0, meaning no distance
     * has been recorded yet.
     */
    private static final String PLAN_BEST_STAGE_DISTANCE = "BestStageDistance";

    /**
     * Any stored mode value other than MODE_INBOUND is read back as MODE_REPOSITION.
     */
    private static final int MODE_REPOSITION = 0;

    private static final int MODE_INBOUND = 1;

    /**
     * The axis is a unit horizontal vector pointing from the target toward the side where the
     * aircraft stages.
     */
    private record ApproachPlan(double axisX, double axisZ, int mode) {}

    private record RepositionProgress(boolean recoveryDue) {}

    private Geran2StrikePointAutopilot() {}

    /**
     * Returns false when there is no final strike target. In that case the stored plan is always
     * cleared, because the inner test covers both ways the check can fail: no strike mission, or a
     * route point still active. Otherwise it returns true after setting targets for this tick.
     */
    public static boolean updateTargets(FP1Entity aircraft) {
        if (!hasFinalStrikeTarget(aircraft)) {
            if (!hasStrikeMissionTarget(aircraft)
                    || FP1RouteData.getActivePoint(aircraft) != null) {
                clearApproachPlan(aircraft);
            }
            return false;
        }
        BlockPos point = FP1RouteData.getStrikePoint(aircraft);
        if (point == null) {
            return false;
        }
        Vec3 target = targetCenter(point);
        Vec3 toTarget = target.m_82546_(aircraft.m_20182_());
        double horizontalDistance = horizontalLength(toTarget);
        double pathDistance = toTarget.m_82553_();
        double verticalDrop = aircraft.m_20186_() - target.f_82480_;
        // The approach altitude is bounded between these two level values, offset by margins of 4
        // and 8 blocks.
        double minimumApproachY = aircraft.m_9236_().m_141937_() + 4.0;
        double maximumApproachY = aircraft.m_9236_().m_151558_() - 8.0;
        double approachAltitude = Geran2StrikeProfileMath
                .approachAltitude(target.f_82480_, minimumApproachY, maximumApproachY);

        // During CLIMB the target altitude can only rise toward the approach altitude, never fall,
        // and the heading points straight at the target. No plan is created or read here.
        if (aircraft.getAutopilotPhase() == FP1AutopilotPhase.CLIMB) {
            aircraft.setAutopilotTargetAltitude(Math.max(
                    aircraft.getAutopilotTargetAltitude(),
                    (float) approachAltitude));
            setHeadingToward(aircraft, toTarget.f_82479_, toTarget.f_82481_);
            return true;
        }

        // The TERMINAL phase is driven by tickScriptedTerminal, so no targets are changed here.
        if (aircraft.getAutopilotPhase() == FP1AutopilotPhase.TERMINAL) {
            return true;
        }

        aircraft.setAutopilotTargetAltitude((float) approachAltitude);
        // The gate distance comes from the planned drop from approach altitude down to the target,
        // with a floor of 20 blocks.
        double plannedVerticalDrop = Math.max(0.0, approachAltitude - target.f_82480_);
        double gateDistance = Math.max(20.0, Geran2StrikeProfileMath
                .preferredGateHorizontalDistance(plannedVerticalDrop));
        ApproachPlan plan = approachPlan(aircraft, point, target, gateDistance);
        // The angle uses the aircraft's actual height above the target, not the planned drop.
        double angle = Geran2StrikeProfileMath.attackAngleDegrees(verticalDrop, horizontalDistance);
        double availableApproachHeight = approachAltitude - target.f_82480_;
        // Entry geometry is accepted if either the preferred test passes, or the fallback test
        // passes on the height available from the approach altitude.
        boolean entryGeometry = Geran2StrikeProfileMath.preferredTerminalEntry(angle,
                pathDistance, verticalDrop)
                || Geran2StrikeProfileMath.fallbackTerminalEntry(angle, pathDistance,
                availableApproachHeight);
        Vec3 velocity = aircraft.m_20184_();
        // Only the horizontal components of the velocity and of the target vector are compared.
        boolean inboundAligned = Geran2StrikeProfileMath.terminalEntryAligned(
                velocity.f_82479_,
                velocity.f_82481_,
                toTarget.f_82479_,
                toTarget.f_82481_);

        // In reposition mode the aircraft flies toward a staging point on the plan axis, level
        // with the target and gateDistance + 640 blocks out from it. Only the horizontal offset
        // sets the heading.
        if (plan.mode() == MODE_REPOSITION) {
            Vec3 staging = target.m_82520_(
                    plan.axisX() * (gateDistance + REPOSITION_SETUP_DISTANCE_BLOCKS),
                    0.0,
                    plan.axisZ() * (gateDistance + REPOSITION_SETUP_DISTANCE_BLOCKS));
            double stageDx = staging.f_82479_ - aircraft.m_20185_();
            double stageDz = staging.f_82481_ - aircraft.m_20189_();
            setHeadingToward(aircraft, stageDx, stageDz);
            double stageDistance = Math.hypot(stageDx, stageDz);
            double altitudeError = aircraft.m_20186_() - approachAltitude;
            // Records whether the staging distance improved and reports whether recovery is due,
            // based on time in mode and time without progress.
            RepositionProgress progress = observeRepositionProgress(aircraft, stageDistance);
            // While capture is not allowed the phase stays APPROACH. If recovery is due, the axis
            // is rebuilt from the line through the target and the aircraft's current position,
            // which moves the staging point onto that line.
            if (!Geran2StrikeProfileMath.repositionCaptureAllowed(
                    stageDistance, altitudeError, progress.recoveryDue())) {
                if (progress.recoveryDue()) {
                    Vec3 refreshedAxis = outwardRadial(aircraft, target);
                    // Passing true rewrites the mode start, last progress and best distance even
                    // when the new axis equals the old one. Without that reset, the recovery check
                    // would keep firing on later ticks.
                    plan = saveApproachMode(aircraft, point,
                            new ApproachPlan(refreshedAxis.f_82479_,
                                    refreshedAxis.f_82481_, MODE_REPOSITION), MODE_REPOSITION, true);
                    Vec3 refreshedStaging = target.m_82520_(
                            plan.axisX() * (gateDistance + REPOSITION_SETUP_DISTANCE_BLOCKS),
                            0.0,
                            plan.axisZ() * (gateDistance + REPOSITION_SETUP_DISTANCE_BLOCKS));
                    setHeadingToward(aircraft,
                            refreshedStaging.f_82479_ - aircraft.m_20185_(),
                            refreshedStaging.f_82481_ - aircraft.m_20189_());
                    aircraft.setAutopilotPhase(FP1AutopilotPhase.APPROACH);
                    return true;
                }
                aircraft.setAutopilotPhase(FP1AutopilotPhase.APPROACH);
                return true;
            }
            // Capture is allowed, so the mode becomes inbound, which restarts the timers because
            // the mode changed. The aircraft heads at the target, and the check below can enter
            // TERMINAL on this same tick.
            plan = saveApproachMode(aircraft, point, plan, MODE_INBOUND);
            setHeadingToward(aircraft, toTarget.f_82479_, toTarget.f_82481_);
        }

        // TERMINAL requires all three: entry geometry, horizontal alignment and inbound mode.
        if (entryGeometry && inboundAligned && plan.mode() == MODE_INBOUND) {
            aircraft.setAutopilotPhase(FP1AutopilotPhase.TERMINAL);
            return true;
        }

        // An attack angle steeper than 67.5 degrees sends the aircraft back to reposition on its
        // existing axis. saveApproachMode restarts the timers only if the stored mode actually
        // changes.
        if (angle > 67.5) {
            saveApproachMode(aircraft, point, plan, MODE_REPOSITION);
            double stagingDistance = gateDistance + REPOSITION_SETUP_DISTANCE_BLOCKS;
            Vec3 staging = target.m_82520_(
                    plan.axisX() * stagingDistance,
                    0.0,
                    plan.axisZ() * stagingDistance);
            setHeadingToward(aircraft,
                    staging.f_82479_ - aircraft.m_20185_(),
                    staging.f_82481_ - aircraft.m_20189_());
        } else {
            setHeadingToward(aircraft, toTarget.f_82479_, toTarget.f_82481_);
        }
        aircraft.setAutopilotPhase(FP1AutopilotPhase.APPROACH);
        return true;
    }

    /**
     * Uses hasStrikeMissionTarget, so it can run while route points remain. In that case
     * remainingStrikePathDistance is infinite on all but the last point, and the result is false.
     * TERMINAL always gets full power and repositioning never does; otherwise the estimated time
     * to impact decides.
     */
    public static boolean shouldCommandFullPower(FP1Entity aircraft) {
        if (!hasStrikeMissionTarget(aircraft)) {
            return false;
        }
        BlockPos point = FP1RouteData.getStrikePoint(aircraft);
        if (point == null) {
            return false;
        }
        if (aircraft.getAutopilotPhase() == FP1AutopilotPhase.TERMINAL) {
            return true;
        }
        if (isRepositioning(aircraft, point)) {
            return false;
        }
        double distance = remainingStrikePathDistance(aircraft, targetCenter(point));
        if (!Double.isFinite(distance)) {
            return false;
        }
        double eta = Geran2StrikeProfileMath.estimatedSecondsToImpact(
                distance,
                aircraft.m_20184_().m_82553_(),
                aircraft.getHeavyFlightProfile().cruiseSpeedBlocksPerTick());
        return Geran2StrikeProfileMath.commandFullPower(eta);
    }

    /**
     * Returns true when it moved the aircraft this tick or finished the impact. Returns false when
     * the phase is not TERMINAL, after a failure, or when it hands control back to APPROACH.
     */
    public static boolean tickScriptedTerminal(FP1Entity aircraft) {
        if (aircraft.getAutopilotPhase() != FP1AutopilotPhase.TERMINAL
                || !hasFinalStrikeTarget(aircraft)) {
            return false;
        }
        // If the aircraft has crashed or any control authority is below 0.5, the mission is
        // aborted: the route is disabled, the phase set to FAILED, all commands zeroed and the
        // plan cleared.
        if (aircraft.isCrashed()
                || aircraft.getFlightControlAuthority() < 0.5
                || aircraft.getLeftWingAuthority() < 0.5
                || aircraft.getRightWingAuthority() < 0.5
                || aircraft.getTailAuthority() < 0.5) {
            FP1RouteData.setEnabled(aircraft, false);
            aircraft.setAutopilotPhase(FP1AutopilotPhase.FAILED);
            aircraft.setAutopilotCommands(0.0F, 0.0F, 0.0F, 0.0F);
            clearApproachPlan(aircraft);
            return false;
        }
        BlockPos point = FP1RouteData.getStrikePoint(aircraft);
        if (point == null) {
            return false;
        }

        Vec3 target = targetCenter(point);
        Vec3 current = aircraft.m_20182_();
        Vec3 currentVelocity = aircraft.m_20184_();
        Vec3 toTarget = target.m_82546_(current);
        double distance = toTarget.m_82553_();
        // A non-finite distance disables the route and drops to CRUISE rather than moving by a bad
        // vector.
        if (!Double.isFinite(distance)) {
            FP1RouteData.setEnabled(aircraft, false);
            aircraft.setAutopilotPhase(FP1AutopilotPhase.CRUISE);
            clearApproachPlan(aircraft);
            return false;
        }

        double currentSpeed = currentVelocity.m_82553_();
        if (!Double.isFinite(currentSpeed)) {
            currentSpeed = TERMINAL_MIN_STEP_BLOCKS;
        }
        // maximumStep is never below 0.72, so the bounds on scriptedStep below always have minimum
        // ≤ maximum.
        double maximumStep = Math.max(
                TERMINAL_MIN_STEP_BLOCKS,
                aircraft.getHeavyFlightProfile().maximumSpeedBlocksPerTick());
        // The step starts from the larger of 0.72 and the current speed plus 0.03, and is bounded
        // by 0.72 and maximumStep.
        double scriptedStep = Mth.m_14008_(
                Math.max(TERMINAL_MIN_STEP_BLOCKS,
                        currentSpeed + TERMINAL_ACCELERATION_PER_TICK),
                TERMINAL_MIN_STEP_BLOCKS,
                maximumStep);

        // When the aircraft is within 0.25 blocks horizontally of the target, heading alignment is
        // treated as met, since the horizontal direction to the target carries almost no meaning
        // there.
        boolean captureAligned = horizontalLength(toTarget) <= 0.25
                || Geran2StrikeProfileMath.terminalEntryAligned(
                currentVelocity.f_82479_,
                currentVelocity.f_82481_,
                toTarget.f_82479_,
                toTarget.f_82481_);
        // The snap onto the target is never done while the aircraft is misaligned. Control returns
        // to APPROACH, with the heading pointed at the target.
        if (distance <= Math.max(EXACT_CAPTURE_RADIUS_BLOCKS, scriptedStep)
                && !captureAligned) {
            aircraft.setAutopilotPhase(FP1AutopilotPhase.APPROACH);
            setHeadingToward(aircraft, toTarget.f_82479_, toTarget.f_82481_);
            return false;
        }
        if (distance <= Math.max(EXACT_CAPTURE_RADIUS_BLOCKS, scriptedStep)) {
            // Inside the capture radius: move onto the target point and trigger the impact.
            Vec3 impactVelocity = finiteDirection(aircraft, currentVelocity)
                    .m_82490_(Math.max(scriptedStep, TERMINAL_MIN_STEP_BLOCKS));
            // For a nonzero remainder, the aircraft first moves the full remaining vector with
            // collision, so a block in the way ends the strike at that point. Otherwise it is
            // placed exactly on the target center before the impact is triggered.
            if (distance > 1.0e-8) {
                aircraft.m_20256_(toTarget);
                aircraft.m_6478_(MoverType.SELF, toTarget);
                if (terminalBlockCollision(aircraft, impactVelocity)) {
                    return true;
                }
            }
            // The velocity is zeroed after placement, and the impact receives the separately
            // computed impactVelocity instead.
            aircraft.m_6034_(target.f_82479_, target.f_82480_, target.f_82481_);
            aircraft.m_20256_(Vec3.f_82478_);
            finishTerminalImpact(aircraft, impactVelocity);
            return true;
        }

        // The returned direction limits how far the flight path can turn in one tick. If it is
        // non-finite or zero length, control returns to APPROACH.
        Geran2StrikeProfileMath.TerminalDirection smoothed =
                Geran2StrikeProfileMath.boundedTerminalDirection(
                        currentVelocity.f_82479_, currentVelocity.f_82480_, currentVelocity.f_82481_,
                        toTarget.f_82479_, toTarget.f_82480_, toTarget.f_82481_,
                        distance);
        if (!smoothed.isFinite() || smoothed.lengthSquared() <= 1.0e-8) {
            aircraft.setAutopilotPhase(FP1AutopilotPhase.APPROACH);
            setHeadingToward(aircraft, toTarget.f_82479_, toTarget.f_82481_);
            return false;
        }
        Vec3 direction = new Vec3(smoothed.x(), smoothed.y(), smoothed.z());
        Vec3 step = direction.m_82490_(Math.min(scriptedStep, distance));
        aircraft.m_20256_(step);
        aircraft.m_6478_(MoverType.SELF, step);
        if (terminalBlockCollision(aircraft, step)) {
            return true;
        }
        // Orientation follows the direction actually flown this tick, not the raw direction to the
        // target.
        orientWithinAttackEnvelope(aircraft, direction);

        // Power eases toward full, and the pitch, roll and yaw commands ease toward neutral, each
        // by a fixed amount per tick.
        aircraft.setAutopilotCommands(
                approach(aircraft.getPowerCommand(), 1.0F, 0.045F),
                approach(aircraft.getPitchCommand(), 0.0F, 0.085F),
                approach(aircraft.getRollCommand(), 0.0F, 0.095F),
                approach(aircraft.getYawCommand(), 0.0F, 0.075F));
        return true;
    }

    /**
     * If either collision flag is set after the move, the impact is finished and true is returned
     * so the caller stops for this tick.
     */
    private static boolean terminalBlockCollision(FP1Entity aircraft, Vec3 impactVelocity) {
        if (!aircraft.f_19862_ && !aircraft.f_19863_) {
            return false;
        }
        finishTerminalImpact(aircraft, impactVelocity);
        return true;
    }

    /**
     * The route is disabled and the plan cleared before the impact callback. setCrashed is called
     * only when neither check shows the aircraft is already finished.
     */
    private static void finishTerminalImpact(FP1Entity aircraft, Vec3 impactVelocity) {
        FP1RouteData.setEnabled(aircraft, false);
        clearApproachPlan(aircraft);
        aircraft.onHeavyFixedWingImpact(impactVelocity);
        if (!aircraft.m_213877_() && !aircraft.isCrashed()) {
            aircraft.setCrashed(true);
        }
    }

    /**
     * Differs from hasStrikeMissionTarget only by requiring that no route point is still active.
     */
    private static boolean hasFinalStrikeTarget(FP1Entity aircraft) {
        return aircraft != null
                && FP1RouteData.getMissionMode(aircraft) == FP1MissionMode.STRIKE_POINT
                && FP1RouteData.isEnabled(aircraft)
                && FP1RouteData.getActivePoint(aircraft) == null
                && FP1RouteData.getStrikePoint(aircraft) != null;
    }

    private static boolean hasStrikeMissionTarget(FP1Entity aircraft) {
        return aircraft != null
                && FP1RouteData.getMissionMode(aircraft) == FP1MissionMode.STRIKE_POINT
                && FP1RouteData.isEnabled(aircraft)
                && FP1RouteData.getStrikePoint(aircraft) != null;
    }

    /**
     * With 3 mission points: at active index 0 or 1 the distance is infinite; at index 2 it runs
     * to point 2 and then to the target; at index 3 or more it is the straight distance to the
     * target.
     */
    private static double remainingStrikePathDistance(FP1Entity aircraft, Vec3 strikeTarget) {
        List<DroneRouteData.MissionPoint> points = FP1RouteData.getMissionPoints(aircraft);
        int activeIndex = FP1RouteData.getActiveIndex(aircraft);
        if (activeIndex < points.size() - 1) {
            return Double.POSITIVE_INFINITY;
        }
        if (activeIndex < points.size()) {
            Vec3 finalWaypoint = targetCenter(points.get(activeIndex).position());
            return aircraft.m_20182_().m_82554_(finalWaypoint)
                    + finalWaypoint.m_82554_(strikeTarget);
        }
        return aircraft.m_20182_().m_82554_(strikeTarget);
    }

    /**
     * Reuses a stored plan only if it names the same packed target position, and renormalizes its
     * axis. Otherwise it builds a new plan and saves it.
     */
    private static ApproachPlan approachPlan(
            FP1Entity aircraft,
            BlockPos targetPoint,
            Vec3 target,
            double gateDistance) {
        CompoundTag persistent = aircraft.getPersistentData();
        // NBT type ids: 10 = compound, 4 = long
        if (persistent.m_128425_(APPROACH_PLAN_TAG, 10)) {
            CompoundTag saved = persistent.m_128469_(APPROACH_PLAN_TAG);
            if (saved.m_128425_(PLAN_TARGET, 4)
                    && saved.m_128454_(PLAN_TARGET) == targetPoint.m_121878_()) {
                double axisX = saved.m_128459_(PLAN_AXIS_X);
                double axisZ = saved.m_128459_(PLAN_AXIS_Z);
                double axisLength = Math.hypot(axisX, axisZ);
                // A zero or non-finite stored axis falls through, so a new plan is created.
                if (Double.isFinite(axisLength) && axisLength > 1.0e-8) {
                    return new ApproachPlan(
                            axisX / axisLength,
                            axisZ / axisLength,
                            saved.m_128451_(PLAN_MODE) == MODE_INBOUND
                                    ? MODE_INBOUND : MODE_REPOSITION);
                }
            }
        }

        Vec3 toTarget = target.m_82546_(aircraft.m_20182_());
        Vec3 velocity = aircraft.m_20184_();
        double horizontalDistance = horizontalLength(toTarget);
        // The plan starts inbound only if the aircraft is already aligned and at least gate + 32
        // blocks away. With a 40-block gate that means 72 blocks or more.
        boolean preparedInbound = horizontalDistance >= gateDistance + 32.0
                && Geran2StrikeProfileMath.terminalEntryAligned(
                velocity.f_82479_,
                velocity.f_82481_,
                toTarget.f_82479_,
                toTarget.f_82481_);

        Vec3 axis = outwardRadial(aircraft, target);
        double horizontalSpeed = Math.hypot(velocity.f_82479_, velocity.f_82481_);
        // Close in, below gate + 64 blocks, and moving faster than 0.2 horizontally, the axis
        // follows the current horizontal velocity, so the staging point lies ahead along the
        // current track.
        if (!preparedInbound
                && horizontalDistance < gateDistance + 64.0
                && Double.isFinite(horizontalSpeed)
                && horizontalSpeed > 0.2) {
            axis = new Vec3(
                    velocity.f_82479_ / horizontalSpeed,
                    0.0,
                    velocity.f_82481_ / horizontalSpeed);
        }

        ApproachPlan created = new ApproachPlan(
                axis.f_82479_,
                axis.f_82481_,
                preparedInbound ? MODE_INBOUND : MODE_REPOSITION);
        return saveApproachMode(aircraft, targetPoint, created, created.mode());
    }

    private static ApproachPlan saveApproachMode(
            FP1Entity aircraft,
            BlockPos targetPoint,
            ApproachPlan plan,
            int mode) {
        return saveApproachMode(aircraft, targetPoint, plan, mode, false);
    }

    /**
     * The mode is normalized to one of the two values. Unless a reset is requested, a stored plan
     * with the same target and mode and an axis within 1e-6 is left untouched, which keeps its
     * timers and best distance. Any other case replaces the whole compound with fresh timers set
     * to now and a best distance of -1.
     */
    private static ApproachPlan saveApproachMode(
            FP1Entity aircraft,
            BlockPos targetPoint,
            ApproachPlan plan,
            int mode,
            boolean resetProgress) {
        ApproachPlan savedPlan = new ApproachPlan(
                plan.axisX(),
                plan.axisZ(),
                mode == MODE_INBOUND ? MODE_INBOUND : MODE_REPOSITION);

        CompoundTag persistent = aircraft.getPersistentData();
        if (!resetProgress && persistent.m_128425_(APPROACH_PLAN_TAG, 10)) {
            CompoundTag existing = persistent.m_128469_(APPROACH_PLAN_TAG);
            boolean samePlan = existing.m_128425_(PLAN_TARGET, 4)
                    && existing.m_128454_(PLAN_TARGET) == targetPoint.m_121878_()
                    && existing.m_128451_(PLAN_MODE) == savedPlan.mode()
                    && Math.abs(existing.m_128459_(PLAN_AXIS_X)
                    - savedPlan.axisX()) <= 1.0e-6
                    && Math.abs(existing.m_128459_(PLAN_AXIS_Z)
                    - savedPlan.axisZ()) <= 1.0e-6;
            if (samePlan) {
                return savedPlan;
            }
        }

        long now = aircraft.m_9236_().m_46467_();
        CompoundTag saved = new CompoundTag();
        saved.m_128356_(PLAN_TARGET, targetPoint.m_121878_());
        saved.m_128347_(PLAN_AXIS_X, savedPlan.axisX());
        saved.m_128347_(PLAN_AXIS_Z, savedPlan.axisZ());
        saved.m_128405_(PLAN_MODE, savedPlan.mode());
        saved.m_128356_(PLAN_MODE_STARTED_TICK, now);
        saved.m_128356_(PLAN_LAST_PROGRESS_TICK, now);
        saved.m_128347_(PLAN_BEST_STAGE_DISTANCE, -1.0);
        persistent.m_128365_(APPROACH_PLAN_TAG, saved);
        return savedPlan;
    }

    /**
     * Missing entries are read as now and -1. A new best distance is stored when
     * meaningfulRepositionProgress accepts it, and the compound is always written back. Age and
     * stall time are floored at zero, so a stored tick later than now gives 0 rather than a
     * negative value.
     */
    private static RepositionProgress observeRepositionProgress(
            FP1Entity aircraft,
            double stageDistance) {
        CompoundTag saved = aircraft.getPersistentData().m_128469_(APPROACH_PLAN_TAG);
        long now = aircraft.m_9236_().m_46467_();
        // NBT type ids: 4 = long, 6 = double
        long started = saved.m_128425_(PLAN_MODE_STARTED_TICK, 4)
                ? saved.m_128454_(PLAN_MODE_STARTED_TICK) : now;
        long lastProgress = saved.m_128425_(PLAN_LAST_PROGRESS_TICK, 4)
                ? saved.m_128454_(PLAN_LAST_PROGRESS_TICK) : now;
        double best = saved.m_128425_(PLAN_BEST_STAGE_DISTANCE, 6)
                ? saved.m_128459_(PLAN_BEST_STAGE_DISTANCE) : -1.0;
        if (Geran2StrikeProfileMath.meaningfulRepositionProgress(best, stageDistance)) {
            best = stageDistance;
            lastProgress = now;
            saved.m_128347_(PLAN_BEST_STAGE_DISTANCE, best);
            saved.m_128356_(PLAN_LAST_PROGRESS_TICK, lastProgress);
        }
        if (!saved.m_128425_(PLAN_MODE_STARTED_TICK, 4)) {
            saved.m_128356_(PLAN_MODE_STARTED_TICK, started);
        }
        aircraft.getPersistentData().m_128365_(APPROACH_PLAN_TAG, saved);

        long age = Math.max(0L, now - started);
        long stalled = Math.max(0L, now - lastProgress);
        return new RepositionProgress(
                Geran2StrikeProfileMath.repositionRecoveryDue(age, stalled));
    }

    private static void clearApproachPlan(FP1Entity aircraft) {
        if (aircraft != null) {
            aircraft.getPersistentData().m_128473_(APPROACH_PLAN_TAG);
        }
    }

    /**
     * A plan stored for a different target counts as not repositioning.
     */
    private static boolean isRepositioning(FP1Entity aircraft, BlockPos targetPoint) {
        if (aircraft == null || targetPoint == null) {
            return false;
        }
        CompoundTag persistent = aircraft.getPersistentData();
        if (!persistent.m_128425_(APPROACH_PLAN_TAG, 10)) {
            return false;
        }
        CompoundTag saved = persistent.m_128469_(APPROACH_PLAN_TAG);
        return saved.m_128425_(PLAN_TARGET, 4)
                && saved.m_128454_(PLAN_TARGET) == targetPoint.m_121878_()
                && saved.m_128451_(PLAN_MODE) == MODE_REPOSITION;
    }

    /**
     * The raw attack angle measures only the descending part of the direction and is 0 when
     * climbing. For example, (0, -1, 1) gives 45 degrees. Yaw, pitch and roll then each move
     * toward their goal by at most 3.2, 4.2 and 3.0 degrees per tick, with roll easing to zero.
     */
    private static void orientWithinAttackEnvelope(FP1Entity aircraft, Vec3 direction) {
        double horizontal = horizontalLength(direction);
        double desiredHeading = Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
        double rawAttackAngle = Math.toDegrees(Math.atan2(
                Math.max(0.0, -direction.f_82480_),
                Math.max(1.0e-8, horizontal)));
        double desiredPitch = Geran2StrikeProfileMath.boundedTransitionPitch(rawAttackAngle);
        aircraft.m_146922_((float) FP1TerminalTransitionMath.approachWrappedDegrees(
                aircraft.m_146908_(), desiredHeading, TERMINAL_YAW_STEP_DEGREES));
        aircraft.m_146926_((float) FP1TerminalTransitionMath.approachDegrees(
                aircraft.m_146909_(), desiredPitch, TERMINAL_PITCH_STEP_DEGREES));
        aircraft.setRollDegrees((float) FP1TerminalTransitionMath.approachWrappedDegrees(
                aircraft.getRollDegrees(), 0.0, TERMINAL_ROLL_STEP_DEGREES));
    }

    /**
     * The fallbacks run in order: the horizontal offset from the target to the aircraft, then the
     * reverse of the horizontal velocity, then a vector built from the yaw. An aircraft 30 blocks
     * toward positive X from the target gives (1, 0, 0).
     */
    private static Vec3 outwardRadial(FP1Entity aircraft, Vec3 target) {
        Vec3 radial = new Vec3(
                aircraft.m_20185_() - target.f_82479_,
                0.0,
                aircraft.m_20189_() - target.f_82481_);
        if (radial.m_82556_() > 1.0e-8) {
            return radial.m_82541_();
        }

        Vec3 velocity = aircraft.m_20184_();
        radial = new Vec3(-velocity.f_82479_, 0.0, -velocity.f_82481_);
        if (radial.m_82556_() > 1.0e-8) {
            return radial.m_82541_();
        }

        double yaw = Math.toRadians(aircraft.m_146908_());
        return new Vec3(Math.sin(yaw), 0.0, -Math.cos(yaw));
    }

    /**
     * Heading is atan2(-dx, dz) in degrees: positive Z alone gives 0, and positive X alone gives
     * -90. A near-zero offset leaves the previous target heading unchanged.
     */
    private static void setHeadingToward(FP1Entity aircraft, double deltaX, double deltaZ) {
        if (deltaX * deltaX + deltaZ * deltaZ <= 1.0e-8) {
            return;
        }
        aircraft.setAutopilotTargetHeadingDegrees(
                (float) Math.toDegrees(Math.atan2(-deltaX, deltaZ)));
    }

    private static double horizontalLength(Vec3 vector) {
        return Math.sqrt(vector.f_82479_ * vector.f_82479_ + vector.f_82481_ * vector.f_82481_);
    }

    /**
     * Normalizes the velocity when it is finite and nonzero. Otherwise it falls back to a vector
     * built from the aircraft's bounded pitch and its yaw.
     */
    private static Vec3 finiteDirection(FP1Entity aircraft, Vec3 velocity) {
        if (velocity != null
                && Double.isFinite(velocity.f_82479_)
                && Double.isFinite(velocity.f_82480_)
                && Double.isFinite(velocity.f_82481_)
                && velocity.m_82556_() > 1.0e-8) {
            return velocity.m_82541_();
        }
        return Vec3.m_82498_(
                        (float) Geran2StrikeProfileMath.boundedTransitionPitch(
                                aircraft.m_146909_()),
                        aircraft.m_146908_())
                .m_82541_();
    }

    /**
     * Moves the current value toward the target by at most maximumDelta without overshooting, and
     * treats a non-finite current value as 0. With current 0.98, target 1 and delta 0.045 the
     * result is 1.0; with current 0.5 it is 0.545.
     */
    private static float approach(float current, float target, float maximumDelta) {
        if (!Float.isFinite(current)) {
            current = 0.0F;
        }
        if (current < target) {
            return Math.min(current + maximumDelta, target);
        }
        return Math.max(current - maximumDelta, target);
    }

    /**
     * Returns the center of the block: (10, 64, -3) becomes (10.5, 64.5, -2.5).
     */
    private static Vec3 targetCenter(BlockPos point) {
        return new Vec3(point.m_123341_() + 0.5, point.m_123342_() + 0.5, point.m_123343_() + 0.5);
    }
}
