/*
 * Supplies GeckoLib with fixed geometry, texture and animation files for the Makarov magazine
 * item. Each getter ignores the animatable passed in, so every magazine shares these resources.
 */
package net.vallavia.mhwarfare.modules.weapons.makarov.client;

import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovMagazineItem;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class MakarovMagazineModel extends GeoModel<MakarovMagazineItem> {
  /**
   * Bone names in this geometry file, such as 1_ammo to 8_ammo and the Bullet bones, are what the
   * magazine layers look up.
   */
  private static final ResourceLocation MODEL = new ResourceLocation("mhwarfare", "geo/makarov_pm_magazine.geo.json");
  private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/item/makarov_pm_magazine.png");
  private static final ResourceLocation ANIMATION = new ResourceLocation("mhwarfare", "animations/makarov_pm_magazine.animation.json");

  @Override
  public ResourceLocation getModelResource(MakarovMagazineItem animatable) {
    return MODEL;
  }

  @Override
  public ResourceLocation getTextureResource(MakarovMagazineItem animatable) {
    return TEXTURE;
  }

  @Override
  public ResourceLocation getAnimationResource(MakarovMagazineItem animatable) {
    return ANIMATION;
  }
}
