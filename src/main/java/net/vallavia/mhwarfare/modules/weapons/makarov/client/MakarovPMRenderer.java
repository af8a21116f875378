package net.vallavia.mhwarfare.modules.weapons.makarov.client;

import net.vallavia.mhwarfare.modules.weapons.client.InfantryWeaponGeoRenderer;
import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovPMItem;

public final class MakarovPMRenderer extends InfantryWeaponGeoRenderer<MakarovPMItem> {
  public MakarovPMRenderer() {
    super(new MakarovPMModel());
    // The hand layer handles arms and position probes, the state layer handles magazine and round
    // visibility, and the round texture layer draws the rounds with the 9x18 ammo texture.
    addRenderLayer(new MakarovPMHandLayer(this));
    addRenderLayer(new MakarovPMStateLayer(this));
    addRenderLayer(new MakarovPMRoundTextureLayer(this));
  }
}
