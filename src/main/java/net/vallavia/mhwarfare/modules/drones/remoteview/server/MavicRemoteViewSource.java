/*
 * Turns a server-side Mavic drone into a remote-view source for a player who has its control menu
 * open. resolveDetailed first checks the viewer's menu, then runs validate and returns either a
 * new source or the first rejection in a Resolution. The source holds only the drone, so every
 * getter reads the drone's state at call time, and validate can be rerun through isAvailableTo or
 * getAvailabilityRejection while viewing goes on.
 */
package net.vallavia.mhwarfare.modules.drones.remoteview.server;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicComponentSlot;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicData;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicLoadout;
import net.vallavia.mhwarfare.modules.drones.menu.MavicControlMenu;
import net.vallavia.mhwarfare.modules.drones.physics.FixedDroneCameraMounts;
import net.vallavia.mhwarfare.modules.drones.remoteview.RemoteViewConstants;
import net.vallavia.mhwarfare.modules.drones.remoteview.api.RemoteViewSource;
import net.vallavia.mhwarfare.modules.drones.remoteview.protocol.RemoteViewRejectReason;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalRouteAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class MavicRemoteViewSource implements RemoteViewSource {

    private final MavicEntity drone;

    private MavicRemoteViewSource(MavicEntity drone) {
        this.drone = drone;
    }

    /**
     * Each outcome has its own reason: a null argument gives INVALID_REQUEST, a closed or
     * different menu gives CONTROLLER_CLOSED, and a menu without a matching server drone gives
     * DRONE_NOT_FOUND, all before validate runs.
     */
    public static Resolution resolveDetailed(ServerPlayer viewer, UUID droneUuid) {
        if (viewer == null || droneUuid == null) {
            return Resolution.rejected(RemoteViewRejectReason.INVALID_REQUEST);
        }

        if (!(viewer.f_36096_ instanceof MavicControlMenu menu) || !droneUuid.equals(menu.getDroneUUID())) {
            return Resolution.rejected(RemoteViewRejectReason.CONTROLLER_CLOSED);
        }

        MavicEntity drone = menu.getServerDrone();

        if (drone == null || !droneUuid.equals(drone.m_20148_())) {
            return Resolution.rejected(RemoteViewRejectReason.DRONE_NOT_FOUND);
        }

        RemoteViewRejectReason rejection = validate(viewer, drone);

        return rejection == null
                ? Resolution.accepted(new MavicRemoteViewSource(drone))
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
        // The camera point is the drone position plus a mount offset taken from its current yaw
        // and pitch, so the view origin turns with the body.
        return drone.m_20182_().m_82549_(FixedDroneCameraMounts.mavic(drone.m_146908_(), drone.m_146909_()));
    }

    @Override
    public float getViewRoll() {
        return drone.getRollDegrees();
    }

    @Override
    public int getViewDistanceChunks() {
        // A maximum zoom of at least 12 adds two chunks, so zoom 12 requests 14 + 2 = 16 before
        // clamping, while zoom 11.9 requests 14.
        int zoomBonus = MavicLoadout.maximumZoom(drone.getFrameStack()) >= 12.0D ? 2 : 0;
        return RemoteViewConstants.clampViewDistance(14 + zoomBonus);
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
    private static RemoteViewRejectReason validate(ServerPlayer viewer, MavicEntity drone) {
        if (viewer == null || drone == null) return RemoteViewRejectReason.INVALID_REQUEST;
        if (drone.m_213877_() || drone.isCrashed()) return RemoteViewRejectReason.DRONE_UNAVAILABLE;
        if (!(drone.m_9236_() instanceof ServerLevel) || drone.m_9236_() != viewer.m_284548_()) return RemoteViewRejectReason.WRONG_DIMENSION;
        if (!drone.isOwnedBy(viewer)) return RemoteViewRejectReason.NOT_OWNER;
        if (!drone.isFlightReady() || drone.getBatteryFraction() <= 0.0F) return RemoteViewRejectReason.POWER_UNAVAILABLE;
        if (!MavicData.hasComponent(drone.getFrameStack(), MavicComponentSlot.CAMERA)
                || DronePhysicalDamageSystem.isDetached(drone, DronePhysicalPart.CAMERA)) {
            return RemoteViewRejectReason.POWER_UNAVAILABLE;
        }

        // Range is the loadout range scaled by signal authority. Zero or less rejects at once.
        double range = MavicLoadout.signalRangeBlocks(drone.getFrameStack()) * DroneDamageSystemV2.signalAuthority(drone);
        if (range <= 0.0D) {
            return RemoteViewRejectReason.OUT_OF_RANGE;
        }

        // A present routing answer decides alone and ignores the range. Only an empty result falls
        // back to squared distance, so a range of 100 allows up to 10000.
        var routedConnection = SignalRouteAccess.isOwnedDroneLinkConnected(viewer, drone.m_20148_());
        if (routedConnection.isPresent()) {
            if (!routedConnection.get()) {
                return RemoteViewRejectReason.OUT_OF_RANGE;
            }
        } else if (viewer.m_20280_(drone) > range * range) {
            return RemoteViewRejectReason.OUT_OF_RANGE;
        }

        // The menu check runs again because validate also runs during viewing, after the
        // controller may have been closed. The identity test rejects another entity instance that
        // has the same UUID.
        if (!(viewer.f_36096_ instanceof MavicControlMenu menu)
                || !drone.m_20148_().equals(menu.getDroneUUID())
                || menu.getServerDrone() != drone) {
            return RemoteViewRejectReason.CONTROLLER_CLOSED;
        }
        return null;
    }

    public record Resolution(@Nullable MavicRemoteViewSource source, @Nullable RemoteViewRejectReason rejection) {
        private static Resolution accepted(MavicRemoteViewSource source) { return new Resolution(source, null); }
        private static Resolution rejected(RemoteViewRejectReason reason) { return new Resolution(null, reason); }
    }
}
