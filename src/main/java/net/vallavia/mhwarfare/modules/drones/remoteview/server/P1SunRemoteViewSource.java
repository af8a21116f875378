/*
 * Streams a remote camera view from one P1Sun drone to its controlling player on the server.
 * resolveDetailed checks the request and the player's open control menu, then builds a source only
 * when validate finds nothing wrong, and returns a Resolution holding either that source or the
 * reason. The source reports the drone's camera pose and turn rates, a fixed view distance, and a
 * streaming chunk centre that leads the drone along its horizontal velocity and moves with
 * hysteresis. isAvailableTo and getAvailabilityRejection rerun the same validate checks, so a
 * session can be dropped when conditions change.
 */
package net.vallavia.mhwarfare.modules.drones.remoteview.server;

import java.util.Optional;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.menu.P1SunControlMenu;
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

public final class P1SunRemoteViewSource implements RemoteViewSource {

    private static final int FIXED_VIEW_DISTANCE_CHUNKS = 19;
    /**
     * Seconds of horizontal travel the stream centre leads by; calculateTargetLead turns this into
     * ticks by multiplying by 20.
     */
    private static final double STREAM_CENTER_LEAD_SECONDS = 1.0D;
    private static final double MAX_STREAM_LEAD_BLOCKS = 56.0D;
    /**
     * Caps how far the applied lead moves per game tick, so a sudden speed change shifts the
     * stream centre gradually: a lead going from 0 to 40 blocks takes ten ticks.
     */
    private static final double MAX_LEAD_CHANGE_PER_TICK = 4.0D;
    /**
     * Distance past the middle of the current centre chunk that the stream centre must reach
     * before the centre steps one chunk on that axis.
     */
    private static final double CENTER_HYSTERESIS_BLOCKS = 12.0D;

    /**
     * P1 uses one fixed render distance. The speed-based variant is disabled.
     */
    private static final boolean ENABLE_EXPERIMENTAL_ADAPTIVE_RADIUS = false;

    private final P1SunEntity drone;
    private int retainedViewDistanceChunks;
    private Vec3 smoothedStreamLead;
    private ChunkPos stableViewChunk;
    /**
     * Result and game time of the last getViewChunk evaluation; the Long.MIN_VALUE start means the
     * first call always recomputes.
     */
    private ChunkPos cachedViewChunk;
    private long cachedViewChunkGameTime = Long.MIN_VALUE;

    /**
     * Seeds the lead at its full target and the stable chunk from the led camera position, so the
     * first getViewChunk starts settled instead of walking out from the camera's own chunk.
     */
    private P1SunRemoteViewSource(P1SunEntity drone) {
        this.drone = drone;
        this.retainedViewDistanceChunks = FIXED_VIEW_DISTANCE_CHUNKS;
        this.smoothedStreamLead = this.calculateTargetLead();
        Vec3 initialStreamCenter = this.drone.getCameraPosition().m_82549_(this.smoothedStreamLead);
        this.stableViewChunk = chunkContaining(initialStreamCenter);
        this.cachedViewChunk = this.stableViewChunk;
    }

    /**
     * Checks run in a fixed order and the first failure wins: null input, no open control menu for
     * this drone, no matching server-side drone, then the full validate checks.
     */
    public static Resolution resolveDetailed(ServerPlayer viewer, UUID droneUuid) {
        if (viewer == null || droneUuid == null) {
            return Resolution.rejected(RemoteViewRejectReason.INVALID_REQUEST);
        }
        if (!(viewer.f_36096_ instanceof P1SunControlMenu menu) || !droneUuid.equals(menu.getDroneUUID())) {
            return Resolution.rejected(RemoteViewRejectReason.CONTROLLER_CLOSED);
        }
        P1SunEntity drone = menu.getServerDrone();
        if (drone == null || !droneUuid.equals(drone.m_20148_())) {
            return Resolution.rejected(RemoteViewRejectReason.DRONE_NOT_FOUND);
        }
        RemoteViewRejectReason rejection = validate(viewer, drone);
        return rejection == null ? Resolution.accepted(new P1SunRemoteViewSource(drone)) : Resolution.rejected(rejection);
    }

    @Override
    public UUID getViewId() {
        return this.drone.m_20148_();
    }

    @Override
    public ServerLevel getViewLevel() {
        return (ServerLevel) this.drone.m_9236_();
    }

    @Override
    public Vec3 getViewPosition() {
        return this.drone.getCameraPosition();
    }

    @Override
    public float getViewYaw() {
        return this.drone.m_146908_();
    }

    @Override
    public float getViewPitch() {
        return this.drone.m_146909_();
    }

    @Override
    public float getViewRoll() {
        return this.drone.getRollDegrees();
    }

    @Override
    public float getViewYawRateDegreesPerTick() {
        // The difference is wrapped into -180..180, so a previous yaw of 179 and a current yaw of
        // -179 give -358, reported as 2 degrees per tick.
        return Mth.m_14177_(this.drone.m_146908_() - this.drone.f_19859_);
    }

    @Override
    public float getViewPitchRateDegreesPerTick() {
        return Mth.m_14177_(this.drone.m_146909_() - this.drone.f_19860_);
    }

    @Override
    public float getViewRollRateDegreesPerTick() {
        return Mth.m_14177_(this.drone.getRollDegrees() - this.drone.getPreviousRollDegrees());
    }

    @Override
    public int getViewDistanceChunks() {
        return RemoteViewConstants.clampViewDistance(FIXED_VIEW_DISTANCE_CHUNKS);
    }

    /**
     * Maps speed, as a fraction of 4.3055... blocks per tick clamped to 0..1, onto one chunk below
     * the fixed radius plus 0, 1 or 2: half that speed gives 18 + 1 = 19 before clamping.
     */
    private int calculateExperimentalAdaptiveViewDistance() {
        double maximumSpeedPerTick = 4.305555555555555D;
        double speedFraction = Mth.m_14008_(this.drone.m_20184_().m_82553_() / Math.max(0.01D, maximumSpeedPerTick), 0.0D, 1.0D);
        int requested = FIXED_VIEW_DISTANCE_CHUNKS - 1 + (int) Math.round(speedFraction * 2.0D);
        return RemoteViewConstants.clampViewDistance(requested);
    }

    @Override
    public ChunkPos getViewChunk() {
        // Keying the cache on game time means repeated calls within one tick return the same chunk
        // and advance the lead smoothing only once.
        long gameTime = this.drone.m_9236_().m_46467_();
        if (this.cachedViewChunk != null && this.cachedViewChunkGameTime == gameTime) {
            return this.cachedViewChunk;
        }
        this.cachedViewChunkGameTime = gameTime;

        /*
         * Only the streaming centre is moved, never the camera position. The
         * streaming centre may lead the drone to stream terrain it will enter soon.
         */
        Vec3 targetLead = this.calculateTargetLead();
        Vec3 leadDelta = targetLead.m_82546_(this.smoothedStreamLead);
        // An over-long step is rescaled to exactly MAX_LEAD_CHANGE_PER_TICK in the same direction.
        if (leadDelta.m_82556_() > MAX_LEAD_CHANGE_PER_TICK * MAX_LEAD_CHANGE_PER_TICK) {
            leadDelta = leadDelta.m_82541_().m_82490_(MAX_LEAD_CHANGE_PER_TICK);
        }
        this.smoothedStreamLead = this.smoothedStreamLead.m_82549_(leadDelta);

        Vec3 streamCenter = this.getViewPosition().m_82549_(this.smoothedStreamLead);
        this.stableViewChunk = stabilizeChunkCenter(this.stableViewChunk, streamCenter);
        this.cachedViewChunk = this.stableViewChunk;
        return this.cachedViewChunk;
    }

    private Vec3 calculateTargetLead() {
        // Only horizontal velocity counts, so climbing or diving does not move the stream centre.
        // At 2 blocks per tick the lead is 40 blocks; at 4 it would be 80 and is capped to 56
        // along the same direction.
        Vec3 horizontalVelocity = new Vec3(this.drone.m_20184_().f_82479_, 0.0D, this.drone.m_20184_().f_82481_);
        Vec3 lead = horizontalVelocity.m_82490_(STREAM_CENTER_LEAD_SECONDS * 20.0D);
        if (lead.m_82556_() > MAX_STREAM_LEAD_BLOCKS * MAX_STREAM_LEAD_BLOCKS) {
            lead = lead.m_82541_().m_82490_(MAX_STREAM_LEAD_BLOCKS);
        }
        return lead;
    }

    /**
     * Moves the centre at most one chunk per axis per call unless the stream centre lies more than
     * three chunks away on either axis. From chunk 0 (middle x=8), x=21 gives offset 13 and steps
     * to chunk 1, while x=19 gives 11 and stays. Going back, chunk 1 (middle 24) is kept until x
     * drops below 12, so hovering near a boundary does not flip the centre each tick.
     */
    private static ChunkPos stabilizeChunkCenter(ChunkPos previous, Vec3 streamCenter) {
        if (previous == null) {
            return chunkContaining(streamCenter);
        }

        int centerX = previous.f_45578_;
        int centerZ = previous.f_45579_;
        double centerBlockX = centerX * 16.0D + 8.0D;
        double centerBlockZ = centerZ * 16.0D + 8.0D;
        double offsetX = streamCenter.f_82479_ - centerBlockX;
        double offsetZ = streamCenter.f_82481_ - centerBlockZ;

        ChunkPos desired = chunkContaining(streamCenter);
        if (Math.abs(desired.f_45578_ - centerX) > 3
                || Math.abs(desired.f_45579_ - centerZ) > 3) {
            /*
             * A large jump snaps directly instead of gradually walking across
             * many chunk boundaries.
             */
            return desired;
        }

        boolean changedX = false;
        boolean changedZ = false;
        if (offsetX > CENTER_HYSTERESIS_BLOCKS) {
            centerX++;
            changedX = true;
        } else if (offsetX < -CENTER_HYSTERESIS_BLOCKS) {
            centerX--;
            changedX = true;
        }

        if (offsetZ > CENTER_HYSTERESIS_BLOCKS) {
            centerZ++;
            changedZ = true;
        } else if (offsetZ < -CENTER_HYSTERESIS_BLOCKS) {
            centerZ--;
            changedZ = true;
        }

        return (changedX || changedZ) ? new ChunkPos(centerX, centerZ) : previous;
    }

    /**
     * Flooring before the shift puts negative coordinates in the right chunk: x=-0.5 floors to -1
     * and lands in chunk -1, and x=31.9 lands in chunk 1.
     */
    private static ChunkPos chunkContaining(Vec3 position) {
        return new ChunkPos(Mth.m_14107_(position.f_82479_) >> 4, Mth.m_14107_(position.f_82481_) >> 4);
    }

    @Override
    public boolean isAvailableTo(ServerPlayer viewer) {
        return validate(viewer, this.drone) == null;
    }

    @Override
    @Nullable
    public RemoteViewRejectReason getAvailabilityRejection(ServerPlayer viewer) {
        return validate(viewer, this.drone);
    }

    @Override
    public Entity getTrackingEntity() {
        return this.drone;
    }

    @Nullable
    private static RemoteViewRejectReason validate(ServerPlayer viewer, P1SunEntity drone) {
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
        if (!drone.isFlightReady() || drone.getBatteryFraction() <= 0.0F
                || DronePhysicalDamageSystem.isDetached(drone, DronePhysicalPart.CAMERA)) {
            return RemoteViewRejectReason.POWER_UNAVAILABLE;
        }
        // Base range of 23000 blocks is scaled by signal and antenna authority; a product of zero
        // or less rejects before any route lookup.
        double range = Math.min(33000.0D, 23000.0D)
                * DroneDamageSystemV2.signalAuthority(drone)
                * DronePhysicalDamageSystem.authority(drone, DronePhysicalPart.ANTENNA);
        if (range <= 0.0D) {
            return RemoteViewRejectReason.OUT_OF_RANGE;
        }
        // A known signal route decides reachability outright; squared distance against range
        // squared is used only when no route result exists.
        Optional<Boolean> routedConnection =
                SignalRouteAccess.isOwnedDroneLinkConnected(viewer, drone.m_20148_());
        if (routedConnection.isPresent()) {
            if (!routedConnection.get()) {
                return RemoteViewRejectReason.OUT_OF_RANGE;
            }
        } else if (viewer.m_20280_(drone) > range * range) {
            // No signal route known: fall back to plain distance.
            return RemoteViewRejectReason.OUT_OF_RANGE;
        }
        // Unlike resolveDetailed, this also requires the menu's server drone to be this exact
        // instance, so the source is rejected if the menu holds a different entity with the same
        // id.
        if (!(viewer.f_36096_ instanceof P1SunControlMenu menu)
                || !drone.m_20148_().equals(menu.getDroneUUID())
                || menu.getServerDrone() != drone) {
            return RemoteViewRejectReason.CONTROLLER_CLOSED;
        }
        return null;
    }

    /**
     * Built through accepted or rejected, exactly one of the two components is set.
     */
    public record Resolution(@Nullable P1SunRemoteViewSource source,
                             @Nullable RemoteViewRejectReason rejection) {
        private static Resolution accepted(P1SunRemoteViewSource source) {
            return new Resolution(source, null);
        }

        private static Resolution rejected(RemoteViewRejectReason reason) {
            return new Resolution(null, reason);
        }

        @Nullable
        public P1SunRemoteViewSource source() {
            return this.source;
        }

        @Nullable
        public RemoteViewRejectReason rejection() {
            return this.rejection;
        }
    }
}
