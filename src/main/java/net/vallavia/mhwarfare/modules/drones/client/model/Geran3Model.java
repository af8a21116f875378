/*
 * Drives the Geran3 drone's model on the client each frame: it names its resources, picks a render
 * type, and after the base hook poses the model through DroneModelPoseAdapter. It then shows or
 * hides wing, engine, booster and elevon bones. Wing and engine visibility come from the damage
 * system's detachment state, while the booster bones follow the entity's own launch-booster flag.
 * This model has no propeller step.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.Geran3Entity;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class Geran3Model extends GeoModel<Geran3Entity> {
    private static final float MAX_ELEVON_PITCH = 0.2443461F;
    private static final float MAX_ELEVON_ROLL = 0.29670596F;
    private static final ResourceLocation MODEL = new ResourceLocation("mhwarfare", "geo/geran_3.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/entity/geran_3.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("mhwarfare", "animations/geran_3.animation.json");


    @Override
    public ResourceLocation getModelResource(Geran3Entity animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(Geran3Entity animatable) { return TEXTURE; }

    /**
     * Replaces GeckoLib's default render type with the one RenderType.m_110458_ builds for this
     * texture.
     */
    @Override
    public RenderType getRenderType(Geran3Entity animatable, ResourceLocation texture) {
        return RenderType.m_110458_(texture);
    }

    @Override
    public ResourceLocation getAnimationResource(Geran3Entity animatable) { return ANIMATION; }

    @Override
    public void setCustomAnimations(Geran3Entity entity, long instanceId, AnimationState<Geran3Entity> animationState) {
        super.setCustomAnimations(entity, instanceId, animationState);
        DroneModelPoseAdapter.apply(this, entity, animationState.getPartialTick());
        boolean leftWing = !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.LEFT_WING);
        boolean rightWing = !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.RIGHT_WING);
        boolean engine = !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.ENGINE);

        setVisible("wing_left", leftWing);
        setVisible("wing_right", rightWing);
        setVisible("engine_mount", engine);
        setVisible("engine", engine);
        // Geran2Model always hides these bones, but here their visibility follows
        // shouldRenderLaunchBoosterAttachment on every frame.
        boolean booster = entity.shouldRenderLaunchBoosterAttachment();
        setVisible("root2", booster);
        setVisible("accelerator nozzle", booster);
        // An elevon shows only when its side's wing is attached and that side's extra
        // control-surface part is not reported as detached. Either loss alone hides both elevons
        // on that side.
        setVisible("elevon_left_inner", !entity.isExtraPartDetached("left_control_surface") && !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.LEFT_WING));
        setVisible("elevon_left_outer", !entity.isExtraPartDetached("left_control_surface") && !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.LEFT_WING));
        setVisible("elevon_right_inner", !entity.isExtraPartDetached("right_control_surface") && !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.RIGHT_WING));
        setVisible("elevon_right_outer", !entity.isExtraPartDetached("right_control_surface") && !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.RIGHT_WING));
    }

    /**
     * A bone name missing from the geometry is skipped with no error, so renaming a bone in the
     * geo file quietly stops its visibility updates.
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
