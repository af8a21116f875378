/*
 * Keeps a drone's autopilot route inside the entity's persistent data as one compound holding a
 * list of points, an active index, an enabled flag and an action start tick, where -1 means not
 * started. routeTag creates that compound with defaults on first access, so every reader sees a
 * complete structure. Each mutator loads the compound, edits it, and writes it back through
 * saveRouteTag. Writes go through MissionPoint.sanitized, and reads clamp every numeric field
 * again, so stored values outside the ranges below never reach callers. Changing the points, the
 * active index or the enabled state clears the action start tick.
 */
package net.vallavia.mhwarfare.modules.drones.autopilot;

import java.util.ArrayList;
import java.util.List;

import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;

public final class DroneRouteData {

    /**
     * This limit is checked only in addMissionPoint; lists already over 16 are read back in full.
     */
    public static final int MAX_WAYPOINTS = 16;

    public static final int MIN_ORBIT_RADIUS = 24;

    public static final int MAX_ORBIT_RADIUS = 128;

    public static final int MIN_WAIT_SECONDS = 5;

    public static final int MAX_WAIT_SECONDS = 600;

    public static final int MIN_TARGET_SPEED = 13;

    public static final int MAX_TARGET_SPEED = 36;

    public static final int DEFAULT_ORBIT_RADIUS = 32;

    public static final int DEFAULT_WAIT_SECONDS = 30;

    public static final int DEFAULT_TARGET_SPEED = 18;

    private static final String TAG_ROUTE = "MHDronesRoute";

    private static final String TAG_POINTS = "Points";

    private static final String TAG_ACTIVE_INDEX = "ActiveIndex";

    private static final String TAG_ENABLED = "Enabled";

    private static final String TAG_ACTION_START_TICK = "ActionStartTick";

    private DroneRouteData() {
    }

    public static List<BlockPos> getWaypoints(Sych1Entity drone) {
        return getMissionPoints(drone).stream()
                .map(MissionPoint::position)
                .toList();
    }

    /**
     * Missing fields fall back to defaults: a missing Command becomes TRANSIT and a missing Radius
     * becomes 32. Every number is then clamped, so a stored Radius of 10 reads back as 24 and a
     * WaitSeconds of 900 reads back as 600. The returned list is immutable.
     */
    public static List<MissionPoint> getMissionPoints(Sych1Entity drone) {
        ListTag points = routeTag(drone).m_128437_(TAG_POINTS, Tag.TAG_COMPOUND);
        List<MissionPoint> result = new ArrayList<>(points.size());

        for (int index = 0; index < points.size(); index++) {
            CompoundTag point = points.m_128728_(index);
            MissionCommand command = point.m_128441_("Command")
                    ? MissionCommand.fromId(point.m_128451_("Command"))
                    : MissionCommand.TRANSIT;
            result.add(new MissionPoint(
                    new BlockPos(
                            point.m_128451_("X"),
                            point.m_128451_("Y"),
                            point.m_128451_("Z")
                    ),
                    command,
                    bounded(point.m_128441_("Radius") ? point.m_128451_("Radius") : DEFAULT_ORBIT_RADIUS, MIN_ORBIT_RADIUS, MAX_ORBIT_RADIUS),
                    bounded(point.m_128441_("WaitSeconds") ? point.m_128451_("WaitSeconds") : DEFAULT_WAIT_SECONDS, MIN_WAIT_SECONDS, MAX_WAIT_SECONDS),
                    bounded(point.m_128441_("TargetSpeed") ? point.m_128451_("TargetSpeed") : DEFAULT_TARGET_SPEED, MIN_TARGET_SPEED, MAX_TARGET_SPEED)
            ));
        }

        return List.copyOf(result);
    }

    public static boolean addWaypoint(Sych1Entity drone, BlockPos position) {
        return addMissionPoint(drone, new MissionPoint(
                position,
                MissionCommand.TRANSIT,
                DEFAULT_ORBIT_RADIUS,
                DEFAULT_WAIT_SECONDS,
                DEFAULT_TARGET_SPEED
        ));
    }

    /**
     * A null point or a full list returns false without writing anything. The position must be
     * non-null, because sanitized calls a method on it.
     */
    public static boolean addMissionPoint(Sych1Entity drone, MissionPoint missionPoint) {
        CompoundTag route = routeTag(drone);
        ListTag points = route.m_128437_(TAG_POINTS, Tag.TAG_COMPOUND);

        if (missionPoint == null || points.size() >= MAX_WAYPOINTS) {
            return false;
        }

        MissionPoint safe = missionPoint.sanitized();
        CompoundTag point = new CompoundTag();
        point.m_128405_("X", safe.position().m_123341_());
        point.m_128405_("Y", safe.position().m_123342_());
        point.m_128405_("Z", safe.position().m_123343_());
        // The command is saved by ordinal, so reordering MissionCommand changes what existing
        // saved routes mean.
        point.m_128405_("Command", safe.command().ordinal());
        point.m_128405_("Radius", safe.radiusBlocks());
        point.m_128405_("WaitSeconds", safe.waitSeconds());
        point.m_128405_("TargetSpeed", safe.targetSpeedBlocksPerSecond());
        points.add(point);

        route.m_128365_(TAG_POINTS, points);
        saveRouteTag(drone, route);
        return true;
    }

    /**
     * This pulls the active index back inside the shortened list. With 3 points and active index
     * 2, removing one leaves 2 points and index min(2, 1) = 1. The action start tick is reset
     * because the current point may have changed.
     */
    public static boolean removeLastWaypoint(Sych1Entity drone) {
        CompoundTag route = routeTag(drone);
        ListTag points = route.m_128437_(TAG_POINTS, Tag.TAG_COMPOUND);

        if (points.isEmpty()) {
            return false;
        }

        points.remove(points.size() - 1);
        route.m_128365_(TAG_POINTS, points);
        int activeIndex = Math.min(route.m_128451_(TAG_ACTIVE_INDEX), Math.max(0, points.size() - 1));
        route.m_128405_(TAG_ACTIVE_INDEX, activeIndex);
        route.m_128356_(TAG_ACTION_START_TICK, -1L);

        // Once the list is empty the route is switched off, so isEnabled and setEnabled never
        // treat an empty route as running.
        if (points.isEmpty()) {
            route.m_128379_(TAG_ENABLED, false);
            route.m_128405_(TAG_ACTIVE_INDEX, 0);
        }

        saveRouteTag(drone, route);
        return true;
    }

    /**
     * This replaces the whole route compound with defaults instead of editing it.
     */
    public static void clear(Sych1Entity drone) {
        CompoundTag route = new CompoundTag();
        route.m_128365_(TAG_POINTS, new ListTag());
        route.m_128405_(TAG_ACTIVE_INDEX, 0);
        route.m_128379_(TAG_ENABLED, false);
        route.m_128356_(TAG_ACTION_START_TICK, -1L);
        saveRouteTag(drone, route);
    }

    /**
     * The stored flag alone is not enough; an enabled route with no points reports false.
     */
    public static boolean isEnabled(Sych1Entity drone) {
        CompoundTag route = routeTag(drone);
        return route.m_128471_(TAG_ENABLED) && route.m_128437_(TAG_POINTS, Tag.TAG_COMPOUND).isEmpty() == false;
    }

    /**
     * The method returns the state actually stored, so asking to enable an empty route returns
     * false. On enabling, an active index past the end restarts at 0 and the action tick is
     * cleared. Disabling leaves both untouched.
     */
    public static boolean setEnabled(Sych1Entity drone, boolean enabled) {
        CompoundTag route = routeTag(drone);
        ListTag points = route.m_128437_(TAG_POINTS, Tag.TAG_COMPOUND);
        boolean actual = enabled && points.isEmpty() == false;
        route.m_128379_(TAG_ENABLED, actual);

        if (actual && route.m_128451_(TAG_ACTIVE_INDEX) >= points.size()) {
            route.m_128405_(TAG_ACTIVE_INDEX, 0);
        }

        if (actual) {
            route.m_128356_(TAG_ACTION_START_TICK, -1L);
        }

        saveRouteTag(drone, route);
        return actual;
    }

    /**
     * The size comes from decoding every point, and the stored index is clamped into range. For
     * example, a stored 7 with 4 points reads as 3.
     */
    public static int getActiveIndex(Sych1Entity drone) {
        int size = getMissionPoints(drone).size();

        if (size == 0) {
            return 0;
        }

        return Mth.m_14045_(routeTag(drone).m_128451_(TAG_ACTIVE_INDEX), 0, size - 1);
    }

    /**
     * The index is clamped rather than rejected: with 5 points, an index of 9 becomes 4 and -2
     * becomes 0. An empty route always stores 0.
     */
    public static void setActiveIndex(Sych1Entity drone, int index) {
        CompoundTag route = routeTag(drone);
        int size = route.m_128437_(TAG_POINTS, Tag.TAG_COMPOUND).size();
        route.m_128405_(TAG_ACTIVE_INDEX, size == 0 ? 0 : Mth.m_14045_(index, 0, size - 1));
        route.m_128356_(TAG_ACTION_START_TICK, -1L);
        saveRouteTag(drone, route);
    }

    public static long getActionStartTick(Sych1Entity drone) {
        CompoundTag route = routeTag(drone);
        // A route saved without this key reports -1, the same as not started.
        return route.m_128441_(TAG_ACTION_START_TICK) ? route.m_128454_(TAG_ACTION_START_TICK) : -1L;
    }

    public static void setActionStartTick(Sych1Entity drone, long gameTick) {
        CompoundTag route = routeTag(drone);
        route.m_128356_(TAG_ACTION_START_TICK, gameTick);
        saveRouteTag(drone, route);
    }

    /**
     * When the check for a compound under TAG_ROUTE fails, a default route is installed first.
     * That way m_128469_ always finds the entry.
     */
    private static CompoundTag routeTag(Sych1Entity drone) {
        CompoundTag root = drone.getPersistentData();

        if (root.m_128425_(TAG_ROUTE, Tag.TAG_COMPOUND) == false) {
            CompoundTag route = new CompoundTag();
            route.m_128365_(TAG_POINTS, new ListTag());
            route.m_128405_(TAG_ACTIVE_INDEX, 0);
            route.m_128379_(TAG_ENABLED, false);
            route.m_128356_(TAG_ACTION_START_TICK, -1L);
            root.m_128365_(TAG_ROUTE, route);
        }

        return root.m_128469_(TAG_ROUTE);
    }

    /**
     * Every mutator ends here so that its edited compound is stored under TAG_ROUTE, including
     * routes built fresh by clear.
     */
    private static void saveRouteTag(Sych1Entity drone, CompoundTag route) {
        drone.getPersistentData().m_128365_(TAG_ROUTE, route);
    }

    private static int bounded(int value, int minimum, int maximum) {
        return Mth.m_14045_(value, minimum, maximum);
    }

    /**
     * Ordinals are the saved ids. fromId clamps out-of-range ids instead of failing, so -3 becomes
     * TRANSIT and 99 becomes LAND. next cycles through the values and wraps from LAND back to
     * TRANSIT.
     */
    public enum MissionCommand {
        TRANSIT,
        PATROL,
        LOITER,
        WAIT,
        LAND;

        public static MissionCommand fromId(int id) {
            MissionCommand[] values = values();
            return values[Mth.m_14045_(id, 0, values.length - 1)];
        }

        public MissionCommand next() {
            MissionCommand[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    public record MissionPoint(
            BlockPos position,
            MissionCommand command,
            int radiusBlocks,
            int waitSeconds,
            int targetSpeedBlocksPerSecond
    ) {
        /**
         * This returns a new point with null command replaced by TRANSIT and each number clamped
         * to its range: a radius of 500 becomes 128 and a speed of 5 becomes 13. It is applied
         * before a point is written.
         */
        public MissionPoint sanitized() {
            return new MissionPoint(
                    position.m_7949_(),
                    command == null ? MissionCommand.TRANSIT : command,
                    bounded(radiusBlocks, MIN_ORBIT_RADIUS, MAX_ORBIT_RADIUS),
                    bounded(waitSeconds, MIN_WAIT_SECONDS, MAX_WAIT_SECONDS),
                    bounded(targetSpeedBlocksPerSecond, MIN_TARGET_SPEED, MAX_TARGET_SPEED)
            );
        }
    }
}
