/*
 * Keeps an FP1 drone's route in a compound tag under TAG_ROUTE in the entity's persistent data.
 * The tag holds waypoints, the active index, an enabled flag, the mission mode, an optional strike
 * point, and guidance state made of a leg start and the last sampled position. Every accessor
 * reads through routeTag, and every mutator writes back with saveRouteTag. Edits to points, mode
 * or strike point clear TAG_GUIDANCE_VALID, so the next advance restarts the leg from the drone's
 * current position.
 */
package net.vallavia.mhwarfare.modules.drones.fp1;

import java.util.ArrayList;
import java.util.List;

import net.vallavia.mhwarfare.modules.drones.autopilot.DroneRouteData;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;

public final class FP1RouteData {
    public static final int MAX_MISSION_POINTS = 128;
    /**
     * A shared cap for waypoints plus the strike point: a set strike point takes one slot, leaving
     * 127 waypoints.
     */
    public static final int MAX_WAYPOINTS = 128;
    /**
     * Soft radii pass through Mth.m_14045_ with these bounds both when stored and when read, and a
     * stored point without a Radius entry reads as 64.
     */
    public static final int MIN_SOFT_RADIUS = 32;
    public static final int MAX_SOFT_RADIUS = 128;
    public static final int DEFAULT_SOFT_RADIUS = 64;

    private static final String TAG_ROUTE = "MHFP1Route";
    private static final String TAG_POINTS = "Points";
    private static final String TAG_ACTIVE_INDEX = "ActiveIndex";
    private static final String TAG_ENABLED = "Enabled";
    private static final String TAG_LEG_START_X = "LegStartX";
    private static final String TAG_LEG_START_Z = "LegStartZ";
    private static final String TAG_LAST_X = "LastX";
    private static final String TAG_LAST_Z = "LastZ";
    private static final String TAG_GUIDANCE_VALID = "GuidanceValid";
    private static final String TAG_MISSION_MODE = "MissionMode";
    private static final String TAG_HAS_STRIKE_POINT = "HasStrikePoint";
    private static final String TAG_STRIKE_X = "StrikeX";
    private static final String TAG_STRIKE_Y = "StrikeY";
    private static final String TAG_STRIKE_Z = "StrikeZ";

    private FP1RouteData() {
    }

    /**
     * Builds fresh MissionPoint records from the stored X, Y, Z and Radius entries on each call,
     * and every point gets command TRANSIT and the fixed values 30 and 18. List.copyOf returns an
     * unmodifiable list, so callers cannot edit the route through it.
     */
    public static List<DroneRouteData.MissionPoint> getMissionPoints(FP1Entity drone) {
        ListTag tag = routeTag(drone).m_128437_(TAG_POINTS, 10);
        List<DroneRouteData.MissionPoint> points = new ArrayList<>(tag.size());
        for (int i = 0; i < tag.size(); i++) {
            CompoundTag point = tag.m_128728_(i);
            points.add(new DroneRouteData.MissionPoint(
                    new BlockPos(point.m_128451_("X"), point.m_128451_("Y"), point.m_128451_("Z")),
                    DroneRouteData.MissionCommand.TRANSIT,
                    Mth.m_14045_(point.m_128441_("Radius") ? point.m_128451_("Radius") : DEFAULT_SOFT_RADIUS, MIN_SOFT_RADIUS, MAX_SOFT_RADIUS),
                    30,
                    18
            ));
        }
        return List.copyOf(points);
    }

    /**
     * Appends a point without touching the active index or guidance. After a completed route the
     * stored index equals the old size, which is the new point's index. Returns false on a null
     * position or a full list.
     */
    public static boolean addWaypoint(FP1Entity drone, BlockPos position, int radius) {
        if (position == null) {
            return false;
        }

        CompoundTag route = routeTag(drone);
        ListTag points = route.m_128437_(TAG_POINTS, 10);
        // A set strike point reserves one slot, so with a strike point set, 127 stored waypoints
        // make this call fail.
        int reservedStrikePoint = route.m_128471_(TAG_HAS_STRIKE_POINT) ? 1 : 0;
        if (points.size() >= MAX_WAYPOINTS - reservedStrikePoint) {
            return false;
        }

        CompoundTag point = new CompoundTag();
        point.m_128405_("X", position.m_123341_());
        point.m_128405_("Y", position.m_123342_());
        point.m_128405_("Z", position.m_123343_());
        point.m_128405_("Radius", Mth.m_14045_(radius, MIN_SOFT_RADIUS, MAX_SOFT_RADIUS));
        points.add(point);
        route.m_128365_(TAG_POINTS, points);
        saveRouteTag(drone, route);
        return true;
    }

    /**
     * Drops the final point and lowers the active index to at most the new size, so it never
     * points past the end. Guidance is invalidated because the leg being flown may have changed.
     */
    public static boolean removeLastWaypoint(FP1Entity drone) {
        CompoundTag route = routeTag(drone);
        ListTag points = route.m_128437_(TAG_POINTS, 10);
        if (points.isEmpty()) {
            return false;
        }

        points.remove(points.size() - 1);
        route.m_128365_(TAG_POINTS, points);
        route.m_128405_(TAG_ACTIVE_INDEX, Math.min(route.m_128451_(TAG_ACTIVE_INDEX), points.size()));
        route.m_128379_(TAG_GUIDANCE_VALID, false);
        // An emptied flight route is switched off. Other modes keep their flag, since isEnabled
        // judges them by their own data.
        if (points.isEmpty() && getMissionMode(route) == FP1MissionMode.FLIGHT) {
            route.m_128379_(TAG_ENABLED, false);
            route.m_128405_(TAG_ACTIVE_INDEX, 0);
        }
        saveRouteTag(drone, route);
        return true;
    }

    /**
     * Empties only the waypoint list, so mission mode and strike point survive, unlike clear,
     * which rebuilds the whole tag from defaults.
     */
    public static void clearFlightRoute(FP1Entity drone) {
        CompoundTag route = routeTag(drone);
        route.m_128365_(TAG_POINTS, new ListTag());
        route.m_128405_(TAG_ACTIVE_INDEX, 0);
        route.m_128379_(TAG_GUIDANCE_VALID, false);
        if (getMissionMode(route) == FP1MissionMode.FLIGHT) {
            route.m_128379_(TAG_ENABLED, false);
        }
        saveRouteTag(drone, route);
    }

    public static void clear(FP1Entity drone) {
        CompoundTag route = new CompoundTag();
        initializeDefaults(route);
        saveRouteTag(drone, route);
    }

    public static FP1MissionMode getMissionMode(FP1Entity drone) {
        return getMissionMode(routeTag(drone));
    }

    /**
     * A null mode is stored as FLIGHT. Changing mode always disables the route, so setEnabled must
     * be called again before following resumes.
     */
    public static void setMissionMode(FP1Entity drone, FP1MissionMode mode) {
        CompoundTag route = routeTag(drone);
        FP1MissionMode normalized = mode == null ? FP1MissionMode.FLIGHT : mode;
        route.m_128405_(TAG_MISSION_MODE, normalized.id());
        route.m_128379_(TAG_GUIDANCE_VALID, false);
        route.m_128379_(TAG_ENABLED, false);
        saveRouteTag(drone, route);
    }

    /**
     * Returns null when no strike point is set, and otherwise a new BlockPos built from the stored
     * coordinates.
     */
    public static BlockPos getStrikePoint(FP1Entity drone) {
        CompoundTag route = routeTag(drone);
        if (!route.m_128471_(TAG_HAS_STRIKE_POINT)) {
            return null;
        }

        return new BlockPos(
                route.m_128451_(TAG_STRIKE_X),
                route.m_128451_(TAG_STRIKE_Y),
                route.m_128451_(TAG_STRIKE_Z)
        );
    }

    /**
     * Replacing an existing strike point always succeeds, but adding a first one fails when the
     * waypoints already fill all MAX_WAYPOINTS slots, mirroring the reservation in addWaypoint.
     */
    public static boolean setStrikePoint(FP1Entity drone, BlockPos strikePoint) {
        if (strikePoint == null) {
            return false;
        }

        CompoundTag route = routeTag(drone);
        ListTag points = route.m_128437_(TAG_POINTS, 10);
        if (!route.m_128471_(TAG_HAS_STRIKE_POINT) && points.size() >= MAX_WAYPOINTS) {
            return false;
        }

        route.m_128379_(TAG_HAS_STRIKE_POINT, true);
        route.m_128405_(TAG_STRIKE_X, strikePoint.m_123341_());
        route.m_128405_(TAG_STRIKE_Y, strikePoint.m_123342_());
        route.m_128405_(TAG_STRIKE_Z, strikePoint.m_123343_());
        route.m_128379_(TAG_GUIDANCE_VALID, false);
        saveRouteTag(drone, route);
        return true;
    }

    /**
     * Removes the coordinate entries as well as the flag, and a STRIKE_POINT mission is disabled
     * because it has no target left.
     */
    public static void clearStrikePoint(FP1Entity drone) {
        CompoundTag route = routeTag(drone);
        route.m_128379_(TAG_HAS_STRIKE_POINT, false);
        route.m_128473_(TAG_STRIKE_X);
        route.m_128473_(TAG_STRIKE_Y);
        route.m_128473_(TAG_STRIKE_Z);
        if (getMissionMode(route) == FP1MissionMode.STRIKE_POINT) {
            route.m_128379_(TAG_ENABLED, false);
        }
        saveRouteTag(drone, route);
    }

    public static boolean hasActiveMissionData(FP1Entity drone) {
        CompoundTag route = routeTag(drone);
        return missionHasData(route, getMissionMode(route));
    }

    /**
     * The stored flag alone is not enough: a route whose mode has lost its data reads as disabled
     * even if TAG_ENABLED is still set.
     */
    public static boolean isEnabled(FP1Entity drone) {
        CompoundTag route = routeTag(drone);
        return route.m_128471_(TAG_ENABLED) && missionHasData(route, getMissionMode(route));
    }

    /**
     * Stores and returns whether enabling was accepted, which requires data for the current mode.
     * On acceptance, an index already past the end restarts the route at 0, and guidance starts a
     * fresh leg at the drone's current position.
     */
    public static boolean setEnabled(FP1Entity drone, boolean enabled) {
        CompoundTag route = routeTag(drone);
        FP1MissionMode mode = getMissionMode(route);
        boolean accepted = enabled && missionHasData(route, mode);
        route.m_128379_(TAG_ENABLED, accepted);
        if (accepted) {
            ListTag points = route.m_128437_(TAG_POINTS, 10);
            if (!points.isEmpty()) {
                int activeIndex = route.m_128451_(TAG_ACTIVE_INDEX);
                if (activeIndex >= points.size()) {
                    route.m_128405_(TAG_ACTIVE_INDEX, 0);
                }
                initializeGuidance(route, drone);
            } else {
                route.m_128405_(TAG_ACTIVE_INDEX, 0);
                route.m_128379_(TAG_GUIDANCE_VALID, false);
            }
        } else {
            route.m_128379_(TAG_GUIDANCE_VALID, false);
        }
        saveRouteTag(drone, route);
        return accepted;
    }

    /**
     * Returns 0 for an empty route. The stored index equals the point count after completion, so
     * callers compare it against the size before indexing.
     */
    public static int getActiveIndex(FP1Entity drone) {
        int size = getMissionPoints(drone).size();
        if (size == 0) {
            return 0;
        }
        return Mth.m_14045_(routeTag(drone).m_128451_(TAG_ACTIVE_INDEX), 0, size);
    }

    /**
     * Returns null when the route is empty or already completed.
     */
    public static DroneRouteData.MissionPoint getActivePoint(FP1Entity drone) {
        List<DroneRouteData.MissionPoint> points = getMissionPoints(drone);
        int active = getActiveIndex(drone);
        if (points.isEmpty() || active >= points.size()) {
            return null;
        }

        return points.get(active);
    }

    /**
     * Moves the active index past each waypoint that FP1SoftWaypointMath reports as reached
     * between the last sampled position and the current one, then records the current position for
     * the next call. Returns true while an active point remains, and false when the route is
     * disabled, empty or completed.
     */
    public static boolean advanceReachedWaypoints(FP1Entity drone) {
        if (!isEnabled(drone)) {
            return false;
        }

        CompoundTag route = routeTag(drone);
        FP1MissionMode mode = getMissionMode(route);
        List<DroneRouteData.MissionPoint> points = getMissionPoints(drone);
        if (points.isEmpty()) {
            route.m_128405_(TAG_ACTIVE_INDEX, 0);
            route.m_128379_(TAG_GUIDANCE_VALID, false);
            saveRouteTag(drone, route);
            return false;
        }

        int activeIndex = getActiveIndex(drone);
        if (activeIndex >= points.size()) {
            return false;
        }

        // Guidance may have been invalidated by an edit, so starting a leg here makes the first
        // test run from the drone's current position.
        if (!route.m_128471_(TAG_GUIDANCE_VALID)) {
            initializeGuidance(route, drone);
        }

        double previousX = route.m_128459_(TAG_LAST_X);
        double previousZ = route.m_128459_(TAG_LAST_Z);
        double currentX = drone.m_20185_();
        double currentZ = drone.m_20189_();
        double legStartX = route.m_128459_(TAG_LEG_START_X);
        double legStartZ = route.m_128459_(TAG_LEG_START_Z);
        int safety = 0;

        // Skip at most four waypoints per call.
        while (activeIndex < points.size() && safety++ < 4) {
            DroneRouteData.MissionPoint active = points.get(activeIndex);
            BlockPos activePos = active.position();
            boolean reached = FP1SoftWaypointMath.reached(
                    previousX,
                    previousZ,
                    currentX,
                    currentZ,
                    legStartX,
                    legStartZ,
                    activePos.m_123341_() + 0.5D,
                    activePos.m_123343_() + 0.5D,
                    active.radiusBlocks()
            );
            if (!reached) {
                break;
            }

            // A reached point becomes the next leg's start, and previous becomes current, so any
            // further point this call is tested only from where the drone is now.
            activeIndex++;
            legStartX = activePos.m_123341_() + 0.5D;
            legStartZ = activePos.m_123343_() + 0.5D;
            previousX = currentX;
            previousZ = currentZ;
        }

        // These are saved even when nothing was reached, so the next call tests only the path
        // flown since this one.
        route.m_128347_(TAG_LAST_X, currentX);
        route.m_128347_(TAG_LAST_Z, currentZ);
        route.m_128347_(TAG_LEG_START_X, legStartX);
        route.m_128347_(TAG_LEG_START_Z, legStartZ);

        // Completion parks the index at the point count. Flight missions disable themselves, while
        // other modes keep the flag set.
        if (activeIndex >= points.size()) {
            route.m_128405_(TAG_ACTIVE_INDEX, points.size());
            if (mode == FP1MissionMode.FLIGHT) {
                route.m_128379_(TAG_ENABLED, false);
            }
            route.m_128379_(TAG_GUIDANCE_VALID, false);
            saveRouteTag(drone, route);
            return false;
        }
        route.m_128405_(TAG_ACTIVE_INDEX, activeIndex);
        saveRouteTag(drone, route);
        return true;
    }

    /**
     * Starts a guidance leg from the drone's position if none is valid and leaves valid guidance
     * untouched. Returns whether an active point exists.
     */
    public static boolean ensureGuidanceForAnticipatedTurn(FP1Entity drone) {
        if (!isEnabled(drone)) {
            return false;
        }

        CompoundTag route = routeTag(drone);
        List<DroneRouteData.MissionPoint> points = getMissionPoints(drone);
        int activeIndex = getActiveIndex(drone);
        if (points.isEmpty() || activeIndex >= points.size()) {
            return false;
        }

        if (!route.m_128471_(TAG_GUIDANCE_VALID)) {
            initializeGuidance(route, drone);
            saveRouteTag(drone, route);
        }
        return true;
    }

    /**
     * Steps the active index by exactly one without testing whether the point was reached. The new
     * leg starts at the skipped point's centre, and the last position is reset to the drone's.
     * Passing the final point ends the route as advanceReachedWaypoints does, yet still returns
     * true.
     */
    public static boolean advanceActiveWaypointForAnticipatedTurn(FP1Entity drone) {
        if (!isEnabled(drone)) {
            return false;
        }

        CompoundTag route = routeTag(drone);
        FP1MissionMode mode = getMissionMode(route);
        List<DroneRouteData.MissionPoint> points = getMissionPoints(drone);
        int activeIndex = getActiveIndex(drone);
        if (points.isEmpty() || activeIndex >= points.size()) {
            return false;
        }

        DroneRouteData.MissionPoint active = points.get(activeIndex);
        BlockPos activePos = active.position();
        int nextIndex = activeIndex + 1;
        route.m_128405_(TAG_ACTIVE_INDEX, nextIndex);
        route.m_128347_(TAG_LAST_X, drone.m_20185_());
        route.m_128347_(TAG_LAST_Z, drone.m_20189_());
        route.m_128347_(TAG_LEG_START_X, activePos.m_123341_() + 0.5D);
        route.m_128347_(TAG_LEG_START_Z, activePos.m_123343_() + 0.5D);

        if (nextIndex >= points.size()) {
            if (mode == FP1MissionMode.FLIGHT) {
                route.m_128379_(TAG_ENABLED, false);
            }
            route.m_128379_(TAG_GUIDANCE_VALID, false);
        } else {
            route.m_128379_(TAG_GUIDANCE_VALID, true);
        }
        saveRouteTag(drone, route);
        return true;
    }

    /**
     * Without valid guidance this returns the drone's current position instead, so turn angles are
     * then measured from where the drone is now.
     */
    public static double getGuidanceLegStartX(FP1Entity drone) {
        CompoundTag route = routeTag(drone);
        return route.m_128471_(TAG_GUIDANCE_VALID) ? route.m_128459_(TAG_LEG_START_X) : drone.m_20185_();
    }

    public static double getGuidanceLegStartZ(FP1Entity drone) {
        CompoundTag route = routeTag(drone);
        return route.m_128471_(TAG_GUIDANCE_VALID) ? route.m_128459_(TAG_LEG_START_Z) : drone.m_20189_();
    }

    /**
     * Falls back to the drone's current position in the same way when guidance is invalid.
     */
    public static double getGuidancePreviousX(FP1Entity drone) {
        CompoundTag route = routeTag(drone);
        return route.m_128471_(TAG_GUIDANCE_VALID) ? route.m_128459_(TAG_LAST_X) : drone.m_20185_();
    }

    public static double getGuidancePreviousZ(FP1Entity drone) {
        CompoundTag route = routeTag(drone);
        return route.m_128471_(TAG_GUIDANCE_VALID) ? route.m_128459_(TAG_LAST_Z) : drone.m_20189_();
    }

    /**
     * Does nothing while guidance is invalid, leaving initializeGuidance to set both positions
     * together later.
     */
    public static void refreshLastPosition(FP1Entity drone) {
        CompoundTag route = routeTag(drone);
        if (!route.m_128471_(TAG_GUIDANCE_VALID)) {
            return;
        }

        route.m_128347_(TAG_LAST_X, drone.m_20185_());
        route.m_128347_(TAG_LAST_Z, drone.m_20189_());
        saveRouteTag(drone, route);
    }

    /**
     * Puts leg start and last position both at the drone's current position, so the next reach
     * test covers a zero-length path.
     */
    private static void initializeGuidance(CompoundTag route, FP1Entity drone) {
        route.m_128347_(TAG_LEG_START_X, drone.m_20185_());
        route.m_128347_(TAG_LEG_START_Z, drone.m_20189_());
        route.m_128347_(TAG_LAST_X, drone.m_20185_());
        route.m_128347_(TAG_LAST_Z, drone.m_20189_());
        route.m_128379_(TAG_GUIDANCE_VALID, true);
    }

    private static FP1MissionMode getMissionMode(CompoundTag route) {
        return FP1MissionMode.fromId(route.m_128451_(TAG_MISSION_MODE));
    }

    /**
     * STRIKE_POINT needs a strike point, and every other mode needs at least one waypoint.
     */
    private static boolean missionHasData(CompoundTag route, FP1MissionMode mode) {
        return mode == FP1MissionMode.STRIKE_POINT
                ? route.m_128471_(TAG_HAS_STRIKE_POINT)
                : !route.m_128437_(TAG_POINTS, 10).isEmpty();
    }

    /**
     * Installs a default route tag when the persistent data lacks one of the expected kind, so
     * readers always find keys such as TAG_MISSION_MODE.
     */
    private static CompoundTag routeTag(FP1Entity drone) {
        CompoundTag persistentData = drone.getPersistentData();
        if (!persistentData.m_128425_(TAG_ROUTE, 10)) {
            CompoundTag route = new CompoundTag();
            initializeDefaults(route);
            persistentData.m_128365_(TAG_ROUTE, route);
        }
        return persistentData.m_128469_(TAG_ROUTE);
    }

    /**
     * Sets flight mode, disabled, an empty list, index 0, no guidance and no strike point. Shared
     * by routeTag and clear.
     */
    private static void initializeDefaults(CompoundTag route) {
        route.m_128365_(TAG_POINTS, new ListTag());
        route.m_128405_(TAG_ACTIVE_INDEX, 0);
        route.m_128379_(TAG_ENABLED, false);
        route.m_128379_(TAG_GUIDANCE_VALID, false);
        route.m_128405_(TAG_MISSION_MODE, FP1MissionMode.FLIGHT.id());
        route.m_128379_(TAG_HAS_STRIKE_POINT, false);
    }

    /**
     * Stores the edited tag back under TAG_ROUTE, and every mutator ends with this call.
     */
    private static void saveRouteTag(FP1Entity drone, CompoundTag route) {
        drone.getPersistentData().m_128365_(TAG_ROUTE, route);
    }
}
