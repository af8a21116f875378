package net.vallavia.mhwarfare.modules.drones.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Pure, load-free geometry for a drone's forward physical-chunk corridor.
 *
 * <p>The corridor follows the horizontal velocity from the current chunk to a lead chunk whose
 * distance grows with speed. The first chunks of the route are ticking, the rest are preloaded.
 * Keeping this logic free of Minecraft types makes it testable on its own.</p>
 */
public final class DronePhysicalCorridorPlanner {
    /** Prediction horizon at zero speed. */
    static final double MIN_LOOK_AHEAD_SECONDS = 1.5;
    /** Prediction horizon reached at the reference high speed. */
    static final double MAX_LOOK_AHEAD_SECONDS = 2.75;
    /**
     * At this speed or above, the horizon is capped at MAX_LOOK_AHEAD_SECONDS.
     */
    static final double REFERENCE_HIGH_SPEED_BLOCKS_PER_TICK = 4.25;

    /** Lead limit of the ordinary planner and lower bound of the high-speed one. */
    static final int MAXIMUM_LEAD_CHUNKS = 13;
    /** Upper lead limit of the high-speed planner. */
    static final int HIGH_SPEED_MAXIMUM_LEAD_CHUNKS = 32;
    /** Speed from which the high-speed planner extends its runway. */
    static final double HIGH_SPEED_RUNWAY_THRESHOLD_BLOCKS_PER_TICK = 3.0;
    static final int HIGH_SPEED_HEADROOM_CHUNKS = 1;
    /** Route chunks ahead of the current one that are kept ticking. */
    static final int MINIMUM_TICKING_AHEAD_CHUNKS = 2;

    private static final double TICKS_PER_SECOND = 20.0;
    private static final double CHUNK_SIZE = 16.0;

    private DronePhysicalCorridorPlanner() {}

    public record Chunk(int x, int z) {}

    public record Plan(
        Chunk current,
        Chunk lead,
        List<Chunk> route,
        Set<Chunk> tickingChunks,
        List<Chunk> preloadChunks,
        double speedBlocksPerTick,
        double horizonSeconds
    ) {}

    /** Build a route from a block position and horizontal velocity. */
    public static Plan plan(
        final double positionX,
        final double positionZ,
        final double velocityX,
        final double velocityZ,
        final int legacyTickingRadius
    ) {
        return planInternal(positionX, positionZ, velocityX, velocityZ, legacyTickingRadius,
            MAXIMUM_LEAD_CHUNKS, false);
    }

    /**
     * High-speed planner whose lead limit adapts to the current speed.
     */
    public static Plan planHighSpeed(
        final double positionX,
        final double positionZ,
        final double velocityX,
        final double velocityZ,
        final int legacyTickingRadius
    ) {
        return planInternal(positionX, positionZ, velocityX, velocityZ, legacyTickingRadius,
            HIGH_SPEED_MAXIMUM_LEAD_CHUNKS, true);
    }

    /** Whether the speed reaches the extended high-speed runway threshold. */
    public static boolean usesExtendedHighSpeedRunway(final double speedBlocksPerTick) {
        return Double.isFinite(speedBlocksPerTick)
            && speedBlocksPerTick >= HIGH_SPEED_RUNWAY_THRESHOLD_BLOCKS_PER_TICK;
    }

    /** Lead chunks for the given speed, clamped between the ordinary and high-speed limits. */
    public static int recommendedLeadChunks(final double speedBlocksPerTick) {
        final double speed = Double.isFinite(speedBlocksPerTick) ? Math.max(0.0, speedBlocksPerTick) : 0.0;
        if (!usesExtendedHighSpeedRunway(speed)) {
            return MAXIMUM_LEAD_CHUNKS;
        }

        final double horizonSeconds = predictionSeconds(speed);
        // The added CHUNK_SIZE is the same runway margin that planInternal adds.
        final double leadBlocks = speed * horizonSeconds * TICKS_PER_SECOND + CHUNK_SIZE;
        return Math.min(
            HIGH_SPEED_MAXIMUM_LEAD_CHUNKS,
            Math.max(
                MAXIMUM_LEAD_CHUNKS,
                (int) Math.ceil(leadBlocks / CHUNK_SIZE)
            )
        );
    }

    private static Plan planInternal(
        final double positionX,
        final double positionZ,
        final double velocityX,
        final double velocityZ,
        final int legacyTickingRadius,
        final int absoluteLeadLimitChunks,
        final boolean adaptiveHighSpeed
    ) {
        final double safeX = finiteOrZero(positionX);
        final double safeZ = finiteOrZero(positionZ);
        final double safeVelocityX = finiteOrZero(velocityX);
        final double safeVelocityZ = finiteOrZero(velocityZ);
        // Only horizontal speed counts. NaN or infinite components have already been zeroed.
        final double speed = Math.hypot(safeVelocityX, safeVelocityZ);
        final double horizonSeconds = predictionSeconds(speed);
        // In the adaptive mode the limit comes from the speed, and absoluteLeadLimitChunks is not
        // used.
        final int leadLimitChunks = adaptiveHighSpeed
            ? recommendedLeadChunks(speed)
            : Math.max(1, absoluteLeadLimitChunks);
        double desiredLeadBlocks = speed * horizonSeconds * TICKS_PER_SECOND;
        if (adaptiveHighSpeed && usesExtendedHighSpeedRunway(speed)) {
            // One extra chunk of runway margin at high speed.
            desiredLeadBlocks += CHUNK_SIZE;
        }
        // At speed 1.0 the horizon is 1.794 s, giving 35.9 blocks, well under the 208-block cap of
        // 13 chunks.
        final double leadBlocks = Math.min(leadLimitChunks * CHUNK_SIZE, desiredLeadBlocks);

        final Chunk current = chunkContaining(safeX, safeZ);
        Chunk lead = current;
        // Near-zero speed would make the scale below blow up. In that case lead stays at current
        // and the route is just the current chunk.
        if (speed > 1.0E-9 && leadBlocks > 0.0) {
            // This scales the velocity to a displacement exactly leadBlocks long along the travel
            // direction.
            final double scale = leadBlocks / speed;
            lead = chunkContaining(safeX + safeVelocityX * scale, safeZ + safeVelocityZ * scale);
        }
        final List<Chunk> route = supercoverLine(current, lead);
        // A supercover route to an offset (dx, dz) has up to |dx| + |dz| + 1 entries. The cap
        // keeps only the first entries, so a diagonal route can end short of lead.
        final int maximumRouteEntries = adaptiveHighSpeed
            ? leadLimitChunks * 2 + 1
            : MAXIMUM_LEAD_CHUNKS + 1;
        final List<Chunk> boundedRoute = route.size() > maximumRouteEntries
            ? new ArrayList<>(route.subList(0, maximumRouteEntries))
            : route;

        final int tickingAhead = MINIMUM_TICKING_AHEAD_CHUNKS;
        // Current plus two ahead: a route of 5 gives 3 ticking and 2 preload, and a route of 1
        // gives only current.
        final int tickingCount = Math.min(boundedRoute.size(), tickingAhead + 1);
        final LinkedHashSet<Chunk> ticking = new LinkedHashSet<>(boundedRoute.subList(0, tickingCount));
        final List<Chunk> preload = new ArrayList<>();
        // The supercover route never revisits a chunk, so preload is exactly the route after the
        // ticking prefix, in route order.
        for (final Chunk chunk : boundedRoute) {
            if (!ticking.contains(chunk)) {
                preload.add(chunk);
            }
        }
        return new Plan(current, lead, Collections.unmodifiableList(new ArrayList<>(boundedRoute)),
            Collections.unmodifiableSet(ticking), Collections.unmodifiableList(preload), speed, horizonSeconds);
    }

    /** Full square around the centre, listed ring by ring outwards. */
    public static List<Chunk> localSquare(final Chunk center, final int radius) {
        if (center == null) {
            return List.of();
        }
        // A negative radius yields only the centre.
        final int safeRadius = Math.max(0, radius);
        final List<Chunk> out = new ArrayList<>((safeRadius * 2 + 1) * (safeRadius * 2 + 1));
        out.add(center);
        for (int ring = 1; ring <= safeRadius; ring++) {
            for (int dz = -ring; dz <= ring; dz++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    // Only cells on the ring's border are added. Radius 1 gives the centre, then 8
                    // cells ordered by z, then x.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) {
                        out.add(new Chunk(center.x + dx, center.z + dz));
                    }
                }
            }
        }
        return Collections.unmodifiableList(out);
    }

    /** Linear interpolation between a deliberately conservative floor and ceiling. */
    public static double predictionSeconds(final double speedBlocksPerTick) {
        // Speed 0 gives 1.5 s, speed 2.125 gives 2.125 s, and 4.25 or more gives 2.75 s. NaN,
        // infinite or negative speeds act as 0.
        final double safeSpeed = Double.isFinite(speedBlocksPerTick) ? Math.max(0.0, speedBlocksPerTick) : 0.0;
        final double fraction = Math.min(1.0, safeSpeed / REFERENCE_HIGH_SPEED_BLOCKS_PER_TICK);
        return MIN_LOOK_AHEAD_SECONDS
            + (MAX_LOOK_AHEAD_SECONDS - MIN_LOOK_AHEAD_SECONDS) * fraction;
    }

    /** Integer all-cardinal chunk traversal; the returned line always includes both ends. */
    public static List<Chunk> supercoverLine(final Chunk start, final Chunk end) {
        if (start == null || end == null) {
            return List.of();
        }
        int x = start.x;
        int z = start.z;
        final int targetX = end.x;
        final int targetZ = end.z;
        final int stepX = Integer.compare(targetX - x, 0);
        final int stepZ = Integer.compare(targetZ - z, 0);
        final int absX = Math.abs(targetX - x);
        final int absZ = Math.abs(targetZ - z);
        int remainingX = 0;
        int remainingZ = 0;
        final List<Chunk> out = new ArrayList<>();
        out.add(start);
        // A start equal to the end returns just the start. Otherwise the loop runs once per grid
        // crossing.
        while (remainingX < absX || remainingZ < absZ) {
            // Decide which grid line is crossed next using integer arithmetic only.
            final long crossX = (1L + 2L * remainingX) * absZ;
            final long crossZ = (1L + 2L * remainingZ) * absX;
            // The line passes exactly through a corner, so it steps diagonally and skips both side
            // cells. From (0,0) to (2,1) there is no tie, and the route is (0,0), (1,0), (1,1),
            // (2,1).
            if (crossX == crossZ) {
                x += stepX;
                z += stepZ;
                remainingX++;
                remainingZ++;
            } else if (crossX < crossZ) {
                x += stepX;
                remainingX++;
            } else {
                z += stepZ;
                remainingZ++;
            }
            out.add(new Chunk(x, z));
        }
        return out;
    }

    public static Chunk chunkContaining(final double blockX, final double blockZ) {
        // The arithmetic shift floors negatives: block -1.5 floors to -2, which lies in chunk -1.
        return new Chunk(floorToInt(blockX) >> 4, floorToInt(blockZ) >> 4);
    }

    private static int floorToInt(final double value) {
        if (!Double.isFinite(value)) {
            return 0;
        }
        final int truncated = (int) value;
        // The int cast truncates toward zero, so -1.5 becomes -1 and is then lowered to -2.
        return value < truncated ? truncated - 1 : truncated;
    }

    private static double finiteOrZero(final double value) {
        return Double.isFinite(value) ? value : 0.0;
    }
}
