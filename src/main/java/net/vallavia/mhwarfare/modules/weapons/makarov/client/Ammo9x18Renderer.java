/*
 * Draws the 9x18 ammo item through GeckoLib's item renderer with Ammo9x18Model and no extra
 * layers.
 */
package net.vallavia.mhwarfare.modules.weapons.makarov.client;

import net.vallavia.mhwarfare.modules.weapons.makarov.Ammo9x18Item;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class Ammo9x18Renderer extends GeoItemRenderer<Ammo9x18Item> {
  public Ammo9x18Renderer() {
    super(new Ammo9x18Model());
  }
}
