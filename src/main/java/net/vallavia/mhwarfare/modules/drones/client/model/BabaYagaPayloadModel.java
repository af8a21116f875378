/*
 * Chooses GeckoLib geometry and texture for a Baba Yaga payload entity by whether it is a TM-62B.
 * Each variant has its own model and texture pair, and both share one animation file.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaPayloadEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class BabaYagaPayloadModel extends GeoModel<BabaYagaPayloadEntity> {
    private static final ResourceLocation STANDARD_MODEL =
            new ResourceLocation("mhwarfare", "geo/payload_baba_yaga.geo.json");
    private static final ResourceLocation STANDARD_TEXTURE =
            new ResourceLocation("mhwarfare", "textures/entity/payload_baba_yaga.png");
    private static final ResourceLocation TM_62B_MODEL =
            new ResourceLocation("mhwarfare", "geo/baba_yaga_tm_62b.geo.json");
    private static final ResourceLocation TM_62B_TEXTURE =
            new ResourceLocation("mhwarfare", "textures/entity/baba_yaga_tm_62b.png");
    private static final ResourceLocation ANIMATION =
            new ResourceLocation("mhwarfare", "animations/payload.animation.json");

    @Override
    public ResourceLocation getModelResource(BabaYagaPayloadEntity animatable) {
        // Model and texture both test isTm62b(), so they stay matched: a TM-62B payload gets the
        // baba_yaga_tm_62b pair, and any other payload gets the payload_baba_yaga pair.
        return animatable.isTm62b() ? TM_62B_MODEL : STANDARD_MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(BabaYagaPayloadEntity animatable) {
        return animatable.isTm62b() ? TM_62B_TEXTURE : STANDARD_TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(BabaYagaPayloadEntity animatable) {
        return ANIMATION;
    }
}
