/*
 * Keeps, on the client, the latest route snapshot received for each drone, keyed by UUID. apply
 * stores a normalized copy and evicts the least recently used entries beyond 256. get never
 * returns null and falls back to an empty snapshot. clear drops every entry.
 */
package net.vallavia.mhwarfare.modules.drones.client.groundstation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.autopilot.DroneRouteData;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1MissionMode;
import net.minecraft.core.BlockPos;

public final class GroundStationRouteClientState {
    private static final int MAX_CACHED_ROUTES = 256;
    /**
     * The third constructor argument, true, makes iteration follow access order, so both get and
     * put move an entry to the end.
     */
    private static final LinkedHashMap<UUID, RouteSnapshot> ROUTES =
            new LinkedHashMap<>(256, 0.75F, true);

    private GroundStationRouteClientState() {
    }

    public static void apply(UUID droneUuid,
                             boolean enabled,
                             int activeIndex,
                             List<DroneRouteData.MissionPoint> points,
                             FP1MissionMode fp1MissionMode,
                             BlockPos fp1StrikePoint) {
        // Replaces any earlier snapshot for the drone. A negative index becomes 0, the point list
        // is copied, and a null mission mode becomes FLIGHT.
        ROUTES.put(droneUuid, new RouteSnapshot(
                enabled,
                Math.max(0, activeIndex),
                List.copyOf(points),
                fp1MissionMode == null ? FP1MissionMode.FLIGHT : fp1MissionMode,
                fp1StrikePoint == null ? null : fp1StrikePoint.m_7949_()
        ));
        // Access-ordered map: the first key is the least recently used route.
        while (ROUTES.size() > MAX_CACHED_ROUTES) {
            UUID oldest = ROUTES.keySet().iterator().next();
            ROUTES.remove(oldest);
        }
    }

    public static RouteSnapshot get(UUID droneUuid) {
        RouteSnapshot snapshot = ROUTES.get(droneUuid);
        return snapshot == null ? RouteSnapshot.EMPTY : snapshot;
    }

    public static void clear() {
        ROUTES.clear();
    }

    public record RouteSnapshot(boolean enabled,
                                int activeIndex,
                                List<DroneRouteData.MissionPoint> missionPoints,
                                FP1MissionMode fp1MissionMode,
                                BlockPos fp1StrikePoint) {
        /**
         * Returned for drones with no stored snapshot: disabled, index 0, no points, FLIGHT mode
         * and no strike point.
         */
        private static final RouteSnapshot EMPTY = new RouteSnapshot(false, 0, List.of(), FP1MissionMode.FLIGHT, null);
    }
}
