/*
 * Supplies fixed GeckoLib assets for the standalone Geran2BoosterEntity. It has its own geometry
 * file, but the texture and animation file are the same ones Geran2AttachedBoosterModel uses, so
 * both booster forms share one skin and one animation set.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.entity.Geran2BoosterEntity;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class Geran2BoosterModel extends GeoModel<Geran2BoosterEntity> {
    private static final ResourceLocation MODEL = new ResourceLocation("mhwarfare", "geo/geran_2_booster.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/entity/geran_2_booster.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("mhwarfare", "animations/geran_2_booster.animation.json");

    @Override
    public ResourceLocation getModelResource(Geran2BoosterEntity animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(Geran2BoosterEntity animatable) { return TEXTURE; }

    @Override
    public ResourceLocation getAnimationResource(Geran2BoosterEntity animatable) { return ANIMATION; }

    /**
     * Uses the same render type as the attached booster model, so both booster forms draw the
     * shared texture the same way.
     */
    @Override
    public RenderType getRenderType(Geran2BoosterEntity animatable, ResourceLocation texture) {
        return RenderType.m_110458_(texture);
    }
}
