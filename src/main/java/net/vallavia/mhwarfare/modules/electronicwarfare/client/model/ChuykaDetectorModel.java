/*
 * Supplies GeckoLib with one fixed geometry, texture and animation file for the detector item;
 * ChuykaDetectorRenderer is built on this model.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.client.model;

import net.vallavia.mhwarfare.modules.electronicwarfare.item.ChuykaDetectorItem;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class ChuykaDetectorModel extends GeoModel<ChuykaDetectorItem> {
    private static final ResourceLocation MODEL = new ResourceLocation("mhwarfare", "geo/chuika_4_0.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/entity/chuika_4_0.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("mhwarfare", "animations/chuika_4_0.animation.json");

    /**
     * Every getter ignores its argument, so all detector stacks share the same three resources.
     */
    @Override
    public ResourceLocation getModelResource(ChuykaDetectorItem animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(ChuykaDetectorItem animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(ChuykaDetectorItem animatable) {
        return ANIMATION;
    }
}
