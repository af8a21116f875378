/*
 * Tells GeckoLib where to find the model, texture and animation files for the loose 5.45 cartridge
 * item. Every getter returns the same constant whatever the animatable, and tracer marking is left
 * to Ammo545TracerTipLayer.
 */
package net.vallavia.mhwarfare.modules.weapons.ak74.client;

import net.vallavia.mhwarfare.modules.weapons.ak74.Ammo545Item;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class Ammo545Model extends GeoModel<Ammo545Item> {
    private static final ResourceLocation MODEL = new ResourceLocation("mhwarfare", "geo/ammo_5_45.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/item/ammo_5_45.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("mhwarfare", "animations/ammo_5_45.animation.json");

    @Override public ResourceLocation getModelResource(Ammo545Item animatable) { return MODEL; }
    @Override public ResourceLocation getTextureResource(Ammo545Item animatable) { return TEXTURE; }
    @Override public ResourceLocation getAnimationResource(Ammo545Item animatable) { return ANIMATION; }
}
