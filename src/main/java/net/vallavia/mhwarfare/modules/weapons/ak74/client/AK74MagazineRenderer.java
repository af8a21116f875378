/*
 * Builds the magazine item renderer on AK74MagazineModel and adds two layers in order: the first
 * hides rounds beyond the stored count, and the second draws the remaining round bones with the
 * ammo texture.
 */
package net.vallavia.mhwarfare.modules.weapons.ak74.client;

import net.vallavia.mhwarfare.modules.weapons.ak74.AK74MagazineItem;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class AK74MagazineRenderer extends GeoItemRenderer<AK74MagazineItem> {
    public AK74MagazineRenderer() {
        super(new AK74MagazineModel());
        addRenderLayer(new AK74MagazineStateLayer(this));
        addRenderLayer(new AK74MagazineRoundTextureLayer(this));
    }

    public ItemStack currentStack() {
        return getCurrentItemStack();
    }
}
