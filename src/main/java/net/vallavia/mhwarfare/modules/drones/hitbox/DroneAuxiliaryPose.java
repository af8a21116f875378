/*
 * Adds procedural root, camera and wheel motion for three drone types, writing every angle through
 * a DroneControlSurfacePose.Sink. A WildHornetsEntity gets one of three shake modes, a
 * BabaYagaEntity gets a wobble scaled by BabaYagaDamageSystem rotor roughness, and a Sych1Entity
 * gets SychAssemblyPose plus camera pitch and wheel spin. Time is f_19797_ plus partialTicks, so
 * motion advances between ticks.
 */
package net.vallavia.mhwarfare.modules.drones.hitbox;

import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaDamageSystem;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.minecraft.world.entity.Entity;

/**
 * Procedural extra motion for drones: damage and fire shake, rotor roughness,
 * camera pitch and landing-wheel spin.
 */
public final class DroneAuxiliaryPose
{
    private DroneAuxiliaryPose()
    {
    }

    /**
     * The three type checks are separate ifs, not an else-if chain, so each block whose type
     * matches writes its bones.
     */
    public static void apply(Entity entity, float partialTicks, DroneControlSurfacePose.Sink sink)
    {
        if (entity instanceof WildHornetsEntity wild) {
            wild(wild, partialTicks, sink);
        }
        if (entity instanceof BabaYagaEntity baba) {
            float t = baba.f_19797_ + partialTicks;
            // Roughness scales both amplitudes: at 1, axis 0 swings up to 0.022 and axis 2 up to
            // 0.030, and at 0 both stay still.
            float rough = (float)BabaYagaDamageSystem.rotorRoughness(baba);
            sink.set("root", 0, (float)Math.sin(t * 1.73F + baba.m_19879_()) * rough * 0.022F);
            sink.set("root", 2, (float)Math.cos(t * 1.91F + baba.m_19879_() * 0.7F) * rough * 0.030F);
        }
        if (entity instanceof Sych1Entity sych) {
            SychAssemblyPose.apply(sych, partialTicks, sink);
            // Multiplying by π/180 turns the camera pitch from degrees into radians.
            sink.set("camera", 0, sych.getCameraPitch() * (float)(Math.PI / 180.0));
            float wheel = sych.getWheelRotation(partialTicks);
            for (String id : new String[]{"landing_skid_left_wheel", "landing_skid_right_wheel", "landing_skid_central_wheel"}) {
                sink.set(id, 0, wheel);
            }
        }
    }

    /**
     * The crashed and burning cases return early, so a crashed drone never gets fire or damage
     * shake.
     */
    private static void wild(WildHornetsEntity wild, float partialTicks, DroneControlSurfacePose.Sink sink)
    {
        float t = wild.f_19797_ + partialTicks;
        if (wild.isCrashed()) {
            // Fixed crash tilt, with only a subtle shake left.
            sink.set("root", 3, (float)Math.sin(t * 0.31F) * 0.025F);
            sink.set("root", 4, 0.0F);
            sink.set("root", 0, 0.36F);
            sink.set("root", 2, 0.92F);
            return;
        }
        if (wild.isBatteryBurning()) {
            // At 50 fire ticks s = 0.035 + 0.035 = 0.07; the added part stops at 0.055 from about
            // 79 ticks on, capping s at 0.09.
            float s = 0.035F + Math.min(0.055F, wild.getBatteryFireTicks() * 0.0007F);
            sink.set("root", 3, (float)Math.sin(t * 3.8F) * s);
            sink.set("root", 4, (float)Math.sin(t * 5.2F + 0.7F) * s * 0.55F);
            sink.set("root", 0, (float)Math.sin(t * 2.9F) * s * 0.55F);
            sink.set("root", 2, (float)Math.sin(t * 4.4F + 0.5F) * s * 0.85F);
            return;
        }
        float h = 1.0F - wild.getHealthFraction();
        // The first 12% of lost health adds no shake: at half health s = 0.38 × 0.085 ≈ 0.032, and
        // at zero health s ≈ 0.075.
        float s = Math.max(0.0F, h - 0.12F) * 0.085F;
        sink.set("root", 3, (float)Math.sin(t * 2.7F) * s);
        sink.set("root", 4, (float)Math.sin(t * 3.9F + 1.2F) * s * 0.55F);
        sink.set("root", 0, (float)Math.sin(t * 2.2F) * s * 0.32F);
        sink.set("root", 2, (float)Math.sin(t * 3.1F) * s * 0.45F);
    }
}
