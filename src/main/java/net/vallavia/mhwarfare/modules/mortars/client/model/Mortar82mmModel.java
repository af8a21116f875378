/*
 * Supplies GeckoLib with model, texture and animation locations for the 82mm mortar, picking one
 * of two geometry and texture pairs from the entity's platform definition. On each frame it turns
 * the tube and bipod bones to match the mortar's elevation. Both variants share one animation
 * file, so the bone names looked up in setCustomAnimations must exist in both geometries for the
 * elevation to show.
 */
package net.vallavia.mhwarfare.modules.mortars.client.model;

import net.vallavia.mhwarfare.modules.mortars.ballistics.MortarModelKinematics;
import net.vallavia.mhwarfare.modules.mortars.entity.Mortar82mmEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class Mortar82mmModel extends GeoModel<Mortar82mmEntity> {
    private static final ResourceLocation PODNOS_MODEL = resource("geo/mortar_2b14_podnos.geo.json");
    private static final ResourceLocation PODNOS_TEXTURE = resource("textures/entity/mortar_2b14_podnos.png");
    private static final ResourceLocation KBA_48M_MODEL = resource("geo/mortar_kba_48m.geo.json");
    private static final ResourceLocation KBA_48M_TEXTURE = resource("textures/entity/mortar_kba_48m.png");
    private static final ResourceLocation ANIMATION = resource("animations/mortar_82mm.animation.json");

    @Override
    public ResourceLocation getModelResource(Mortar82mmEntity animatable) {
        // Any platform id other than the exact string "mhwarfare:kba_48m", and also a null entity,
        // falls back to the podnos assets.
        return isKba48m(animatable) ? KBA_48M_MODEL : PODNOS_MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(Mortar82mmEntity animatable) {
        return isKba48m(animatable) ? KBA_48M_TEXTURE : PODNOS_TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(Mortar82mmEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(Mortar82mmEntity mortar, long instanceId, AnimationState<Mortar82mmEntity> state) {
        super.setCustomAnimations(mortar, instanceId, state);
        float pivotRotation = MortarModelKinematics.tubePivotRotationRadians(mortar.getElevationDegrees());
        // Bones are looked up by name on every frame. A geometry without "tube_pivot" or "bipod"
        // keeps that bone unrotated instead of throwing.
        CoreGeoBone tubePivot = getAnimationProcessor().getBone("tube_pivot");
        if (tubePivot != null) {
            tubePivot.setRotX(pivotRotation);
        }
        CoreGeoBone bipod = getAnimationProcessor().getBone("bipod");
        if (bipod != null) {
            // The bipod gets its own angle derived from the same elevation rather than reusing
            // pivotRotation. This lets the two bones follow different curves as the tube is
            // raised.
            bipod.setRotX(MortarModelKinematics.bipodLocalRotationRadians(mortar.getElevationDegrees()));
        }
    }

    private static boolean isKba48m(Mortar82mmEntity mortar) {
        // The null check lets the model and texture getters accept a null entity; in that case
        // they return the podnos assets.
        return mortar != null && "mhwarfare:kba_48m".equals(mortar.getPlatformDefinition().id());
    }

    private static ResourceLocation resource(String path) {
        return new ResourceLocation("mhwarfare", path);
    }
}
