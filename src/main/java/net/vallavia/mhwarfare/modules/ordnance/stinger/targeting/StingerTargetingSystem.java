/*
 * Chooses and re-checks drone targets from a server player's eye position and forward vector.
 * acquireBest scores every eligible drone in the loaded-drone snapshot, and maintain re-samples
 * one known target through a wider cone. resolveGuidanceTarget only confirms that the UUID names
 * an eligible airframe passing two entity checks, with no cone, range or sight test. Each sample
 * runs its filters in order: signature, then range, then cone, then a line of sight traced through
 * a block view that reads only loaded chunks.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.targeting;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran2Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran3Entity;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.vallavia.mhwarfare.modules.drones.world.DroneChunkLoadingManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class StingerTargetingSystem {
    /**
     * Acquisition and tracking both cap at the 5000-block maximum, and each sample is cut further
     * by its signature's own range.
     */
    public static final double ACQUISITION_RANGE_BLOCKS = StingerTargetingMath.MAXIMUM_EFFECTIVE_RANGE_BLOCKS;

    private static final double TRACK_RANGE_BLOCKS = StingerTargetingMath.MAXIMUM_EFFECTIVE_RANGE_BLOCKS;
    /**
     * cos 12° ≈ 0.978: a new target must lie within 12° of forward.
     */
    private static final double ACQUISITION_CONE_DOT = Math.cos(Math.toRadians(12.0D));
    /**
     * cos 20° ≈ 0.940, so a tracked target may drift further off-axis than a new one could be
     * picked at.
     */
    private static final double TRACK_CONE_DOT = Math.cos(Math.toRadians(20.0D));

    private StingerTargetingSystem() {
    }

    public static @Nullable TargetSample acquireBest(ServerPlayer player) {
        if (player == null || player.m_213877_() || !player.m_6084_()) return null;
        Vec3 eye = player.m_146892_();
        Vec3 forward = player.m_20252_(1.0F);
        TargetSample best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (Entity candidate : DroneChunkLoadingManager.loadedDronesSnapshot()) {
            TargetSample sample = sample(player.m_284548_(), eye, forward, candidate, ACQUISITION_RANGE_BLOCKS, ACQUISITION_CONE_DOT, true);
            if (sample == null) continue;
            // Favour targets near the boresight, then hotter and closer ones.
            double centered = (sample.forwardDot() - ACQUISITION_CONE_DOT) / Math.max(1.0E-6D, 1.0D - ACQUISITION_CONE_DOT);
            double distancePenalty = sample.distance() / ACQUISITION_RANGE_BLOCKS;
            double score = centered * 1.55D + sample.signature() * 0.90D - distancePenalty * 0.30D;
            // The strict comparison keeps the earlier candidate on a tie; null comes back when no
            // candidate passes.
            if (score > bestScore) {
                bestScore = score;
                best = sample;
            }
        }
        return best;
    }

    public static @Nullable TargetSample maintain(ServerPlayer player, UUID targetUuid) {
        if (player == null || targetUuid == null) return null;
        Entity target = player.m_284548_().m_8791_(targetUuid);
        // A UUID that no longer resolves drops the target, and the lock manager then searches
        // anew.
        if (target == null) return null;
        return sample(player.m_284548_(), player.m_146892_(), player.m_20252_(1.0F), target,
                TRACK_RANGE_BLOCKS, TRACK_CONE_DOT, true);
    }

    public static @Nullable Entity resolveGuidanceTarget(ServerLevel level, UUID targetUuid) {
        if (level == null || targetUuid == null) return null;
        Entity target = level.m_8791_(targetUuid);
        // Unlike maintain, range, cone and line of sight are not tested.
        return isEligibleAirframe(target) && target.m_6084_() && !target.m_213877_() ? target : null;
    }

    public static boolean isEligibleAirframe(@Nullable Entity target) {
        // Exactly five drone types can be targeted; any other entity, and null, is rejected.
        return target instanceof Geran3Entity
                || target instanceof UJ25Entity
                || target instanceof Geran2Entity
                || target instanceof AlexaSpatiumEntity
                || target instanceof FP1Entity;
    }

    public static double gameplaySignature(@Nullable Entity target) {
        // Jet families scale from exhaust heat and spool, prop families from spool alone; the
        // family factor, from 1.00 down to 0.78, caps each type.
        if (target instanceof Geran3Entity geran3) {
            return StingerTargetingMath.jetSignature(1.00D, geran3.getExhaustHeat(), geran3.getEngineSpool());
        }
        if (target instanceof UJ25Entity uj25) {
            return StingerTargetingMath.jetSignature(0.98D, uj25.getExhaustHeat(), uj25.getEngineSpool());
        }
        if (target instanceof AlexaSpatiumEntity alexa) {
            return StingerTargetingMath.jetSignature(0.95D, alexa.getExhaustHeat(), alexa.getEngineSpool());
        }
        if (target instanceof Geran2Entity geran2) {
            return StingerTargetingMath.propSignature(0.82D, geran2.getEngineSpool());
        }
        if (target instanceof FP1Entity fp1) {
            return StingerTargetingMath.propSignature(0.78D, fp1.getEngineSpool());
        }
        // 0 is below the 0.34 minimum, so sample rejects such entities anyway.
        return 0.0D;
    }

    private static @Nullable TargetSample sample(ServerLevel level,
                                                 Vec3 eye,
                                                 Vec3 forward,
                                                 @Nullable Entity candidate,
                                                 double maximumRange,
                                                 double minimumForwardDot,
                                                 boolean requireLineOfSight) {
        // The level is compared by identity, so an entity in another level is skipped.
        if (candidate == null || candidate.m_213877_() || !candidate.m_6084_() || candidate.m_9236_() != level || !isEligibleAirframe(candidate)) {
            return null;
        }
        double signature = gameplaySignature(candidate);
        // Weak emitters are dropped before any geometry is computed.
        if (signature < StingerTargetingMath.MINIMUM_ACQUISITION_SIGNATURE) return null;

        Vec3 center = candidate.m_20191_().m_82399_();
        Vec3 delta = center.m_82546_(eye);
        double distanceSqr = delta.m_82556_();
        // Rejects non-finite positions, a target within 0.0001 blocks of the eye and anything past
        // maximumRange, using squared values so the square root runs only for survivors.
        if (!Double.isFinite(distanceSqr) || distanceSqr <= 1.0E-8D || distanceSqr > maximumRange * maximumRange) return null;
        double distance = Math.sqrt(distanceSqr);
        // Range shrinks with signature: 0.5 gives 3500 + 1500 * 0.242 ≈ 3864 blocks.
        double signatureRange = Math.min(maximumRange, StingerTargetingMath.effectiveRangeBlocks(signature));
        if (distance > signatureRange) return null;
        // delta is divided by distance to unit length, then dotted with forward and compared with
        // the cone threshold.
        double dot = delta.m_82490_(1.0D / distance).m_82526_(forward);
        if (!Double.isFinite(dot) || dot < minimumForwardDot) return null;
        // Both callers pass true; the ray cast runs only after every cheaper check has passed.
        if (requireLineOfSight && !hasLoadedOnlyLineOfSight(level, eye, center)) return null;
        return new TargetSample(candidate, signature, distance, dot, StingerTargetingMath.requiredLockTicks(signature));
    }

    private static boolean hasLoadedOnlyLineOfSight(ServerLevel level, Vec3 start, Vec3 end) {
        // Solid collision shapes block the ray, fluids do not, and no entity is passed to the
        // context.
        HitResult hit = new LoadedOnlyBlockGetter(level).m_45547_(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                null
        ));
        // A hit within 1.5 blocks of the target centre still counts as clear.
        return hit.m_6662_() == HitResult.Type.MISS
                || hit.m_82450_().m_82557_(end) <= 2.25D;
    }

    /**
     * requiredLockTicks is computed once from the same signature stored alongside it.
     */
    public record TargetSample(Entity target,
                               double signature,
                               double distance,
                               double forwardDot,
                               int requiredLockTicks) {
    }

    /** Block view that treats unloaded chunks as air, so ray casts never load chunks. */
    private static final class LoadedOnlyBlockGetter implements BlockGetter {
        private static final BlockState AIR = Blocks.f_50016_.m_49966_();

        private final ServerLevel level;
        /**
         * MIN_VALUE never equals a real chunk coordinate from x >> 4, so the first lookup always
         * fetches.
         */
        private int cachedChunkX = Integer.MIN_VALUE;
        private int cachedChunkZ = Integer.MIN_VALUE;
        private LevelChunk cachedChunk;

        private LoadedOnlyBlockGetter(ServerLevel level) {
            this.level = level;
        }

        @Override
        public @Nullable BlockEntity m_7702_(BlockPos pos) {
            // No block entities are exposed to the ray cast.
            return null;
        }

        @Override
        public BlockState m_8055_(BlockPos pos) {
            int y = pos.m_123342_();
            int minimumY = this.m_141937_();
            // Heights outside the level's range read as air without touching any chunk.
            if (y < minimumY || y >= minimumY + this.m_141928_()) return AIR;
            LevelChunk chunk = loadedChunkAt(pos);
            return chunk == null ? AIR : chunk.m_8055_(pos);
        }

        @Override
        public FluidState m_6425_(BlockPos pos) {
            // Fluids come from the same loaded-only block state, so unloaded chunks contribute no
            // fluid.
            return m_8055_(pos).m_60819_();
        }

        @Override
        public int m_141928_() {
            return this.level.m_141928_();
        }

        @Override
        public int m_141937_() {
            return this.level.m_141937_();
        }

        private @Nullable LevelChunk loadedChunkAt(BlockPos pos) {
            // The arithmetic shift floors toward negative infinity, so x = -1 maps to chunk -1 and
            // x = 15 to chunk 0.
            int chunkX = pos.m_123341_() >> 4;
            int chunkZ = pos.m_123343_() >> 4;
            if (chunkX != this.cachedChunkX || chunkZ != this.cachedChunkZ) {
                this.cachedChunkX = chunkX;
                this.cachedChunkZ = chunkZ;
                // A null result is cached too, so consecutive positions in an absent chunk cost
                // one lookup; the cache lives only as long as this getter, which is created anew
                // for each line-of-sight test.
                this.cachedChunk = this.level.m_7726_().m_7131_(chunkX, chunkZ);
            }
            return this.cachedChunk;
        }
    }
}
