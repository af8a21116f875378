/*
 * Builds the list of other controllable drones that an Alexa Spatium camera can see, for sending
 * to a viewing player, and exposes the same visibility gates to callers. Each candidate from the
 * loaded-drone snapshot goes through passesGeometry, which checks range from the camera position,
 * an angular cone around the camera's forward vector and a line-of-sight trace over loaded chunks
 * only. Acquisition is the tightest gate and needs an unobstructed trace, while selection and
 * track are wider and tolerate blocks near the ends of the sightline. The drone's current selected
 * target is judged by the track gate, so it stays listed beyond where it could be newly acquired.
 */
package net.vallavia.mhwarfare.modules.drones.alexa;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.network.packet.P1SunTargetsS2CPacket;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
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

/** Server-side drone target list for the Alexa Spatium camera, with range, cone and line-of-sight gates. */
public final class AlexaSpatiumTargetingSystem {
    /**
     * Range grows from acquisition to selection and track, so a drone can be picked out or kept
     * beyond the distance at which it first appears.
     */
    public static final double ACQUISITION_RANGE_BLOCKS = 11_500.0D;
    public static final double SELECTION_RANGE_BLOCKS = 12_000.0D;
    public static final double TRACK_RANGE_BLOCKS = 12_000.0D;

    /**
     * Cones are stored as cosines of the half-angle: about 0.643 for 50 degrees, 0.309 for 72 and
     * 0.139 for 82; a smaller cosine means a wider cone.
     */
    private static final double ACQUISITION_CONE_DOT = Math.cos(Math.toRadians(50.0D));
    private static final double SELECTION_CONE_DOT = Math.cos(Math.toRadians(72.0D));
    private static final double TRACK_CONE_DOT = Math.cos(Math.toRadians(82.0D));
    /**
     * Only the nearest 24 visible drones are sent; farther ones are dropped after sorting.
     */
    private static final int MAX_TARGETS_PER_PACKET = 24;
    /**
     * Length of each end segment that is traced once a sightline is longer than twice this value.
     */
    private static final double MAX_LOCAL_LOS_PROBE_BLOCKS = 1024.0D;

    private AlexaSpatiumTargetingSystem() {
    }

    /**
     * On success returns an unmodifiable copy sorted nearest first; the early exit for an invalid
     * viewer or drone returns the empty working list.
     */
    public static List<P1SunTargetsS2CPacket.TargetEntry> collect(ServerPlayer viewer, AlexaSpatiumEntity drone) {
        List<P1SunTargetsS2CPacket.TargetEntry> result = new ArrayList<>();
        if (viewer == null || drone == null || drone.m_213877_() || !drone.m_6084_()) {
            return result;
        }
        UUID selected = drone.getSelectedTargetUUID();
        Vec3 eye = drone.getCameraPosition();
        // These filters repeat ones inside passesGeometry but skip ineligible entities before the
        // line-of-sight trace is reached.
        for (Entity entity : DroneChunkLoadingManager.loadedDronesSnapshot()) {
            if (entity == null || entity == drone || entity.m_213877_()
                    || !entity.m_6084_() || entity.m_9236_() != drone.m_9236_()
                    || !DroneEntityResolver.isControllableDrone(entity)) {
                continue;
            }
            // The selected target is judged by the looser track gate and every other drone by
            // acquisition, so a lock is not lost as soon as the target leaves the acquisition cone
            // or range.
            boolean selectedTarget = selected != null && selected.equals(entity.m_20148_());
            boolean visible = selectedTarget
                    ? canMaintainTrack(viewer, drone, entity)
                    : canAcquire(viewer, drone, entity);
            if (!visible) {
                continue;
            }
            // Position and distance use the target's bounding-box centre and the camera position,
            // the same points the gates measured.
            Vec3 point = entity.m_20191_().m_82399_();
            double distance = eye.m_82554_(point);
            result.add(new P1SunTargetsS2CPacket.TargetEntry(
                    entity.m_20148_(),
                    entity.m_19879_(),
                    DroneEntityResolver.typeId(entity),
                    point.f_82479_,
                    point.f_82480_,
                    point.f_82481_,
                    entity.m_20184_().f_82479_,
                    entity.m_20184_().f_82480_,
                    entity.m_20184_().f_82481_,
                    distance,
                    selectedTarget
            ));
        }
        // Sorting happens before truncation so that the cap keeps the nearest drones.
        result.sort(Comparator.comparingDouble(P1SunTargetsS2CPacket.TargetEntry::distance));
        return result.size() > MAX_TARGETS_PER_PACKET ? List.copyOf(result.subList(0, MAX_TARGETS_PER_PACKET)) : List.copyOf(result);
    }

    /**
     * Acquisition allows 11,500 blocks and a 50-degree cone, and its strict line of sight fails on
     * any block hit.
     */
    public static boolean canAcquire(ServerPlayer viewer, AlexaSpatiumEntity drone, Entity target) {
        return passesGeometry(viewer, drone, target, ACQUISITION_RANGE_BLOCKS, ACQUISITION_CONE_DOT, true);
    }

    /**
     * Selection allows 12,000 blocks and a 72-degree cone, with end-tolerant line of sight.
     */
    public static boolean canSelect(ServerPlayer viewer, AlexaSpatiumEntity drone, Entity target) {
        return passesGeometry(viewer, drone, target, SELECTION_RANGE_BLOCKS, SELECTION_CONE_DOT, false);
    }

    /**
     * Track allows 12,000 blocks and an 82-degree cone, with end-tolerant line of sight; here it
     * is applied only to the drone's selected target.
     */
    private static boolean canMaintainTrack(ServerPlayer viewer, AlexaSpatiumEntity drone, Entity target) {
        return passesGeometry(viewer, drone, target, TRACK_RANGE_BLOCKS, TRACK_CONE_DOT, false);
    }

    private static boolean passesGeometry(
            ServerPlayer viewer,
            AlexaSpatiumEntity drone,
            Entity target,
            double maximumRange,
            double minimumForwardDot,
            boolean strictFirstContact
    ) {
        // Rejects missing actors, the drone itself, targets whose m_213877_ is true or whose
        // m_6084_ is false, targets in another level and non-controllable entities.
        if (viewer == null
                || drone == null
                || target == null
                || target == drone
                || target.m_213877_()
                || !target.m_6084_()
                || target.m_9236_() != drone.m_9236_()
                || !DroneEntityResolver.isControllableDrone(target)) {
            return false;
        }
        Vec3 eye = drone.getCameraPosition();
        Vec3 targetCenter = target.m_20191_().m_82399_();
        Vec3 toTarget = targetCenter.m_82546_(eye);
        double distanceSquared = toTarget.m_82556_();
        // Squared lengths avoid a square root; a near-zero distance is rejected because its
        // direction could not be normalised.
        if (distanceSquared < 1.0E-6D || distanceSquared > maximumRange * maximumRange) {
            return false;
        }
        // The target must lie within the camera's forward cone.
        Vec3 forward = drone.getCameraForwardVector();
        // Example: with a unit forward vector, a target 60 degrees off-axis scores 0.5, which is
        // below acquisition's 0.643 but passes selection and track.
        if (toTarget.m_82541_().m_82526_(forward) < minimumForwardDot) {
            return false;
        }
        // The level check comes after the cheap geometric tests, so only drones in a ServerLevel
        // reach the trace.
        if (!(drone.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        return hasLoadedOnlyLineOfSight(level, eye, targetCenter, strictFirstContact, target);
    }

    /**
     * Tests line of sight using only loaded chunks. Sightlines up to twice the probe length are traced whole;
     * longer ones are traced only over the probe length at the camera end and at the target end.
     */
    private static boolean hasLoadedOnlyLineOfSight(
            ServerLevel level,
            Vec3 eye,
            Vec3 targetCenter,
            boolean strictFirstContact,
            Entity target
    ) {
        Vec3 delta = targetCenter.m_82546_(eye);
        double distance = delta.m_82553_();
        if (!Double.isFinite(distance) || distance < 1.0E-6D) {
            return false;
        }
        // Example: at 1,500 blocks the whole sightline is traced; at 5,000 blocks only 0 to 1,024
        // and 3,976 to 5,000 are traced, and the middle 2,952 blocks are never checked.
        if (distance <= MAX_LOCAL_LOS_PROBE_BLOCKS * 2.0D) {
            return segmentVisible(level, eye, targetCenter, strictFirstContact, target);
        }
        Vec3 direction = delta.m_82490_(1.0D / distance);
        Vec3 leadTo = eye.m_82549_(direction.m_82490_(MAX_LOCAL_LOS_PROBE_BLOCKS));
        Vec3 tailFrom = targetCenter.m_82546_(direction.m_82490_(MAX_LOCAL_LOS_PROBE_BLOCKS));
        // Both segments must pass. The camera-end segment tolerates only a hit at its start and
        // the target-end segment only a hit at its end, because the other end of each lies
        // mid-sightline.
        return segmentVisible(level, eye, leadTo, strictFirstContact, target, true, false)
                && segmentVisible(level, tailFrom, targetCenter, strictFirstContact, target, false, true);
    }

    private static boolean segmentVisible(
            ServerLevel level,
            Vec3 from,
            Vec3 to,
            boolean strictFirstContact,
            Entity target
    ) {
        // A whole sightline tolerates a hit at either end.
        return segmentVisible(level, from, to, strictFirstContact, target, true, true);
    }

    private static boolean segmentVisible(
            ServerLevel level,
            Vec3 from,
            Vec3 to,
            boolean strictFirstContact,
            Entity target,
            boolean tolerateStart,
            boolean tolerateEnd
    ) {
        // A fresh getter per segment keeps its one-chunk cache scoped to this single trace.
        LoadedOnlyBlockGetter getter = new LoadedOnlyBlockGetter(level);
        // The trace stops on block collision shapes and ignores fluids.
        HitResult blockHit = getter.m_45547_(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null
        ));
        if (blockHit.m_6662_() == HitResult.Type.MISS) {
            return true;
        }
        // Strict mode fails on any block hit, even one right at the camera or beside the target.
        if (strictFirstContact) {
            return false;
        }
        // Non-strict checks tolerate a hit right at the camera end or close to the target end.
        double hitDistance = blockHit.m_82450_().m_82554_(from);
        // Both distances are measured to this segment's own ends, not to the whole sightline's
        // ends.
        double remaining = blockHit.m_82450_().m_82554_(to);
        // Target tolerance is three target widths with a floor of 4: a width of 1 gives 3, so 4
        // applies, and a width of 2 gives 6.
        double targetTolerance = Math.max(4.0D, target.m_20205_() * 3.0D);
        // A hit passes only if it lies at a tolerated end; with both flags off, any hit fails.
        return (tolerateStart && hitDistance <= 1.25D) || (tolerateEnd && remaining <= targetTolerance);
    }

    /**
     * Treats unloaded chunks as air so a trace never loads chunks. Blocks in loaded chunks still occlude.
     */
    private static final class LoadedOnlyBlockGetter implements BlockGetter {
        /**
         * Shared state returned for out-of-height positions and for chunks that are not loaded.
         */
        private static final BlockState AIR = Blocks.f_50016_.m_49966_();
        private final ServerLevel level;
        /**
         * The Integer.MIN_VALUE sentinels can never equal a real chunk coordinate, since shifting
         * any int right by 4 gives at least -134,217,728, so the first lookup always fetches.
         */
        private int cachedChunkX = Integer.MIN_VALUE;
        private int cachedChunkZ = Integer.MIN_VALUE;
        private LevelChunk cachedChunk;

        private LoadedOnlyBlockGetter(ServerLevel level) {
            this.level = level;
        }

        @Override
        public BlockEntity m_7702_(BlockPos pos) {
            // Block entities are never consulted by the trace, so none are looked up.
            return null;
        }

        @Override
        public BlockState m_8055_(BlockPos pos) {
            int y = pos.m_123342_();
            int minY = m_141937_();
            // Positions below the minimum Y, or at or above the minimum plus the height, read as
            // air without touching a chunk.
            if (y < minY || y >= minY + m_141928_()) {
                return AIR;
            }
            // Only chunks the level already holds are read; anything else reads as air, so an
            // unloaded region cannot block sight.
            LevelChunk chunk = loadedChunkAt(pos);
            return chunk == null ? AIR : chunk.m_8055_(pos);
        }

        @Override
        public FluidState m_6425_(BlockPos pos) {
            // Fluids are derived from the block state, so unloaded and out-of-range positions give
            // air's fluid state.
            return m_8055_(pos).m_60819_();
        }

        @Override
        public int m_141928_() {
            return level.m_141928_();
        }

        @Override
        public int m_141937_() {
            return level.m_141937_();
        }

        private LevelChunk loadedChunkAt(BlockPos pos) {
            // The arithmetic shift floors toward negative infinity, so block x -1 maps to chunk -1
            // and x 16 maps to chunk 1.
            int chunkX = pos.m_123341_() >> 4;
            int chunkZ = pos.m_123343_() >> 4;
            // Steps within the same chunk reuse the cached lookup; a null result is cached too and
            // keeps reading as air until the chunk coordinate changes.
            if (chunkX != cachedChunkX || chunkZ != cachedChunkZ) {
                cachedChunkX = chunkX;
                cachedChunkZ = chunkZ;
                cachedChunk = level.m_7726_().m_7131_(chunkX, chunkZ);
            }
            return cachedChunk;
        }
    }
}
