/*
 * Supplies the GeckoLib model, texture and animation files for the Alexa Spatium drone entity,
 * then adjusts its bones from entity state each frame. Control-surface bones are posed through
 * DroneModelPoseAdapter. After that, the wing, tail, engine and camera bones are hidden whenever
 * the entity reports that part detached. The camera bone is also hidden while
 * ClientDroneFpvManager reports that this entity is being viewed.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class AlexaSpatiumModel
        extends GeoModel<AlexaSpatiumEntity> {
    private static final float MAXIMUM_AILERON_TRAVEL = 0.38397244F;
    private static final float MAXIMUM_V_TAIL_TRAVEL = 0.31415927F;
    private static final ResourceLocation MODEL = new ResourceLocation(
            "mhwarfare",
            "geo/alexa_spatium.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "mhwarfare",
            "textures/entity/alexa_spatium.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation(
            "mhwarfare",
            "animations/alexa_spatium.animation.json");

    @Override
    public ResourceLocation getModelResource(AlexaSpatiumEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(AlexaSpatiumEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(AlexaSpatiumEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(AlexaSpatiumEntity entity,
                                    long instanceId,
                                    AnimationState<AlexaSpatiumEntity> animationState) {
        super.setCustomAnimations(entity, instanceId, animationState);
        // Control surfaces are posed with a fixed partial tick of 1.0, not with the animation
        // state's partial tick.
        animateControlSurfaces(entity);
        setBoneVisible("left_wing", !entity.isAlexaPartDetached("left_wing"));
        setBoneVisible("right_wing", !entity.isAlexaPartDetached("right_wing"));
        // Bone names and part keys do not always match: the v_tail bone follows the part key tail.
        setBoneVisible("v_tail", !entity.isAlexaPartDetached("tail"));
        setBoneVisible("engine", !entity.isAlexaPartDetached("engine"));
        // The camera bone hides in either case: the camera part is detached, or the local client
        // is viewing through this drone.
        setBoneVisible("camera", !entity.isAlexaPartDetached("camera") && !ClientDroneFpvManager.isViewing(entity));
    }

    private void animateControlSurfaces(AlexaSpatiumEntity entity) {
        DroneModelPoseAdapter.apply(this, entity, 1.0F);
    }

    /**
     * Looks the bone up by name on every call and does nothing when the loaded geometry has no
     * bone of that name, so a missing bone is skipped instead of throwing.
     */
    private void setBoneVisible(String name,
                                boolean visible) {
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

    @Override
    public RenderType getRenderType(AlexaSpatiumEntity animatable, ResourceLocation texture) {
        // Renders with the RenderType.m_110458_ type built from the texture instead of GeoModel's
        // default render type; DroneLaunchRailModel and both FP1 booster models make the same
        // choice.
        return RenderType.m_110458_(texture);
    }
}
