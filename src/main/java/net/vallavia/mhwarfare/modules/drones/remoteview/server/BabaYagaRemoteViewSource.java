/*
 * Exposes a drone's camera as a remote view for its owner. resolveDetailed ties the request to the
 * viewer's open control menu and then runs validate, which isAvailableTo and
 * getAvailabilityRejection repeat on the live source. Identity, position and roll are read from
 * the entity on each call, and the view distance is a fixed 16 chunks passed through
 * RemoteViewConstants.clampViewDistance. Availability depends on the frame being ready to fly, on
 * the battery, on a working installed camera, and on a signal range built from the loadout and
 * from damage factors.
 */
package net.vallavia.mhwarfare.modules.drones.remoteview.server;

import java.util.Optional;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaComponentSlot;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaDamageSystem;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaData;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaLoadout;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.menu.BabaYagaControlMenu;
import net.vallavia.mhwarfare.modules.drones.remoteview.RemoteViewConstants;
import net.vallavia.mhwarfare.modules.drones.remoteview.api.RemoteViewSource;
import net.vallavia.mhwarfare.modules.drones.remoteview.protocol.RemoteViewRejectReason;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalRouteAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class BabaYagaRemoteViewSource implements RemoteViewSource {
    private final BabaYagaEntity drone;

    private BabaYagaRemoteViewSource(BabaYagaEntity drone) {
        this.drone = drone;
    }

    /**
     * Checks the menu binding first, so requests without this drone's controller open fail before
     * validate runs, then builds a source bound to the menu's server entity.
     */
    public static Resolution resolveDetailed(ServerPlayer viewer, UUID droneUuid) {
        if (viewer == null || droneUuid == null) return Resolution.rejected(RemoteViewRejectReason.INVALID_REQUEST);
        if (!(viewer.f_36096_ instanceof BabaYagaControlMenu menu) || !droneUuid.equals(menu.getDroneUUID())) {
            return Resolution.rejected(RemoteViewRejectReason.CONTROLLER_CLOSED);
        }
        BabaYagaEntity linkedDrone = menu.getServerDrone();
        if (linkedDrone == null || !droneUuid.equals(linkedDrone.m_20148_())) {
            return Resolution.rejected(RemoteViewRejectReason.DRONE_NOT_FOUND);
        }
        RemoteViewRejectReason rejection = validate(viewer, linkedDrone);
        return rejection == null ? Resolution.accepted(new BabaYagaRemoteViewSource(linkedDrone)) : Resolution.rejected(rejection);
    }

    @Override public UUID getViewId() { return drone.m_20148_(); }
    @Override public ServerLevel getViewLevel() { return (ServerLevel) drone.m_9236_(); }
    @Override public Vec3 getViewPosition() { return drone.getCameraPosition(); }
    @Override public float getViewRoll() { return drone.getRollDegrees(); }
    @Override public int getViewDistanceChunks() { return RemoteViewConstants.clampViewDistance(16); }
    @Override public boolean isAvailableTo(ServerPlayer viewer) { return validate(viewer, drone) == null; }
    @Override public RemoteViewRejectReason getAvailabilityRejection(ServerPlayer viewer) { return validate(viewer, drone); }
    @Override public Entity getTrackingEntity() { return drone; }

    @Nullable
    private static RemoteViewRejectReason validate(ServerPlayer viewer, BabaYagaEntity drone) {
        if (viewer == null || drone == null) return RemoteViewRejectReason.INVALID_REQUEST;
        // A crashed drone is refused here, as well as a removed one.
        if (drone.m_213877_() || drone.isCrashed()) return RemoteViewRejectReason.DRONE_UNAVAILABLE;
        if (!(drone.m_9236_() instanceof ServerLevel) || drone.m_9236_() != viewer.m_284548_()) {
            return RemoteViewRejectReason.WRONG_DIMENSION;
        }
        if (!drone.isOwnedBy(viewer)) return RemoteViewRejectReason.NOT_OWNER;
        // Any one of these reports POWER_UNAVAILABLE: a frame not ready to fly, an empty battery,
        // no camera in the frame, a camera the damage system disables, or a detached camera part.
        if (!BabaYagaData.isFlightReady(drone.getFrameStack()) || drone.getBatteryFraction() <= 0.0F
            || !BabaYagaData.hasComponent(drone.getFrameStack(), BabaYagaComponentSlot.CAMERA)
            || !BabaYagaDamageSystem.canUseCamera(drone)
            || DronePhysicalDamageSystem.isDetached(drone, DronePhysicalPart.CAMERA)) {
            return RemoteViewRejectReason.POWER_UNAVAILABLE;
        }
        // Range is the loadout's signal range times three damage factors. For example, 400 blocks
        // with factors 0.5, 1 and 1 gives 200, and any zero factor rejects on the next line.
        double range = BabaYagaLoadout.signalRangeBlocks(drone.getFrameStack()) * BabaYagaDamageSystem.signalFactor(drone)
            * DroneDamageSystemV2.signalAuthority(drone) * DronePhysicalDamageSystem.authority(drone, DronePhysicalPart.ANTENNA);
        if (range <= 0.0D) return RemoteViewRejectReason.OUT_OF_RANGE;
        Optional<Boolean> routedConnection = SignalRouteAccess.isOwnedDroneLinkConnected(viewer, drone.m_20148_());
        // A present routing result overrides distance. Without one, the straight-line squared
        // distance from the viewer to the drone is used; a viewer 250 blocks away fails a 200
        // block range, because 62500 > 40000.
        if (routedConnection.isPresent()) {
            if (!routedConnection.get()) return RemoteViewRejectReason.OUT_OF_RANGE;
        } else if (viewer.m_20280_(drone) > range * range) {
            return RemoteViewRejectReason.OUT_OF_RANGE;
        }
        // The controller check runs after the range checks, so an out-of-range drone reports
        // OUT_OF_RANGE even if the menu has also closed.
        if (!(viewer.f_36096_ instanceof BabaYagaControlMenu menu)
            || !drone.m_20148_().equals(menu.getDroneUUID()) || menu.getServerDrone() != drone) {
            return RemoteViewRejectReason.CONTROLLER_CLOSED;
        }
        return null;
    }

    /**
     * The private factories set exactly one field, the source when accepted or the reason when
     * rejected.
     */
    public record Resolution(@Nullable BabaYagaRemoteViewSource source, @Nullable RemoteViewRejectReason rejection) {
        private static Resolution accepted(BabaYagaRemoteViewSource source) { return new Resolution(source, null); }
        private static Resolution rejected(RemoteViewRejectReason rejection) { return new Resolution(null, rejection); }
    }
}
