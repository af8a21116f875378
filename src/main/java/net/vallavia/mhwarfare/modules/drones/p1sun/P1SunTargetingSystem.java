/*
 * Builds the list of drones a P1-Sun operator can see from the drone's camera, as packet entries
 * for the viewing player. collect scans a box around the camera for controllable drones and tests
 * each one with passesGeometry. The currently selected target is checked against the wide tracking
 * cone with lenient occlusion, and every other drone against the narrow acquisition cone with
 * strict line of sight. Entries are sorted nearest first, capped at 24 and returned as an
 * unmodifiable list.
 */
package net.vallavia.mhwarfare.modules.drones.p1sun;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.network.packet.P1SunTargetsS2CPacket;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class P1SunTargetingSystem {
    private static final double ACQUISITION_HALF_ANGLE_DEGREES = 50.0D;
    private static final double TRACK_HALF_ANGLE_DEGREES = 82.0D;
    private static final double SELECTION_HALF_ANGLE_DEGREES = 72.0D;
    /**
     * A target passes when the dot product of its normalized direction with the camera's forward
     * vector is at least the threshold: cos 50° ≈ 0.643, cos 82° ≈ 0.139 and cos 72° ≈ 0.309.
     */
    private static final double ACQUISITION_CONE_DOT =
            Math.cos(Math.toRadians(ACQUISITION_HALF_ANGLE_DEGREES));
    private static final double TRACK_CONE_DOT =
            Math.cos(Math.toRadians(TRACK_HALF_ANGLE_DEGREES));
    private static final double SELECTION_CONE_DOT =
            Math.cos(Math.toRadians(SELECTION_HALF_ANGLE_DEGREES));
    /**
     * Shorter than the 3000-block acquisition range, so a selected target between 2850 and 3000
     * blocks stops being listed while an unselected drone at that distance can still be.
     */
    private static final double SELECTED_TRACK_RANGE_BLOCKS = 2850.0D;
    private static final int MAX_TARGETS_PER_PACKET = 24;

    private P1SunTargetingSystem() {
    }

    public static List<P1SunTargetsS2CPacket.TargetEntry> collect(ServerPlayer viewer, P1SunEntity drone) {
        List<P1SunTargetsS2CPacket.TargetEntry> result = new ArrayList<>();
        if (viewer == null || drone == null || drone.m_213877_() || !(drone.m_9236_() instanceof ServerLevel level)) {
            return result;
        }
        UUID selected = drone.getSelectedTargetUUID();
        Vec3 camera = drone.getCameraPosition();
        double range = 3000.0D;
        // The box reaches 3000 blocks along each axis, so its corners lie farther out;
        // passesGeometry enforces the spherical range.
        AABB searchVolume = new AABB(camera, camera).m_82400_(range);
        for (Entity entity : level.m_6249_(drone, searchVolume, DroneEntityResolver::isControllableDrone)) {
            boolean isSelected = selected != null && selected.equals(entity.m_20148_());
            boolean visible = isSelected ? canMaintainTrack(viewer, drone, entity)
                    : canAcquire(viewer, drone, entity);
            if (!visible) {
                continue;
            }
            Vec3 center = entity.m_20191_().m_82399_();
            double distance = camera.m_82554_(center);
            result.add(new P1SunTargetsS2CPacket.TargetEntry(
                    entity.m_20148_(), entity.m_19879_(), DroneEntityResolver.typeId(entity),
                    center.f_82479_, center.f_82480_, center.f_82481_,
                    entity.m_20184_().f_82479_, entity.m_20184_().f_82480_, entity.m_20184_().f_82481_,
                    distance, isSelected));
        }
        // Sorting comes before truncation, so the 24 nearest entries are the ones kept.
        result.sort(Comparator.comparingDouble(
                P1SunTargetsS2CPacket.TargetEntry::distance));
        if (result.size() > MAX_TARGETS_PER_PACKET) {
            return List.copyOf(result.subList(0, MAX_TARGETS_PER_PACKET));
        }
        return List.copyOf(result);
    }

    public static boolean canAcquire(ServerPlayer viewer, P1SunEntity drone, Entity target) {
        return passesGeometry(viewer, drone, target,
                3000.0D, ACQUISITION_CONE_DOT, true);
    }

    public static boolean canSelect(ServerPlayer viewer, P1SunEntity drone, Entity target) {
        return passesGeometry(viewer, drone, target, SELECTED_TRACK_RANGE_BLOCKS,
                SELECTION_CONE_DOT, false);
    }

    private static boolean canMaintainTrack(ServerPlayer viewer, P1SunEntity drone, Entity target) {
        return passesGeometry(viewer, drone, target, SELECTED_TRACK_RANGE_BLOCKS,
                TRACK_CONE_DOT, false);
    }

    private static boolean passesGeometry(ServerPlayer viewer, P1SunEntity drone, Entity target,
            double maximumRange, double minimumForwardDot, boolean strictLineOfSight) {
        if (viewer == null || drone == null || target == null || target == drone
                || target.m_213877_() || !target.m_6084_()
                || target.m_9236_() != drone.m_9236_()
                || !DroneEntityResolver.isControllableDrone(target)) {
            return false;
        }
        Vec3 camera = drone.getCameraPosition();
        Vec3 center = target.m_20191_().m_82399_();
        Vec3 difference = center.m_82546_(camera);
        double distanceSqr = difference.m_82556_();
        // Targets within 0.001 blocks of the camera are rejected, which avoids normalizing a
        // near-zero vector; range is compared squared.
        if (distanceSqr < 1.0E-6D || distanceSqr > maximumRange * maximumRange) {
            return false;
        }
        Vec3 forward = drone.getCameraForwardVector();
        if (difference.m_82541_().m_82526_(forward) < minimumForwardDot) {
            return false;
        }
        // The ray runs from the camera to the target's center against block colliders and ignores
        // fluids.
        HitResult hit = drone.m_9236_().m_45547_(
                new ClipContext(camera, center, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, drone));
        if (hit.m_6662_() == HitResult.Type.MISS) {
            return true;
        }
        // A blocked ray still passes if the hit point lies within squared distance 1 of the center
        // (1 block) under strict checks, or within 4 (2 blocks) otherwise.
        double tolerance = strictLineOfSight ? 1.0D : 4.0D;
        return hit.m_82450_().m_82557_(center) < tolerance;
    }
}
