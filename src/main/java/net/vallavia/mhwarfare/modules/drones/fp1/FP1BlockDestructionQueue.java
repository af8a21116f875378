/*
 * Holds per-level FIFO queues of block positions and drains them under a per-tick budget read from
 * server config. enqueue appends positions up to a per-level cap and silently drops the rest. tick
 * walks the given levels in iteration order, pulls positions from the front of each queue and
 * attempts to break qualifying blocks. It reports the results to
 * GroundStationMapService.invalidateTerrain and removes queues once they are drained. While the
 * config switch is off, the next tick discards all pending work.
 */
package net.vallavia.mhwarfare.modules.drones.fp1;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.drones.server.GroundStationMapService;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Breaks a limited number of already-identified cells per server tick, spreading
 * large impacts over several ticks.
 */
public final class FP1BlockDestructionQueue {
    /**
     * Keyed by level identity rather than equals, with at most one deque per level; entries are
     * removed once their deque drains.
     */
    private static final Map<ServerLevel, Deque<BlockPos>> PENDING = new IdentityHashMap<>();
    private static final int MAX_QUEUED_BLOCKS_PER_LEVEL = 24_000;

    private FP1BlockDestructionQueue() {}

    public static void enqueue(ServerLevel level, List<BlockPos> blocks) {
        if (level == null || blocks == null || blocks.isEmpty()) {
            return;
        }
        Deque<BlockPos> level_blocks = PENDING.computeIfAbsent(level, ignored -> new ArrayDeque<>());
        // Only the head of the incoming list is kept: with 23,900 already queued and 500 offered,
        // capacity is 100, so the first 100 are appended and the other 400 are lost; Math.max
        // keeps this at 0 if the queue is ever over the cap.
        int remaining_capacity = Math.max(0, MAX_QUEUED_BLOCKS_PER_LEVEL - level_blocks.size());
        int accepted = Math.min(remaining_capacity, blocks.size());
        for (int i = 0; i < accepted; i++) {
            level_blocks.addLast(blocks.get(i));
        }
    }

    public static void tick(Iterable<ServerLevel> levels) {
        if (PENDING.isEmpty()) {
            return;
        }
        // Turning the feature off drops queued positions instead of pausing them, so re-enabling
        // does not resume old impacts.
        if (!MHWarfareConfig.SERVER.fp1BlockDestruction.get()) {
            PENDING.clear();
            return;
        }
        // One budget is shared by all levels, so levels earlier in iteration order can use it all
        // and leave later ones for following ticks.
        int budget = MHWarfareConfig.SERVER.fp1BlockDestructionBlocksPerTick.get();
        if (budget <= 0) {
            return;
        }

        for (ServerLevel level : levels) {
            if (budget <= 0) {
                break;
            }
            Deque<BlockPos> level_blocks = PENDING.get(level);
            if (level_blocks == null || level_blocks.isEmpty()) {
                continue;
            }

            List<BlockPos> changed_terrain = new ArrayList<>();
            while (budget > 0 && !level_blocks.isEmpty()) {
                BlockPos pos = level_blocks.removeFirst();
                // Positions skipped here, and by the two checks below, are discarded for good and
                // do not consume budget.
                if (!level.m_46805_(pos)) {
                    continue;
                }
                BlockState state = level.m_8055_(pos);
                if (state.m_60795_()) {
                    continue;
                }
                float destroy_speed = state.m_60800_(level, pos);
                // Only blocks whose m_60800_ value lies within 0 to 20 inclusive are attempted.
                if (destroy_speed < 0.0F || destroy_speed > 20.0F) {
                    continue;
                }
                if (level.m_46961_(pos, false)) {
                    changed_terrain.add(pos.m_7949_());
                }
                // Budget is spent per attempt, whether or not m_46961_ reported a change.
                budget--;
            }

            // Called even when nothing changed, with an empty list.
            GroundStationMapService.invalidateTerrain(level, changed_terrain);
            if (level_blocks.isEmpty()) {
                // Dropping drained queues keeps the PENDING.isEmpty fast path effective on later
                // ticks.
                PENDING.remove(level);
            }
        }
    }

    public static void clearAll() {
        PENDING.clear();
    }

    /**
     * Returns 0 both for a level never queued and for one whose queue was drained and removed.
     */
    static int pendingBlockCount(ServerLevel level) {
        Deque<BlockPos> level_blocks = PENDING.get(level);
        return level_blocks == null ? 0 : level_blocks.size();
    }
}
