/*
 * Gives GeckoLib a model for Geran2Entity built from the attached-booster geometry, with the
 * booster texture and animation file. The locations are fixed whatever the entity's state, and no
 * custom bone logic is added, so only the animation file moves its bones.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.entity.Geran2Entity;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class Geran2AttachedBoosterModel extends GeoModel<Geran2Entity> {
    private static final ResourceLocation MODEL = new ResourceLocation("mhwarfare", "geo/geran_2_booster_attached.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/entity/geran_2_booster.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("mhwarfare", "animations/geran_2_booster.animation.json");

    @Override
    public ResourceLocation getModelResource(Geran2Entity animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(Geran2Entity animatable) { return TEXTURE; }

    @Override
    public ResourceLocation getAnimationResource(Geran2Entity animatable) { return ANIMATION; }

    /**
     * Replaces GeckoLib's default render type with the one RenderType.m_110458_ builds for the
     * booster texture. Geran2BoosterModel, Geran3Model and HeavyStrikeLauncherModel make the same
     * choice.
     */
    @Override
    public RenderType getRenderType(Geran2Entity animatable, ResourceLocation texture) {
        return RenderType.m_110458_(texture);
    }
}
