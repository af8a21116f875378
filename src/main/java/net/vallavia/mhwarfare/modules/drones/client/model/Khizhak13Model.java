/*
 * Reuses the WildHornetsModel behaviour for the Khizhak-13 variant, with its own geometry and
 * texture files; the animation file still comes from the parent class. After the parent's custom
 * animations run, it picks which fiber spool bone to show. The choice uses the kilometre count
 * that FiberSpoolData reads from the entity's frame stack.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberSpoolData;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;

public final class Khizhak13Model extends WildHornetsModel {

    private static final ResourceLocation MODEL = new ResourceLocation("mhwarfare", "geo/khizhak_13_reboff.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/entity/khizhak_13_reboff.png");

    @Override
    public ResourceLocation getModelResource(WildHornetsEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(WildHornetsEntity animatable) {
        return TEXTURE;
    }

    @Override
    public void setCustomAnimations(WildHornetsEntity animatable, long instanceId, AnimationState<WildHornetsEntity> animationState) {
        super.setCustomAnimations(animatable, instanceId, animationState);
        // Example: a stack that reports 10 leaves fiber_spool_10km visible and hides the 5, 15 and
        // 20 km bones. A value outside those four, such as 0, hides all of them.
        int km = FiberSpoolData.kilometers(animatable.getFrameStack());
        // Only the spool bone matching the loaded fiber length is shown
        for (int bundleKm : new int[] { 5, 10, 15, 20 }) {
            CoreGeoBone bone = getAnimationProcessor().getBone("fiber_spool_" + bundleKm + "km");
            if (bone != null) {
                // A detached ANTENNA part hides every spool bone, whatever the loaded length.
                bone.setHidden(km != bundleKm || DronePhysicalDamageSystem.isDetached(animatable, DronePhysicalPart.ANTENNA));
            }
        }
    }
}
