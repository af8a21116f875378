/*
 * Supplies fixed GeckoLib resources for UJ25Entity, renders through RenderType.m_110458_, and on
 * each animation pass poses the control surfaces through DroneModelPoseAdapter before setting part
 * visibility. Wings, tail and engine follow DronePhysicalDamageSystem detachment, and the launch
 * booster follows the entity. The interceptor bones depend on both the entity's extra-part
 * detachment and wing detachment.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class UJ25Model extends GeoModel<UJ25Entity> {
    private static final float AUTHORED_V_TAIL_X = (float) (-Math.PI / 15.0D);
    private static final float MAXIMUM_V_TAIL_TRAVEL = 0.27925268F;
    private static final float MAXIMUM_INTERCEPTOR_TRAVEL = 0.4886922F;
    private static final ResourceLocation MODEL = new ResourceLocation("mhwarfare", "geo/uj_25.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/entity/uj_25.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("mhwarfare", "animations/uj_25.animation.json");

    @Override public ResourceLocation getModelResource(UJ25Entity animatable) { return MODEL; }
    @Override public ResourceLocation getTextureResource(UJ25Entity animatable) { return TEXTURE; }
    @Override public ResourceLocation getAnimationResource(UJ25Entity animatable) { return ANIMATION; }
    @Override public RenderType getRenderType(UJ25Entity animatable, ResourceLocation texture) {
        return RenderType.m_110458_(texture);
    }

    @Override
    public void setCustomAnimations(UJ25Entity entity, long instanceId, AnimationState<UJ25Entity> animationState) {
        super.setCustomAnimations(entity, instanceId, animationState);
        // The pose is built with a fixed partial tick of 1.0F, not the value carried by
        // animationState.
        animateControlSurfaces(entity);
        setVisible("booster", entity.shouldRenderLaunchBoosterAttachment());
        applyPhysicalPartVisibility(entity);
        // An interceptor set is hidden if its control surface is detached as an extra part or the
        // wing it sits on is detached; both must be attached for it to show.
        setVisible("left_interceptors", !entity.isExtraPartDetached("left_control_surface")
                && !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.LEFT_WING));
        setVisible("right_interceptors", !entity.isExtraPartDetached("right_control_surface")
                && !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.RIGHT_WING));
    }

    private void animateControlSurfaces(UJ25Entity entity) {
        DroneModelPoseAdapter.apply(this, entity, 1.0F);
    }

    /**
     * The engine bone is shown only when tail and engine are both attached. For example, a
     * detached tail with an attached engine hides the engine too.
     */
    private void applyPhysicalPartVisibility(UJ25Entity entity) {
        boolean leftWingAttached = !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.LEFT_WING);
        boolean rightWingAttached = !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.RIGHT_WING);
        boolean tailAttached = !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.TAIL);
        boolean engineAttached = !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.ENGINE);
        setVisible("left_wing", leftWingAttached);
        setVisible("right_wing", rightWingAttached);
        setVisible("v_tail", tailAttached);
        setVisible("engine", tailAttached && engineAttached);
    }

    /**
     * A bone missing from the geometry is ignored.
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
