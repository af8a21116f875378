/*
 * Supplies GeckoLib with fixed geometry, texture and animation locations for RemoteControllerItem;
 * it adds no per-frame bone changes, so the item is drawn purely from those assets.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.item.RemoteControllerItem;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class RemoteControllerModel extends GeoModel<RemoteControllerItem> {
    private static final ResourceLocation MODEL =
            new ResourceLocation("mhwarfare", "geo/remote_controller.geo.json");
    /**
     * The texture lives under textures/item, unlike the drone models, which use textures/entity.
     */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("mhwarfare", "textures/item/remote_controller.png");
    private static final ResourceLocation ANIMATION =
            new ResourceLocation("mhwarfare", "animations/remote_controller.animation.json");

    @Override
    public ResourceLocation getModelResource(RemoteControllerItem animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(RemoteControllerItem animatable) { return TEXTURE; }

    @Override
    public ResourceLocation getAnimationResource(RemoteControllerItem animatable) { return ANIMATION; }

}
