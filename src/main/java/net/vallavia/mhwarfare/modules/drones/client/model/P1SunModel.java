/*
 * Drives the bones of a P1SunEntity's GeckoLib model each frame from motor failure flags and
 * physical damage. setCustomAnimations runs applyRotorDamage once per corner, each call with its
 * own motor bone, propeller bone, failure bit, damage parts, rotor key, spool and direction. It
 * then shows the camera and antenna bones according to whether those parts are attached.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.propeller.DronePropellerVisualProfiles;
import net.vallavia.mhwarfare.modules.drones.client.propeller.PropellerVisualRuntime;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class P1SunModel extends GeoModel<P1SunEntity> {
    private static final ResourceLocation MODEL =
            new ResourceLocation("mhwarfare", "geo/p1_sun.geo.json");
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("mhwarfare", "textures/entity/p1_sun.png");
    private static final ResourceLocation ANIMATION =
            new ResourceLocation("mhwarfare", "animations/p1_sun.animation.json");

    @Override
    public ResourceLocation getModelResource(P1SunEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(P1SunEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(P1SunEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(
            P1SunEntity entity,
            long instanceId,
            AnimationState<P1SunEntity> state
    ) {
        super.setCustomAnimations(entity, instanceId, state);

        // Diagonal rotors share direction (front-left and rear-right 1, front-right and rear-left
        // -1), and each rotor takes its spool from the matching per-motor getter.
        float partialTick = state.getPartialTick();
        // Failure values 1, 2, 4 and 8 are distinct single bits, one per motor, checked through
        // isMotorFailed.
        applyRotorDamage(
                entity,
                "motor_left_up",
                "propeller_left_up",
                1,
                DronePhysicalPart.MOTOR_FRONT_LEFT,
                DronePhysicalPart.PROPELLER_FRONT_LEFT,
                0,
                entity.getMotorFrontLeft(),
                1,
                partialTick
        );
        applyRotorDamage(
                entity,
                "motor_right_up",
                "propeller_right_up",
                2,
                DronePhysicalPart.MOTOR_FRONT_RIGHT,
                DronePhysicalPart.PROPELLER_FRONT_RIGHT,
                1,
                entity.getMotorFrontRight(),
                -1,
                partialTick
        );
        applyRotorDamage(
                entity,
                "motor_left_down",
                "propeller_left_down",
                4,
                DronePhysicalPart.MOTOR_REAR_LEFT,
                DronePhysicalPart.PROPELLER_REAR_LEFT,
                2,
                entity.getMotorRearLeft(),
                -1,
                partialTick
        );
        applyRotorDamage(
                entity,
                "motor_right_down",
                "propeller_right_down",
                8,
                DronePhysicalPart.MOTOR_REAR_RIGHT,
                DronePhysicalPart.PROPELLER_REAR_RIGHT,
                3,
                entity.getMotorRearRight(),
                1,
                partialTick
        );

        // The camera bone hides while detached or while this drone is viewed in FPV.
        setVisible(
                "camera",
                !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.CAMERA)
                        && !ClientDroneFpvManager.isViewing(entity)
        );
        setVisible(
                "antena",
                !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.ANTENNA)
        );
    }

    private void applyRotorDamage(
            P1SunEntity entity,
            String motorBone,
            String propellerBone,
            int legacyMotorBit,
            DronePhysicalPart motor,
            DronePhysicalPart propeller,
            int rotorKey,
            float spool,
            int direction,
            float partialTick
    ) {
        // A motor shows only if isMotorFailed is false for its bit and its part is attached; e.g.
        // a failed bit 2 hides the front-right motor, hides its propeller and resets its rotation
        // to 0.
        boolean motorPresent = !entity.isMotorFailed(legacyMotorBit)
                && !DronePhysicalDamageSystem.isDetached(entity, motor);
        setVisible(motorBone, motorPresent);
        // The propeller also needs the motor shown, so a failed or detached motor takes its
        // propeller with it.
        boolean propellerPresent = motorPresent
                && !DronePhysicalDamageSystem.isDetached(entity, propeller);
        PropellerVisualRuntime.Sample sample = propellerPresent
                ? PropellerVisualRuntime.sample(
                entity,
                rotorKey,
                spool,
                DronePropellerVisualProfiles.P1_SUN,
                partialTick,
                direction
        )
                : null;
        // Shown only when the sample reports solid blades visible.
        setVisible(propellerBone, propellerPresent && sample != null && sample.solidBladesVisible());
        CoreGeoBone propellerGeo = this.getAnimationProcessor().getBone(propellerBone);
        if (propellerGeo != null) {
            // Spins about Z from the sampled phase, or 0 when no sample was taken.
            propellerGeo.setRotZ(sample != null ? sample.phaseRadians() : 0.0f);
        }
    }

    /**
     * Absent bones are ignored.
     */
    private void setVisible(String name, boolean visible) {
        CoreGeoBone bone = this.getAnimationProcessor().getBone(name);
        if (bone != null) {
            bone.setHidden(!visible);
        }
    }
}
