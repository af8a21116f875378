/*
 * Tells GeckoLib where to find the model, texture and animation files for the AK-74 magazine item.
 * Each getter ignores the animatable and returns the same constant, so every magazine stack shares
 * one set of resources. Any per-stack look comes from the layers that AK74MagazineRenderer adds.
 */
package net.vallavia.mhwarfare.modules.weapons.ak74.client;

import net.vallavia.mhwarfare.modules.weapons.ak74.AK74MagazineItem;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class AK74MagazineModel extends GeoModel<AK74MagazineItem> {
    private static final ResourceLocation MODEL = new ResourceLocation("mhwarfare", "geo/ak_74m_magazine.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/item/ak_74m_magazine.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("mhwarfare", "animations/ak_74m_magazine.animation.json");

    @Override
    public ResourceLocation getModelResource(AK74MagazineItem animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(AK74MagazineItem animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(AK74MagazineItem animatable) {
        return ANIMATION;
    }
}
