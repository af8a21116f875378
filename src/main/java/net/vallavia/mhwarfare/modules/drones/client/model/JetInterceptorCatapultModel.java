/*
 * Supplies the GeckoLib geometry, texture and animation files for the jet interceptor catapult
 * block entity. All three are fixed paths in the "mhwarfare" namespace, shared by every instance.
 * It also replaces the default render type with one built from the texture passed in, and it adds
 * no per-frame bone logic.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.blockentity.JetInterceptorCatapultBlockEntity;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class JetInterceptorCatapultModel extends GeoModel<JetInterceptorCatapultBlockEntity> {

    private static final ResourceLocation MODEL = new ResourceLocation("mhwarfare", "geo/jet_interceptor_catapult.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/block/jet_interceptor_catapult.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("mhwarfare", "animations/jet_interceptor_catapult.animation.json");

    @Override
    public ResourceLocation getModelResource(JetInterceptorCatapultBlockEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(JetInterceptorCatapultBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(JetInterceptorCatapultBlockEntity animatable) {
        return ANIMATION;
    }

    @Override
    public RenderType getRenderType(JetInterceptorCatapultBlockEntity animatable, ResourceLocation texture) {
        return RenderType.m_110458_(texture);
    }
}
