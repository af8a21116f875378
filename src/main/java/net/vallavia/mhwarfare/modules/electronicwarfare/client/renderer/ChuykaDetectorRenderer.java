/*
 * GeckoLib item renderer for the detector that stacks two screen layers on the detector model. It
 * also tells those layers whether the item is being drawn in the local player's hands. Both checks
 * read the inherited renderPerspective and the current item stack, so they are only meaningful
 * while a render call is in progress.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.client.renderer;

import net.vallavia.mhwarfare.modules.electronicwarfare.client.model.ChuykaDetectorModel;
import net.vallavia.mhwarfare.modules.electronicwarfare.item.ChuykaDetectorItem;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class ChuykaDetectorRenderer extends GeoItemRenderer<ChuykaDetectorItem> {
    public ChuykaDetectorRenderer() {
        super(new ChuykaDetectorModel());
        addRenderLayer(new ChuykaVideoScreenLayer(this));
        addRenderLayer(new ChuykaStatusScreenLayer(this));
    }

    public boolean isHeldPerspective() {
        return this.renderPerspective == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || this.renderPerspective == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || this.renderPerspective == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || this.renderPerspective == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    }

    /**
     * First-person hand contexts always count as local. In third person, the rendered stack must
     * be the very same object as the local player's main-hand or off-hand stack. Identity is
     * compared, not equality, so another player holding an identical detector does not count.
     */
    public boolean isLocalHeldPerspective() {
        if (!isHeldPerspective()) {
            return false;
        }
        if (this.renderPerspective == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || this.renderPerspective == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND) {
            return true;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // With no local player there is nothing to match against, so a third-person render is
        // treated as not local.
        if (minecraft.f_91074_ == null) {
            return false;
        }
        ItemStack rendered = getCurrentItemStack();
        return rendered == minecraft.f_91074_.m_21205_() || rendered == minecraft.f_91074_.m_21206_();
    }
}
