/*
 * Picks GeckoLib geometry and texture for a flying 82mm shell from the id of the ammo definition
 * it carries. Two ids are matched exactly, and every other id gets the O-832DU assets. All shell
 * types share one animation file whatever their ammo.
 */
package net.vallavia.mhwarfare.modules.mortars.client.model;

import net.vallavia.mhwarfare.modules.mortars.entity.MortarShell82mmO832duEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class MortarShell82mmO832duModel extends GeoModel<MortarShell82mmO832duEntity> {
    private static final ResourceLocation O_832DU_MODEL = resource("geo/mortar_shell_82mm_o832du.geo.json");
    private static final ResourceLocation O_832DU_TEXTURE = resource("textures/entity/mortar_shell_82mm_o832du.png");
    private static final ResourceLocation THREE_O_12D_MODEL = resource("geo/mortar_shell_82mm_3_o_12d.geo.json");
    private static final ResourceLocation THREE_O_12D_TEXTURE = resource("textures/entity/mortar_shell_82mm_3_o_12d.png");
    private static final ResourceLocation THREE_O_12_RADIO_MODEL = resource("geo/mortar_shell_82mm_3_o_12_radio.geo.json");
    private static final ResourceLocation THREE_O_12_RADIO_TEXTURE = resource("textures/entity/mortar_shell_82mm_3_o_12_radio.png");
    private static final ResourceLocation ANIMATION = resource("animations/mortar_shell_82mm_o832du.animation.json");

    @Override
    public ResourceLocation getModelResource(MortarShell82mmO832duEntity shell) {
        // Keep these id checks in step with getTextureResource. If they drift apart, a shell can
        // render one round's geometry with another round's texture.
        String ammoId = shell.getAmmoDefinition().id();
        if ("mhwarfare:3_o_12_radio".equals(ammoId)) {
            return THREE_O_12_RADIO_MODEL;
        }
        if ("mhwarfare:3_o_12d".equals(ammoId)) {
            return THREE_O_12D_MODEL;
        }
        // Unknown or newly added ammo ids fall through to O-832DU instead of failing, so a new
        // round uses that look until it gets its own branch here and in getTextureResource.
        return O_832DU_MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(MortarShell82mmO832duEntity shell) {
        String ammoId = shell.getAmmoDefinition().id();
        if ("mhwarfare:3_o_12_radio".equals(ammoId)) {
            return THREE_O_12_RADIO_TEXTURE;
        }
        if ("mhwarfare:3_o_12d".equals(ammoId)) {
            return THREE_O_12D_TEXTURE;
        }
        return O_832DU_TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(MortarShell82mmO832duEntity animatable) {
        return ANIMATION;
    }

    private static ResourceLocation resource(String path) {
        return new ResourceLocation("mhwarfare", path);
    }
}
