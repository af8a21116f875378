/*
 * Steers an aircraft on a strike-point mission through its final leg, using a small approach state
 * machine whose state is kept in the entity's persistent data. Each call to updateTargets loads or
 * creates the plan for the current strike point, then picks a branch from the autopilot phase
 * (CLIMB or TERMINAL) or the plan mode (acquire, settle inbound, outbound go-around). Each branch
 * sets target altitude, heading, bank limit and turn severity on the aircraft. Mode changes go
 * through saveMode and savePlan, which stamp the tick a mode began so that watchdog timeouts can
 * force a go-around. The other public methods give terminal pitch and time to impact, or end the
 * mission and erase the plan.
 */
package net.vallavia.mhwarfare.modules.drones.uj25;

import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1AutopilotPhase;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1MissionMode;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1RouteData;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

public final class UJ25StrikePointAutopilot {
    /**
     * Key of the current plan in persistent data; the V2 and V3 keys are only ever removed, never
     * read.
     */
    private static final String PLAN_TAG = "MHUJ25StrikeApproachV4";
    private static final String LEGACY_V2_TAG = "MHUJ25StrikeApproachV2";
    private static final String LEGACY_V3_TAG = "MHUJ25StrikeApproachV3";
    private static final String PLAN_TARGET = "Target";
    private static final String PLAN_AXIS_X = "AxisX";
    private static final String PLAN_AXIS_Z = "AxisZ";
    private static final String PLAN_MODE = "Mode";
    private static final String PLAN_ENTRY_DISTANCE = "EntryDistance";
    private static final String PLAN_MODE_STARTED_TICK = "ModeStartedTick";
    private static final String PLAN_STABLE_TICKS = "StableTicks";
    private static final String PLAN_GO_AROUNDS = "GoArounds";

    /** Turn toward the target until the inbound heading is captured. */
    private static final int MODE_ACQUIRE = 0;
    /** Settle on the inbound corridor before TERMINAL can be entered. */
    private static final int MODE_SETTLE_INBOUND = 1;
    /** Flight-path turn to the outside and large go-around standoff after a passed/crowded target. */
    private static final int MODE_OUTBOUND = 2;

    /** Extra altitude above the approach altitude while maneuvering. */
    private static final double MANEUVER_ALTITUDE_BONUS_BLOCKS = 110.0;
    /** About 12.8 degrees between the flight path and the target bearing. */
    private static final double TURN_CAPTURE_COSINE = 0.975D;
    /**
     * Together with TURN_CAPTURE_COSINE, the extra distance and the roll limit, all four must hold
     * in the same tick for acquire to capture.
     */
    private static final double TURN_CAPTURE_HEADING_ERROR_DEGREES = 14.0D;
    private static final double TURN_CAPTURE_ROLL_DEGREES = 30.0D;
    /** Turn capture only counts this far beyond the entry distance. */
    private static final double TURN_CAPTURE_EXTRA_DISTANCE_BLOCKS = 500.0D;
    /** Closer than the entry distance plus this while acquiring forces a go-around. */
    private static final double DIRTY_APPROACH_EXTRA_DISTANCE_BLOCKS = 350.0D;
    /**
     * The outbound leg must reach this horizontal distance while flying away from the target
     * before a new acquire starts.
     */
    private static final double OUTBOUND_RESET_DISTANCE_BLOCKS = 2200.0D;
    /**
     * A cosine of 0.92 allows roughly 23 degrees between flight path and the outbound direction.
     */
    private static final double OUTBOUND_ALIGNMENT_COSINE = 0.92D;
    /**
     * Consecutive wings-level ticks needed before TERMINAL may begin.
     */
    private static final int REQUIRED_SETTLED_TICKS = 3;
    /**
     * 1000 ticks, which is 50 seconds at the usual 20 ticks per second; the outbound watchdog is
     * 1600 ticks.
     */
    private static final long ACQUIRE_WATCHDOG_TICKS = 20L * 50L;
    private static final long SETTLE_WATCHDOG_TICKS = 20L * 50L;
    private static final long OUTBOUND_WATCHDOG_TICKS = 20L * 80L;

    /**
     * Static helpers only; never instantiated.
     */
    private UJ25StrikePointAutopilot() {
    }

    /**
     * Returns false when there is no final strike target or no strike point, leaving guidance to
     * the caller; otherwise sets all autopilot targets for this tick and returns true. CLIMB and
     * TERMINAL phases are handled before the stored plan mode is consulted.
     */
    public static boolean updateTargets(UJ25Entity aircraft) {
        if (!hasFinalStrikeTarget(aircraft)) {
            // Dropping the plan here means a later final leg always begins from a fresh plan
            // rather than stale mode or watchdog state.
            if (!hasStrikeMissionTarget(aircraft) || FP1RouteData.getActivePoint(aircraft) != null) {
                clearPlan(aircraft);
            }
            return false;
        }

        BlockPos strikePoint = FP1RouteData.getStrikePoint(aircraft);
        if (strikePoint == null) {
            return false;
        }

        Vec3 target = targetCenter(strikePoint);
        Vec3 relative = target.m_82546_(aircraft.m_20182_());
        // Horizontal range ignores height; actualDrop is positive while the aircraft is above the
        // target centre.
        double horizontalDistance = Math.hypot(relative.f_82479_, relative.f_82481_);
        double actualDrop = aircraft.m_20186_() - target.f_82480_;
        double pathDistance = relative.m_82553_();
        // Impact altitude comes from the profile math, bounded four blocks above the world's
        // lowest build height and eight below its highest.
        double impactAltitude = UJ25StrikeProfileMath.approachAltitude(
                target.f_82480_,
                aircraft.m_9236_().m_141937_() + 4.0D,
                aircraft.m_9236_().m_151558_() - 8.0D);
        // Maneuvering height is 110 blocks above impact altitude within tighter bounds; for
        // example an impact altitude of 250 with a top bound of 308 gives 360, clamped to 308.
        double maneuverAltitude = clamp(
                impactAltitude + MANEUVER_ALTITUDE_BONUS_BLOCKS,
                aircraft.m_9236_().m_141937_() + 8.0D,
                aircraft.m_9236_().m_151558_() - 12.0D);
        // Height the descent must lose, floored at zero when impact altitude is below the target.
        double plannedDescendingDrop = Math.max(0.0D, impactAltitude - target.f_82480_);

        if (aircraft.getAutopilotPhase() == FP1AutopilotPhase.CLIMB) {
            // During CLIMB the target altitude is only raised, never lowered, while the nose is
            // pointed at the target.
            aircraft.setAutopilotTargetAltitude((float) Math.max(aircraft.getAutopilotTargetAltitude(), maneuverAltitude));
            setHeadingToward(aircraft, relative.f_82479_, relative.f_82481_);
            aircraft.setUJ25GuidanceBankLimitDegrees(72.0D);
            aircraft.setUJ25AnticipatedTurnSeverity(1.0D);
            return true;
        }

        if (aircraft.getAutopilotPhase() == FP1AutopilotPhase.TERMINAL) {
            aircraft.setUJ25GuidanceBankLimitDegrees(14.0D);
            aircraft.setUJ25AnticipatedTurnSeverity(0.0D);
            // A passed target in TERMINAL starts a go-around: the plan switches to OUTBOUND with
            // its watchdog reset, the phase falls back to APPROACH and the heading is reversed.
            if (UJ25StrikeProfileMath.terminalTargetPassed(
                    aircraft.m_20184_().f_82479_, aircraft.m_20184_().f_82481_,
                    relative.f_82479_, relative.f_82481_)) {
                ApproachPlan plan = plan(aircraft, strikePoint, plannedDescendingDrop);
                saveMode(aircraft, strikePoint, plan, MODE_OUTBOUND, plannedDescendingDrop, true);
                aircraft.setAutopilotTargetAltitude((float) maneuverAltitude);
                aircraft.setAutopilotPhase(FP1AutopilotPhase.APPROACH);
                setHeadingToward(aircraft, -relative.f_82479_, -relative.f_82481_);
            } else {
                // Otherwise the dive aims at the target centre height with a tight 14 degree bank
                // limit.
                aircraft.setAutopilotTargetAltitude((float) target.f_82480_);
                setHeadingToward(aircraft, relative.f_82479_, relative.f_82481_);
            }
            return true;
        }

        ApproachPlan plan = plan(aircraft, strikePoint, plannedDescendingDrop);
        // Age of the current mode, measured from the stamp written by savePlan.
        long modeAgeTicks = modeAgeTicks(aircraft);
        if (plan.mode() == MODE_OUTBOUND) {
            aircraft.setAutopilotPhase(FP1AutopilotPhase.APPROACH);
            aircraft.setAutopilotTargetAltitude((float) maneuverAltitude);
            aircraft.setUJ25GuidanceBankLimitDegrees(64.0D);
            aircraft.setUJ25AnticipatedTurnSeverity(1.0D);
            // Negating the target vector points the aircraft straight away from the strike point.
            setHeadingToward(aircraft, -relative.f_82479_, -relative.f_82481_);
            double outboundAlignment = alignmentCosine(
                    aircraft.m_20184_().f_82479_, aircraft.m_20184_().f_82481_,
                    -relative.f_82479_, -relative.f_82481_);
            // Re-acquire once far and flying away, or after the 1600-tick watchdog as long as at
            // least 1584 blocks out.
            if ((horizontalDistance >= OUTBOUND_RESET_DISTANCE_BLOCKS
                    && outboundAlignment >= OUTBOUND_ALIGNMENT_COSINE)
                    || (modeAgeTicks >= OUTBOUND_WATCHDOG_TICKS
                    && horizontalDistance >= 1584.0D)) {
                // Axis and entry distance carry over and the stable-tick count restarts at zero.
                saveMode(aircraft, strikePoint, plan, MODE_ACQUIRE, plannedDescendingDrop, true);
            }
            return true;
        }

        if (plan.mode() == MODE_ACQUIRE) {
            aircraft.setAutopilotPhase(FP1AutopilotPhase.APPROACH);
            aircraft.setAutopilotTargetAltitude((float) maneuverAltitude);
            aircraft.setUJ25GuidanceBankLimitDegrees(72.0D);
            aircraft.setUJ25AnticipatedTurnSeverity(1.0D);
            setHeadingToward(aircraft, relative.f_82479_, relative.f_82481_);
            double flightPathAlignment = alignmentCosine(
                    aircraft.m_20184_().f_82479_, aircraft.m_20184_().f_82481_,
                    relative.f_82479_, relative.f_82481_);
            // Wrapping makes the error the short way round; a target heading of 170 against a yaw
            // of -175 gives 345, wrapped to -15, so 15 degrees.
            double headingError = Math.abs(wrapDegrees(headingDegrees(relative.f_82479_, relative.f_82481_)
                    - aircraft.m_146908_()));
            double rollDegrees = Math.abs(aircraft.getRollDegrees());
            // Capture needs room to settle; with an entry distance of 900 the aircraft must be at
            // least 1400 blocks out horizontally.
            boolean turnCaptured = horizontalDistance >= plan.entryDistance() + TURN_CAPTURE_EXTRA_DISTANCE_BLOCKS
                    && flightPathAlignment >= TURN_CAPTURE_COSINE
                    && headingError <= TURN_CAPTURE_HEADING_ERROR_DEGREES
                    && rollDegrees <= TURN_CAPTURE_ROLL_DEGREES;
            if (turnCaptured) {
                // The new corridor axis points from the target out to the aircraft, so the inbound
                // corridor follows the line just captured; entry distance is recomputed from
                // current speed and go-arounds are kept.
                Vec3 axis = outwardRadial(aircraft, target);
                savePlan(aircraft, strikePoint, new ApproachPlan(
                        axis.f_82479_, axis.f_82481_, MODE_SETTLE_INBOUND,
                        UJ25StrikeProfileMath.anticipatedEntryHorizontalDistance(plannedDescendingDrop, aircraft.m_20184_().m_82553_()),
                        0, plan.goArounds()), true);
                return true;
            }
            // Coming too close before capture (under 1250 blocks for an entry distance of 900) or
            // timing out counts as a go-around.
            if (horizontalDistance < plan.entryDistance() + DIRTY_APPROACH_EXTRA_DISTANCE_BLOCKS
                    || modeAgeTicks >= ACQUIRE_WATCHDOG_TICKS) {
                saveMode(aircraft, strikePoint, plan, MODE_OUTBOUND, plannedDescendingDrop, true);
            }
            return true;
        }

        // SETTLE_INBOUND: corridor guidance yields an aim point along the stored axis that the
        // heading is steered toward.
        UJ25StrikeCorridorMath.Guidance guidance = UJ25StrikeCorridorMath.guide(
                aircraft.m_20185_(), aircraft.m_20189_(),
                aircraft.m_20184_().f_82479_, aircraft.m_20184_().f_82481_,
                target.f_82479_, target.f_82481_,
                plan.axisX(), plan.axisZ(), plan.entryDistance(), aircraft.m_20184_().m_82553_(), true);
        aircraft.setAutopilotPhase(FP1AutopilotPhase.APPROACH);
        aircraft.setAutopilotTargetAltitude((float) impactAltitude);
        aircraft.setUJ25GuidanceBankLimitDegrees(22.0D);
        aircraft.setUJ25AnticipatedTurnSeverity(0.1D);
        setHeadingToward(aircraft, guidance.aimX() - aircraft.m_20185_(), guidance.aimZ() - aircraft.m_20189_());

        // The capture check is given the height above impact altitude and the signed roll.
        boolean wingsLevel = UJ25StrikeCorridorMath.terminalCaptureAllowed(
                guidance, aircraft.m_20186_() - impactAltitude, aircraft.getRollDegrees());
        // Counts consecutive passing ticks; a single failing tick resets it to zero.
        int stableTicks = wingsLevel ? plan.stableTicks() + 1 : 0;
        // Written back only when changed and without resetting the mode watchdog, so settling
        // cannot postpone its own timeout.
        plan = saveStableTicks(aircraft, strikePoint, plan, stableTicks);
        // TERMINAL requires the settled count, being inside the entry distance and the profile
        // math agreeing that the current geometry suits terminal entry.
        if (stableTicks >= REQUIRED_SETTLED_TICKS
                && horizontalDistance <= plan.entryDistance()
                && UJ25StrikeProfileMath.anticipatedTerminalEntry(
                horizontalDistance, pathDistance, actualDrop, plan.entryDistance())) {
            aircraft.setUJ25GuidanceBankLimitDegrees(14.0D);
            aircraft.setUJ25AnticipatedTurnSeverity(0.0D);
            aircraft.setAutopilotTargetAltitude((float) target.f_82480_);
            aircraft.setAutopilotPhase(FP1AutopilotPhase.TERMINAL);
            setHeadingToward(aircraft, relative.f_82479_, relative.f_82481_);
            return true;
        }

        // With an entry distance of 900 this is 820; short entries are floored at 180 blocks.
        double lateDirtyThreshold = Math.max(180.0D, plan.entryDistance() - 80.0D);
        // Aborts to OUTBOUND when not level late in the approach, when the target is already
        // passed, or when the settle watchdog expires.
        if ((horizontalDistance < lateDirtyThreshold && !wingsLevel)
                || UJ25StrikeProfileMath.terminalTargetPassed(
                aircraft.m_20184_().f_82479_, aircraft.m_20184_().f_82481_,
                relative.f_82479_, relative.f_82481_)
                || modeAgeTicks >= SETTLE_WATCHDOG_TICKS) {
            saveMode(aircraft, strikePoint, plan, MODE_OUTBOUND, plannedDescendingDrop, true);
        }
        return true;
    }

    /**
     * Falls back to 52.5 degrees without an aircraft or strike point; otherwise the attack angle
     * uses the drop to a target below (zero if above) and the horizontal range, then is adjusted
     * for current speed.
     */
    public static double terminalPitchDegrees(UJ25Entity aircraft) {
        BlockPos strikePoint = aircraft == null ? null : FP1RouteData.getStrikePoint(aircraft);
        if (strikePoint == null) {
            return 52.5D;
        }

        Vec3 target = targetCenter(strikePoint);
        Vec3 relative = target.m_82546_(aircraft.m_20182_());
        return UJ25StrikeProfileMath.terminalPitchDegrees(
                UJ25StrikeProfileMath.attackAngleDegrees(
                        Math.max(0.0D, -relative.f_82480_),
                        Math.hypot(relative.f_82479_, relative.f_82481_)),
                aircraft.m_20184_().m_82553_());
    }

    /**
     * Infinite when there is no final strike target; otherwise uses straight-line distance to the
     * target centre and current speed.
     */
    public static double estimatedSecondsToImpact(UJ25Entity aircraft) {
        if (!hasFinalStrikeTarget(aircraft)) {
            return Double.POSITIVE_INFINITY;
        }
        BlockPos strikePoint = FP1RouteData.getStrikePoint(aircraft);
        if (strikePoint == null) {
            return Double.POSITIVE_INFINITY;
        }
        return UJ25StrikeProfileMath.estimatedSecondsToImpact(
                aircraft.m_20182_().m_82554_(targetCenter(strikePoint)),
                aircraft.m_20184_().m_82553_());
    }

    /**
     * Disables the route before erasing the plan; a null aircraft is ignored.
     */
    public static void finishMission(UJ25Entity aircraft) {
        if (aircraft == null) {
            return;
        }

        FP1RouteData.setEnabled(aircraft, false);
        clearPlan(aircraft);
    }

    /**
     * A stored plan is reused only when its target matches this strike point's packed position and
     * its entry distance is finite and positive; the axis is renormalized, a degenerate axis
     * becomes +Z, counters are floored at zero and unknown modes read as acquire.
     */
    private static ApproachPlan plan(UJ25Entity aircraft, BlockPos strikePoint, double plannedDescendingDrop) {
        CompoundTag data = aircraft.getPersistentData();
        if (data.m_128425_(PLAN_TAG, 10)) {
            CompoundTag tag = data.m_128469_(PLAN_TAG);
            if (tag.m_128454_(PLAN_TARGET) == strikePoint.m_121878_()) {
                double axisX = tag.m_128459_(PLAN_AXIS_X);
                double axisZ = tag.m_128459_(PLAN_AXIS_Z);
                double axisLength = Math.hypot(axisX, axisZ);
                double entryDistance = tag.m_128459_(PLAN_ENTRY_DISTANCE);
                int mode = clampMode(tag.m_128451_(PLAN_MODE));
                if (Double.isFinite(entryDistance) && entryDistance > 0.0D) {
                    if (Double.isFinite(axisLength) && axisLength > 1.0E-8D) {
                        axisX /= axisLength;
                        axisZ /= axisLength;
                    } else {
                        axisX = 0.0D;
                        axisZ = 1.0D;
                    }
                    return new ApproachPlan(axisX, axisZ, mode, entryDistance,
                            Math.max(0, tag.m_128451_(PLAN_STABLE_TICKS)),
                            Math.max(0, tag.m_128451_(PLAN_GO_AROUNDS)));
                }
            }
        }

        // No usable plan for this target: drop older approach plans and start a fresh one.
        clearLegacyPlans(aircraft);
        // A fresh plan starts in acquire with zero counters, an axis from the current position and
        // an entry distance from current speed, and its watchdog begins now.
        Vec3 axis = outwardRadial(aircraft, targetCenter(strikePoint));
        ApproachPlan plan = new ApproachPlan(axis.f_82479_, axis.f_82481_,
                MODE_ACQUIRE, UJ25StrikeProfileMath.anticipatedEntryHorizontalDistance(
                plannedDescendingDrop, aircraft.m_20184_().m_82553_()), 0, 0);
        return savePlan(aircraft, strikePoint, plan, true);
    }

    private static ApproachPlan saveMode(UJ25Entity aircraft, BlockPos strikePoint, ApproachPlan plan, int mode,
                                         double plannedDescendingDrop, boolean resetWatchdog) {
        // The go-around count rises only on a change into OUTBOUND from another mode, so repeated
        // OUTBOUND saves do not inflate it.
        int goArounds = plan.goArounds() + (mode == MODE_OUTBOUND && plan.mode() != MODE_OUTBOUND ? 1 : 0);
        // Entry distance is recomputed from speed only when entering SETTLE_INBOUND; other modes
        // keep the stored value.
        double entryDistance = mode == MODE_SETTLE_INBOUND
                ? UJ25StrikeProfileMath.anticipatedEntryHorizontalDistance(plannedDescendingDrop, aircraft.m_20184_().m_82553_())
                : plan.entryDistance();
        return savePlan(aircraft, strikePoint, new ApproachPlan(
                plan.axisX(), plan.axisZ(), mode, entryDistance, 0, goArounds), resetWatchdog);
    }

    /**
     * Skips the write when the count is unchanged, avoiding a tag rewrite every stable tick.
     */
    private static ApproachPlan saveStableTicks(UJ25Entity aircraft, BlockPos strikePoint, ApproachPlan plan,
                                                int requestedStableTicks) {
        if (requestedStableTicks == plan.stableTicks()) {
            return plan;
        }
        return savePlan(aircraft, strikePoint, new ApproachPlan(
                plan.axisX(), plan.axisZ(), plan.mode(), plan.entryDistance(),
                Math.max(0, requestedStableTicks), plan.goArounds()), false);
    }

    /**
     * Normalizes the axis (near-zero becomes +Z), floors entry distance at 1 block and counters at
     * zero, then replaces the whole stored tag and returns the normalized plan.
     */
    private static ApproachPlan savePlan(UJ25Entity aircraft, BlockPos strikePoint, ApproachPlan requestedPlan,
                                         boolean resetWatchdog) {
        double axisLength = Math.hypot(requestedPlan.axisX(), requestedPlan.axisZ());
        double axisX = axisLength > 1.0E-8D ? requestedPlan.axisX() / axisLength : 0.0D;
        double axisZ = axisLength > 1.0E-8D ? requestedPlan.axisZ() / axisLength : 1.0D;
        ApproachPlan plan = new ApproachPlan(axisX, axisZ, clampMode(requestedPlan.mode()),
                Math.max(1.0D, requestedPlan.entryDistance()),
                Math.max(0, requestedPlan.stableTicks()), Math.max(0, requestedPlan.goArounds()));
        long now = aircraft.m_9236_().m_46467_();
        CompoundTag existing = aircraft.getPersistentData().m_128425_(PLAN_TAG, 10)
                ? aircraft.getPersistentData().m_128469_(PLAN_TAG) : new CompoundTag();
        CompoundTag tag = new CompoundTag();
        tag.m_128356_(PLAN_TARGET, strikePoint.m_121878_());
        tag.m_128347_(PLAN_AXIS_X, plan.axisX());
        tag.m_128347_(PLAN_AXIS_Z, plan.axisZ());
        tag.m_128405_(PLAN_MODE, plan.mode());
        tag.m_128347_(PLAN_ENTRY_DISTANCE, plan.entryDistance());
        tag.m_128405_(PLAN_STABLE_TICKS, plan.stableTicks());
        tag.m_128405_(PLAN_GO_AROUNDS, plan.goArounds());
        // The start tick is kept only when no reset is asked and both target and mode are
        // unchanged; any change restarts the watchdog.
        if (resetWatchdog || existing.m_128454_(PLAN_TARGET) != strikePoint.m_121878_()
                || existing.m_128451_(PLAN_MODE) != plan.mode()) {
            tag.m_128356_(PLAN_MODE_STARTED_TICK, now);
        } else {
            tag.m_128356_(PLAN_MODE_STARTED_TICK, existing.m_128454_(PLAN_MODE_STARTED_TICK));
        }
        aircraft.getPersistentData().m_128365_(PLAN_TAG, tag);
        return plan;
    }

    /**
     * Zero when no plan is stored; clamped so a game time behind the stored start never yields a
     * negative age.
     */
    private static long modeAgeTicks(UJ25Entity aircraft) {
        CompoundTag data = aircraft.getPersistentData();
        if (!data.m_128425_(PLAN_TAG, 10)) {
            return 0L;
        }
        long started = data.m_128469_(PLAN_TAG).m_128454_(PLAN_MODE_STARTED_TICK);
        return Math.max(0L, aircraft.m_9236_().m_46467_() - started);
    }

    /**
     * Horizontal unit vector from target to aircraft; when directly overhead it uses horizontal
     * velocity, and when that is also near zero it returns +Z.
     */
    private static Vec3 outwardRadial(UJ25Entity aircraft, Vec3 target) {
        Vec3 radial = new Vec3(aircraft.m_20185_() - target.f_82479_, 0.0D, aircraft.m_20189_() - target.f_82481_);
        if (radial.m_82556_() <= 1.0E-8D) {
            Vec3 velocity = aircraft.m_20184_();
            radial = new Vec3(velocity.f_82479_, 0.0D, velocity.f_82481_);
        }
        if (radial.m_82556_() <= 1.0E-8D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return radial.m_82541_();
    }

    /**
     * Returns -1 for a near-zero vector, so alignment checks fail while the aircraft has no
     * horizontal motion; the clamp absorbs rounding just outside [-1, 1].
     */
    private static double alignmentCosine(double velocityX, double velocityZ, double axisX, double axisZ) {
        double velocityLength = Math.hypot(velocityX, velocityZ);
        double axisLength = Math.hypot(axisX, axisZ);
        if (velocityLength <= 1.0E-8D || axisLength <= 1.0E-8D) {
            return -1.0D;
        }
        return clamp((velocityX * axisX + velocityZ * axisZ) / (velocityLength * axisLength), -1.0D, 1.0D);
    }

    /**
     * A near-zero offset leaves the previous target heading in place instead of feeding atan2 a
     * meaningless direction.
     */
    private static void setHeadingToward(UJ25Entity aircraft, double deltaX, double deltaZ) {
        if ((deltaX * deltaX) + (deltaZ * deltaZ) <= 1.0E-8D) {
            return;
        }
        aircraft.setAutopilotTargetHeadingDegrees((float) headingDegrees(deltaX, deltaZ));
    }

    /**
     * Moving toward +Z gives 0 degrees and toward -X gives 90; for example deltaX -1 and deltaZ 0
     * give atan2(1, 0), which is 90.
     */
    private static double headingDegrees(double deltaX, double deltaZ) {
        return Math.toDegrees(Math.atan2(-deltaX, deltaZ));
    }

    /**
     * Maps into [-180, 180); Java's remainder keeps the sign, so -350 stays -350 and then becomes
     * 10, while 190 becomes -170. Non-finite input becomes 0.
     */
    private static double wrapDegrees(double degrees) {
        double wrapped = Double.isFinite(degrees) ? degrees % 360.0D : 0.0D;
        if (wrapped >= 180.0D) {
            wrapped -= 360.0D;
        }
        if (wrapped < -180.0D) {
            wrapped += 360.0D;
        }
        return wrapped;
    }

    /**
     * Any value other than the two known non-acquire modes reads as MODE_ACQUIRE.
     */
    private static int clampMode(int mode) {
        return mode == MODE_SETTLE_INBOUND || mode == MODE_OUTBOUND ? mode : MODE_ACQUIRE;
    }

    /**
     * The final leg is a strike mission with no remaining route point.
     */
    private static boolean hasFinalStrikeTarget(UJ25Entity aircraft) {
        return hasStrikeMissionTarget(aircraft) && FP1RouteData.getActivePoint(aircraft) == null;
    }

    private static boolean hasStrikeMissionTarget(UJ25Entity aircraft) {
        return aircraft != null
                && FP1RouteData.getMissionMode(aircraft) == FP1MissionMode.STRIKE_POINT
                && FP1RouteData.isEnabled(aircraft)
                && FP1RouteData.getStrikePoint(aircraft) != null;
    }

    private static void clearPlan(UJ25Entity aircraft) {
        if (aircraft == null) {
            return;
        }
        // Removes the current plan and both older plan keys.
        aircraft.getPersistentData().m_128473_(PLAN_TAG);
        clearLegacyPlans(aircraft);
    }

    private static void clearLegacyPlans(UJ25Entity aircraft) {
        aircraft.getPersistentData().m_128473_(LEGACY_V2_TAG);
        aircraft.getPersistentData().m_128473_(LEGACY_V3_TAG);
    }

    private static Vec3 targetCenter(BlockPos pos) {
        // Centre of the block, so distances and altitudes aim at its middle.
        return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
    }

    private static double clamp(double value, double min, double max) {
        // Non-finite input, including NaN and either infinity, returns the lower bound.
        if (!Double.isFinite(value)) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Axis is a horizontal unit vector pointing outward from the target; entry distance is a
     * horizontal range in blocks; stableTicks counts consecutive level ticks and goArounds counts
     * entries into OUTBOUND.
     */
    private record ApproachPlan(double axisX, double axisZ, int mode, double entryDistance,
                                int stableTicks, int goArounds) {
    }
}
