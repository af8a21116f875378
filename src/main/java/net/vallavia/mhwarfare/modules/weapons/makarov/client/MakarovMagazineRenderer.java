/*
 * Renders the magazine with MakarovMagazineModel. It adds one layer that hides round bones by fill
 * level and another that retextures the cartridge bones.
 */
package net.vallavia.mhwarfare.modules.weapons.makarov.client;

import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovMagazineItem;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class MakarovMagazineRenderer extends GeoItemRenderer<MakarovMagazineItem> {
  public MakarovMagazineRenderer() {
    super(new MakarovMagazineModel());
    addRenderLayer(new MakarovMagazineStateLayer(this));
    addRenderLayer(new MakarovMagazineRoundTextureLayer(this));
  }

  /**
   * Lets the layers read the stack GeckoLib is currently drawing, since they need its round count.
   */
  public ItemStack currentStack() {
    return getCurrentItemStack();
  }
}
