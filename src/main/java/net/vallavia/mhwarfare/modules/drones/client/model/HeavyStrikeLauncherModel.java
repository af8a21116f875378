/*
 * Supplies fixed GeckoLib assets for the heavy strike launcher block entity: one geometry file, a
 * texture from the block texture folder rather than the entity one, and one animation file. It
 * overrides only the resource getters and the render type and adds no per-frame bone logic, so
 * every instance uses the same assets.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.blockentity.HeavyStrikeLauncherBlockEntity;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class HeavyStrikeLauncherModel extends GeoModel<HeavyStrikeLauncherBlockEntity> {
    private static final ResourceLocation MODEL = new ResourceLocation("mhwarfare", "geo/heavy_strike_launcher.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/block/heavy_strike_launcher.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("mhwarfare", "animations/heavy_strike_launcher.animation.json");

    @Override public ResourceLocation getModelResource(HeavyStrikeLauncherBlockEntity animatable) { return MODEL; }
    @Override public ResourceLocation getTextureResource(HeavyStrikeLauncherBlockEntity animatable) { return TEXTURE; }
    @Override public ResourceLocation getAnimationResource(HeavyStrikeLauncherBlockEntity animatable) { return ANIMATION; }
    /**
     * Uses the render type RenderType.m_110458_ builds for the texture in place of GeckoLib's
     * default, the same choice the booster and Geran3 models make.
     */
    @Override public RenderType getRenderType(HeavyStrikeLauncherBlockEntity animatable, ResourceLocation texture) { return RenderType.m_110458_(texture); }
}
