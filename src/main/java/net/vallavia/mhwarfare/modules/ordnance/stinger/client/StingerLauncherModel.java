/*
 * Supplies GeckoLib with fixed geometry, texture and animation resources for the Stinger launcher
 * item. Each launcher instance gets the same three locations. The render type is built from
 * whatever texture GeckoLib passes in, not from the TEXTURE constant.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.client;

import net.vallavia.mhwarfare.modules.ordnance.stinger.StingerLauncherItem;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class StingerLauncherModel extends GeoModel<StingerLauncherItem> {
    /**
     * The three locations are created once and shared by every call and launcher instance.
     */
    private static final ResourceLocation MODEL =
            new ResourceLocation("mhwarfare", "geo/stinger_launcher.geo.json");
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("mhwarfare", "textures/item/stinger_launcher.png");
    private static final ResourceLocation ANIMATION =
            new ResourceLocation("mhwarfare", "animations/stinger_launcher.animation.json");

    @Override
    public ResourceLocation getModelResource(StingerLauncherItem animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(StingerLauncherItem animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(StingerLauncherItem animatable) {
        return ANIMATION;
    }

    @Override
    public RenderType getRenderType(StingerLauncherItem animatable, ResourceLocation texture) {
        // Uses the texture argument, so a caller passing a different texture gets a render type
        // for that one.
        return RenderType.m_110473_(texture);
    }
}
