/*
 * Estimates how much the world between two points in a server level degrades a signal, as a
 * percentage capped at 99.5. When line of sight is obstructed, it adds the configured building
 * loss, scaled by how much material the path crosses. Each endpoint whose block above cannot see
 * the sky adds half of the configured terrain loss. Ray casts and per-block sampling go through a
 * getter that reads only chunks already loaded and treats all else as air. Paths longer than twice
 * a probe length are checked only near each end, and penetration is sampled only after the
 * line-of-sight cast reports a blockage.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Applies configured environment penalties to a signal path.
 *
 * <p>Every penalty is clamped below total loss. Line-of-sight and penetration ray casting is limited to
 * endpoint probes on long paths and block queries use a loaded-chunk-only view, so probing cannot force generation.</p>
 */
public final class SignalEnvironmentLoss {
    /**
     * Paths up to twice this length are ray-cast whole. Longer ones get one probe of this length
     * plus 1.25 blocks from each end, and the middle is not cast.
     */
    private static final double MAX_LOCAL_LOS_PROBE_BLOCKS = 1_024.0D;
    /**
     * The same split applies to material sampling: paths up to 192 blocks are sampled whole, and
     * longer ones are sampled only for 96 blocks from each end.
     */
    private static final double MAX_LOCAL_PENETRATION_PROBE_BLOCKS = 96.0D;
    /**
     * Spacing is below one block, so consecutive samples often fall in the same cell; the sampler
     * skips such repeats.
     */
    private static final double PENETRATION_SAMPLE_SPACING_BLOCKS = 0.8D;
    /**
     * Caps the result at 99.5 percent, so environment loss alone never reports total loss.
     */
    private static final double MAX_ENVIRONMENT_LOSS_FRACTION = 0.995D;

    private SignalEnvironmentLoss() {
    }

    /**
     * The configured losses are fractions that are summed and then scaled by 100.
     */
    public static double evaluatePercent(
            MinecraftServer server,
            ResourceKey<Level> levelKey,
            Vec3 startPosition,
            Vec3 endPosition) {
        // Missing inputs, or a key the server does not resolve to a level, mean no environment
        // loss rather than an error.
        if (server == null || levelKey == null || startPosition == null || endPosition == null) {
            return 0.0D;
        }
        ServerLevel level = server.m_129880_(levelKey);
        if (level == null) {
            return 0.0D;
        }
        double lossFraction = 0.0D;
        boolean obstacleBlocksLineOfSight = isLineBlocked(level, startPosition, endPosition);
        if (obstacleBlocksLineOfSight) {
            PenetrationProfile penetration = estimateLocalPenetration(level, startPosition, endPosition);
            // Depth is the longer of the longest solid run and 55% of all weight crossed, so
            // scattered obstacles still count. For example, runs of 2 and 3 with a total of 5 give
            // max(3, 2.75) = 3.
            double effectiveDepth = Math.max(
                    penetration.maxContinuousWeight(),
                    penetration.totalWeight() * 0.55D);
            // The scale is 0.28 plus 0.22 per unit of depth, clamped to 0.28..2.20. Depth 3 gives
            // 0.94, and depths above about 8.7 hit the 2.20 ceiling. A blocked ray with no sampled
            // material still costs 28% of the building loss.
            double penetrationScale = Mth.m_14008_(0.28D + effectiveDepth * 0.22D, 0.28D, 2.20D);
            lossFraction += MHWarfareConfig.SERVER.ewBuildingSignalLoss.get() * penetrationScale;
        }

        double terrainLoss = MHWarfareConfig.SERVER.ewTerrainSignalLoss.get();
        // Each endpoint is tested from the block above it. An endpoint in an unloaded chunk counts
        // as open sky.
        if (isSkyBlockedInLoadedChunk(level, BlockPos.m_274561_(
                startPosition.f_82479_,
                startPosition.f_82480_,
                startPosition.f_82481_).m_7494_())) {
            lossFraction += terrainLoss * 0.50D;
        }
        if (isSkyBlockedInLoadedChunk(level, BlockPos.m_274561_(
                endPosition.f_82479_,
                endPosition.f_82480_,
                endPosition.f_82481_).m_7494_())) {
            lossFraction += terrainLoss * 0.50D;
        }
        // For example, a building loss of 0.3 at scale 0.94, plus a terrain loss of 0.2 at both
        // ends, sums to 0.482 and returns 48.2.
        return Mth.m_14008_(lossFraction * 100.0D, 0.0D, MAX_ENVIRONMENT_LOSS_FRACTION * 100.0D);
    }

    /**
     * Nearly coincident points carry no material. Longer paths are sampled at both ends, and the
     * two results are merged so totals add and the longest run comes from either probe.
     */
    private static PenetrationProfile estimateLocalPenetration(ServerLevel level, Vec3 startPosition, Vec3 endPosition) {
        Vec3 delta = endPosition.m_82546_(startPosition);
        double distance = delta.m_82553_();
        if (distance <= 0.001D) {
            return PenetrationProfile.EMPTY;
        }
        if (distance <= MAX_LOCAL_PENETRATION_PROBE_BLOCKS * 2.0D) {
            return samplePenetrationSegment(level, startPosition, endPosition);
        }
        Vec3 direction = delta.m_82490_(1.0D / distance);
        Vec3 startProbeEnd = startPosition.m_82549_(direction.m_82490_(MAX_LOCAL_PENETRATION_PROBE_BLOCKS));
        Vec3 endProbeStart = endPosition.m_82546_(direction.m_82490_(MAX_LOCAL_PENETRATION_PROBE_BLOCKS));
        return samplePenetrationSegment(level, startPosition, startProbeEnd).merge(
                samplePenetrationSegment(level, endProbeStart, endPosition));
    }

    /**
     * Walks the segment in 0.8-block steps, starting half a step in. It weighs each distinct cell
     * and tracks both the total weight and the longest unbroken run of non-zero weights.
     */
    private static PenetrationProfile samplePenetrationSegment(
            ServerLevel level,
            Vec3 startPosition,
            Vec3 endPosition) {
        Vec3 delta = endPosition.m_82546_(startPosition);
        double distance = delta.m_82553_();
        if (distance <= 0.001D) {
            return PenetrationProfile.EMPTY;
        }
        // A fresh getter for each segment keeps its chunk cache local to this walk.
        LoadedOnlyBlockGetter loaded = new LoadedOnlyBlockGetter(level);
        Vec3 direction = delta.m_82490_(1.0D / distance);
        // samples + 1 points are taken, with later ones capped at the segment end. A 2-block
        // segment gives 3 samples and points at 0.4, 1.2, 2.0 and 2.0; the repeated last cell is
        // skipped.
        int samples = Math.max(1, (int) Math.ceil(distance / PENETRATION_SAMPLE_SPACING_BLOCKS));
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        // These sentinels ensure the first sample is never mistaken for a repeat.
        int lastX = Integer.MIN_VALUE;
        int lastY = Integer.MIN_VALUE;
        int lastZ = Integer.MIN_VALUE;
        double totalWeight = 0.0D;
        double currentRun = 0.0D;
        double maxRun = 0.0D;
        for (int index = 0; index <= samples; index++) {
            double along = Math.min(distance, (index + 0.5D) * PENETRATION_SAMPLE_SPACING_BLOCKS);
            Vec3 point = startPosition.m_82549_(direction.m_82490_(along));
            position.m_122178_(Mth.m_14107_(point.f_82479_), Mth.m_14107_(point.f_82480_), Mth.m_14107_(point.f_82481_));
            // Coarse 0.8 block sampling can revisit cells. Do not count the same block more than once.
            if (position.m_123341_() == lastX
                    && position.m_123342_() == lastY
                    && position.m_123343_() == lastZ) {
                continue;
            }
            lastX = position.m_123341_();
            lastY = position.m_123342_();
            lastZ = position.m_123343_();
            BlockState state = loaded.m_8055_(position);
            double weight = attenuationWeight(loaded, state, position);
            // An empty cell ends the current run and only weighted cells extend it, so maxRun
            // measures the thickest contiguous obstacle.
            if (weight <= 0.0D) {
                currentRun = 0.0D;
            } else {
                totalWeight += weight;
                currentRun += weight;
                maxRun = Math.max(maxRun, currentRun);
            }
        }
        return new PenetrationProfile(totalWeight, maxRun);
    }

    /**
     * Weights are checked in order: air 0, any cell holding fluid 0.80 whatever its tags, the
     * first tag 0.10, either of the other two tags 0.55, then 1.0 with a collision shape or 0.08
     * without one.
     */
    private static double attenuationWeight(LoadedOnlyBlockGetter loaded, BlockState state, BlockPos position) {
        if (state.m_60795_()) {
            return 0.0D;
        }
        // Fluids should reduce RF quality but should not be treated as solid walls.
        if (!state.m_60819_().m_76178_()) {
            return 0.80D;
        }
        if (state.m_204336_(BlockTags.f_13035_)) {
            return 0.10D;
        }
        if (state.m_204336_(BlockTags.f_13106_) || state.m_204336_(BlockTags.f_13090_)) {
            return 0.55D;
        }
        VoxelShape collision = state.m_60812_(loaded, position);
        return collision.m_83281_() ? 0.08D : 1.0D;
    }

    /**
     * totalWeight sums all weighted cells, and maxContinuousWeight is the largest contiguous run.
     */
    private record PenetrationProfile(double totalWeight, double maxContinuousWeight) {
        private static final PenetrationProfile EMPTY = new PenetrationProfile(0.0D, 0.0D);

        /**
         * Merging adds the totals but keeps only the larger run, because runs from separate probes
         * are not contiguous.
         */
        private PenetrationProfile merge(PenetrationProfile other) {
            if (other == null) {
                return this;
            }
            return new PenetrationProfile(
                    totalWeight + other.totalWeight,
                    Math.max(maxContinuousWeight, other.maxContinuousWeight));
        }
    }

    /**
     * Coincident points are never blocked. Up to 2048 blocks the whole segment is cast; beyond
     * that, one 1025.25-block cast is made from each end, so obstacles in the middle are not
     * found.
     */
    private static boolean isLineBlocked(ServerLevel level, Vec3 startPosition, Vec3 endPosition) {
        Vec3 delta = endPosition.m_82546_(startPosition);
        double distance = delta.m_82553_();
        if (distance <= 0.001D) {
            return false;
        }
        if (distance <= MAX_LOCAL_LOS_PROBE_BLOCKS * 2.0D) {
            return isSegmentBlocked(level, startPosition, endPosition);
        }
        Vec3 direction = delta.m_82490_(1.0D / distance);
        // Each probe runs 1.25 blocks past its length, so the endpoint tolerance below never
        // skips a wall inside the probed length at the probe's mid-air end.
        Vec3 startProbeEnd = startPosition.m_82549_(direction.m_82490_(MAX_LOCAL_LOS_PROBE_BLOCKS + 1.25D));
        Vec3 endProbeStart = endPosition.m_82546_(direction.m_82490_(MAX_LOCAL_LOS_PROBE_BLOCKS + 1.25D));
        return isSegmentBlocked(level, startPosition, startProbeEnd)
                || isSegmentBlocked(level, endProbeStart, endPosition);
    }

    /**
     * Casts against collision shapes while ignoring fluids, through the loaded-only getter. A
     * miss, or a hit within 1.25 blocks of either end, counts as clear.
     */
    private static boolean isSegmentBlocked(ServerLevel level, Vec3 startPosition, Vec3 endPosition) {
        HitResult result = new LoadedOnlyBlockGetter(level).m_45547_(new ClipContext(
                startPosition,
                endPosition,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                null));
        if (result.m_6662_() != HitResult.Type.BLOCK) {
            return false;
        }
        // Ignore solid blocks touching either endpoint.
        double fromStart = result.m_82450_().m_82554_(startPosition);
        double toEnd = result.m_82450_().m_82554_(endPosition);
        if (fromStart <= 1.25D && toEnd > 1.25D) {
            // The first hit is beside the start; cast again from past that zone to find obstacles beyond it.
            Vec3 delta = endPosition.m_82546_(startPosition);
            // Resumes 1.25 blocks along the segment, at the edge of the ignored zone. The path
            // counts as blocked only if that second hit lies more than 1.25 blocks from the end.
            Vec3 resumePosition = startPosition.m_82549_(delta.m_82490_(1.25D / delta.m_82553_()));
            HitResult next = new LoadedOnlyBlockGetter(level).m_45547_(new ClipContext(
                    resumePosition,
                    endPosition,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    null));
            return next.m_6662_() == HitResult.Type.BLOCK
                    && next.m_82450_().m_82554_(endPosition) > 1.25D;
        }
        // A first hit near the end alone is ignored, as is one within 1.25 of both ends on a
        // segment of 2.5 blocks or less.
        return fromStart > 1.25D && toEnd > 1.25D;
    }

    /**
     * Chunk coordinates are block coordinates shifted right by 4. A chunk that is not loaded
     * returns false without the level's sky visibility being queried.
     */
    private static boolean isSkyBlockedInLoadedChunk(ServerLevel level, BlockPos abovePosition) {
        if (level.m_7726_().m_7131_(abovePosition.m_123341_() >> 4, abovePosition.m_123343_() >> 4) == null) {
            return false;
        }
        return !level.m_45527_(abovePosition);
    }

    /**
     * Adapter that exposes only chunks already loaded in the {@link ServerLevel}; unloaded chunks read as air.
     */
    private static final class LoadedOnlyBlockGetter implements BlockGetter {
        /**
         * Returned for heights outside the build range and for unloaded chunks.
         */
        private static final BlockState AIR = Blocks.f_50016_.m_49966_();

        private final ServerLevel level;
        /**
         * Caches the last chunk looked up, since consecutive samples along a line usually share a
         * chunk. MIN_VALUE marks the cache as empty.
         */
        private int cachedChunkX = Integer.MIN_VALUE;
        private int cachedChunkZ = Integer.MIN_VALUE;
        /**
         * May be null when the cached coordinates point to an unloaded chunk.
         */
        private LevelChunk cachedChunk;

        private LoadedOnlyBlockGetter(ServerLevel level) {
            this.level = level;
        }

        /**
         * No block entities are exposed to ray casts.
         */
        @Override
        public BlockEntity m_7702_(BlockPos position) {
            return null;
        }

        @Override
        public BlockState m_8055_(BlockPos position) {
            // Heights outside the level's build range read as air without any chunk being touched.
            int y = position.m_123342_();
            int minimumY = m_141937_();
            if (y < minimumY || y >= minimumY + m_141928_()) {
                return AIR;
            }
            // Only already-loaded chunks are read, so the probe never waits on chunk loading.
            LevelChunk chunk = loadedChunkAt(position);
            return chunk == null ? AIR : chunk.m_8055_(position);
        }

        @Override
        public FluidState m_6425_(BlockPos position) {
            // Derived from the block state, so unloaded or out-of-range cells carry no fluid.
            return m_8055_(position).m_60819_();
        }

        @Override
        public int m_141928_() {
            return level.m_141928_();
        }

        @Override
        public int m_141937_() {
            return level.m_141937_();
        }

        private LevelChunk loadedChunkAt(BlockPos position) {
            int chunkX = position.m_123341_() >> 4;
            int chunkZ = position.m_123343_() >> 4;
            // A cached null is returned as well, so an unloaded chunk is not looked up again for
            // the same coordinates.
            if (chunkX == cachedChunkX && chunkZ == cachedChunkZ) {
                return cachedChunk;
            }
            cachedChunkX = chunkX;
            cachedChunkZ = chunkZ;
            // Returns null for chunks that are not loaded, without loading them.
            cachedChunk = level.m_7726_().m_7131_(chunkX, chunkZ);
            return cachedChunk;
        }
    }
}
