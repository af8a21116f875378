/*
 * Gives GeckoLib fixed geometry, texture and animation files for the Makarov PM item. Every getter
 * ignores the animatable, so all pistols share these resources.
 */
package net.vallavia.mhwarfare.modules.weapons.makarov.client;

import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovPMItem;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class MakarovPMModel extends GeoModel<MakarovPMItem> {
  /**
   * The layers look up bone names in this geometry file, such as muzzle, casing_eject, the hand
   * anchors, magazine_mesh, 9x18, Bullet and Bullet_case.
   */
  private static final ResourceLocation MODEL = new ResourceLocation("mhwarfare", "geo/makarov_pm.geo.json");
  private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/item/makarov_pm.png");
  private static final ResourceLocation ANIMATION = new ResourceLocation("mhwarfare", "animations/makarov_pm.animation.json");

  @Override
  public ResourceLocation getModelResource(MakarovPMItem animatable) {
    return MODEL;
  }

  @Override
  public ResourceLocation getTextureResource(MakarovPMItem animatable) {
    return TEXTURE;
  }

  @Override
  public ResourceLocation getAnimationResource(MakarovPMItem animatable) {
    return ANIMATION;
  }
}
