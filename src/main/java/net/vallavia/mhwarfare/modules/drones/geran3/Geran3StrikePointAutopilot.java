/*
 * Flies a strike-point drone through a small state machine that is saved with the drone: acquire
 * the target, settle onto an inbound corridor, or fly outbound to go around and try again. Each
 * updateTargets call reads or builds an ApproachPlan stored under one tag in the drone's
 * persistent data. It then sets the autopilot phase, target altitude and heading for the current
 * mode, and may save a new mode. savePlan is the only writer of that tag and records the tick a
 * mode began; modeAgeTicks reads that tick for the per-mode watchdogs. shouldCommandFullPower
 * reads the same saved mode without changing it.
 */
package net.vallavia.mhwarfare.modules.drones.geran3;

import net.vallavia.mhwarfare.modules.drones.entity.Geran3Entity;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1AutopilotPhase;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1MissionMode;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1RouteData;
import net.vallavia.mhwarfare.modules.drones.geran2.Geran2StrikePointAutopilot;
import net.vallavia.mhwarfare.modules.drones.geran2.Geran2StrikeProfileMath;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

public final class Geran3StrikePointAutopilot {
    /**
     * Key of the compound tag holding the whole plan; the keys below name its entries.
     */
    private static final String PLAN_TAG = "MHGeran3StrikeApproachV1";
    /**
     * This tag is removed whenever a plan is built, saved or cleared, so only PLAN_TAG ever
     * carries plan state.
     */
    private static final String LEGACY_GERAN2_PLAN_TAG = "MHGeran2StrikeApproachV2";
    private static final String PLAN_TARGET = "Target";
    private static final String PLAN_AXIS_X = "AxisX";
    private static final String PLAN_AXIS_Z = "AxisZ";
    private static final String PLAN_MODE = "Mode";
    private static final String PLAN_ENTRY_DISTANCE = "EntryDistance";
    private static final String PLAN_MODE_STARTED_TICK = "ModeStartedTick";
    private static final String PLAN_STABLE_TICKS = "StableTicks";
    private static final String PLAN_GO_AROUNDS = "GoArounds";

    /**
     * Mode values as stored in the tag; clampMode turns any other stored value into MODE_ACQUIRE.
     */
    private static final int MODE_ACQUIRE = 0;
    private static final int MODE_SETTLE_INBOUND = 1;
    private static final int MODE_OUTBOUND = 2;
    /**
     * Watchdog limits in ticks, compared with modeAgeTicks: 1,000 for acquire and settle, 1,600
     * for outbound.
     */
    private static final long ACQUIRE_WATCHDOG_TICKS = 1_000L;
    private static final long SETTLE_WATCHDOG_TICKS = 1_000L;
    private static final long OUTBOUND_WATCHDOG_TICKS = 1_600L;

    private Geran3StrikePointAutopilot() {
    }

    /**
     * Returns true when it has set the autopilot for the strike point, and false when the caller
     * must steer some other way. It must run each update, because modes advance only through these
     * calls.
     */
    public static boolean updateTargets(Geran3Entity drone) {
        if (!hasFinalStrikeTarget(drone)) {
            // This test holds whenever the branch is entered, so the saved plan is always dropped
            // here and a later final leg starts from a fresh plan.
            if (!hasStrikeMissionTarget(drone) || FP1RouteData.getActivePoint(drone) != null) {
                clearPlan(drone);
            }
            return false;
        }

        BlockPos strikePoint = FP1RouteData.getStrikePoint(drone);
        if (strikePoint == null) {
            return false;
        }
        Vec3 target = targetCenter(strikePoint);
        Vec3 toTarget = target.m_82546_(drone.m_20182_());
        double distance = Math.hypot(toTarget.f_82479_, toTarget.f_82481_);
        double targetDrop = drone.m_20186_() - target.f_82480_;
        double slantDistance = toTarget.m_82553_();
        // Bounds passed to approachAltitude, set 4 above and 8 below the two level values.
        double entryFloor = drone.m_9236_().m_141937_() + 4.0D;
        double entryCeiling = drone.m_9236_().m_151558_() - 8.0D;
        double profileAltitude = Geran2StrikeProfileMath.approachAltitude(
                target.f_82480_,
                entryFloor,
                entryCeiling
        );
        // Clamped at zero, so a profile altitude below the target never feeds a negative drop into
        // the gate distance.
        double profileDrop = Math.max(0.0D, profileAltitude - target.f_82480_);
        double entryDistance = Geran3StrikeCorridorMath.entryDistanceBlocks(
                Geran2StrikeProfileMath.preferredGateHorizontalDistance(profileDrop)
        );

        // During climb the altitude target is only raised, never lowered, and the heading points
        // at the target; the plan is neither read nor saved.
        if (drone.getAutopilotPhase() == FP1AutopilotPhase.CLIMB) {
            drone.setAutopilotTargetAltitude((float) Math.max(
                    drone.getAutopilotTargetAltitude(),
                    profileAltitude
            ));
            setHeadingToward(drone, toTarget.f_82479_, toTarget.f_82481_);
            return true;
        }
        // Once terminal, nothing is changed on later calls, so the dive settings made below stay
        // in force.
        if (drone.getAutopilotPhase() == FP1AutopilotPhase.TERMINAL) {
            return true;
        }

        // plan() returns the saved plan for this strike point, or builds and saves a new one with
        // a reset watchdog. In that case modeAge below reads 0.
        ApproachPlan plan = plan(drone, strikePoint, target, entryDistance, profileAltitude);
        long modeAge = modeAgeTicks(drone);
        Vec3 velocity = drone.m_20184_();
        // Tells how well the velocity points at the target; it feeds acquire capture and the
        // late-pass check.
        double closingCos = Geran3StrikeCorridorMath.alignmentCosine(
                velocity.f_82479_,
                velocity.f_82481_,
                toTarget.f_82479_,
                toTarget.f_82481_
        );

        // Outbound flies straight away from the target at profile altitude. It returns to acquire
        // once it is past the reset distance and pointing away with a cosine of at least 0.92, or
        // once the watchdog has expired and 72% of that distance is covered. For example, with a
        // reset distance of 100 blocks, 72 blocks is enough after 1,600 ticks.
        if (plan.mode() == MODE_OUTBOUND) {
            drone.setAutopilotPhase(FP1AutopilotPhase.CRUISE);
            drone.setAutopilotTargetAltitude((float) profileAltitude);
            setHeadingToward(drone, -toTarget.f_82479_, -toTarget.f_82481_);
            double outboundCos = Geran3StrikeCorridorMath.alignmentCosine(
                    velocity.f_82479_,
                    velocity.f_82481_,
                    -toTarget.f_82479_,
                    -toTarget.f_82481_
            );
            double resetDistance = Geran3StrikeCorridorMath.outboundResetDistanceBlocks(velocity.m_82553_());
            if ((distance >= resetDistance && outboundCos >= 0.92D)
                    || (modeAge >= OUTBOUND_WATCHDOG_TICKS
                    && distance >= resetDistance * 0.72D)) {
                // goArounds stays the same here, since saveMode counts only entries into outbound.
                saveMode(drone, strikePoint, plan, MODE_ACQUIRE, true);
            }
            return true;
        }

        // Acquire steers straight at the target and waits for capture.
        if (plan.mode() == MODE_ACQUIRE) {
            drone.setAutopilotPhase(FP1AutopilotPhase.CRUISE);
            drone.setAutopilotTargetAltitude((float) profileAltitude);
            setHeadingToward(drone, toTarget.f_82479_, toTarget.f_82481_);
            double targetHeading = Geran3StrikeCorridorMath.headingDegrees(toTarget.f_82479_, toTarget.f_82481_);
            double headingError = Math.abs(Geran3StrikeCorridorMath.wrapDegrees(
                    targetHeading - drone.m_146908_()
            ));
            if (Geran3StrikeCorridorMath.acquireCaptureAllowed(
                    distance,
                    plan.entryDistance(),
                    closingCos,
                    headingError,
                    drone.getRollDegrees()
            )) {
                // On capture, the current outward radial from the target to the drone becomes the
                // corridor axis. The plan enters settle with stableTicks at zero and takes the
                // entry distance computed on this call, not the saved one.
                Vec3 outbound = outwardRadial(drone, target);
                savePlan(
                        drone,
                        strikePoint,
                        new ApproachPlan(
                                outbound.f_82479_,
                                outbound.f_82481_,
                                MODE_SETTLE_INBOUND,
                                entryDistance,
                                0,
                                plan.goArounds()
                        ),
                        true
                );
                return true;
            }
            // Being too close to capture, or stuck for 1,000 ticks, sends the drone outbound, and
            // saveMode counts one more go-around.
            if (Geran3StrikeCorridorMath.acquireTooClose(distance, plan.entryDistance())
                    || modeAge >= ACQUIRE_WATCHDOG_TICKS) {
                saveMode(drone, strikePoint, plan, MODE_OUTBOUND, true);
            }
            return true;
        }

        // Settle mode: the guidance finds an aim point from position, velocity, target and the
        // saved unit axis, and the heading is set toward that point.
        Geran3StrikeCorridorMath.Guidance guidance = Geran3StrikeCorridorMath.guide(
                drone.m_20185_(),
                drone.m_20189_(),
                velocity.f_82479_,
                velocity.f_82481_,
                target.f_82479_,
                target.f_82481_,
                plan.axisX(),
                plan.axisZ(),
                velocity.m_82553_()
        );
        drone.setAutopilotPhase(FP1AutopilotPhase.APPROACH);
        drone.setAutopilotTargetAltitude((float) profileAltitude);
        setHeadingToward(
                drone,
                guidance.aimX() - drone.m_20185_(),
                guidance.aimZ() - drone.m_20189_()
        );

        boolean stable = Geran3StrikeCorridorMath.terminalCorridorClean(
                guidance,
                drone.m_20186_() - profileAltitude,
                drone.getRollDegrees()
        );
        // Counts consecutive clean ticks, and any unclean tick zeroes the count. saveStableTicks
        // writes the value without restarting the watchdog.
        int stableTicks = stable ? plan.stableTicks() + 1 : 0;
        plan = saveStableTicks(drone, strikePoint, plan, stableTicks);

        double attackAngleDegrees = Geran2StrikeProfileMath.attackAngleDegrees(targetDrop, distance);
        double preferredHeightAboveTarget = profileAltitude - target.f_82480_;
        boolean preferredEntry = Geran2StrikeProfileMath.preferredTerminalEntry(
                attackAngleDegrees,
                slantDistance,
                targetDrop
        );
        boolean fallbackEntry = Geran2StrikeProfileMath.fallbackTerminalEntry(
                attackAngleDegrees,
                slantDistance,
                preferredHeightAboveTarget
        );
        // Terminal needs at least 4 stable ticks in a row, a distance within the saved entry
        // distance, and either entry test. For example, clean updates give counts 1, 2, 3, 4, so
        // the fourth update is the earliest that can commit. The altitude target then comes from
        // the target point itself.
        if (stableTicks >= 4
                && distance <= plan.entryDistance()
                && (preferredEntry || fallbackEntry)) {
            drone.setAutopilotTargetAltitude((float) target.f_82480_);
            drone.setAutopilotPhase(FP1AutopilotPhase.TERMINAL);
            setHeadingToward(drone, toTarget.f_82479_, toTarget.f_82481_);
            return true;
        }
        // A dirty late pass, or 1,000 ticks in settle, sends the drone outbound; saveMode zeroes
        // the stable count kept in the plan.
        if (Geran3StrikeCorridorMath.lateDirtyPass(distance, stable, closingCos)
                || modeAge >= SETTLE_WATCHDOG_TICKS) {
            saveMode(drone, strikePoint, plan, MODE_OUTBOUND, true);
        }
        return true;
    }

    /**
     * On a strike mission, full power is commanded in terminal. While a route point is active, the
     * decision is passed to the Geran2 logic. Otherwise full power is commanded only in settle
     * mode, when the time to impact estimated from distance, speed and cruise speed passes
     * commandFullPower. Acquire, outbound and a missing plan return false.
     */
    public static boolean shouldCommandFullPower(Geran3Entity drone) {
        if (!hasStrikeMissionTarget(drone)) {
            return false;
        }
        if (drone.getAutopilotPhase() == FP1AutopilotPhase.TERMINAL) {
            return true;
        }
        if (FP1RouteData.getActivePoint(drone) != null) {
            return Geran2StrikePointAutopilot.shouldCommandFullPower(drone);
        }
        BlockPos strikePoint = FP1RouteData.getStrikePoint(drone);
        if (strikePoint == null || planMode(drone, strikePoint) != MODE_SETTLE_INBOUND) {
            return false;
        }
        double distance = drone.m_20182_().m_82554_(targetCenter(strikePoint));
        double estimatedSeconds = Geran2StrikeProfileMath.estimatedSecondsToImpact(
                distance,
                drone.m_20184_().m_82553_(),
                drone.getHeavyFlightProfile().cruiseSpeedBlocksPerTick()
        );
        return Geran2StrikeProfileMath.commandFullPower(estimatedSeconds);
    }

    /**
     * Reuses the saved plan only when it names this strike point. Its mode is clamped, and its
     * counts are clamped to zero or more.
     */
    private static ApproachPlan plan(
            Geran3Entity drone,
            BlockPos strikePoint,
            Vec3 target,
            double entryDistance,
            double profileAltitude
    ) {
        CompoundTag data = drone.getPersistentData();
        if (data.m_128425_(PLAN_TAG, 10)) {
            CompoundTag saved = data.m_128469_(PLAN_TAG);
            if (saved.m_128454_(PLAN_TARGET) == strikePoint.m_121878_()) {
                double x = saved.m_128459_(PLAN_AXIS_X);
                double z = saved.m_128459_(PLAN_AXIS_Z);
                double length = Math.hypot(x, z);
                double savedEntryDistance = saved.m_128459_(PLAN_ENTRY_DISTANCE);
                // A saved plan without a usable entry distance is discarded and planned afresh.
                if (Double.isFinite(savedEntryDistance) && savedEntryDistance > 0.0D) {
                    // A zero-length or non-finite saved axis becomes (0, 1); any other axis is
                    // scaled to unit length, so (3, 4) becomes (0.6, 0.8).
                    if (!Double.isFinite(length) || length <= 1.0E-8D) {
                        x = 0.0D;
                        z = 1.0D;
                    } else {
                        x /= length;
                        z /= length;
                    }
                    return new ApproachPlan(
                            x,
                            z,
                            clampMode(saved.m_128451_(PLAN_MODE)),
                            savedEntryDistance,
                            Math.max(0, saved.m_128451_(PLAN_STABLE_TICKS)),
                            Math.max(0, saved.m_128451_(PLAN_GO_AROUNDS))
                    );
                }
            }
        }

        // Building afresh: the other tag is dropped first.
        data.m_128473_(LEGACY_GERAN2_PLAN_TAG);
        Vec3 toTarget = target.m_82546_(drone.m_20182_());
        Vec3 velocity = drone.m_20184_();
        double distance = Math.hypot(toTarget.f_82479_, toTarget.f_82481_);
        double closingCos = Geran3StrikeCorridorMath.alignmentCosine(
                velocity.f_82479_,
                velocity.f_82481_,
                toTarget.f_82479_,
                toTarget.f_82481_
        );
        double targetHeading = Geran3StrikeCorridorMath.headingDegrees(toTarget.f_82479_, toTarget.f_82481_);
        double headingError = Math.abs(Geran3StrikeCorridorMath.wrapDegrees(
                targetHeading - drone.m_146908_()
        ));
        double climbStillNeeded = drone.m_20186_() - profileAltitude;
        // When recovery is required, the plan starts outbound and counts that as its first
        // go-around. Otherwise it starts in acquire with none.
        boolean needsRecovery = Geran3StrikeCorridorMath.initialRecoveryRequired(
                distance,
                closingCos,
                headingError,
                climbStillNeeded
        );
        // This axis only matters once settle begins, and capture in acquire replaces it with the
        // radial at that moment.
        Vec3 outbound = outwardRadial(drone, target);
        int initialMode = needsRecovery ? MODE_OUTBOUND : MODE_ACQUIRE;
        ApproachPlan plan = new ApproachPlan(
                outbound.f_82479_,
                outbound.f_82481_,
                initialMode,
                entryDistance,
                0,
                needsRecovery ? 1 : 0
        );
        return savePlan(drone, strikePoint, plan, true);
    }

    /**
     * Switches mode and keeps the axis and entry distance; stableTicks is zeroed. goArounds rises
     * only when entering outbound from another mode, so saving outbound twice does not count
     * twice. For example, settle with 2 go-arounds moved to outbound gives 3.
     */
    private static ApproachPlan saveMode(
            Geran3Entity drone,
            BlockPos strikePoint,
            ApproachPlan current,
            int mode,
            boolean resetWatchdog
    ) {
        int goArounds = current.goArounds();
        if (mode == MODE_OUTBOUND && current.mode() != MODE_OUTBOUND) {
            goArounds++;
        }
        return savePlan(
                drone,
                strikePoint,
                new ApproachPlan(
                        current.axisX(),
                        current.axisZ(),
                        mode,
                        current.entryDistance(),
                        0,
                        goArounds
                ),
                resetWatchdog
        );
    }

    /**
     * Skips the write when the count is unchanged, so a steady unstable run does not rewrite the
     * tag every tick.
     */
    private static ApproachPlan saveStableTicks(
            Geran3Entity drone,
            BlockPos strikePoint,
            ApproachPlan current,
            int stableTicks
    ) {
        if (stableTicks == current.stableTicks()) {
            return current;
        }
        return savePlan(
                drone,
                strikePoint,
                new ApproachPlan(
                        current.axisX(),
                        current.axisZ(),
                        current.mode(),
                        current.entryDistance(),
                        Math.max(0, stableTicks),
                        current.goArounds()
                ),
                false
        );
    }

    /**
     * Makes the plan consistent before writing it and returns the plan as saved, so callers keep
     * the values that were stored. The whole tag is replaced rather than edited.
     */
    private static ApproachPlan savePlan(
            Geran3Entity drone,
            BlockPos strikePoint,
            ApproachPlan plan,
            boolean resetWatchdog
    ) {
        double length = Math.hypot(plan.axisX(), plan.axisZ());
        // Scales the axis to unit length, and falls back to (0, 1) when it is near zero.
        if (length > 1.0E-8D) {
            plan = new ApproachPlan(
                    plan.axisX() / length,
                    plan.axisZ() / length,
                    plan.mode(),
                    plan.entryDistance(),
                    plan.stableTicks(),
                    plan.goArounds()
            );
        } else {
            plan = new ApproachPlan(
                    0.0D,
                    1.0D,
                    plan.mode(),
                    plan.entryDistance(),
                    plan.stableTicks(),
                    plan.goArounds()
            );
        }
        // Mode is clamped, entry distance is kept at 1 block or more, and the counts are kept at
        // zero or more.
        plan = new ApproachPlan(
                plan.axisX(),
                plan.axisZ(),
                clampMode(plan.mode()),
                Math.max(1.0D, plan.entryDistance()),
                Math.max(0, plan.stableTicks()),
                Math.max(0, plan.goArounds())
        );
        CompoundTag data = drone.getPersistentData();
        CompoundTag previous = data.m_128425_(PLAN_TAG, 10)
                ? data.m_128469_(PLAN_TAG)
                : new CompoundTag();
        long now = drone.m_9236_().m_46467_();
        CompoundTag tag = new CompoundTag();
        tag.m_128356_(PLAN_TARGET, strikePoint.m_121878_());
        tag.m_128347_(PLAN_AXIS_X, plan.axisX());
        tag.m_128347_(PLAN_AXIS_Z, plan.axisZ());
        tag.m_128405_(PLAN_MODE, plan.mode());
        tag.m_128347_(PLAN_ENTRY_DISTANCE, plan.entryDistance());
        tag.m_128405_(PLAN_STABLE_TICKS, plan.stableTicks());
        tag.m_128405_(PLAN_GO_AROUNDS, plan.goArounds());
        // The mode start tick restarts on request, for a new strike point, or on a mode change.
        // Otherwise the previous start is carried over, or set to now if it is missing, so
        // stable-tick writes leave the watchdog running.
        if (resetWatchdog
                || previous.m_128454_(PLAN_TARGET) != strikePoint.m_121878_()
                || previous.m_128451_(PLAN_MODE) != plan.mode()) {
            tag.m_128356_(PLAN_MODE_STARTED_TICK, now);
        } else {
            tag.m_128356_(
                    PLAN_MODE_STARTED_TICK,
                    previous.m_128425_(PLAN_MODE_STARTED_TICK, 4)
                            ? previous.m_128454_(PLAN_MODE_STARTED_TICK)
                            : now
            );
        }
        data.m_128365_(PLAN_TAG, tag);
        data.m_128473_(LEGACY_GERAN2_PLAN_TAG);
        return plan;
    }

    /**
     * Ticks since the stored mode start. It is 0 with no plan or no stamp, and clamped at 0 if the
     * clock is behind the stamp.
     */
    private static long modeAgeTicks(Geran3Entity drone) {
        CompoundTag data = drone.getPersistentData();
        if (!data.m_128425_(PLAN_TAG, 10)) {
            return 0L;
        }
        CompoundTag tag = data.m_128469_(PLAN_TAG);
        long started = tag.m_128425_(PLAN_MODE_STARTED_TICK, 4)
                ? tag.m_128454_(PLAN_MODE_STARTED_TICK)
                : drone.m_9236_().m_46467_();
        return Math.max(0L, drone.m_9236_().m_46467_() - started);
    }

    /**
     * Returns -1 when there is no plan for this strike point; -1 never equals a real mode, so
     * shouldCommandFullPower then returns false.
     */
    private static int planMode(Geran3Entity drone, BlockPos strikePoint) {
        if (drone == null || strikePoint == null) {
            return -1;
        }
        CompoundTag data = drone.getPersistentData();
        if (!data.m_128425_(PLAN_TAG, 10)) {
            return -1;
        }
        CompoundTag saved = data.m_128469_(PLAN_TAG);
        if (saved.m_128454_(PLAN_TARGET) != strikePoint.m_121878_()) {
            return -1;
        }
        return clampMode(saved.m_128451_(PLAN_MODE));
    }

    /**
     * Keeps only the three known modes, so a damaged tag restarts in acquire.
     */
    private static int clampMode(int mode) {
        if (mode == MODE_ACQUIRE || mode == MODE_SETTLE_INBOUND || mode == MODE_OUTBOUND) {
            return mode;
        }
        return MODE_ACQUIRE;
    }

    /**
     * A strike target counts as final once no route point is active.
     */
    private static boolean hasFinalStrikeTarget(Geran3Entity drone) {
        return hasStrikeMissionTarget(drone) && FP1RouteData.getActivePoint(drone) == null;
    }

    /**
     * A null drone, a different mission mode, a disabled route or a missing strike point all count
     * as no target.
     */
    private static boolean hasStrikeMissionTarget(Geran3Entity drone) {
        return drone != null
                && FP1RouteData.getMissionMode(drone) == FP1MissionMode.STRIKE_POINT
                && FP1RouteData.isEnabled(drone)
                && FP1RouteData.getStrikePoint(drone) != null;
    }

    private static void clearPlan(Geran3Entity drone) {
        if (drone == null) {
            return;
        }
        drone.getPersistentData().m_128473_(PLAN_TAG);
        drone.getPersistentData().m_128473_(LEGACY_GERAN2_PLAN_TAG);
    }

    /**
     * Flattened unit vector from the target toward the drone. Directly over the target it falls
     * back to the flattened velocity, and then to (0, 0, 1), so the result always has unit length.
     */
    private static Vec3 outwardRadial(Geran3Entity drone, Vec3 target) {
        Vec3 radial = new Vec3(drone.m_20185_() - target.f_82479_, 0.0D, drone.m_20189_() - target.f_82481_);
        if (radial.m_82556_() <= 1.0E-8D) {
            Vec3 velocity = drone.m_20184_();
            radial = new Vec3(velocity.f_82479_, 0.0D, velocity.f_82481_);
        }
        if (radial.m_82556_() <= 1.0E-8D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return radial.m_82541_();
    }

    private static void setHeadingToward(Geran3Entity drone, double dx, double dz) {
        // A near-zero direction leaves the previous heading target unchanged, since it gives no
        // usable heading.
        if (dx * dx + dz * dz <= 1.0E-8D) {
            return;
        }
        drone.setAutopilotTargetHeadingDegrees((float) Geran3StrikeCorridorMath.headingDegrees(dx, dz));
    }

    /**
     * Adds 0.5 on each axis to get the centre of the block.
     */
    private static Vec3 targetCenter(BlockPos target) {
        return new Vec3(
                target.m_123341_() + 0.5D,
                target.m_123342_() + 0.5D,
                target.m_123343_() + 0.5D
        );
    }

    /**
     * In-memory copy of the saved tag; after savePlan, the axis has unit length and the entry
     * distance is at least 1.
     */
    private record ApproachPlan(
            double axisX,
            double axisZ,
            int mode,
            double entryDistance,
            int stableTicks,
            int goArounds
    ) {
    }
}
