/*
 * Turns a server-side Molniya1 drone into a remote-view source that also reports rotation rates
 * and a view chunk placed ahead of the drone along its horizontal velocity. resolveDetailed gates
 * creation on the viewer's open control menu and the validate checks. Each instance keeps mutable
 * streaming state: a smoothed lead vector, a hysteresis-stabilised centre chunk and a per-tick
 * cache. getViewChunk advances this state at most once per game tick, and the constructor seeds it
 * from the drone's current velocity.
 */
package net.vallavia.mhwarfare.modules.drones.remoteview.server;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.menu.Molniya1ControlMenu;
import net.vallavia.mhwarfare.modules.drones.remoteview.RemoteViewConstants;
import net.vallavia.mhwarfare.modules.drones.remoteview.api.RemoteViewSource;
import net.vallavia.mhwarfare.modules.drones.remoteview.protocol.RemoteViewRejectReason;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalRouteAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class Molniya1RemoteViewSource implements RemoteViewSource {

    private static final int FIXED_VIEW_DISTANCE_CHUNKS = 19;
    /**
     * calculateTargetLead multiplies this by 20 ticks per second to turn per-tick velocity into a
     * block offset.
     */
    private static final double STREAM_CENTER_LEAD_SECONDS = 1.0D;
    private static final double MAX_STREAM_LEAD_BLOCKS = 56.0D;
    /**
     * Limits how far the smoothed lead moves each tick, so a sharp turn swings the stream centre
     * gradually.
     */
    private static final double MAX_LEAD_CHANGE_PER_TICK = 4.0D;
    /**
     * Sets how far past the middle of the current centre chunk the stream centre must drift before
     * the centre steps to a neighbouring chunk.
     */
    private static final double CENTER_HYSTERESIS_BLOCKS = 12.0D;
    private static final boolean ENABLE_EXPERIMENTAL_ADAPTIVE_RADIUS = false;

    private final Molniya1Entity drone;
    private int retainedViewDistanceChunks;
    private Vec3 smoothedStreamLead;
    private ChunkPos stableViewChunk;
    private ChunkPos cachedViewChunk;
    /**
     * Long.MIN_VALUE never equals a real game time, so the first getViewChunk call always
     * computes.
     */
    private long cachedViewChunkGameTime = Long.MIN_VALUE;

    private Molniya1RemoteViewSource(Molniya1Entity drone) {
        this.drone = drone;
        this.retainedViewDistanceChunks = FIXED_VIEW_DISTANCE_CHUNKS;
        this.smoothedStreamLead = calculateTargetLead();
        Vec3 initialStreamCenter = drone.getCameraPosition().m_82549_(smoothedStreamLead);
        this.stableViewChunk = chunkContaining(initialStreamCenter);
        this.cachedViewChunk = stableViewChunk;
    }

    /**
     * A null argument gives INVALID_REQUEST, a missing or mismatched menu gives CONTROLLER_CLOSED,
     * and a menu without the matching server drone gives DRONE_NOT_FOUND, all before validate
     * runs.
     */
    public static Resolution resolveDetailed(ServerPlayer viewer, UUID droneUuid) {
        if (viewer == null || droneUuid == null) {
            return Resolution.rejected(RemoteViewRejectReason.INVALID_REQUEST);
        }

        if (!(viewer.f_36096_ instanceof Molniya1ControlMenu menu) || !droneUuid.equals(menu.getDroneUUID())) {
            return Resolution.rejected(RemoteViewRejectReason.CONTROLLER_CLOSED);
        }

        Molniya1Entity drone = menu.getServerDrone();

        if (drone == null || !droneUuid.equals(drone.m_20148_())) {
            return Resolution.rejected(RemoteViewRejectReason.DRONE_NOT_FOUND);
        }

        RemoteViewRejectReason rejection = validate(viewer, drone);

        return rejection == null
                ? Resolution.accepted(new Molniya1RemoteViewSource(drone))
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
        // Subtracting the previous tick's angle and wrapping keeps a seam crossing small: yaw -179
        // after 179 gives -358, which wraps to 2.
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

    private int calculateExperimentalAdaptiveViewDistance() {
        double maximumSpeedPerTick = 1.6666666666666667D;
        double speedFraction = Mth.m_14008_(
                drone.m_20184_().m_82553_() / Math.max(0.01D, maximumSpeedPerTick),
                0.0D,
                1.0D
        );
        int requested = 18 + (int) Math.round(speedFraction * 2.0D);
        return RemoteViewConstants.clampViewDistance(requested);
    }

    @Override
    public ChunkPos getViewChunk() {
        long gameTime = drone.m_9236_().m_46467_();
        // Callers in the same tick get the cached chunk. Without it, each call would advance the
        // smoothed lead again and break the per-tick change limit.
        if (cachedViewChunk != null && cachedViewChunkGameTime == gameTime) {
            return cachedViewChunk;
        }
        cachedViewChunkGameTime = gameTime;

        Vec3 targetLead = calculateTargetLead();
        Vec3 leadDelta = targetLead.m_82546_(smoothedStreamLead);
        // A step longer than 4 blocks is rescaled to exactly 4 in the same direction.
        if (leadDelta.m_82556_() > MAX_LEAD_CHANGE_PER_TICK * MAX_LEAD_CHANGE_PER_TICK) {
            leadDelta = leadDelta.m_82541_().m_82490_(MAX_LEAD_CHANGE_PER_TICK);
        }
        smoothedStreamLead = smoothedStreamLead.m_82549_(leadDelta);

        Vec3 streamCenter = getViewPosition().m_82549_(smoothedStreamLead);
        stableViewChunk = stabilizeChunkCenter(stableViewChunk, streamCenter);
        cachedViewChunk = stableViewChunk;
        return cachedViewChunk;
    }

    private Vec3 calculateTargetLead() {
        // Vertical velocity is dropped. At 0.5 blocks per tick horizontally the lead is 0.5 × 20 =
        // 10 blocks; at 3.5 it would be 70, so it is cut to 56.
        Vec3 horizontalVelocity = new Vec3(drone.m_20184_().f_82479_, 0.0D, drone.m_20184_().f_82481_);
        Vec3 lead = horizontalVelocity.m_82490_(STREAM_CENTER_LEAD_SECONDS * 20.0D);
        if (lead.m_82556_() > MAX_STREAM_LEAD_BLOCKS * MAX_STREAM_LEAD_BLOCKS) {
            lead = lead.m_82541_().m_82490_(MAX_STREAM_LEAD_BLOCKS);
        }
        return lead;
    }

    /**
     * The centre moves at most one chunk per axis per call, and only after the stream centre is
     * more than 12 blocks from the middle of the previous chunk. With the previous chunk at x 0
     * (middle at block 8), a centre at x 21 steps to chunk 1, but x 19 stays. If the desired chunk
     * is more than 3 chunks away, it replaces the centre outright.
     */
    private static ChunkPos stabilizeChunkCenter(ChunkPos previous, Vec3 streamCenter) {
        if (previous == null) return chunkContaining(streamCenter);

        int centerX = previous.f_45578_;
        int centerZ = previous.f_45579_;
        double centerBlockX = centerX * 16.0D + 8.0D;
        double centerBlockZ = centerZ * 16.0D + 8.0D;
        double offsetX = streamCenter.f_82479_ - centerBlockX;
        double offsetZ = streamCenter.f_82481_ - centerBlockZ;
        ChunkPos desired = chunkContaining(streamCenter);

        if (Math.abs(desired.f_45578_ - centerX) > 3 || Math.abs(desired.f_45579_ - centerZ) > 3) {
            return desired;
        }

        if (offsetX > CENTER_HYSTERESIS_BLOCKS) centerX++;
        else if (offsetX < -CENTER_HYSTERESIS_BLOCKS) centerX--;
        if (offsetZ > CENTER_HYSTERESIS_BLOCKS) centerZ++;
        else if (offsetZ < -CENTER_HYSTERESIS_BLOCKS) centerZ--;

        return centerX == previous.f_45578_ && centerZ == previous.f_45579_ ? previous : new ChunkPos(centerX, centerZ);
    }

    private static ChunkPos chunkContaining(Vec3 position) {
        // Flooring before the shift handles negatives: x -0.5 floors to -1 and lands in chunk -1,
        // where truncation would give chunk 0.
        return new ChunkPos(Mth.m_14107_(position.f_82479_) >> 4, Mth.m_14107_(position.f_82481_) >> 4);
    }

    @Override
    public boolean isAvailableTo(ServerPlayer viewer) {
        return validate(viewer, drone) == null;
    }

    @Override
    @Nullable
    public RemoteViewRejectReason getAvailabilityRejection(ServerPlayer viewer) {
        return validate(viewer, drone);
    }

    @Override
    public Entity getTrackingEntity() {
        return drone;
    }

    @Nullable
    private static RemoteViewRejectReason validate(ServerPlayer viewer, Molniya1Entity drone) {
        if (viewer == null || drone == null) return RemoteViewRejectReason.INVALID_REQUEST;
        if (drone.m_213877_() || drone.isCrashed()) return RemoteViewRejectReason.DRONE_UNAVAILABLE;
        if (!(drone.m_9236_() instanceof ServerLevel) || drone.m_9236_() != viewer.m_284548_()) return RemoteViewRejectReason.WRONG_DIMENSION;
        if (!drone.isOwnedBy(viewer)) return RemoteViewRejectReason.NOT_OWNER;
        if (!drone.isFlightReady() || drone.getBatteryFraction() <= 0.0F) return RemoteViewRejectReason.POWER_UNAVAILABLE;
        if (DronePhysicalDamageSystem.isDetached(drone, DronePhysicalPart.CAMERA)) {
            return RemoteViewRejectReason.POWER_UNAVAILABLE;
        }

        if (!(viewer.f_36096_ instanceof Molniya1ControlMenu menu)
                || !drone.m_20148_().equals(menu.getDroneUUID())
                || menu.getServerDrone() != drone
                || !menu.hasSessionAuthority(viewer)) {
            return RemoteViewRejectReason.CONTROLLER_CLOSED;
        }

        // A base of 25000 blocks is scaled by signal authority and antenna authority, so a zero
        // from either one makes the range zero.
        double range = Math.min(25000.0D, 25000.0D)
                * DroneDamageSystemV2.signalAuthority(drone)
                * DronePhysicalDamageSystem.authority(drone, DronePhysicalPart.ANTENNA);
        if (range <= 0.0D) {
            return RemoteViewRejectReason.OUT_OF_RANGE;
        }

        // A present routing answer decides alone. Otherwise the distance from the menu's session
        // origin is checked, and full authority allows up to 625,000,000 squared blocks.
        var routedConnection = SignalRouteAccess.isOwnedDroneLinkConnected(viewer, drone.m_20148_());
        if (routedConnection.isPresent()) {
            if (!routedConnection.get()) {
                return RemoteViewRejectReason.OUT_OF_RANGE;
            }
        } else if (menu.distanceFromSessionOriginSqr(viewer, drone) > range * range) {
            return RemoteViewRejectReason.OUT_OF_RANGE;
        }
        return null;
    }

    public record Resolution(@Nullable Molniya1RemoteViewSource source, @Nullable RemoteViewRejectReason rejection) {
        private static Resolution accepted(Molniya1RemoteViewSource source) { return new Resolution(source, null); }
        private static Resolution rejected(RemoteViewRejectReason reason) { return new Resolution(null, reason); }
    }
}
