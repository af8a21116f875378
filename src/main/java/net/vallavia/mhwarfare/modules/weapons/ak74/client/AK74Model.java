/*
 * Tells GeckoLib where to find the model, texture and animation files for the AK-74 rifle. Each
 * getter ignores the animatable and returns the same constant, so magazine, round and arm
 * differences come only from the layers that AK74Renderer adds.
 */
package net.vallavia.mhwarfare.modules.weapons.ak74.client;

import net.vallavia.mhwarfare.modules.weapons.ak74.AK74Item;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class AK74Model extends GeoModel<AK74Item> {
    private static final ResourceLocation MODEL = new ResourceLocation("mhwarfare", "geo/ak_74m.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/item/ak_74m.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("mhwarfare", "animations/ak_74m.animation.json");

    @Override
    public ResourceLocation getModelResource(AK74Item animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(AK74Item animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(AK74Item animatable) {
        return ANIMATION;
    }
}
