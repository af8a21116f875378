/*
 * Decides whether a player may watch through a UJ25 drone's camera and steers which chunks the
 * view streams around. resolveDetailed accepts only the drone held by the player's open
 * UJ25ControlMenu and then runs validate. isAvailableTo and getAvailabilityRejection rerun
 * validate later against a source already built. Camera pose and per-tick rates come straight from
 * the drone. getViewChunk keeps state between calls: a smoothed lead ahead of the camera along
 * horizontal travel, and a view chunk that shifts only once the lead-adjusted center has moved
 * well past the current chunk's middle.
 */
package net.vallavia.mhwarfare.modules.drones.remoteview.server;

import java.util.Optional;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.vallavia.mhwarfare.modules.drones.menu.UJ25ControlMenu;
import net.vallavia.mhwarfare.modules.drones.remoteview.RemoteViewConstants;
import net.vallavia.mhwarfare.modules.drones.remoteview.api.RemoteViewSource;
import net.vallavia.mhwarfare.modules.drones.remoteview.protocol.RemoteViewRejectReason;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneLinkBundle;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneSignalProfiles;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneSignalRangePolicy;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalPropagationResilience;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalRole;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalRouteAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class UJ25RemoteViewSource implements RemoteViewSource {

    private final UJ25Entity drone;
    /**
     * Offset from the camera to the streaming center. Each recomputation in getViewChunk moves it
     * toward the target lead by at most MAX_LEAD_CHANGE_PER_TICK.
     */
    private Vec3 smoothedStreamLead;
    /**
     * Chunk the view streams around, as moved by stabilizeChunkCenter. This value carries the
     * hysteresis from one tick to the next.
     */
    private ChunkPos stableViewChunk;
    private ChunkPos cachedViewChunk;
    /** Game time of {@code cachedViewChunk}; the view chunk is recomputed at most once per tick. */
    private long cachedViewChunkGameTime = Long.MIN_VALUE;

    /**
     * The lead starts at its full target and the view chunk at the chunk holding the lead-adjusted
     * camera point, so there is no initial smoothing delay. cachedViewChunkGameTime keeps its
     * Long.MIN_VALUE start, so the first getViewChunk call recomputes instead of returning the
     * cache.
     */
    private UJ25RemoteViewSource(UJ25Entity drone) {
        this.drone = drone;
        this.smoothedStreamLead = calculateTargetLead();
        this.stableViewChunk = chunkContaining(drone.getCameraPosition().m_82549_(smoothedStreamLead));
        this.cachedViewChunk = this.stableViewChunk;
    }

    /** Fixed view distance, independent of the camera loadout. */
    public static final int FIXED_VIEW_DISTANCE_CHUNKS = 20;

    /**
     * How far ahead of the camera, in seconds of horizontal travel, the streamed
     * view is centered. Vertical velocity is ignored.
     */
    public static final double STREAM_CENTER_LEAD_SECONDS = 0.74D;
    /**
     * Cap on the lead's length in blocks, reached at about 10.8 blocks per tick of horizontal
     * motion (160 / 14.8).
     */
    public static final double MAX_STREAM_LEAD_BLOCKS = 160.0D;
    /** Largest change of the smoothed lead per tick, in blocks. */
    public static final double MAX_LEAD_CHANGE_PER_TICK = 12.0D;
    /** Distance from the chunk center the view center must pass before the view chunk shifts. */
    public static final double CENTER_HYSTERESIS_BLOCKS = 12.0D;

    /**
     * Only the drone already held by the menu is accepted. There is no lookup by id, so a menu
     * without a server drone gives DRONE_NOT_FOUND.
     */
    public static Resolution resolveDetailed(ServerPlayer viewer, UUID droneId) {
        if (viewer == null || droneId == null) {
            return Resolution.rejected(RemoteViewRejectReason.INVALID_REQUEST);
        }
        if (!(viewer.f_36096_ instanceof UJ25ControlMenu menu)
            || !droneId.equals(menu.getDroneUUID())) {
            return Resolution.rejected(RemoteViewRejectReason.CONTROLLER_CLOSED);
        }

        UJ25Entity drone = menu.getServerDrone();
        if (drone == null || !droneId.equals(drone.m_20148_())) {
            return Resolution.rejected(RemoteViewRejectReason.DRONE_NOT_FOUND);
        }

        RemoteViewRejectReason rejection = validate(viewer, drone);
        return rejection == null
            ? Resolution.accepted(new UJ25RemoteViewSource(drone))
            : Resolution.rejected(rejection);
    }

    @Override
    public UUID getViewId() {
        return drone.m_20148_();
    }

    @Override
    public ServerLevel getViewLevel() {
        return (ServerLevel) drone.m_9236_();
    }

    @Override
    public Vec3 getViewPosition() {
        return drone.getCameraPosition();
    }

    @Override
    public float getViewYaw() {
        return drone.m_146908_();
    }

    @Override
    public float getViewPitch() {
        return drone.m_146909_();
    }

    @Override
    public float getViewRoll() {
        return drone.getRollDegrees();
    }

    @Override
    public float getViewYawRateDegreesPerTick() {
        // Yaw change against the stored f_19859_ value, passed through Mth.m_14177_. The pitch and
        // roll rates below follow the same pattern.
        return Mth.m_14177_(drone.m_146908_() - drone.f_19859_);
    }

    @Override
    public float getViewPitchRateDegreesPerTick() {
        return Mth.m_14177_(drone.m_146909_() - drone.f_19860_);
    }

    @Override
    public float getViewRollRateDegreesPerTick() {
        return Mth.m_14177_(drone.getRollDegrees() - drone.getPreviousRollDegrees());
    }

    @Override
    public int getViewDistanceChunks() {
        return RemoteViewConstants.clampViewDistance(FIXED_VIEW_DISTANCE_CHUNKS);
    }

    @Override
    public ChunkPos getViewChunk() {
        // Because the cache is keyed on game time, callers in the same tick get the same chunk and
        // the smoothing advances only once per tick.
        long now = drone.m_9236_().m_46467_();
        if (cachedViewChunk != null && cachedViewChunkGameTime == now) {
            return cachedViewChunk;
        }
        cachedViewChunkGameTime = now;
        Vec3 desiredLead = calculateTargetLead();
        Vec3 difference = desiredLead.m_82546_(smoothedStreamLead);
        // Caps each step toward the target lead. A target 30 blocks away moves the lead 12 blocks
        // this tick, 12 the next and 6 after that.
        if (difference.m_82556_() > MAX_LEAD_CHANGE_PER_TICK * MAX_LEAD_CHANGE_PER_TICK) {
            difference = difference.m_82541_().m_82490_(MAX_LEAD_CHANGE_PER_TICK);
        }
        smoothedStreamLead = smoothedStreamLead.m_82549_(difference);
        // The stabilized chunk is kept and returned rather than the raw chunk of the point, so
        // jitter around a chunk border does not move the view.
        stableViewChunk = stabilizeChunkCenter(stableViewChunk, getViewPosition().m_82549_(smoothedStreamLead));
        cachedViewChunk = stableViewChunk;
        return cachedViewChunk;
    }

    private Vec3 calculateTargetLead() {
        Vec3 motion = drone.m_20184_();
        Vec3 horizontalMotion = new Vec3(motion.f_82479_, 0.0D, motion.f_82481_);
        // Motion is per tick: STREAM_CENTER_LEAD_SECONDS at 20 ticks per second.
        Vec3 desiredLead = horizontalMotion.m_82490_(14.8D);
        if (desiredLead.m_82556_() > MAX_STREAM_LEAD_BLOCKS * MAX_STREAM_LEAD_BLOCKS) {
            desiredLead = desiredLead.m_82541_().m_82490_(MAX_STREAM_LEAD_BLOCKS);
        }
        return desiredLead;
    }

    private static ChunkPos stabilizeChunkCenter(ChunkPos previous, Vec3 centerPosition) {
        if (previous == null) return chunkContaining(centerPosition);
        ChunkPos natural = chunkContaining(centerPosition);
        // Jumps of more than three chunks snap directly; smaller movement shifts
        // the center one chunk at a time with hysteresis.
        if (Math.abs(natural.f_45578_ - previous.f_45578_) > 3
            || Math.abs(natural.f_45579_ - previous.f_45579_) > 3) {
            return natural;
        }
        // Offsets are measured from the previous chunk's middle, its origin plus 8. With a
        // hysteresis of 12 the center must reach 4 blocks into the neighbour before the chunk
        // moves. From chunk x 0, a center at x 20.5 gives localX 12.5 and shifts to chunk 1, while
        // x 19 stays in chunk 0.
        double localX = centerPosition.f_82479_ - (previous.f_45578_ * 16.0D + 8.0D);
        double localZ = centerPosition.f_82481_ - (previous.f_45579_ * 16.0D + 8.0D);
        int x = previous.f_45578_;
        int z = previous.f_45579_;
        if (localX > CENTER_HYSTERESIS_BLOCKS) x++;
        else if (localX < -CENTER_HYSTERESIS_BLOCKS) x--;
        if (localZ > CENTER_HYSTERESIS_BLOCKS) z++;
        else if (localZ < -CENTER_HYSTERESIS_BLOCKS) z--;
        // Moves at most one chunk per axis per call and returns the same instance when nothing
        // moved.
        return x == previous.f_45578_ && z == previous.f_45579_ ? previous : new ChunkPos(x, z);
    }

    private static ChunkPos chunkContaining(Vec3 position) {
        // The arithmetic shift by 4 divides by 16 rounding toward negative infinity, so block -1
        // falls in chunk -1 rather than 0.
        return new ChunkPos(
            Mth.m_14107_(position.f_82479_) >> 4,
            Mth.m_14107_(position.f_82481_) >> 4);
    }

    @Override
    public boolean isAvailableTo(ServerPlayer viewer) {
        return validate(viewer, drone) == null;
    }

    @Override
    public @Nullable RemoteViewRejectReason getAvailabilityRejection(ServerPlayer viewer) {
        return validate(viewer, drone);
    }

    @Override
    public Entity getTrackingEntity() {
        return drone;
    }

    /**
     * Returns null when the view may continue, otherwise the first failing reason. The controller
     * check runs before the signal checks and requires the menu to hold exactly this drone and
     * grant session authority to the viewer.
     */
    private static @Nullable RemoteViewRejectReason validate(
        ServerPlayer viewer,
        UJ25Entity drone) {

        if (viewer == null || drone == null) {
            return RemoteViewRejectReason.INVALID_REQUEST;
        }
        if (drone.m_213877_() || drone.isCrashed()) {
            return RemoteViewRejectReason.DRONE_UNAVAILABLE;
        }
        if (!(drone.m_9236_() instanceof ServerLevel) || drone.m_9236_() != viewer.m_284548_()) {
            return RemoteViewRejectReason.WRONG_DIMENSION;
        }
        if (!drone.isOwnedBy(viewer)) {
            return RemoteViewRejectReason.NOT_OWNER;
        }
        // Empty fuel, or health of zero or less, is reported as lost power.
        if (drone.getFuelFraction() <= 0.0F || drone.getHealthValue() <= 0.0F) {
            return RemoteViewRejectReason.POWER_UNAVAILABLE;
        }
        if (!(viewer.f_36096_ instanceof UJ25ControlMenu menu)
            || !drone.m_20148_().equals(menu.getDroneUUID())
            || menu.getServerDrone() != drone
            || !menu.hasSessionAuthority(viewer)) {
            return RemoteViewRejectReason.CONTROLLER_CLOSED;
        }

        DroneLinkBundle links = DroneSignalProfiles.linkBundleFor(drone);
        double physicalControlLimit = SignalPropagationResilience.maximumRangeBlocks(
            drone,
            links.control(),
            DroneSignalRangePolicy.directMaximumBlocks(drone, SignalRole.CONTROL));
        double physicalVideoLimit = SignalPropagationResilience.maximumRangeBlocks(
            drone,
            links.video(),
            DroneSignalRangePolicy.directMaximumBlocks(drone, SignalRole.VIDEO));
        // The tighter of the control and video limits, scaled by the damage signal authority,
        // bounds the link. When that bound is zero or less the view is out of range even if a
        // signal route would report a connection, because this test runs first.
        double physicalLimit = Math.min(physicalControlLimit, physicalVideoLimit)
            * DroneDamageSystemV2.signalAuthority(drone);
        if (physicalLimit <= 0.0D) {
            return RemoteViewRejectReason.OUT_OF_RANGE;
        }

        Optional<Boolean> routed = SignalRouteAccess.isOwnedDroneLinkConnected(viewer, drone.m_20148_());
        // A known signal route decides the link; otherwise distance from the session origin is used.
        boolean connected = routed.isPresent()
            ? routed.get()
            : !(menu.distanceFromSessionOriginSqr(viewer, drone) > physicalLimit * physicalLimit);
        if (!connected) {
            return RemoteViewRejectReason.OUT_OF_RANGE;
        }

        return null;
    }

    /**
     * Holds either the accepted source or the rejection reason, and each factory fills exactly one
     * of the two.
     */
    public record Resolution(@Nullable UJ25RemoteViewSource source, @Nullable RemoteViewRejectReason rejection) {

        private static Resolution accepted(UJ25RemoteViewSource source) {
            return new Resolution(source, null);
        }

        private static Resolution rejected(RemoteViewRejectReason rejection) {
            return new Resolution(null, rejection);
        }
    }
}
