/*
 * Renders the 5.45 cartridge item with Ammo545Model and a layer that tints the tip of tracer
 * rounds.
 */
package net.vallavia.mhwarfare.modules.weapons.ak74.client;

import net.vallavia.mhwarfare.modules.weapons.ak74.Ammo545Item;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class Ammo545Renderer extends GeoItemRenderer<Ammo545Item> {
    public Ammo545Renderer() {
        super(new Ammo545Model());
        addRenderLayer(new Ammo545TracerTipLayer(this));
    }
}
