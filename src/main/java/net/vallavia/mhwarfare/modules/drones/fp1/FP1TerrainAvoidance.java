/*
 * Raises and sometimes redirects the FP-1 autopilot targets to clear terrain ahead. It runs only
 * in CLIMB, CRUISE and APPROACH on a server level. On scan ticks it samples heightmaps of loaded
 * chunks along the commanded heading, and on high-speed routes also along the velocity heading.
 * When terrain needs more height than commanded, it picks a corridor, sets a higher target
 * altitude, may offset the heading and may force CLIMB. The targets on the drone at call time are
 * taken as the commanded route and overwritten. The chosen override lives in one tag of the
 * drone's persistent data: it is reapplied between scans and for a hysteresis period after terrain
 * clears, then removed.
 */
package net.vallavia.mhwarfare.modules.drones.fp1;

import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Look-ahead terrain avoidance for the FP-1 climb, cruise and approach autopilot phases.
 *
 * Scans loaded terrain ahead of the aircraft, raises the target altitude to clear it and, when
 * worthwhile, picks a lateral detour corridor instead of the centerline.
 */
public final class FP1TerrainAvoidance {
    /**
     * Root tag in the drone's persistent data; the other TAG_ names are keys inside it.
     */
    private static final String TAG_ROOT = "MHFP1TerrainAvoidance";
    private static final String TAG_ACTIVE = "Active";
    private static final String TAG_HEADING = "Heading";
    private static final String TAG_ALTITUDE = "Altitude";
    private static final String TAG_CLEAR_TICKS = "ClearTicks";
    /**
     * Full scans run only on ticks divisible by this interval; other ticks reapply the stored
     * override.
     */
    private static final int SCAN_INTERVAL_TICKS = 4;
    /**
     * Clear ticks grow by the scan interval, so 4 and 14 hold the override through clear scans at
     * 4, 8 and 12 and release on the fourth clear scan.
     */
    private static final int RELEASE_HYSTERESIS_TICKS = 14;
    /**
     * Samples fall at 24, 40, 56 and 72 for a 72-block look-ahead, or 24, 48 and 72 with the
     * high-speed step.
     */
    private static final int SAMPLE_START_BLOCKS = 24;
    private static final int SAMPLE_STEP_BLOCKS = 16;
    private static final double MIN_LOOK_AHEAD_BLOCKS = 72.0D;
    /**
     * Normal look-ahead is 72 + 38 * speed, clamped to [72, 176]; speed 2 gives 148.
     */
    private static final double MAX_LOOK_AHEAD_BLOCKS = 176.0D;
    /**
     * Height kept above the blocking surface in the normal case.
     */
    private static final double TERRAIN_CLEARANCE_BLOCKS = 20.0D;
    /**
     * Resolved altitudes are capped this far below the value from m_151558_.
     */
    private static final double BUILD_CEILING_MARGIN_BLOCKS = 18.0D;
    /**
     * Terrain counts as a conflict only if it needs more than 4 blocks above the commanded
     * altitude.
     */
    private static final double HAZARD_MARGIN_BLOCKS = 4.0D;
    // Altitude shortfall at which CRUISE or APPROACH is switched to CLIMB.
    private static final double FORCE_CLIMB_ERROR_BLOCKS = 12.0D;

    private static final int HIGH_SPEED_SCAN_INTERVAL_TICKS = 3;
    private static final int HIGH_SPEED_RELEASE_HYSTERESIS_TICKS = 18;
    private static final int HIGH_SPEED_SAMPLE_STEP_BLOCKS = 24;
    private static final double HIGH_SPEED_FORCE_CLIMB_ERROR_BLOCKS = 8.0D;
    private static final double HIGH_SPEED_TRACK_HEADING_EPSILON_DEGREES = 6.0D;

    /** Heading offsets tried, centerline first, then paired left/right detours. */
    private static final double[] CORRIDOR_OFFSETS_DEGREES = {0.0D, -18.0D, 18.0D, -32.0D, 32.0D};

    private FP1TerrainAvoidance() {
    }

    public static void apply(FP1Entity drone) {
        // Only runs on a server level.
        if (!(drone.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        FP1AutopilotPhase phase = drone.getAutopilotPhase();
        boolean atmosphericAutopilot = phase == FP1AutopilotPhase.CLIMB
                || phase == FP1AutopilotPhase.CRUISE
                || phase == FP1AutopilotPhase.APPROACH;
        if (!atmosphericAutopilot) {
            // Any other phase drops the stored override so it cannot carry into a later phase.
            clear(drone);
            return;
        }

        // High-speed parameters apply only when the entity asks for them and the phase is not
        // APPROACH.
        boolean highSpeedRoute = drone.usesHighSpeedTerrainAvoidance() && phase != FP1AutopilotPhase.APPROACH;
        int scanInterval = highSpeedRoute ? HIGH_SPEED_SCAN_INTERVAL_TICKS : SCAN_INTERVAL_TICKS;
        int releaseHysteresis = highSpeedRoute ? HIGH_SPEED_RELEASE_HYSTERESIS_TICKS : RELEASE_HYSTERESIS_TICKS;
        int sampleStep = highSpeedRoute ? HIGH_SPEED_SAMPLE_STEP_BLOCKS : SAMPLE_STEP_BLOCKS;
        double forceClimbError = highSpeedRoute ? HIGH_SPEED_FORCE_CLIMB_ERROR_BLOCKS : FORCE_CLIMB_ERROR_BLOCKS;
        CompoundTag data = state(drone);
        double commandedHeading = drone.getAutopilotTargetHeadingDegrees();
        double commandedAltitude = drone.getAutopilotTargetAltitude();
        // Off-scan ticks keep the last override without sampling.
        if (level.m_46467_() % scanInterval != 0L) {
            applyStoredOverride(drone, data, commandedAltitude);
            return;
        }

        double speed = drone.m_20184_().m_82553_();
        double lookAhead = highSpeedRoute
                ? FP1TerrainAvoidanceMath.highSpeedLookAheadBlocks(speed)
                : Mth.m_14008_(MIN_LOOK_AHEAD_BLOCKS + speed * 38.0D, MIN_LOOK_AHEAD_BLOCKS, MAX_LOOK_AHEAD_BLOCKS);
        double terrainClearance = highSpeedRoute
                ? FP1TerrainAvoidanceMath.highSpeedClearanceBlocks(speed)
                : TERRAIN_CLEARANCE_BLOCKS;
        Corridor centerline = scanCorridor(level, drone, commandedHeading, 0.0D, lookAhead, sampleStep, terrainClearance);
        Corridor motion = centerline;
        if (highSpeedRoute) {
            double inertialHeading = FP1TerrainAvoidanceMath.velocityHeadingDegrees(drone.m_20184_().f_82479_, drone.m_20184_().f_82481_, commandedHeading);
            double trackError = Math.abs(Mth.m_14177_((float) (inertialHeading - commandedHeading)));
            if (trackError >= HIGH_SPEED_TRACK_HEADING_EPSILON_DEGREES) {
                // Also scan along the actual velocity when it drifts from the commanded heading.
                motion = scanCorridor(level, drone, inertialHeading, 0.0D, lookAhead, sampleStep, terrainClearance);
            }
        }
        // Combined counts skip the motion scan when it is the same object as the centerline, so
        // samples are not counted twice.
        int knownSamples = centerline.knownSamples + (motion == centerline ? 0 : motion.knownSamples);
        int unknownSamples = centerline.unknownSamples + (motion == centerline ? 0 : motion.unknownSamples);
        boolean holdUnknown = highSpeedRoute
                && FP1TerrainAvoidanceMath.shouldHoldAltitudeForUnknownTerrain(knownSamples, unknownSamples);
        // With no known samples there is no terrain to clear: it holds altitude for unknown
        // terrain if required, otherwise reuses any stored override.
        if (knownSamples == 0) {
            if (holdUnknown) {
                holdUnknownHighSpeedTerrain(drone, data, commandedHeading, commandedAltitude);
            } else {
                applyStoredOverride(drone, data, commandedAltitude);
            }
            return;
        }

        // The requirement is the higher of the commanded-heading and velocity-heading scans.
        double centerlineRequired = Math.max(centerline.requiredAltitude, motion.requiredAltitude);
        boolean conflict = centerlineRequired > commandedAltitude + HAZARD_MARGIN_BLOCKS;
        if (!conflict && !holdUnknown) {
            releaseOrHold(drone, data, commandedAltitude, scanInterval, releaseHysteresis);
            return;
        }

        // A candidate replaces the best only with a strictly lower score and at least one known
        // sample, so ties keep the centerline or the earlier offset.
        Corridor best = centerline;
        for (int index = 1; index < CORRIDOR_OFFSETS_DEGREES.length; index++) {
            double headingOffset = CORRIDOR_OFFSETS_DEGREES[index];
            Corridor candidate = scanCorridor(level, drone, commandedHeading, headingOffset, lookAhead, sampleStep, terrainClearance);
            if (candidate.knownSamples != 0 && candidate.score < best.score) {
                best = candidate;
            }
        }

        // A detour is taken only if a side corridor won and the helper judges the saving worth it.
        boolean useLateralDetour = best.headingOffsetDegrees != 0.0D
                && FP1TerrainAvoidanceMath.detourIsWorthIt(centerline.requiredAltitude, best.requiredAltitude, best.headingOffsetDegrees);
        double resolvedHeadingOffset = useLateralDetour ? best.headingOffsetDegrees : 0.0D;
        double resolvedRequired = useLateralDetour ? best.requiredAltitude : centerline.requiredAltitude;
        // The velocity-track requirement always applies, even with a detour.
        resolvedRequired = Math.max(resolvedRequired, motion.requiredAltitude);
        double maxAltitude = level.m_151558_() - BUILD_CEILING_MARGIN_BLOCKS;
        // Never below the commanded altitude and never above the ceiling cap, even if the terrain
        // needs more.
        double resolvedAltitude = Math.min(Math.max(commandedAltitude, resolvedRequired), maxAltitude);
        if (holdUnknown) {
            // When holding for unknown terrain, it also does not descend below the current Y.
            resolvedAltitude = Math.min(Math.max(resolvedAltitude, drone.m_20186_()), maxAltitude);
        }
        double resolvedHeading = FP1TerrainAvoidanceMath.normalizeHeading(commandedHeading + resolvedHeadingOffset);
        data.m_128379_(TAG_ACTIVE, true);
        data.m_128347_(TAG_HEADING, resolvedHeading);
        data.m_128347_(TAG_ALTITUDE, resolvedAltitude);
        // A fresh conflict restarts the release countdown.
        data.m_128405_(TAG_CLEAR_TICKS, 0);
        saveState(drone, data);
        drone.setAutopilotTargetHeadingDegrees((float) resolvedHeading);
        drone.setAutopilotTargetAltitude((float) resolvedAltitude);
        FP1AutopilotPhase currentPhase = drone.getAutopilotPhase();
        // Forces CLIMB when the new altitude is at least the error threshold above the drone: with
        // the normal 12, a drone at 80 resolved to 95 (15 above) switches.
        if (resolvedAltitude - drone.m_20186_() >= forceClimbError
                && (currentPhase == FP1AutopilotPhase.CRUISE || currentPhase == FP1AutopilotPhase.APPROACH)) {
            drone.setAutopilotPhase(FP1AutopilotPhase.CLIMB);
        }
    }

    private static Corridor scanCorridor(ServerLevel level, FP1Entity drone, double commandedHeading, double headingOffset, double lookAhead, int sampleStep, double clearance) {
        double heading = Math.toRadians(commandedHeading + headingOffset);
        // Same yaw convention as the autopilot: heading 0 points along +Z, 90 along -X.
        double forwardX = -Math.sin(heading);
        double forwardZ = Math.cos(heading);
        // Starts from the level's m_141937_ value, so a corridor with no known samples keeps that
        // as its requirement.
        double required = level.m_141937_();
        int known = 0;
        int unknown = 0;
        // The step never drops below 8 blocks, so a small or zero step cannot stall the loop.
        for (int distance = SAMPLE_START_BLOCKS; distance <= (int) Math.ceil(lookAhead); distance += Math.max(8, sampleStep)) {
            int x = Mth.m_14107_(drone.m_20185_() + forwardX * distance);
            int z = Mth.m_14107_(drone.m_20189_() + forwardZ * distance);
            LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
            // A chunk the chunk source returns as null is counted as unknown and adds no height.
            if (chunk == null) {
                unknown++;
                continue;
            }
            int blockingY = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15);
            // A surface value of 70 with clearance 20 requires 91.
            required = Math.max(required, blockingY + 1.0D + Math.max(0.0D, clearance));
            known++;
        }
        // The score depends on the required altitude, the heading offset and the unknown count.
        double score = FP1TerrainAvoidanceMath.scoreCorridor(required, headingOffset, unknown);
        return new Corridor(headingOffset, required, known, unknown, score);
    }

    private static void releaseOrHold(FP1Entity drone, CompoundTag data, double originalCruiseAltitude, int scanInterval, int releaseHysteresis) {
        // Nothing stored means nothing to hold or release.
        if (!data.m_128471_(TAG_ACTIVE)) {
            return;
        }
        // Only scan ticks reach here, so the counter advances by a whole interval each time.
        int clearTicks = data.m_128451_(TAG_CLEAR_TICKS) + Math.max(1, scanInterval);
        if (clearTicks < Math.max(1, releaseHysteresis)) {
            data.m_128405_(TAG_CLEAR_TICKS, clearTicks);
            saveState(drone, data);
            // Keep chasing the clearance the aircraft already gained; avoid premature descent.
            applyStoredOverride(drone, data, originalCruiseAltitude);
            return;
        }
        // Removes the whole root tag, ending the override.
        clear(drone);
    }

    private static void holdUnknownHighSpeedTerrain(FP1Entity drone, CompoundTag data, double commandedHeading, double commandedAltitude) {
        double maxAltitude = drone.m_9236_().m_151558_() - BUILD_CEILING_MARGIN_BLOCKS;
        // Holds the higher of the commanded altitude and current Y, capped below the ceiling, on
        // the unchanged heading.
        double holdAltitude = Math.min(Math.max(commandedAltitude, drone.m_20186_()), maxAltitude);
        double heading = FP1TerrainAvoidanceMath.normalizeHeading(commandedHeading);
        data.m_128379_(TAG_ACTIVE, true);
        data.m_128347_(TAG_HEADING, heading);
        data.m_128347_(TAG_ALTITUDE, holdAltitude);
        data.m_128405_(TAG_CLEAR_TICKS, 0);
        saveState(drone, data);
        drone.setAutopilotTargetHeadingDegrees((float) heading);
        drone.setAutopilotTargetAltitude((float) holdAltitude);
    }

    private static void applyStoredOverride(FP1Entity drone, CompoundTag data, double cruiseAltitude) {
        if (!data.m_128471_(TAG_ACTIVE)) {
            return;
        }
        double heading = data.m_128459_(TAG_HEADING);
        double altitude = data.m_128459_(TAG_ALTITUDE);
        drone.setAutopilotTargetHeadingDegrees((float) heading);
        // The stored altitude can raise the target but never lowers it below the current cruise
        // value.
        drone.setAutopilotTargetAltitude((float) Math.max(cruiseAltitude, altitude));
    }

    private static CompoundTag state(FP1Entity drone) {
        CompoundTag persistent = drone.getPersistentData();
        // Creates the root tag on first use so later reads find it.
        if (!persistent.m_128441_(TAG_ROOT)) {
            persistent.m_128365_(TAG_ROOT, new CompoundTag());
        }
        return persistent.m_128469_(TAG_ROOT);
    }

    private static void saveState(FP1Entity drone, CompoundTag data) {
        // Writes the tag back under the root so its changes stay in the persistent data.
        drone.getPersistentData().m_128365_(TAG_ROOT, data);
    }

    private static void clear(FP1Entity drone) {
        CompoundTag persistent = drone.getPersistentData();
        persistent.m_128473_(TAG_ROOT);
    }

    /**
     * One scanned heading: its offset, required altitude, known and unknown sample counts, and
     * score (lower is better).
     */
    private record Corridor(double headingOffsetDegrees, double requiredAltitude, int knownSamples, int unknownSamples, double score) {
    }
}
