/*
 * Drives the GeckoLib model for the Lancet drone in a fixed order: base animations, then a
 * control-surface pose from DroneModelPoseAdapter, then visibility of detachable parts, then the
 * propeller spin. Part state is read by string id through LancetEntity.isLancetPartDetached, and
 * most bone names match those ids directly. The propeller step runs after the visibility pass, so
 * it decides last whether the propeller bone is hidden.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.propeller.DronePropellerVisualProfiles;
import net.vallavia.mhwarfare.modules.drones.client.propeller.PropellerVisualRuntime;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class LancetModel extends GeoModel<LancetEntity> {

    private static final ResourceLocation MODEL = new ResourceLocation("mhwarfare", "geo/lancet.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/entity/lancet.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("mhwarfare", "animations/lancet.animation.json");

    private static final float MAX_ALL_MOVING_ANGLE = (float) Math.toRadians(18.0D);

    @Override
    public ResourceLocation getModelResource(LancetEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(LancetEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(LancetEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(LancetEntity animatable, long instanceId, AnimationState<LancetEntity> animationState) {
        // Calling super first lets the steps below overwrite bone values that the animation file
        // set this frame.
        super.setCustomAnimations(animatable, instanceId, animationState);
        animateControlSurfaces(animatable);
        applyDetachedParts(animatable);
        animatePropeller(animatable, animationState.getPartialTick());
    }

    private void animateControlSurfaces(LancetEntity entity) {
        DroneModelPoseAdapter.apply(this, entity, 1.0F);
    }

    private void animatePropeller(LancetEntity entity, float partialTick) {
        CoreGeoBone propeller = getAnimationProcessor().getBone("propeller");
        if (propeller == null) {
            return;
        }
        // Both the "motor" and "propeller" ids must be attached for a sample to be taken; if
        // either is detached, the propeller stays hidden and unrotated.
        boolean hasMotor = !entity.isLancetPartDetached("motor") && !entity.isLancetPartDetached("propeller");
        PropellerVisualRuntime.Sample sample = hasMotor
                ? PropellerVisualRuntime.sample(entity, 0, entity.getMotorSpool(), DronePropellerVisualProfiles.LANCET, partialTick, 1)
                : null;
        // Even with the motor attached, the bone is hidden when the sample reports that solid
        // blades are not visible. This overrides the visibility set in applyDetachedParts.
        propeller.setHidden(!hasMotor || sample != null && !sample.solidBladesVisible());
        propeller.setRotZ(sample != null ? sample.phaseRadians() : 0.0F);
    }

    private void applyDetachedParts(LancetEntity entity) {
        // Each wing and stabilizer bone uses a part id of the same name, so adding a surface needs
        // matching strings in the geometry file and in the entity's part ids.
        setVisible("front_wing_upper_left", present(entity, "front_wing_upper_left"));
        setVisible("front_wing_upper_right", present(entity, "front_wing_upper_right"));
        setVisible("front_wing_lower_left", present(entity, "front_wing_lower_left"));
        setVisible("front_wing_lower_right", present(entity, "front_wing_lower_right"));
        setVisible("rear_stabilizer_upper_left", present(entity, "rear_stabilizer_upper_left"));
        setVisible("rear_stabilizer_upper_right", present(entity, "rear_stabilizer_upper_right"));
        setVisible("rear_stabilizer_lower_left", present(entity, "rear_stabilizer_lower_left"));
        setVisible("rear_stabilizer_lower_right", present(entity, "rear_stabilizer_lower_right"));
        boolean hasMotor = present(entity, "motor");
        setVisible("motor", hasMotor);
        // The propeller bone needs both the motor and the propeller, so a detached motor hides it
        // even when the propeller id is still attached.
        setVisible("propeller", hasMotor && present(entity, "propeller"));
        // The camera is also hidden while ClientDroneFpvManager reports that this entity is being
        // viewed.
        setVisible("camera", present(entity, "camera") && !ClientDroneFpvManager.isViewing(entity));
        // Here the bone and part names differ: the warhead bone follows the "payload_mount" part
        // id.
        setVisible("warhead", present(entity, "payload_mount"));
    }

    private static boolean present(LancetEntity entity, String partId) {
        // Inverts the entity's detached check, so true means the part is still attached.
        return !entity.isLancetPartDetached(partId);
    }

    private static float clampMix(float mix) {
        return Mth.m_14036_(mix, -1.0F, 1.0F) * MAX_ALL_MOVING_ANGLE;
    }

    private void setVisible(String name, boolean visible) {
        // Missing bones are skipped, so a part id with no bone in lancet.geo.json has no effect.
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
}
