/*
 * Gives the camera position offset for each fixed-camera drone type, from the view yaw, pitch and,
 * where used, roll. offset checks the entity's type in order and hands off to that drone's mount
 * geometry or its own camera method. Entities that match none of the checks get null, so callers
 * must handle a missing mount.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Khizhak13Entity;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberMountGeometry;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class FixedDroneCameraMounts {
    private FixedDroneCameraMounts() {
    }

    /**
     * Points the camera 0.34 along the look direction built from pitch and yaw, then raises it
     * 0.09, so the mount tilts with the view instead of staying fixed to the body.
     */
    public static Vec3 wildHornets(float yaw, float pitch) {
        return Vec3.m_82498_(pitch, yaw).m_82490_(0.34D).m_82520_(0.0D, 0.09D, 0.0D);
    }

    /**
     * Same construction as the wild hornets mount, but 0.30 forward and 0.02 up.
     */
    public static Vec3 mavic(float yaw, float pitch) {
        return Vec3.m_82498_(pitch, yaw).m_82490_(0.30D).m_82520_(0.0D, 0.02D, 0.0D);
    }

    /**
     * Only the first matching type check applies. Molniya takes no roll, and Khizhak13 uses fiber
     * mount index 0 with the flag set to true.
     */
    public static Vec3 offset(Entity entity, float yaw, float pitch, float roll) {
        if (entity instanceof Khizhak13Entity) {
            return FiberMountGeometry.offset(0, true, yaw, pitch, roll);
        }
        if (entity instanceof WildHornetsEntity) {
            return wildHornets(yaw, pitch);
        }
        if (entity instanceof MavicEntity) {
            return mavic(yaw, pitch);
        }
        if (entity instanceof HornetEntity) {
            return HornetCameraMountMath.worldPosition(new Vec3(0.0D, 0.10D, 0.0D), yaw, pitch, roll);
        }
        if (entity instanceof LancetEntity) {
            return LancetCameraMountMath.worldPosition(new Vec3(0.0D, 0.10D, 0.0D), yaw, pitch, roll);
        }
        if (entity instanceof Sych1Entity) {
            // This mount takes the pitch with its sign flipped, unlike the other mount-math calls.
            return Sych1CameraMountMath.worldPosition(Vec3.f_82478_, yaw, -pitch, roll);
        }
        if (entity instanceof BabaYagaEntity) {
            return BabaYagaCameraMountMath.worldPosition(Vec3.f_82478_, yaw, pitch, roll);
        }
        if (entity instanceof AlexaSpatiumEntity) {
            return AlexaSpatiumCameraMountMath.worldPosition(new Vec3(0.0D, 0.04D, 0.0D), yaw, pitch, roll);
        }
        if (entity instanceof P1SunEntity sun) {
            return sun.getCameraPosition(Vec3.f_82478_, yaw, pitch, roll);
        }
        if (entity instanceof Molniya1Entity molniya) {
            return molniya.getCameraPosition(Vec3.f_82478_, yaw, pitch);
        }
        // No fixed camera for this entity; callers must handle null.
        return null;
    }
}
