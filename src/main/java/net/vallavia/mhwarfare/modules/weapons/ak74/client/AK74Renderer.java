/*
 * Builds the AK-74 renderer on AK74Model with three layers in order: hand and muzzle extras,
 * state-based visibility of the magazine and rounds, and ammo texturing of the visible round
 * bones.
 */
package net.vallavia.mhwarfare.modules.weapons.ak74.client;

import net.vallavia.mhwarfare.modules.weapons.ak74.AK74Item;
import net.vallavia.mhwarfare.modules.weapons.client.InfantryWeaponGeoRenderer;

public final class AK74Renderer extends InfantryWeaponGeoRenderer<AK74Item> {
    public AK74Renderer() {
        super(new AK74Model());
        addRenderLayer(new AK74HandLayer(this));
        addRenderLayer(new AK74StateLayer(this));
        addRenderLayer(new AK74RoundTextureLayer(this));
    }
}
