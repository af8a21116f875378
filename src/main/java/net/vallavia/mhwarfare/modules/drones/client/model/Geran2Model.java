/*
 * Drives the Geran2 drone's model on the client each frame. After the base hook it poses the model
 * through DroneModelPoseAdapter, hides bones for wings, engine and propeller that the damage
 * system reports as detached, hides the booster bones, updates the propeller and finally sets
 * elevon visibility. Bones are found by name through setVisible, which skips names the geometry
 * lacks. The order of steps matters, because animatePropeller rewrites the propeller bone's hidden
 * flag that was set just before it.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.client.propeller.DronePropellerVisualProfiles;
import net.vallavia.mhwarfare.modules.drones.client.propeller.PropellerVisualRuntime;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.Geran2Entity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class Geran2Model extends GeoModel<Geran2Entity> {
    private static final ResourceLocation MODEL = new ResourceLocation("mhwarfare", "geo/geran_2.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/entity/geran_2.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("mhwarfare", "animations/geran_2.animation.json");
    private static final float MAX_ELEVON_PITCH = 0.2443461F;
    private static final float MAX_ELEVON_ROLL = 0.29670596F;

    @Override
    public ResourceLocation getModelResource(Geran2Entity animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(Geran2Entity animatable) { return TEXTURE; }

    @Override
    public ResourceLocation getAnimationResource(Geran2Entity animatable) { return ANIMATION; }

    @Override
    public void setCustomAnimations(Geran2Entity entity, long instanceId, AnimationState<Geran2Entity> animationState) {
        super.setCustomAnimations(entity, instanceId, animationState);
        // Passes the frame's partial tick, where FP1Model passes a fixed 1.0.
        DroneModelPoseAdapter.apply(this, entity, animationState.getPartialTick());
        boolean leftWing = !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.LEFT_WING);
        boolean rightWing = !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.RIGHT_WING);
        boolean engine = !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.ENGINE);
        boolean propeller = engine && !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.PROPELLER_MIDDLE_LEFT);

        setVisible("wing_left", leftWing);
        // The bone wing_left2 follows the right wing's state. Likewise, the elevon_*2 bones below
        // follow the right wing and right_control_surface.
        setVisible("wing_left2", rightWing);
        setVisible("engine_mount", engine);
        setVisible("engine", engine);
        setVisible("propeller", propeller);
        setVisible("root2", false);
        setVisible("accelerator nozzle", false);
        // This must run after the setVisible("propeller") call above. It sets the same bone's
        // hidden flag again and also hides the bone when the sample reports no solid blades.
        animatePropeller(entity, animationState.getPartialTick());
        // Each elevon shows only if its side's wing is attached and the entity does not report
        // that side's extra control-surface part as detached. For example, a detached
        // left_control_surface hides both left elevons even when the left wing is intact.
        setVisible("elevon_left_inner", !entity.isExtraPartDetached("left_control_surface") && !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.LEFT_WING));
        setVisible("elevon_left_outer", !entity.isExtraPartDetached("left_control_surface") && !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.LEFT_WING));
        setVisible("elevon_left_inner2", !entity.isExtraPartDetached("right_control_surface") && !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.RIGHT_WING));
        setVisible("elevon_left_outer2", !entity.isExtraPartDetached("right_control_surface") && !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.RIGHT_WING));
    }

    private void animatePropeller(Geran2Entity entity, float partialTick) {
        CoreGeoBone propeller = getAnimationProcessor().getBone("propeller");
        if (propeller == null) return;
        boolean present = !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.ENGINE)
            && !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.PROPELLER_MIDDLE_LEFT);
        // Sampling is skipped when the engine or PROPELLER_MIDDLE_LEFT is gone. That leaves sample
        // null, which hides the bone and resets its Z rotation to 0.
        PropellerVisualRuntime.Sample sample = present ? PropellerVisualRuntime.sample(
            entity, 0, entity.getEngineSpool(), DronePropellerVisualProfiles.GERAN_2, partialTick, -1) : null;
        propeller.setHidden(!present || (sample != null && !sample.solidBladesVisible()));
        propeller.setRotZ(sample != null ? sample.phaseRadians() : 0.0F);
    }

    private void setVisible(String name, boolean visible) {
        CoreGeoBone bone = getAnimationProcessor().getBone(name);
        if (bone != null) bone.setHidden(!visible);
    }

    private void setRotX(String name, float radians) {
        CoreGeoBone bone = getAnimationProcessor().getBone(name);
        if (bone != null) bone.setRotX(radians);
    }
}
