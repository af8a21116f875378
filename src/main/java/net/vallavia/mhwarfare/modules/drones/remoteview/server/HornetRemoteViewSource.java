/*
 * Decides on the server whether a player may watch a Hornet drone's camera remotely, and tells the
 * shared remote-view runtime where to center chunk streaming. resolveDetailed checks the player's
 * open HornetControlMenu against the requested UUID, then calls validate, and builds a source only
 * when that passes. isAvailableTo and getAvailabilityRejection later rerun validate on the same
 * live entity. getViewChunk advances a smoothed forward lead at most once per game tick and then
 * applies chunk hysteresis, so its fields carry state from one tick to the next.
 */
package net.vallavia.mhwarfare.modules.drones.remoteview.server;

import java.util.Optional;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.menu.HornetControlMenu;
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
 * Server-authoritative source descriptor.
 *
 * <p>Every availability check re-reads the live menu and entity; the request's UUID only selects which drone
 * may be resolved.</p>
 */
public final class HornetRemoteViewSource implements RemoteViewSource {
    /**
     * Fixed stream radius in chunks. Adaptive sizing is disabled.
     */
    private static final int FIXED_VIEW_DISTANCE_CHUNKS = 19;

    private static final double STREAM_CENTER_LEAD_SECONDS = 1.0;
/**
 * Upper bound on lead length: 7 × 8 = 56 blocks, which is three and a half chunks ahead of the
 * camera at most.
 */
private static final double MAX_STREAM_LEAD_BLOCKS = 7.0 * 8.0;
/**
 * Limits how far the smoothed lead may move in one tick; a lead jumping from 0 to the full 56
 * blocks needs 14 ticks to catch up.
 */
private static final double MAX_LEAD_CHANGE_PER_TICK = 4.0;
/**
 * The stream center must be this far from the current center chunk's middle before that chunk
 * steps; 12 is 4 blocks past the 8-block half-width, so the center must be well inside the
 * neighbor.
 */
private static final double CENTER_HYSTERESIS_BLOCKS = 12.0;

/**
 * Kill switch for velocity-aware stream sizing.
 */
private static final boolean ENABLE_EXPERIMENTAL_ADAPTIVE_RADIUS = false;

    private final HornetEntity drone;
    private int retainedViewDistanceChunks;
    /**
     * Lead actually added to the camera position; it trails the target lead from
     * calculateTargetLead by at most 4 blocks per tick.
     */
    private Vec3 smoothedStreamLead;
    private ChunkPos stableViewChunk;
    private ChunkPos cachedViewChunk;
    /**
     * Starts at Long.MIN_VALUE so the first getViewChunk call computes a fresh chunk rather than
     * returning the constructor's seed.
     */
    private long cachedViewChunkGameTime = Long.MIN_VALUE;

    private HornetRemoteViewSource(HornetEntity drone) {
        this.drone = drone;

        this.retainedViewDistanceChunks = ENABLE_EXPERIMENTAL_ADAPTIVE_RADIUS
                ? calculateExperimentalAdaptiveViewDistance()
                : FIXED_VIEW_DISTANCE_CHUNKS;

        // Seeds the smoothed lead with the full target lead, not zero, so the first center already
        // sits ahead of a moving drone; the stable chunk starts as the plain chunk under that
        // center and gives hysteresis its reference.
        this.smoothedStreamLead = calculateTargetLead();
        Vec3 initialStreamCenter = drone.getCameraPosition().m_82549_(this.smoothedStreamLead);
        this.stableViewChunk = chunkContaining(initialStreamCenter);
        this.cachedViewChunk = this.stableViewChunk;
    }

    /**
     * Checks run in order: null arguments, the open menu and its bound UUID, the menu's server
     * drone UUID, then validate. No source and no lead or chunk state exist unless every check
     * passes; otherwise the Resolution carries the first reason hit.
     */
    public static Resolution resolveDetailed(ServerPlayer viewer, UUID droneUuid) {
        if (viewer == null || droneUuid == null) {
            return Resolution.rejected(RemoteViewRejectReason.INVALID_REQUEST);
        }
        // Another open menu and a menu bound to a different drone both give CONTROLLER_CLOSED;
        // DRONE_NOT_FOUND below means the menu matches but has no matching live drone.
        if (!(viewer.f_36096_ instanceof HornetControlMenu menu) || !droneUuid.equals(menu.getDroneUUID())) {
            return Resolution.rejected(RemoteViewRejectReason.CONTROLLER_CLOSED);
        }
        HornetEntity entity = menu.getServerDrone();
        if (entity == null || !droneUuid.equals(entity.m_20148_())) {
            return Resolution.rejected(RemoteViewRejectReason.DRONE_NOT_FOUND);
        }
        RemoteViewRejectReason rejection = validate(viewer, entity);
        return rejection == null
                ? Resolution.accepted(new HornetRemoteViewSource(entity))
                : Resolution.rejected(rejection);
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
        // Reports the fixed 19 chunks after RemoteViewConstants.clampViewDistance, so the radius
        // does not change with speed.
        return RemoteViewConstants.clampViewDistance(FIXED_VIEW_DISTANCE_CHUNKS);
    }

    /**
     * Maps drone speed to a radius of 18 to 20 chunks; only used when adaptive sizing is enabled.
     */
    private int calculateExperimentalAdaptiveViewDistance() {
        double maxViewSpeed = 2.7777777777777777;
        double speedRatio = Mth.m_14008_(this.drone.m_20184_().m_82553_() / Math.max(0.01, maxViewSpeed), 0.0, 1.0);

        // Maps the clamped ratio onto 18 to 20: ratio 0.2 gives 18 + round(0.4) = 18, ratio 0.3
        // gives 19, ratio 1 gives 20.
        int adaptive = 18 + (int) Math.round(speedRatio * 2.0);
        return RemoteViewConstants.clampViewDistance(adaptive);
    }

    @Override
    public ChunkPos getViewChunk() {
        // The lead smoothing is not idempotent, so it advances at most once per game tick.
        long gameTime = this.drone.m_9236_().m_46467_();
        // Every consumer that asks within one tick gets this same answer.
        if (this.cachedViewChunk != null && this.cachedViewChunkGameTime == gameTime) {
            return this.cachedViewChunk;
        }
        this.cachedViewChunkGameTime = gameTime;

        Vec3 targetLead = calculateTargetLead();
Vec3 leadDelta = targetLead.m_82546_(this.smoothedStreamLead);

// Compares squared lengths. Example: target (20,0,0) against smoothed (10,0,0) gives a delta of
// length 10, which is cut to 4, so the smoothed lead becomes (14,0,0).
if (leadDelta.m_82556_() > MAX_LEAD_CHANGE_PER_TICK * MAX_LEAD_CHANGE_PER_TICK) {
    leadDelta = leadDelta.m_82541_().m_82490_(MAX_LEAD_CHANGE_PER_TICK);
}

this.smoothedStreamLead = this.smoothedStreamLead.m_82549_(leadDelta);
Vec3 streamCenter = getViewPosition().m_82549_(this.smoothedStreamLead);

this.stableViewChunk = stabilizeChunkCenter(this.stableViewChunk, streamCenter);
        this.cachedViewChunk = this.stableViewChunk;
        return this.cachedViewChunk;
    }

    /**
     * Leads the stream center ahead of the drone by its horizontal velocity, capped in length.
     *
     * <p>Vertical velocity is ignored.</p>
     */
    private Vec3 calculateTargetLead() {
        // Y is dropped so climbing or diving never moves the center; a velocity of (0.5, -1, 0)
        // gives a lead of (10, 0, 0).
        Vec3 horizontalVelocity = new Vec3(this.drone.m_20184_().f_82479_, 0.0, this.drone.m_20184_().f_82481_);
        Vec3 lead = horizontalVelocity.m_82490_(STREAM_CENTER_LEAD_SECONDS * 20.0);

        if (lead.m_82556_() > MAX_STREAM_LEAD_BLOCKS * MAX_STREAM_LEAD_BLOCKS) {
            lead = lead.m_82541_().m_82490_(MAX_STREAM_LEAD_BLOCKS);
        }
        return lead;
    }

    /**
     * Keeps the stream center in a chunk until it moves well into another chunk.
     *
     * <p>A center more than three chunks away is taken over directly.</p>
     */
    private static ChunkPos stabilizeChunkCenter(@Nullable ChunkPos previous, Vec3 streamCenter) {
        if (previous == null) {
            return chunkContaining(streamCenter);
        }

        int chunkX = previous.f_45578_;
        int chunkZ = previous.f_45579_;
        double previousChunkCenterX = chunkX * 16.0 + 8.0;
        double previousChunkCenterZ = chunkZ * 16.0 + 8.0;
        double deltaX = streamCenter.f_82479_ - previousChunkCenterX;
        double deltaZ = streamCenter.f_82481_ - previousChunkCenterZ;
        ChunkPos natural = chunkContaining(streamCenter);

        // A natural chunk more than 3 chunks away on either axis is taken at once instead of being
        // approached one chunk per call.
        if (Math.abs(natural.f_45578_ - chunkX) > 3 || Math.abs(natural.f_45579_ - chunkZ) > 3) {
            return natural;
        }

        // Each axis steps at most one chunk per call. With previous chunk 2 (middle 40), x = 51
        // lies in chunk 3, but deltaX is 11, so the chunk stays 2. x = 53 gives 13 and steps to 3,
        // whose middle 56 then needs x below 44 to step back.
        if (deltaX > CENTER_HYSTERESIS_BLOCKS) {
            chunkX++;
        } else if (deltaX < -CENTER_HYSTERESIS_BLOCKS) {
            chunkX--;
        }

        if (deltaZ > CENTER_HYSTERESIS_BLOCKS) {
            chunkZ++;
        } else if (deltaZ < -CENTER_HYSTERESIS_BLOCKS) {
            chunkZ--;
        }

        return chunkX == previous.f_45578_ && chunkZ == previous.f_45579_ ? previous : new ChunkPos(chunkX, chunkZ);
    }

    private static ChunkPos chunkContaining(Vec3 position) {
        // Shifting the integer from Mth.m_14107_ right by 4 gives the 16-block chunk index; x = 37
        // gives chunk 2.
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
    private static RemoteViewRejectReason validate(ServerPlayer viewer, HornetEntity drone) {
        // The first failing check decides the reason, so a drone that is both unowned and out of
        // range reports NOT_OWNER.
        if (viewer == null || drone == null) return RemoteViewRejectReason.INVALID_REQUEST;
        if (drone.m_213877_() || drone.isCrashed()) return RemoteViewRejectReason.DRONE_UNAVAILABLE;
        if (!(drone.m_9236_() instanceof ServerLevel) || drone.m_9236_() != viewer.m_284548_()) {
            return RemoteViewRejectReason.WRONG_DIMENSION;
        }
        if (!drone.isOwnedBy(viewer)) return RemoteViewRejectReason.NOT_OWNER;
        if (!drone.isFlightReady() || drone.getBatteryFraction() <= 0.0f
                || DronePhysicalDamageSystem.isDetached(drone, DronePhysicalPart.CAMERA)) {
            return RemoteViewRejectReason.POWER_UNAVAILABLE;
        }
        // This check must stay before the range test, because the pattern variable menu bound here
        // is used by distanceFromSessionOriginSqr below. Comparing the menu's server drone by
        // identity, not just by UUID, rejects a source whose entity instance is no longer the
        // menu's.
        if (!(viewer.f_36096_ instanceof HornetControlMenu menu)
                || !drone.m_20148_().equals(menu.getDroneUUID())
                || menu.getServerDrone() != drone
                || !menu.hasSessionAuthority(viewer)) {
            return RemoteViewRejectReason.CONTROLLER_CLOSED;
        }

        // The weaker of the control and video links bounds the range, scaled by signal damage and antenna state.
        DroneLinkBundle links = DroneSignalProfiles.linkBundleFor(drone);
        double droneRange = Math.min(
                SignalPropagationResilience.maximumRangeBlocks(drone, links.control(),
                        DroneSignalRangePolicy.directMaximumBlocks(drone, SignalRole.CONTROL)),
                SignalPropagationResilience.maximumRangeBlocks(drone, links.video(),
                        DroneSignalRangePolicy.directMaximumBlocks(drone, SignalRole.VIDEO)));
        droneRange *= DroneDamageSystemV2.signalAuthority(drone);
        droneRange *= DronePhysicalDamageSystem.authority(drone, DronePhysicalPart.ANTENNA);
        if (droneRange <= 0.0) return RemoteViewRejectReason.OUT_OF_RANGE;

        // A routed Drone Link decides on its own; only without one is the distance to the session origin checked.
        Optional<Boolean> routedConnection =
                SignalRouteAccess.isOwnedDroneLinkConnected(viewer, drone.m_20148_());
        // If a routed link is found, its boolean alone decides. Otherwise squared distances are
        // compared, so a 200-block range allows up to 40000.
        if (routedConnection.isPresent()) {
            if (!routedConnection.get()) return RemoteViewRejectReason.OUT_OF_RANGE;
        } else if (menu.distanceFromSessionOriginSqr(viewer, drone) > droneRange * droneRange) {
            return RemoteViewRejectReason.OUT_OF_RANGE;
        }

        return null;
    }

    public record Resolution(@Nullable HornetRemoteViewSource source,
                             @Nullable RemoteViewRejectReason rejection) {
        private static Resolution accepted(HornetRemoteViewSource source) {
            return new Resolution(source, null);
        }

        private static Resolution rejected(RemoteViewRejectReason reason) {
            return new Resolution(null, reason);
        }
    }
}
