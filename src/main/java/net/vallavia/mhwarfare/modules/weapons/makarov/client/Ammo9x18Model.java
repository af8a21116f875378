/*
 * Points GeckoLib at fixed geometry, texture and animation files for the 9x18 ammo item. Each
 * getter ignores its argument, so every instance uses the same three resources.
 */
package net.vallavia.mhwarfare.modules.weapons.makarov.client;

import net.vallavia.mhwarfare.modules.weapons.makarov.Ammo9x18Item;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class Ammo9x18Model extends GeoModel<Ammo9x18Item> {
  /**
   * Paths resolve in the mhwarfare namespace, so renaming an asset file means changing the
   * matching path here.
   */
  private static final ResourceLocation MODEL = new ResourceLocation("mhwarfare", "geo/ammo_9x18.geo.json");
  private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/item/ammo_9x18.png");
  private static final ResourceLocation ANIMATION = new ResourceLocation("mhwarfare", "animations/ammo_9x18.animation.json");

  @Override
  public ResourceLocation getModelResource(Ammo9x18Item animatable) {
    return MODEL;
  }

  @Override
  public ResourceLocation getTextureResource(Ammo9x18Item animatable) {
    return TEXTURE;
  }

  @Override
  public ResourceLocation getAnimationResource(Ammo9x18Item animatable) {
    return ANIMATION;
  }
}
