/*
 * Drives the GeckoLib model for the Hornet drone. It names fixed geometry, texture and animation
 * files. Each time custom animations run, it poses the control surfaces through
 * DroneModelPoseAdapter, hides bones for parts that DronePhysicalDamageSystem reports as detached,
 * and spins the propeller from the entity's motor spool. Bones are looked up by name through the
 * animation processor, and a missing bone is skipped rather than treated as an error. The
 * propeller step runs last, so its visibility decision overrides the one made while hiding
 * detached parts.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.propeller.DronePropellerVisualProfiles;
import net.vallavia.mhwarfare.modules.drones.client.propeller.PropellerVisualRuntime;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class HornetModel extends GeoModel<HornetEntity> {

    /**
     * These paths are in the "mhwarfare" namespace and are the same for every Hornet instance,
     * whatever its state.
     */
    private static final ResourceLocation MODEL = new ResourceLocation("mhwarfare", "geo/hornet.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/entity/hornet.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("mhwarfare", "animations/hornet.animation.json");

    private static final float MAX_AILERON_ANGLE = (float) Math.toRadians(19.0D);
    private static final float MAX_ELEVATOR_ANGLE = (float) Math.toRadians(18.0D);
    private static final float MAX_RUDDER_ANGLE = (float) Math.toRadians(16.0D);

    @Override
    public ResourceLocation getModelResource(HornetEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(HornetEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(HornetEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(HornetEntity animatable, long instanceId, AnimationState<HornetEntity> animationState) {
        // The base animations run first, so the pose, visibility and spin set afterwards are
        // applied on top of what the animation file produced for this frame.
        super.setCustomAnimations(animatable, instanceId, animationState);
        animateControlSurfaces(animatable);
        applyDetachedParts(animatable);
        animatePropeller(animatable, animationState.getPartialTick());
    }

    private void animateControlSurfaces(HornetEntity entity) {
        // The pose adapter receives this model and a factor of 1.0, and it sets the control
        // surface bones itself.
        DroneModelPoseAdapter.apply(this, entity, 1.0F);
    }

    private void animatePropeller(HornetEntity entity, float partialTick) {
        CoreGeoBone propeller = getAnimationProcessor().getBone("propeller");
        if (propeller == null) {
            return;
        }
        // The blades animate only when both the middle-left motor and its propeller are attached;
        // losing either one means no sample is taken.
        boolean hasMotor = !detached(entity, DronePhysicalPart.MOTOR_MIDDLE_LEFT)
                && !detached(entity, DronePhysicalPart.PROPELLER_MIDDLE_LEFT);
        PropellerVisualRuntime.Sample sample = hasMotor
                ? PropellerVisualRuntime.sample(entity, 0, entity.getMotorSpool(), DronePropellerVisualProfiles.HORNET, partialTick, 1)
                : null;
        // Precedence reads as !hasMotor || (sample != null && !solidBladesVisible). An attached
        // propeller is still hidden when the sample says the solid blades should not show, and
        // this overrides the earlier setVisible call for the same bone.
        propeller.setHidden(!hasMotor || sample != null && !sample.solidBladesVisible());
        // With no sample, the bone goes back to zero rotation instead of keeping its last phase.
        propeller.setRotZ(sample != null ? sample.phaseRadians() : 0.0F);
    }

    private void applyDetachedParts(HornetEntity entity) {
        // Each wing flag also controls its aileron, so a detached left wing hides both left_wing
        // and left_aileron.
        boolean leftWing = !detached(entity, DronePhysicalPart.LEFT_WING);
        boolean rightWing = !detached(entity, DronePhysicalPart.RIGHT_WING);
        setVisible("left_wing", leftWing);
        setVisible("left_aileron", leftWing);
        setVisible("right_wing", rightWing);
        setVisible("right_aileron", rightWing);
        // One TAIL part covers the boom and all tail surfaces, so detaching it hides seven bones
        // together.
        boolean hasTail = !detached(entity, DronePhysicalPart.TAIL);
        setVisible("tail_boom", hasTail);
        setVisible("vertical_stabilizer", hasTail);
        setVisible("left_stabilizer", hasTail);
        setVisible("right_stabilizer", hasTail);
        setVisible("rudder", hasTail);
        setVisible("left_elevator", hasTail);
        setVisible("right_elevator", hasTail);
        boolean hasMotor = !detached(entity, DronePhysicalPart.MOTOR_MIDDLE_LEFT);
        setVisible("motor", hasMotor);
        // The propeller bone needs both the motor and the propeller part, so a lost motor hides
        // the propeller even if the propeller part is still attached.
        setVisible("propeller", hasMotor && !detached(entity, DronePhysicalPart.PROPELLER_MIDDLE_LEFT));
        // The camera bone is also hidden while ClientDroneFpvManager reports that this entity is
        // being viewed, even when the camera is intact.
        setVisible("front_camera", !detached(entity, DronePhysicalPart.CAMERA) && !ClientDroneFpvManager.isViewing(entity));
        setVisible("nose_antenna", !detached(entity, DronePhysicalPart.ANTENNA));
        setVisible("battery", !detached(entity, DronePhysicalPart.BATTERY));
        setVisible("payload", !detached(entity, DronePhysicalPart.PAYLOAD_MOUNT));
    }

    private static boolean detached(HornetEntity entity, DronePhysicalPart part) {
        return DronePhysicalDamageSystem.isDetached(entity, part);
    }

    /**
     * Bones absent from the geometry file are ignored, so this list may name parts that a model
     * file does not contain.
     */
    private void setVisible(String name, boolean visible) {
        CoreGeoBone bone = getAnimationProcessor().getBone(name);
        if (bone != null) {
            bone.setHidden(!visible);
        }
    }

    private void setRotX(String name, float radians) {
        CoreGeoBone bone = getAnimationProcessor().getBone(name);
        if (bone != null) {
            bone.setRotX(radians);
        }
    }

    private void setRotY(String name, float radians) {
        CoreGeoBone bone = getAnimationProcessor().getBone(name);
        if (bone != null) {
            bone.setRotY(radians);
        }
    }
}
