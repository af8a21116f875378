/*
 * Supplies GeckoLib with one fixed model, texture and animation resource for every
 * StingerMissileEntity, all in the mhwarfare namespace. No getter reads the entity argument, so
 * every missile shares the same three resources.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.client;

import net.vallavia.mhwarfare.modules.ordnance.stinger.entity.StingerMissileEntity;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class StingerMissileModel extends GeoModel<StingerMissileEntity> {

    private static final ResourceLocation MODEL =
        new ResourceLocation("mhwarfare", "geo/stinger_missile.geo.json");
    private static final ResourceLocation TEXTURE =
        new ResourceLocation("mhwarfare", "textures/entity/stinger_missile.png");
    private static final ResourceLocation ANIMATION =
        new ResourceLocation("mhwarfare", "animations/stinger_missile.animation.json");

    @Override
    public ResourceLocation getModelResource(StingerMissileEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(StingerMissileEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(StingerMissileEntity animatable) {
        return ANIMATION;
    }

    /**
     * Builds the render type from whatever texture GeckoLib passes in, not from the TEXTURE
     * constant, so it follows the texture that getTextureResource returned.
     */
    @Override
    public RenderType getRenderType(StingerMissileEntity animatable, ResourceLocation texture) {
        return RenderType.m_110458_(texture);
    }
}
