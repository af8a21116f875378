/*
 * Drives the bones of a MavicEntity's GeckoLib model each frame from the frame stack loadout and
 * the physical damage state. setCustomAnimations first shows or hides component bones by installed
 * slot. Then configureCamera, configurePayloadBones, applyDetachedParts and spinPropellers each
 * overwrite visibility for the bones they own. Because later steps overwrite earlier ones, call
 * order decides the final state: a propeller bone ends up as spinPropellers leaves it. Damage
 * checks go through DronePhysicalDamageSystem, and propeller phase and blade visibility come from
 * PropellerVisualRuntime samples.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.propeller.DronePropellerVisualProfiles;
import net.vallavia.mhwarfare.modules.drones.client.propeller.PropellerVisualRuntime;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicCameraModule;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicComponentSlot;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicData;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicLoadout;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public class MavicModel extends GeoModel<MavicEntity> {
    /**
     * Assets resolve in the mhwarfare namespace; the bone names used below must exist in this
     * geometry, since a missing bone is skipped without effect.
     */
    private static final ResourceLocation MODEL =
            new ResourceLocation("mhwarfare", "geo/mavic.geo.json");
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("mhwarfare", "textures/entity/mavic.png");
    private static final ResourceLocation ANIMATION =
            new ResourceLocation("mhwarfare", "animations/mavic.animation.json");

    @Override
    public ResourceLocation getModelResource(MavicEntity animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(MavicEntity animatable) { return TEXTURE; }

    @Override
    public ResourceLocation getAnimationResource(MavicEntity animatable) { return ANIMATION; }

    @Override
    public void setCustomAnimations(MavicEntity entity, long instanceId, AnimationState<MavicEntity> animationState) {
        super.setCustomAnimations(entity, instanceId, animationState);

        // Camera and payload slots are skipped here because configureCamera and
        // configurePayloadBones set those bones under extra conditions.
        for (MavicComponentSlot slot : MavicComponentSlot.values()) {
            if (slot == MavicComponentSlot.CAMERA || slot == MavicComponentSlot.PAYLOAD_1 || slot == MavicComponentSlot.PAYLOAD_2) {
                continue;
            }
            // First pass sets visibility from the installed component alone; detached parts are
            // hidden by the later steps.
            setBoneVisible(slot.boneName(), MavicData.hasComponent(entity.getFrameStack(), slot));
        }
        configureCamera(entity);
        configurePayloadBones(entity);
        applyDetachedParts(entity);
        // Propellers go last, so their visibility, which also depends on the sampled blade state,
        // replaces what applyDetachedParts set.
        spinPropellers(entity, animationState.getPartialTick());
    }

    /**
     * Both payload bones need the double release installed and the payload mount attached, so a
     * detached mount hides the release and both payloads even when their slots are filled.
     */
    private void configurePayloadBones(MavicEntity entity) {
        boolean releaseInstalled = MavicData.hasDoubleRelease(entity.getFrameStack())
                && !detached(entity, DronePhysicalPart.PAYLOAD_MOUNT);
        setBoneVisible("payload_release_double", releaseInstalled);
        boolean leftPayloadInstalled = MavicData.hasComponent(entity.getFrameStack(), MavicComponentSlot.PAYLOAD_1);
        boolean rightPayloadInstalled = MavicData.hasComponent(entity.getFrameStack(), MavicComponentSlot.PAYLOAD_2);
        setBoneVisible("payload_2", releaseInstalled && leftPayloadInstalled);
        setBoneVisible("payload_1", releaseInstalled && rightPayloadInstalled);
    }

    /**
     * Shows at most one camera variant: all four variant bones are hidden first, then only the one
     * matching the loadout's module is shown, so changing module never leaves the previous variant
     * visible.
     */
    private void configureCamera(MavicEntity entity) {
        boolean installed = MavicData.hasComponent(entity.getFrameStack(), MavicComponentSlot.CAMERA)
                && !detached(entity, DronePhysicalPart.CAMERA);
        // The gimbal hides while this drone is viewed in FPV, whether or not a camera is
        // installed.
        setBoneVisible("gimbal", !ClientDroneFpvManager.isViewing(entity));
        setBoneVisible("camera", installed);
        setBoneVisible("camera_day", false);
        setBoneVisible("camera_night_vision", false);
        setBoneVisible("camera_thermal", false);
        setBoneVisible("camera_multisensor", false);
        if (!installed) {
            return;
        }
        MavicCameraModule module = MavicLoadout.cameraModule(entity.getFrameStack());
        switch (module) {
            case DAY -> setBoneVisible("camera_day", true);
            case NIGHT_VISION -> setBoneVisible("camera_night_vision", true);
            case THERMAL -> setBoneVisible("camera_thermal", true);
            case MULTISENSOR -> setBoneVisible("camera_multisensor", true);
            // Any other module value falls back to the day camera bone.
            default -> setBoneVisible("camera_day", true);
        }
    }

    /**
     * Diagonal rotors share a spin direction: front-left and rear-right use 1, front-right and
     * rear-left use -1, and each rotor passes its own key, 0 to 3, to the sampler.
     */
    private void spinPropellers(MavicEntity entity, float partialTick) {
        rotateInstalled(entity, MavicComponentSlot.PROPELLER_FRONT_LEFT, 0, 1, partialTick);
        rotateInstalled(entity, MavicComponentSlot.PROPELLER_FRONT_RIGHT, 1, -1, partialTick);
        rotateInstalled(entity, MavicComponentSlot.PROPELLER_REAR_LEFT, 2, -1, partialTick);
        rotateInstalled(entity, MavicComponentSlot.PROPELLER_REAR_RIGHT, 3, 1, partialTick);
    }

    private void rotateInstalled(
            MavicEntity entity,
            MavicComponentSlot slot,
            int rotorKey,
            int direction,
            float partialTick
    ) {
        RotorParts parts = rotorParts(slot);
        // A rotor counts as installed only if its slot maps to rotor parts, the propeller
        // component is in the frame stack, and none of its arm, motor or propeller is detached;
        // non-propeller slots get null parts and so are never installed.
        boolean installed = parts != null
                && MavicData.hasComponent(entity.getFrameStack(), slot)
                && !detached(entity, parts.arm())
                && !detached(entity, parts.motor())
                && !detached(entity, parts.propeller());
        // Visual spool is the motor spool scaled by the rotor authority, e.g. spool 0.8 with
        // authority 0.5 gives 0.4; an uninstalled rotor gets 0.
        float visualSpool = installed
                ? (float) (entity.getMotorSpool()
                * DronePhysicalDamageSystem.rotorAuthority(
                entity,
                parts.arm(),
                parts.motor(),
                parts.propeller()
        ))
                : 0.0F;
        // No sample is taken for an uninstalled rotor, so a null sample below means hidden and
        // unrotated.
        PropellerVisualRuntime.Sample sample = installed
                ? PropellerVisualRuntime.sample(
                entity,
                rotorKey,
                visualSpool,
                DronePropellerVisualProfiles.MAVIC,
                partialTick,
                direction
        )
                : null;
        setBoneVisible(slot.boneName(), installed && sample != null && sample.solidBladesVisible());
        // Y rotation resets to 0 when there is no sample, so a removed rotor does not keep its
        // last phase.
        setBoneRotation(slot.boneName(), sample != null ? sample.phaseRadians() : 0.0F);
    }

    /**
     * Maps a propeller slot to the arm, motor and propeller damage parts of the same corner; every
     * other slot yields null.
     */
    private static RotorParts rotorParts(MavicComponentSlot slot) {
        return switch (slot) {
            case PROPELLER_FRONT_LEFT -> new RotorParts(
                    DronePhysicalPart.ARM_FRONT_LEFT,
                    DronePhysicalPart.MOTOR_FRONT_LEFT,
                    DronePhysicalPart.PROPELLER_FRONT_LEFT
            );
            case PROPELLER_FRONT_RIGHT -> new RotorParts(
                    DronePhysicalPart.ARM_FRONT_RIGHT,
                    DronePhysicalPart.MOTOR_FRONT_RIGHT,
                    DronePhysicalPart.PROPELLER_FRONT_RIGHT
            );
            case PROPELLER_REAR_LEFT -> new RotorParts(
                    DronePhysicalPart.ARM_REAR_LEFT,
                    DronePhysicalPart.MOTOR_REAR_LEFT,
                    DronePhysicalPart.PROPELLER_REAR_LEFT
            );
            case PROPELLER_REAR_RIGHT -> new RotorParts(
                    DronePhysicalPart.ARM_REAR_RIGHT,
                    DronePhysicalPart.MOTOR_REAR_RIGHT,
                    DronePhysicalPart.PROPELLER_REAR_RIGHT
            );
            default -> null;
        };
    }

    /**
     * Groups the three damage parts that make up one rotor corner.
     */
    private record RotorParts(
            DronePhysicalPart arm,
            DronePhysicalPart motor,
            DronePhysicalPart propeller
    ) {
    }

    /**
     * Applies the damage chain to each rotor corner, then to the battery, whose bone needs both
     * the component installed and the part attached.
     */
    private void applyDetachedParts(MavicEntity entity) {
        applyRotorDamage(entity, "arm_front_left", MavicComponentSlot.MOTOR_FRONT_LEFT, MavicComponentSlot.PROPELLER_FRONT_LEFT, DronePhysicalPart.ARM_FRONT_LEFT, DronePhysicalPart.MOTOR_FRONT_LEFT, DronePhysicalPart.PROPELLER_FRONT_LEFT);
        applyRotorDamage(entity, "arm_front_right", MavicComponentSlot.MOTOR_FRONT_RIGHT, MavicComponentSlot.PROPELLER_FRONT_RIGHT, DronePhysicalPart.ARM_FRONT_RIGHT, DronePhysicalPart.MOTOR_FRONT_RIGHT, DronePhysicalPart.PROPELLER_FRONT_RIGHT);
        applyRotorDamage(entity, "arm_rear_left", MavicComponentSlot.MOTOR_REAR_LEFT, MavicComponentSlot.PROPELLER_REAR_LEFT, DronePhysicalPart.ARM_REAR_LEFT, DronePhysicalPart.MOTOR_REAR_LEFT, DronePhysicalPart.PROPELLER_REAR_LEFT);
        applyRotorDamage(entity, "arm_rear_right", MavicComponentSlot.MOTOR_REAR_RIGHT, MavicComponentSlot.PROPELLER_REAR_RIGHT, DronePhysicalPart.ARM_REAR_RIGHT, DronePhysicalPart.MOTOR_REAR_RIGHT, DronePhysicalPart.PROPELLER_REAR_RIGHT);
        setBoneVisible(MavicComponentSlot.BATTERY.boneName(), MavicData.hasComponent(entity.getFrameStack(), MavicComponentSlot.BATTERY) && !detached(entity, DronePhysicalPart.BATTERY));
    }

    private void applyRotorDamage(
            MavicEntity entity,
            String armBone,
            MavicComponentSlot motorSlot,
            MavicComponentSlot propellerSlot,
            DronePhysicalPart arm,
            DronePhysicalPart motor,
            DronePhysicalPart propeller
    ) {
        // Visibility cascades outward from arm to motor to propeller: with the arm attached and
        // the motor detached, the arm shows while motor and propeller hide even if both slots are
        // filled.
        boolean armPresent = !detached(entity, arm);
        // The motor also needs its slot filled; the propeller needs the motor shown plus its own
        // slot filled.
        boolean motorPresent = armPresent && !detached(entity, motor) && MavicData.hasComponent(entity.getFrameStack(), motorSlot);
        boolean propellerPresent = motorPresent && !detached(entity, propeller) && MavicData.hasComponent(entity.getFrameStack(), propellerSlot);
        setBoneVisible(armBone, armPresent);
        setBoneVisible(motorSlot.boneName(), motorPresent);
        setBoneVisible(propellerSlot.boneName(), propellerPresent);
    }

    private static boolean detached(MavicEntity entity, DronePhysicalPart part) {
        return DronePhysicalDamageSystem.isDetached(entity, part);
    }

    /**
     * Sets Y rotation on the named bone; a bone absent from the geometry is ignored.
     */
    private void setBoneRotation(String name, float angle) {
        CoreGeoBone bone = this.getAnimationProcessor().getBone(name);
        if (bone != null) {
            bone.setRotY(angle);
        }
    }

    /**
     * Visible maps to GeckoLib's hidden flag inverted; absent bones are ignored.
     */
    private void setBoneVisible(String name, boolean visible) {
        CoreGeoBone bone = this.getAnimationProcessor().getBone(name);
        if (bone != null) {
            bone.setHidden(!visible);
        }
    }
}
