/*
 * Gives the shared remote-view runtime a server-side view of a Lancet drone's camera, using the
 * same gatekeeping and streaming-center logic as the Hornet source. resolveDetailed matches the
 * player's open LancetControlMenu and its server drone against the UUID before validate runs.
 * Every later availability query reruns validate on the live entity. Camera and antenna state come
 * from DroneBreakablePartsRuntime keyed by part name, and getViewChunk keeps a per-tick cached,
 * smoothed lead and a hysteresis-held center chunk in instance fields.
 */
package net.vallavia.mhwarfare.modules.drones.remoteview.server;

import java.util.Optional;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartsRuntime;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.menu.LancetControlMenu;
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

/**
 * Server-authoritative Lancet source descriptor for the shared remote-view runtime.
 *
 * <p>Authority is re-read from the live menu and entity on every revalidation; the request's UUID only selects
 * which drone may be resolved.</p>
 */
public final class LancetRemoteViewSource implements RemoteViewSource {
    private static final int FIXED_VIEW_DISTANCE_CHUNKS = 19;

    /**
     * The lead is this many seconds of horizontal travel: velocity is scaled by this times 20 in
     * calculateTargetLead.
     */
    private static final double STREAM_CENTER_LEAD_SECONDS = 1.0;
    private static final double MAX_STREAM_LEAD_BLOCKS = 7.0 * 8.0;
    /**
     * With a 4-block step per tick, a sudden stop collapses a 56-block lead back to zero over 14
     * ticks.
     */
    private static final double MAX_LEAD_CHANGE_PER_TICK = 4.0;
    private static final double CENTER_HYSTERESIS_BLOCKS = 12.0;

    private static final boolean ENABLE_EXPERIMENTAL_ADAPTIVE_RADIUS = false;

    private final LancetEntity drone;
    private int retainedViewDistanceChunks;
    private Vec3 smoothedStreamLead;
    private ChunkPos stableViewChunk;
    private ChunkPos cachedViewChunk;
    /**
     * Holds the game time of the last computed chunk; a mismatch forces recomputation.
     */
    private long cachedViewChunkGameTime = Long.MIN_VALUE;

    private LancetRemoteViewSource(LancetEntity drone) {
        this.drone = drone;

        this.retainedViewDistanceChunks = ENABLE_EXPERIMENTAL_ADAPTIVE_RADIUS
                ? calculateExperimentalAdaptiveViewDistance()
                : FIXED_VIEW_DISTANCE_CHUNKS;

        this.smoothedStreamLead = calculateTargetLead();
        Vec3 initialStreamCenter = drone.getCameraPosition().m_82549_(this.smoothedStreamLead);
        this.stableViewChunk = chunkContaining(initialStreamCenter);
        this.cachedViewChunk = this.stableViewChunk;
    }

    /**
     * Each check refuses before a source is constructed, so a rejected request leaves no lead or
     * chunk state behind. The menu UUID check comes first because the menu must exist before its
     * server drone can be read.
     */
    public static Resolution resolveDetailed(ServerPlayer viewer, UUID droneUuid) {
        if (viewer == null || droneUuid == null) {
            return Resolution.rejected(RemoteViewRejectReason.INVALID_REQUEST);
        }
        if (!(viewer.f_36096_ instanceof LancetControlMenu menu) || !droneUuid.equals(menu.getDroneUUID())) {
            return Resolution.rejected(RemoteViewRejectReason.CONTROLLER_CLOSED);
        }
        // A menu whose server drone is null or carries another UUID gives DRONE_NOT_FOUND rather
        // than CONTROLLER_CLOSED.
        LancetEntity entity = menu.getServerDrone();
        if (entity == null || !droneUuid.equals(entity.m_20148_())) {
            return Resolution.rejected(RemoteViewRejectReason.DRONE_NOT_FOUND);
        }
        RemoteViewRejectReason rejection = validate(viewer, entity);
        return rejection == null
                ? Resolution.accepted(new LancetRemoteViewSource(entity))
                : Resolution.rejected(rejection);
    }

    @Override public UUID getViewId() { return this.drone.m_20148_(); }
    /**
     * The cast is not guarded here; validate is where a non-ServerLevel drone level becomes
     * WRONG_DIMENSION.
     */
    @Override public ServerLevel getViewLevel() { return (ServerLevel) this.drone.m_9236_(); }
    @Override public Vec3 getViewPosition() { return this.drone.getCameraPosition(); }
    @Override public float getViewYaw() { return this.drone.m_146908_(); }
    @Override public float getViewPitch() { return this.drone.m_146909_(); }
    @Override public float getViewRoll() { return this.drone.getRollDegrees(); }

    @Override
    public float getViewYawRateDegreesPerTick() {
        return Mth.m_14177_(this.drone.m_146908_() - this.drone.f_19859_);
    }

    @Override
    public float getViewPitchRateDegreesPerTick() {
        return Mth.m_14177_(this.drone.m_146909_() - this.drone.f_19860_);
    }

    @Override
    public float getViewRollRateDegreesPerTick() {
        // Roll uses the entity's own previous-roll accessor, but otherwise takes the same
        // difference-then-Mth.m_14177_ form as yaw and pitch.
        return Mth.m_14177_(this.drone.getRollDegrees() - this.drone.getPreviousRollDegrees());
    }

    @Override
    public int getViewDistanceChunks() {
        return RemoteViewConstants.clampViewDistance(FIXED_VIEW_DISTANCE_CHUNKS);
    }

    /**
     * Experimental speed-to-radius mapping (18 to 20 chunks). It is not active while the fixed radius is used.
     */
    private int calculateExperimentalAdaptiveViewDistance() {
        // Velocity length over this divisor is clamped to 0..1; Math.max only guards against a
        // divisor near zero.
        double maxViewSpeed = 4.166666666666666;
        double speedRatio = Mth.m_14008_(this.drone.m_20184_().m_82553_() / Math.max(0.01, maxViewSpeed), 0.0, 1.0);
        int adaptive = 18 + (int) Math.round(speedRatio * 2.0);
        return RemoteViewConstants.clampViewDistance(adaptive);
    }

    @Override
    public ChunkPos getViewChunk() {
        // The lead smoothing mutates state, so a repeated call in the same game tick must reuse
        // the cached chunk.
        long gameTime = this.drone.m_9236_().m_46467_();
        if (this.cachedViewChunk != null && this.cachedViewChunkGameTime == gameTime) {
            return this.cachedViewChunk;
        }
        this.cachedViewChunkGameTime = gameTime;

        Vec3 targetLead = calculateTargetLead();
        Vec3 leadDelta = targetLead.m_82546_(this.smoothedStreamLead);
        // Example: smoothed lead (0,0,0), target (0,0,-30); the delta's length is 30, above 4, so
        // this tick's lead becomes (0,0,-4).
        if (leadDelta.m_82556_() > MAX_LEAD_CHANGE_PER_TICK * MAX_LEAD_CHANGE_PER_TICK) {
            leadDelta = leadDelta.m_82541_().m_82490_(MAX_LEAD_CHANGE_PER_TICK);
        }
        this.smoothedStreamLead = this.smoothedStreamLead.m_82549_(leadDelta);

        Vec3 streamCenter = getViewPosition().m_82549_(this.smoothedStreamLead);
        this.stableViewChunk = stabilizeChunkCenter(this.stableViewChunk, streamCenter);
        this.cachedViewChunk = this.stableViewChunk;
        return this.cachedViewChunk;
    }

    private Vec3 calculateTargetLead() {
        // Only X and Z feed the lead, so vertical motion never shifts the stream center.
        Vec3 horizontalVelocity = new Vec3(this.drone.m_20184_().f_82479_, 0.0, this.drone.m_20184_().f_82481_);
        Vec3 lead = horizontalVelocity.m_82490_(STREAM_CENTER_LEAD_SECONDS * 20.0);
        // Beyond 56 blocks the lead keeps its direction but is rescaled to 56; a horizontal speed
        // above 2.8 per tick (56 / 20) reaches it.
        if (lead.m_82556_() > MAX_STREAM_LEAD_BLOCKS * MAX_STREAM_LEAD_BLOCKS) {
            lead = lead.m_82541_().m_82490_(MAX_STREAM_LEAD_BLOCKS);
        }
        return lead;
    }

    private static ChunkPos stabilizeChunkCenter(@Nullable ChunkPos previous, Vec3 streamCenter) {
        if (previous == null) return chunkContaining(streamCenter);

        int chunkX = previous.f_45578_;
        int chunkZ = previous.f_45579_;
        // A chunk's middle is chunk × 16 + 8; chunk -1 spans -16..-1 with its middle at -8.
        double previousChunkCenterX = chunkX * 16.0 + 8.0;
        double previousChunkCenterZ = chunkZ * 16.0 + 8.0;
        double deltaX = streamCenter.f_82479_ - previousChunkCenterX;
        double deltaZ = streamCenter.f_82481_ - previousChunkCenterZ;
        ChunkPos natural = chunkContaining(streamCenter);

        // More than 3 chunks away on an axis is taken directly, with no stepwise approach.
        if (Math.abs(natural.f_45578_ - chunkX) > 3 || Math.abs(natural.f_45579_ - chunkZ) > 3) return natural;

        // Example with previous chunk 0 (middle 8): the center at x = 20 is inside chunk 1, but
        // deltaX is 12, not above 12, so the chunk stays 0; x = 21 steps it to 1.
        if (deltaX > CENTER_HYSTERESIS_BLOCKS) chunkX++;
        else if (deltaX < -CENTER_HYSTERESIS_BLOCKS) chunkX--;

        if (deltaZ > CENTER_HYSTERESIS_BLOCKS) chunkZ++;
        else if (deltaZ < -CENTER_HYSTERESIS_BLOCKS) chunkZ--;

        // Returns the previous instance when neither axis stepped, so no new ChunkPos is made.
        return chunkX == previous.f_45578_ && chunkZ == previous.f_45579_ ? previous : new ChunkPos(chunkX, chunkZ);
    }

    private static ChunkPos chunkContaining(Vec3 position) {
        return new ChunkPos(Mth.m_14107_(position.f_82479_) >> 4, Mth.m_14107_(position.f_82481_) >> 4);
    }

    @Override
    public boolean isAvailableTo(ServerPlayer viewer) { return validate(viewer, this.drone) == null; }

    @Override
    @Nullable
    public RemoteViewRejectReason getAvailabilityRejection(ServerPlayer viewer) {
        return validate(viewer, this.drone);
    }

    @Override
    public Entity getTrackingEntity() { return this.drone; }

    @Nullable
    private static RemoteViewRejectReason validate(ServerPlayer viewer, LancetEntity drone) {
        // Order matters: the first failing check decides the reason the player sees.
        if (viewer == null || drone == null) return RemoteViewRejectReason.INVALID_REQUEST;
        if (drone.m_213877_() || drone.isCrashed()) return RemoteViewRejectReason.DRONE_UNAVAILABLE;
        if (!(drone.m_9236_() instanceof ServerLevel) || drone.m_9236_() != viewer.m_284548_()) {
            return RemoteViewRejectReason.WRONG_DIMENSION;
        }
        if (!drone.isOwnedBy(viewer)) return RemoteViewRejectReason.NOT_OWNER;
        // The camera part is looked up by its name key; a detached camera reports
        // POWER_UNAVAILABLE, like an empty battery.
        if (!drone.isFlightReady()
                || drone.getBatteryFraction() <= 0.0f
                || DroneBreakablePartsRuntime.isDetached(drone, "camera")) {
            return RemoteViewRejectReason.POWER_UNAVAILABLE;
        }
        // The pattern variable menu bound here is needed by the range fallback below, so this
        // check must stay ahead of it.
        if (!(viewer.f_36096_ instanceof LancetControlMenu menu)
                || !drone.m_20148_().equals(menu.getDroneUUID())
                || menu.getServerDrone() != drone
                || !menu.hasSessionAuthority(viewer)) {
            return RemoteViewRejectReason.CONTROLLER_CLOSED;
        }

        // Both control and video must reach; the range is then scaled by signal damage and the antenna part.
        DroneLinkBundle links = DroneSignalProfiles.linkBundleFor(drone);
        // The smaller of the control and video ranges bounds the link. The antenna factor below
        // comes from DroneBreakablePartsRuntime by name with the shown 0.08 argument, and any
        // factor of zero gives OUT_OF_RANGE.
        double droneRange = Math.min(
                SignalPropagationResilience.maximumRangeBlocks(drone, links.control(),
                        DroneSignalRangePolicy.directMaximumBlocks(drone, SignalRole.CONTROL)),
                SignalPropagationResilience.maximumRangeBlocks(drone, links.video(),
                        DroneSignalRangePolicy.directMaximumBlocks(drone, SignalRole.VIDEO)));
        droneRange *= DroneDamageSystemV2.signalAuthority(drone);
        droneRange *= DroneBreakablePartsRuntime.authority(drone, "antenna", 0.08);
        if (droneRange <= 0.0) return RemoteViewRejectReason.OUT_OF_RANGE;

        Optional<Boolean> routedConnection =
                SignalRouteAccess.isOwnedDroneLinkConnected(viewer, drone.m_20148_());
        // A found routed link decides by its own boolean; without one, the squared distance from
        // the session origin must not exceed the squared range.
        if (routedConnection.isPresent()) {
            if (!routedConnection.get()) return RemoteViewRejectReason.OUT_OF_RANGE;
        } else if (menu.distanceFromSessionOriginSqr(viewer, drone) > droneRange * droneRange) {
            return RemoteViewRejectReason.OUT_OF_RANGE;
        }
        return null;
    }

    public record Resolution(@Nullable LancetRemoteViewSource source,
                             @Nullable RemoteViewRejectReason rejection) {
        private static Resolution accepted(LancetRemoteViewSource source) { return new Resolution(source, null); }
        private static Resolution rejected(RemoteViewRejectReason reason) { return new Resolution(null, reason); }
    }
}
