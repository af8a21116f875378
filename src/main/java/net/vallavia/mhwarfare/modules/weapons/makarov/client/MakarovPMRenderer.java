package net.vallavia.mhwarfare.modules.weapons.makarov.client;

import net.vallavia.mhwarfare.modules.weapons.client.InfantryWeaponGeoRenderer;
import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovPMItem;

public final class MakarovPMRenderer extends InfantryWeaponGeoRenderer<MakarovPMItem> {
  public MakarovPMRenderer() {
    super(new MakarovPMModel());
    // The hand layer handles arms and position probes, and the state layer handles magazine and
    // round visibility.
    addRenderLayer(new MakarovPMHandLayer(this));
    addRenderLayer(new MakarovPMStateLayer(this));
  }
}
