/*
 * Decides whether a player may watch through a Sych1 drone's camera and, once allowed, reports
 * where that view is. resolveDetailed matches the requested id against the player's open
 * DroneControlMenu and finds the drone through the menu or the player's level. It then runs
 * validate, and only a drone that passes is wrapped in a source. isAvailableTo and
 * getAvailabilityRejection run the same validate again, so an existing source is rechecked against
 * ownership, flight state, power, damage, signal and the controller. Position, roll and view
 * distance are read from the drone on each call.
 */
package net.vallavia.mhwarfare.modules.drones.remoteview.server;

import java.util.Optional;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.damage.DroneDamageSystem;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.menu.DroneControlMenu;
import net.vallavia.mhwarfare.modules.drones.physics.DroneLoadoutSpecification;
import net.vallavia.mhwarfare.modules.drones.physics.Sych1CameraMountMath;
import net.vallavia.mhwarfare.modules.drones.physics.Sych1FlightPhysics;
import net.vallavia.mhwarfare.modules.drones.power.DronePowerSystem;
import net.vallavia.mhwarfare.modules.drones.remoteview.RemoteViewConstants;
import net.vallavia.mhwarfare.modules.drones.remoteview.api.RemoteViewSource;
import net.vallavia.mhwarfare.modules.drones.remoteview.protocol.RemoteViewRejectReason;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalRouteAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class Sych1RemoteViewSource implements RemoteViewSource {
    private final Sych1Entity drone;

    private Sych1RemoteViewSource(Sych1Entity drone) {
        this.drone = drone;
    }

    /**
     * Shortcut to resolveDetailed that drops the rejection reason and returns null whenever the
     * request is rejected.
     */
    public static @Nullable Sych1RemoteViewSource resolve(ServerPlayer viewer, UUID droneId) {
        Resolution resolution = resolveDetailed(viewer, droneId);
        return resolution.source();
    }

    /**
     * Checks stop at the first failure, so the reason names the earliest rule broken. A menu open
     * for a different drone id counts as a closed controller, not as a missing drone.
     */
    public static Resolution resolveDetailed(ServerPlayer viewer, UUID droneId) {
        if (viewer == null || droneId == null) return Resolution.rejected(RemoteViewRejectReason.INVALID_REQUEST);
        if (!(viewer.f_36096_ instanceof DroneControlMenu menu) || !droneId.equals(menu.getDroneUUID())) {
            return Resolution.rejected(RemoteViewRejectReason.CONTROLLER_CLOSED);
        }

        Sych1Entity drone = menu.getServerDrone();
        // When the menu holds no server-side drone, the drone is looked up by id in the viewer's
        // level. An entity of another type is ignored and ends as DRONE_NOT_FOUND.
        if (drone == null) {
            Entity resolved = viewer.m_284548_().m_8791_(droneId);
            if (resolved instanceof Sych1Entity resolvedDrone) drone = resolvedDrone;
        }
        if (drone == null || !droneId.equals(drone.m_20148_())) {
            return Resolution.rejected(RemoteViewRejectReason.DRONE_NOT_FOUND);
        }

        RemoteViewRejectReason rejection = validate(viewer, drone);
        if (rejection != null) return Resolution.rejected(rejection);
        return Resolution.accepted(new Sych1RemoteViewSource(drone));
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
        // The pitch is passed with its sign flipped, together with yaw and the flight-physics
        // roll.
        return Sych1CameraMountMath.worldPosition(
            drone.m_20182_(),
            drone.m_146908_(),
            -drone.m_146909_(),
            Sych1FlightPhysics.getRollDegrees(drone));
    }

    @Override
    public float getViewRoll() {
        return Sych1FlightPhysics.getRollDegrees(drone);
    }

    @Override
    public int getViewDistanceChunks() {
        // Each doubling of maximum optical zoom above 8 adds two chunks to a base of 12, rounded
        // and then clamped. Zoom 32 gives log2(4) = 2, so 12 + 4 = 16 chunks, while a zoom of 8 or
        // less gives 12.
        double maxZoom = DroneLoadoutSpecification.resolveSych1(drone.getFrameStack()).maximumOpticalZoom();
        double opticalTierOffset = Math.log(Math.max(1.0D, maxZoom / 8.0D)) / Math.log(2.0D);
        int viewDistanceChunks = 12 + (int) Math.round(opticalTierOffset * 2.0D);
        return RemoteViewConstants.clampViewDistance(viewDistanceChunks);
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
    public Sych1Entity getTrackingEntity() {
        return drone;
    }

    /**
     * Returns null when the view may continue, otherwise the first failing reason. The controller
     * check comes last here and accepts a menu whose server drone is still null, as long as the
     * menu's drone id matches.
     */
    private static @Nullable RemoteViewRejectReason validate(ServerPlayer viewer, Sych1Entity drone) {
        if (viewer == null || drone == null) return RemoteViewRejectReason.INVALID_REQUEST;
        if (drone.m_213877_() || !drone.m_6084_()) return RemoteViewRejectReason.DRONE_UNAVAILABLE;
        if (!(drone.m_9236_() instanceof ServerLevel) || drone.m_9236_() != viewer.m_284548_()) {
            return RemoteViewRejectReason.WRONG_DIMENSION;
        }
        if (!drone.isOwnedBy(viewer)) return RemoteViewRejectReason.NOT_OWNER;
        if (!drone.getDroneState().supportsRemoteView()) return RemoteViewRejectReason.NOT_FLYING;
        if (!DronePowerSystem.hasAvionicsPower(drone)) return RemoteViewRejectReason.POWER_UNAVAILABLE;
        if (!DroneDamageSystem.canUseCamera(drone)) return RemoteViewRejectReason.DRONE_UNAVAILABLE;

        // The loadout range is scaled by the damage signal factor and compared squared against the
        // viewer's squared distance. A range of zero or less counts as out of signal.
        double powerSignalRange = DroneLoadoutSpecification.resolveSych1(drone.getFrameStack()).signalRangeBlocks()
            * DroneDamageSystem.signalFactor(drone);
        Optional<Boolean> routed = SignalRouteAccess.isOwnedDroneLinkConnected(viewer, drone.m_20148_());
        // A known signal route decides the link; otherwise plain distance to the viewer is used.
        boolean inSignal = routed.isPresent()
            ? routed.get()
            : !(powerSignalRange <= 0.0D || viewer.m_20280_(drone) > powerSignalRange * powerSignalRange);
        if (!inSignal) return RemoteViewRejectReason.OUT_OF_RANGE;

        if (!(viewer.f_36096_ instanceof DroneControlMenu menu)
            || !drone.m_20148_().equals(menu.getDroneUUID())
            || menu.getServerDrone() != null && menu.getServerDrone() != drone) {
            return RemoteViewRejectReason.CONTROLLER_CLOSED;
        }
        return null;
    }

    /**
     * Holds either the accepted source or the rejection reason, and each factory fills exactly one
     * of the two.
     */
    public record Resolution(@Nullable Sych1RemoteViewSource source, @Nullable RemoteViewRejectReason rejection) {
        private static Resolution accepted(Sych1RemoteViewSource source) {
            return new Resolution(source, null);
        }

        private static Resolution rejected(RemoteViewRejectReason rejection) {
            return new Resolution(null, rejection);
        }
    }
}
