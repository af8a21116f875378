/*
 * Drives the FP1 drone's model on the client each frame, after the base GeckoLib hook. It names
 * the model's resources, poses the control surfaces, hides bones for parts the damage system
 * reports as detached, spins or hides the propeller and hides the booster bones. All visibility
 * changes go through setVisible. Later steps in setCustomAnimations overwrite earlier ones on the
 * same bone, so their order decides what is finally drawn.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.client.propeller.DronePropellerVisualProfiles;
import net.vallavia.mhwarfare.modules.drones.client.propeller.PropellerVisualRuntime;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class FP1Model extends GeoModel<FP1Entity> {
    private static final ResourceLocation MODEL = new ResourceLocation("mhwarfare", "geo/fp_1.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/entity/fp_1.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("mhwarfare", "animations/fp_1.animation.json");
    private static final float MAX_AILERON_ANGLE = 0.29670596F;
    private static final float MAX_RUDDERVATOR_PITCH = 0.2617994F;
    private static final float MAX_RUDDERVATOR_YAW = 0.19198622F;

    @Override
    public ResourceLocation getModelResource(FP1Entity animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(FP1Entity animatable) { return TEXTURE; }

    @Override
    public ResourceLocation getAnimationResource(FP1Entity animatable) { return ANIMATION; }

    @Override
    public void setCustomAnimations(FP1Entity entity, long instanceId, AnimationState<FP1Entity> animationState) {
        super.setCustomAnimations(entity, instanceId, animationState);
        animateControlSurfaces(entity);
        // Sets wing, tail, engine and propeller bone visibility from detachment state. It must
        // stay before the next three steps, because animatePropeller and the aileron lines below
        // set some of the same bones' hidden flags again.
        applyDetachedParts(entity);
        animatePropeller(entity, animationState.getPartialTick());
        applyExternalBoosterVisibility();
        // Sets aileron visibility again, with one more condition than applyDetachedParts: the
        // entity must also not report the named extra part as detached. For example, with the left
        // wing attached but left_control_surface detached, this gives false and overrides the true
        // set a moment earlier.
        setVisible("aileron_left", !entity.isExtraPartDetached("left_control_surface") && !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.LEFT_WING));
        setVisible("aileron_right", !entity.isExtraPartDetached("right_control_surface") && !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.RIGHT_WING));
    }

    /**
     * Passes a fixed partial tick of 1.0 to DroneModelPoseAdapter, where the Geran models pass the
     * frame's own partial tick.
     */
    private void animateControlSurfaces(FP1Entity entity) {
        DroneModelPoseAdapter.apply(this, entity, 1.0F);
    }

    private void animatePropeller(FP1Entity entity, float partialTick) {
        CoreGeoBone propeller = getAnimationProcessor().getBone("propeller");
        if (propeller == null) return;
        boolean present = !detached(entity, DronePhysicalPart.ENGINE) && !detached(entity, DronePhysicalPart.PROPELLER_MIDDLE_LEFT);
        PropellerVisualRuntime.Sample sample = present ? PropellerVisualRuntime.sample(entity, 0, entity.getEngineSpool(), DronePropellerVisualProfiles.FP_1, partialTick, -1) : null;
        // The propeller is hidden when the engine or PROPELLER_MIDDLE_LEFT is gone, or when the
        // sample reports no solid blades. For example, with both parts attached and
        // solidBladesVisible false, hidden = false || true = true, while the Z rotation still
        // takes the sample's phase; it is reset to 0 only when the sample is null.
        propeller.setHidden(!present || (sample != null && !sample.solidBladesVisible()));
        propeller.setRotZ(sample != null ? sample.phaseRadians() : 0.0F);
    }

    private void applyDetachedParts(FP1Entity entity) {
        boolean leftWing = !detached(entity, DronePhysicalPart.LEFT_WING);
        boolean rightWing = !detached(entity, DronePhysicalPart.RIGHT_WING);
        boolean tail = !detached(entity, DronePhysicalPart.TAIL);
        boolean engine = !detached(entity, DronePhysicalPart.ENGINE);
        // Losing the engine also hides the propeller, even when PROPELLER_MIDDLE_LEFT itself is
        // still attached.
        boolean propeller = engine && !detached(entity, DronePhysicalPart.PROPELLER_MIDDLE_LEFT);

        setVisible("wing_left", leftWing);
        setVisible("aileron_left", leftWing);
        setVisible("wing_right", rightWing);
        setVisible("aileron_right", rightWing);
        setVisible("tail", tail);
        setVisible("stabilizer_left", tail);
        setVisible("ruddervator_left", tail);
        setVisible("stabilizer_right", tail);
        setVisible("ruddervator_right", tail);
        setVisible("engine", engine);
        setVisible("propeller", propeller);
    }

    private void applyExternalBoosterVisibility() {
        setVisible("root2", false);
        setVisible("accelerator nozzle", false);
    }

    private static boolean detached(FP1Entity entity, DronePhysicalPart part) {
        return DronePhysicalDamageSystem.isDetached(entity, part);
    }

    /**
     * Looks the bone up by name on each call. A name missing from the geometry is silently
     * skipped, so a bone renamed in the geo file just stops responding, with no error.
     */
    private void setVisible(String name, boolean visible) {
        CoreGeoBone bone = getAnimationProcessor().getBone(name);
        if (bone != null) bone.setHidden(!visible);
    }

    private void setRotX(String name, float radians) {
        CoreGeoBone bone = getAnimationProcessor().getBone(name);
        if (bone != null) bone.setRotX(radians);
    }
}
