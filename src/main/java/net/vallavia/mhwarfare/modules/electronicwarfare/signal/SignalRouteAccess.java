/*
 * Looks up a drone's control link in the viewer's server network and returns it only when the
 * link's source node ID equals the viewer's m_20148_() value.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Narrow server-side access to drone control links. Only links whose source is the given viewer
 * are returned.
 */
public final class SignalRouteAccess {
    private SignalRouteAccess() {
    }

    public static Optional<SignalLink> getOwnedDroneLink(ServerPlayer viewer, UUID droneId) {
        // A missing viewer, drone ID or server gives an empty result instead of an error.
        if (viewer == null || droneId == null || viewer.m_20194_() == null) {
            return Optional.empty();
        }
        return SignalNetworkService.get(viewer.m_20194_())
                .getDroneControlLink(droneId)
                .filter(link -> viewer.m_20148_().equals(link.sourceNodeId()));
    }

    /**
     * Empty means there is no link owned by the viewer; otherwise the result is that link's
     * connected state.
     */
    public static Optional<Boolean> isOwnedDroneLinkConnected(ServerPlayer viewer, UUID droneId) {
        return getOwnedDroneLink(viewer, droneId).map(SignalLink::isConnected);
    }
}
