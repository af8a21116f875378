/*
 * capture reads the route, mode, strike point and autopilot flag through FP1RouteData, and the
 * engine, fuel and launch flags from the entity, then packs the results into a Snapshot. It
 * computes the active target and its rounded distance, an ETA over the remaining path, a workflow
 * state, and one issue. deriveState runs first, and its result feeds deriveIssue, which uses it to
 * report NONE for a finished flight. A null drone, or one whose m_213877_ is true, yields
 * Snapshot.offline().
 */
package net.vallavia.mhwarfare.modules.drones.fp1;

import java.util.List;

import net.vallavia.mhwarfare.modules.drones.autopilot.DroneRouteData;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Read-only mission workflow summary derived from the current FP1 state.
 *
 * It does not mutate entity state; it only translates route, engine and autopilot data into
 * compact values for display.
 */
public final class FP1MissionWorkflow {
    /**
     * These values fill Snapshot.activeTargetKind: no target, a waypoint, or the strike point that
     * follows all waypoints.
     */
    public static final int TARGET_NONE = 0;
    public static final int TARGET_WAYPOINT = 1;
    public static final int TARGET_STRIKE = 2;

    /**
     * 356400 + 3540 + 59 = 359999 seconds, the largest ETA that fits a 99:59:59 display.
     */
    private static final int MAX_UI_ETA_SECONDS = 99 * 3600 + 59 * 60 + 59;
    private static final int MAX_UI_DISTANCE_BLOCKS = 2_000_000_000;
    private static final double MIN_ETA_SPEED_BLOCKS_PER_SECOND = 0.25D;

    private FP1MissionWorkflow() {
    }

    public static Snapshot capture(final FP1Entity drone) {
        if (drone == null || drone.m_213877_()) {
            return Snapshot.offline();
        }

        final List<DroneRouteData.MissionPoint> points = FP1RouteData.getMissionPoints(drone);
        final FP1MissionMode mode = FP1RouteData.getMissionMode(drone);
        final BlockPos strike = FP1RouteData.getStrikePoint(drone);
        // The clamp allows points.size() itself, which means every waypoint has been passed and
        // the strike point, if any, comes next.
        final int activeIndex = Mth.m_14045_(FP1RouteData.getActiveIndex(drone), 0, points.size());
        final boolean autopilotEnabled = FP1RouteData.isEnabled(drone);
        // Strike mode counts as configured once a strike point exists, even with no waypoints;
        // flight mode needs at least one waypoint.
        final boolean missionConfigured = mode == FP1MissionMode.STRIKE_POINT
                ? strike != null
                : !points.isEmpty();
        final int strikeElements = mode == FP1MissionMode.STRIKE_POINT && strike != null ? 1 : 0;
        final int totalMissionElements = points.size() + strikeElements;

        int activeTargetKind = TARGET_NONE;
        int activeTargetOrdinal = 0;
        BlockPos activeTargetPosition = null;

        // Ordinals are 1-based: with 3 waypoints, a strike point and activeIndex 3, the target is
        // the strike point, ordinal 4 of 4. Flight mode with every waypoint passed leaves no
        // target, a null position and a distance of -1.
        if (activeIndex < points.size()) {
            activeTargetKind = TARGET_WAYPOINT;
            activeTargetOrdinal = activeIndex + 1;
            activeTargetPosition = points.get(activeIndex).position();
        } else if (mode == FP1MissionMode.STRIKE_POINT && strike != null) {
            activeTargetKind = TARGET_STRIKE;
            activeTargetOrdinal = totalMissionElements;
            activeTargetPosition = strike;
        }

        final int activeDistanceBlocks = activeTargetPosition == null
                ? -1
                : safeRoundedDistance(drone.m_20182_(), activeTargetPosition);

        final int etaSeconds = estimateRemainingEtaSeconds(drone, points, activeIndex, mode, strike);
        final FP1MissionWorkflowState state = deriveState(drone, mode, points, activeIndex, autopilotEnabled);
        final FP1MissionIssue issue = deriveIssue(drone, missionConfigured, autopilotEnabled, state);

        return new Snapshot(
                state,
                issue,
                autopilotEnabled,
                drone.getAutopilotPhase(),
                activeTargetKind,
                activeTargetOrdinal,
                totalMissionElements,
                activeTargetPosition,
                activeDistanceBlocks,
                etaSeconds
        );
    }

    private static FP1MissionWorkflowState deriveState(
            final FP1Entity drone,
            final FP1MissionMode mode,
            final List<DroneRouteData.MissionPoint> points,
            final int activeIndex,
            final boolean autopilotEnabled
    ) {
        final FP1AutopilotPhase phase = drone.getAutopilotPhase();
        final FP1EngineState engineState = drone.getEngineState();

        // Failure is checked before everything else, so a crashed or fuelless drone reports FAILED
        // whatever its phase or release state.
        if (drone.isCrashed()
                || phase == FP1AutopilotPhase.FAILED
                || engineState == FP1EngineState.FAILED
                || engineState == FP1EngineState.FUEL_STARVED
                || drone.getFuelFraction() <= 0.0F) {
            return FP1MissionWorkflowState.FAILED;
        }

        // Only a released flight-mode route with all waypoints passed and the autopilot switched
        // off reaches COMPLETE here; a strike-point mission never does.
        if (drone.isFlightReleased()
                && mode == FP1MissionMode.FLIGHT
                && !points.isEmpty()
                && activeIndex >= points.size()
                && !autopilotEnabled) {
            return FP1MissionWorkflowState.COMPLETE;
        }

        if (!drone.isFlightReleased()) {
            if (engineState == FP1EngineState.STARTING) {
                return FP1MissionWorkflowState.ENGINE_STARTING;
            }

            if (engineState == FP1EngineState.IDLE || engineState == FP1EngineState.RUNNING) {
                // LAUNCH_READY needs both the heavy launch lock and an installed booster; a
                // running engine without either stays at ENGINE_READY.
                return drone.isHeavyLaunchLocked() && drone.hasInstalledLaunchBooster()
                        ? FP1MissionWorkflowState.LAUNCH_READY
                        : FP1MissionWorkflowState.ENGINE_READY;
            }

            return FP1MissionWorkflowState.READY;
        }

        // A released drone takes its state straight from the autopilot phase; FAILED has already
        // returned above.
        return switch (phase) {
            case BOOST -> FP1MissionWorkflowState.BOOST;
            case CLIMB -> FP1MissionWorkflowState.CLIMB;
            case CRUISE -> FP1MissionWorkflowState.CRUISE;
            case APPROACH -> FP1MissionWorkflowState.APPROACH;
            case TERMINAL -> FP1MissionWorkflowState.TERMINAL;
            case ABORT -> FP1MissionWorkflowState.ABORTED;
            case FAILED -> FP1MissionWorkflowState.FAILED;
            case PRELAUNCH -> FP1MissionWorkflowState.READY;
        };
    }

    /**
     * The checks form a priority order: crash, fuel, engine failure and abort come first, then
     * completion clears the issue, then setup and launch readiness. A crashed drone with no fuel
     * therefore reports CRASHED.
     */
    private static FP1MissionIssue deriveIssue(
            final FP1Entity drone,
            final boolean missionConfigured,
            final boolean autopilotEnabled,
            final FP1MissionWorkflowState state
    ) {
        if (drone.isCrashed()) {
            return FP1MissionIssue.CRASHED;
        }

        // Fuel is tested before engine failure, so a FUEL_STARVED engine reports FUEL_EMPTY rather
        // than ENGINE_FAILED.
        if (drone.getFuelFraction() <= 0.0F || drone.getEngineState() == FP1EngineState.FUEL_STARVED) {
            return FP1MissionIssue.FUEL_EMPTY;
        }

        if (drone.getEngineState() == FP1EngineState.FAILED) {
            return FP1MissionIssue.ENGINE_FAILED;
        }

        if (drone.getAutopilotPhase() == FP1AutopilotPhase.ABORT) {
            return FP1MissionIssue.ABORTED;
        }

        if (state == FP1MissionWorkflowState.COMPLETE) {
            return FP1MissionIssue.NONE;
        }

        if (!missionConfigured) {
            return FP1MissionIssue.NO_MISSION;
        }

        if (!autopilotEnabled) {
            return FP1MissionIssue.AUTOPILOT_STANDBY;
        }

        // Launch readiness is checked in order: engine, then launcher lock, then booster. Once the
        // drone is released these checks no longer apply.
        if (!drone.isFlightReleased()) {
            final FP1EngineState engineState = drone.getEngineState();

            if (engineState != FP1EngineState.IDLE && engineState != FP1EngineState.RUNNING) {
                return FP1MissionIssue.ENGINE_NOT_READY;
            }

            if (!drone.isHeavyLaunchLocked()) {
                return FP1MissionIssue.LAUNCHER_NOT_READY;
            }

            if (!drone.hasInstalledLaunchBooster()) {
                return FP1MissionIssue.BOOSTER_MISSING;
            }
        }

        return FP1MissionIssue.NONE;
    }

    /**
     * Simple read-only route ETA.
     *
     * Uses the current measured motion (20 ticks per second) and the geometric distance left
     * along the route. Returns -1 when the aircraft is not released or moving too slowly.
     */
    private static int estimateRemainingEtaSeconds(
            final FP1Entity drone,
            final List<DroneRouteData.MissionPoint> points,
            final int activeIndex,
            final FP1MissionMode mode,
            final BlockPos strike
    ) {
        if (!drone.isFlightReleased()) {
            return -1;
        }

        // For example, a motion length of 0.5 per tick gives 10 blocks per second.
        final double speedBlocksPerSecond = drone.m_20184_().m_82553_() * 20.0D;

        if (!Double.isFinite(speedBlocksPerSecond) || speedBlocksPerSecond < MIN_ETA_SPEED_BLOCKS_PER_SECOND) {
            return -1;
        }

        Vec3 cursor = drone.m_20182_();
        double remainingDistance = 0.0D;

        // The path is summed in straight legs from the current position through each remaining
        // waypoint center, then on to the strike center. Waypoints 30 and 70 blocks ahead on a
        // line, with the strike at 100, give 100 blocks.
        for (int index = activeIndex; index < points.size(); index++) {
            final Vec3 target = center(points.get(index).position());
            remainingDistance += cursor.m_82554_(target);
            cursor = target;
        }

        if (mode == FP1MissionMode.STRIKE_POINT && strike != null) {
            final Vec3 target = center(strike);
            remainingDistance += cursor.m_82554_(target);
        }

        // A finished or zero-length path reports 0 seconds, unlike the -1 used for no estimate.
        if (!Double.isFinite(remainingDistance) || remainingDistance <= 0.0D) {
            return 0;
        }

        // Rounding up counts a partial second as a whole one: 95 blocks at 10 blocks per second
        // gives 9.5, shown as 10.
        return Mth.m_14045_(
                (int) Math.ceil(remainingDistance / speedBlocksPerSecond),
                0,
                MAX_UI_ETA_SECONDS
        );
    }

    private static int safeRoundedDistance(final Vec3 origin, final BlockPos target) {
        final double distance = origin.m_82554_(center(target));

        if (!Double.isFinite(distance)) {
            return -1;
        }

        // Math.round returns a long, which is clamped before the int cast so that very large
        // distances cannot wrap around.
        final long rounded = Math.round(distance);
        return (int) Math.max(0L, Math.min(rounded, MAX_UI_DISTANCE_BLOCKS));
    }

    private static Vec3 center(final BlockPos position) {
        return new Vec3(position.m_123341_() + 0.5D, position.m_123342_() + 0.5D, position.m_123343_() + 0.5D);
    }

    /**
     * activeTargetPosition is null and activeDistanceBlocks is -1 when there is no active target;
     * etaSeconds is -1 when no estimate can be made.
     */
    public record Snapshot(
            FP1MissionWorkflowState state,
            FP1MissionIssue issue,
            boolean autopilotEnabled,
            FP1AutopilotPhase autopilotPhase,
            int activeTargetKind,
            int activeTargetOrdinal,
            int totalMissionElements,
            BlockPos activeTargetPosition,
            int activeDistanceBlocks,
            int etaSeconds
    ) {
        public static Snapshot offline() {
            return new Snapshot(
                    FP1MissionWorkflowState.OFFLINE,
                    FP1MissionIssue.OFFLINE,
                    false,
                    FP1AutopilotPhase.PRELAUNCH,
                    TARGET_NONE,
                    0,
                    0,
                    null,
                    -1,
                    -1
            );
        }
    }
}
