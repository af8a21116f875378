/*
 * Exposes a drone's camera as a remote view for its owner. resolveDetailed ties a request to the
 * viewer's open control menu, then runs validate; isAvailableTo and getAvailabilityRejection rerun
 * the same check on the live source. Camera pose and turn rates are read from the entity on every
 * call. The chunk that the stream centers on is pushed ahead of the drone along its horizontal
 * velocity, and getViewChunk smooths that lead and adds chunk hysteresis, so this state moves
 * forward at most once per game tick.
 */
package net.vallavia.mhwarfare.modules.drones.remoteview.server;

import java.util.Optional;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.alexa.AlexaSpatiumDamageController;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.menu.AlexaSpatiumControlMenu;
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

public final class AlexaSpatiumRemoteViewSource implements RemoteViewSource {
    public static final int FIXED_VIEW_DISTANCE_CHUNKS = 20;
    /**
     * Seconds of horizontal travel to lead by. Multiplied by 20 ticks per second, velocity is
     * scaled by 14.8 ticks.
     */
    public static final double STREAM_CENTER_LEAD_SECONDS = 0.74D;
    /**
     * Cap on the lead length, reached once horizontal speed passes about 10.8 blocks per tick (160
     * / 14.8).
     */
    public static final double MAX_STREAM_LEAD_BLOCKS = 160.0D;
    /**
     * Largest step the smoothed lead may take per recompute, so a sudden turn slides the stream
     * center instead of snapping it.
     */
    public static final double MAX_LEAD_CHANGE_PER_TICK = 12.0D;
    /**
     * How far past a chunk's middle, in blocks, the center must move on an axis before the view
     * chunk steps one chunk on that axis.
     */
    public static final double CENTER_HYSTERESIS_BLOCKS = 12.0D;

    private final AlexaSpatiumEntity drone;
    /**
     * Lead that getViewChunk actually uses; it moves toward calculateTargetLead by at most
     * MAX_LEAD_CHANGE_PER_TICK per tick.
     */
    private Vec3 smoothedStreamLead;
    private ChunkPos stableViewChunk;
    private ChunkPos cachedViewChunk;
    /**
     * Game time of the last recompute. Long.MIN_VALUE makes the first getViewChunk call recompute
     * instead of returning the chunk seeded by the constructor.
     */
    private long cachedViewChunkGameTime = Long.MIN_VALUE;

    /**
     * Seeds the lead with the full target lead, with no smoothing, so the first view chunk already
     * accounts for the drone's current velocity.
     */
    private AlexaSpatiumRemoteViewSource(AlexaSpatiumEntity drone) {
        this.drone = drone;
        this.smoothedStreamLead = calculateTargetLead();
        this.stableViewChunk = chunkContaining(drone.getCameraPosition().m_82549_(smoothedStreamLead));
        this.cachedViewChunk = stableViewChunk;
    }

    /**
     * Rejects with CONTROLLER_CLOSED unless the viewer's open menu is this drone's controller, and
     * with DRONE_NOT_FOUND unless that menu still holds a server entity with the same UUID. Only
     * then does validate run, and a new source with fresh smoothing state is built.
     */
    public static Resolution resolveDetailed(ServerPlayer viewer, UUID droneUuid) {
        if (viewer == null || droneUuid == null) {
            return Resolution.rejected(RemoteViewRejectReason.INVALID_REQUEST);
        }
        if (!(viewer.f_36096_ instanceof AlexaSpatiumControlMenu menu) || !droneUuid.equals(menu.getDroneUUID())) {
            return Resolution.rejected(RemoteViewRejectReason.CONTROLLER_CLOSED);
        }
        AlexaSpatiumEntity linkedDrone = menu.getServerDrone();
        if (linkedDrone == null || !droneUuid.equals(linkedDrone.m_20148_())) {
            return Resolution.rejected(RemoteViewRejectReason.DRONE_NOT_FOUND);
        }
        RemoteViewRejectReason rejection = validate(viewer, linkedDrone);
        return rejection == null
            ? Resolution.accepted(new AlexaSpatiumRemoteViewSource(linkedDrone))
            : Resolution.rejected(rejection);
    }

    @Override public UUID getViewId() { return drone.m_20148_(); }
    @Override public ServerLevel getViewLevel() { return (ServerLevel) drone.m_9236_(); }
    @Override public Vec3 getViewPosition() { return drone.getCameraPosition(); }
    @Override public float getViewYaw() { return drone.m_146908_(); }
    @Override public float getViewPitch() { return drone.m_146909_(); }
    @Override public float getViewRoll() { return drone.getRollDegrees(); }
    /**
     * Wrapping the difference to degrees keeps seam crossings small; a yaw of 1 after 359 gives
     * -358, which wraps to 2.
     */
    @Override public float getViewYawRateDegreesPerTick() { return Mth.m_14177_(drone.m_146908_() - drone.f_19859_); }
    @Override public float getViewPitchRateDegreesPerTick() { return Mth.m_14177_(drone.m_146909_() - drone.f_19860_); }
    @Override public float getViewRollRateDegreesPerTick() { return Mth.m_14177_(drone.getRollDegrees() - drone.getPreviousRollDegrees()); }
    @Override public int getViewDistanceChunks() { return RemoteViewConstants.clampViewDistance(FIXED_VIEW_DISTANCE_CHUNKS); }

    @Override
    public ChunkPos getViewChunk() {
        long gameTime = drone.m_9236_().m_46467_();
        // Returns the cached chunk for repeated calls in one tick; without this, each call would
        // advance the smoothed lead again and make it catch up faster.
        if (cachedViewChunk != null && cachedViewChunkGameTime == gameTime) {
            return cachedViewChunk;
        }
        cachedViewChunkGameTime = gameTime;
        Vec3 targetLead = calculateTargetLead();
        Vec3 delta = targetLead.m_82546_(smoothedStreamLead);
        // Compares squared lengths. A target 29.6 blocks from the current lead moves it 12, then
        // 24, then the remaining 5.6 over three ticks.
        if (delta.m_82556_() > MAX_LEAD_CHANGE_PER_TICK * MAX_LEAD_CHANGE_PER_TICK) {
            delta = delta.m_82541_().m_82490_(MAX_LEAD_CHANGE_PER_TICK);
        }
        smoothedStreamLead = smoothedStreamLead.m_82549_(delta);
        stableViewChunk = stabilizeChunkCenter(stableViewChunk, getViewPosition().m_82549_(smoothedStreamLead));
        cachedViewChunk = stableViewChunk;
        return cachedViewChunk;
    }

    private Vec3 calculateTargetLead() {
        // Only horizontal velocity counts. For a movement of (2, 0, 1) blocks per tick the lead is
        // (29.6, 0, 14.8).
        Vec3 horizontal = new Vec3(drone.m_20184_().f_82479_, 0.0D, drone.m_20184_().f_82481_)
            .m_82490_(STREAM_CENTER_LEAD_SECONDS * 20.0D);
        return horizontal.m_82556_() > MAX_STREAM_LEAD_BLOCKS * MAX_STREAM_LEAD_BLOCKS
            ? horizontal.m_82541_().m_82490_(MAX_STREAM_LEAD_BLOCKS)
            : horizontal;
    }

    private static ChunkPos stabilizeChunkCenter(ChunkPos previous, Vec3 center) {
        if (previous == null) return chunkContaining(center);
        ChunkPos desired = chunkContaining(center);
        // The view center moves by whole chunks. Keeping the previous chunk until
        // the center is CENTER_HYSTERESIS_BLOCKS away from its middle prevents
        // oscillation at a chunk edge, while large jumps switch at once.
        if (Math.abs(desired.f_45578_ - previous.f_45578_) > 3 || Math.abs(desired.f_45579_ - previous.f_45579_) > 3) return desired;
        int x = previous.f_45578_;
        int z = previous.f_45579_;
        // Offset from the previous chunk's middle. For chunk x 5 (middle 88), a center at 99 gives
        // 11 and keeps chunk 5, even though 99 lies in chunk 6. A center at 100.5 gives 12.5 and
        // steps to 6.
        double localX = center.f_82479_ - (x * 16.0D + 8.0D);
        double localZ = center.f_82481_ - (z * 16.0D + 8.0D);
        if (localX > CENTER_HYSTERESIS_BLOCKS) x++;
        else if (localX < -CENTER_HYSTERESIS_BLOCKS) x--;
        if (localZ > CENTER_HYSTERESIS_BLOCKS) z++;
        else if (localZ < -CENTER_HYSTERESIS_BLOCKS) z--;
        // Returns the same instance when nothing changed.
        return x == previous.f_45578_ && z == previous.f_45579_ ? previous : new ChunkPos(x, z);
    }

    private static ChunkPos chunkContaining(Vec3 position) {
        // Flooring before the arithmetic shift sends negative coordinates to the right chunk: -0.5
        // floors to -1, and -1 >> 4 is -1.
        return new ChunkPos(Mth.m_14107_(position.f_82479_) >> 4, Mth.m_14107_(position.f_82481_) >> 4);
    }

    @Override public boolean isAvailableTo(ServerPlayer viewer) {
        return validate(viewer, drone) == null;
    }

    @Nullable
    @Override
    public RemoteViewRejectReason getAvailabilityRejection(ServerPlayer viewer) {
        return validate(viewer, drone);
    }

    @Override public Entity getTrackingEntity() { return drone; }

    @Nullable
    private static RemoteViewRejectReason validate(ServerPlayer viewer, AlexaSpatiumEntity drone) {
        // Checks run in a fixed order and the first failure decides the reason reported.
        if (viewer == null || drone == null) return RemoteViewRejectReason.INVALID_REQUEST;
        if (drone.m_213877_()) return RemoteViewRejectReason.DRONE_UNAVAILABLE;
        if (!(drone.m_9236_() instanceof ServerLevel) || drone.m_9236_() != viewer.m_284548_()) {
            return RemoteViewRejectReason.WRONG_DIMENSION;
        }
        if (!drone.isOwnedBy(viewer)) return RemoteViewRejectReason.NOT_OWNER;
        // An empty tank counts only once flight is released. Zero health or a camera authority of
        // 0.055 or less also cuts the feed.
        if ((drone.getFuelFraction() <= 0.0F && drone.isFlightReleased())
            || drone.getHealthValue() <= 0.0F || AlexaSpatiumDamageController.cameraAuthority(drone) <= 0.055D) {
            return RemoteViewRejectReason.POWER_UNAVAILABLE;
        }
        // Besides rechecking that the controller is open for this drone and that the viewer holds
        // session authority, this binds menu, which the distance check below uses.
        if (!(viewer.f_36096_ instanceof AlexaSpatiumControlMenu menu)
            || !drone.m_20148_().equals(menu.getDroneUUID())
            || menu.getServerDrone() != drone
            || !menu.hasSessionAuthority(viewer)) {
            return RemoteViewRejectReason.CONTROLLER_CLOSED;
        }
        DroneLinkBundle links = DroneSignalProfiles.linkBundleFor(drone);
        // Usable range is the shorter of the control and video link ranges, scaled by the drone's
        // signal authority; if any factor is zero, the check below rejects.
        double maxRange = Math.min(
            SignalPropagationResilience.maximumRangeBlocks(
                drone, links.control(), DroneSignalRangePolicy.directMaximumBlocks(drone, SignalRole.CONTROL)),
            SignalPropagationResilience.maximumRangeBlocks(
                drone, links.video(), DroneSignalRangePolicy.directMaximumBlocks(drone, SignalRole.VIDEO)))
            * DroneDamageSystemV2.signalAuthority(drone);
        if (maxRange <= 0.0D) return RemoteViewRejectReason.OUT_OF_RANGE;
        Optional<Boolean> routedConnection = SignalRouteAccess.isOwnedDroneLinkConnected(viewer, drone.m_20148_());
        // When routing reports a result, that result alone decides. Otherwise the squared distance
        // from the menu's session origin is compared with the squared range.
        if (routedConnection.isPresent()) {
            if (!routedConnection.get()) return RemoteViewRejectReason.OUT_OF_RANGE;
        } else if (menu.distanceFromSessionOriginSqr(viewer, drone) > maxRange * maxRange) {
            return RemoteViewRejectReason.OUT_OF_RANGE;
        }
        return null;
    }

    /**
     * The factories fill exactly one of the two fields: a source when accepted, a reason when
     * rejected.
     */
    public record Resolution(@Nullable AlexaSpatiumRemoteViewSource source, @Nullable RemoteViewRejectReason rejection) {
        private static Resolution accepted(AlexaSpatiumRemoteViewSource source) { return new Resolution(source, null); }
        private static Resolution rejected(RemoteViewRejectReason rejection) { return new Resolution(null, rejection); }
    }
}
