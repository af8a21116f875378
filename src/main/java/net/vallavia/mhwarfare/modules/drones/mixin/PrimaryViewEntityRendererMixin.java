/*
 * Widens vanilla's per-entity render check in two stages, only after vanilla has said no: first a
 * primary view check, then a stable snapshot check that also takes the entity's squared distance
 * from the camera.
 */
package net.vallavia.mhwarfare.modules.drones.mixin;

import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Forces entities to render when the frustum would cull them but the remote view engine
 * asks for them to stay visible.
 */
@Mixin(EntityRenderer.class)
public abstract class PrimaryViewEntityRendererMixin {
    @Inject(method = "shouldRender", at = @At("RETURN"), cancellable = true)
    private void mhdrones$keepPrimaryViewAirframeVisible(Entity entity, Frustum frustum, double camX, double camY, double camZ, CallbackInfoReturnable<Boolean> cir) {
        // A vanilla true is never overridden, so this hook can only add entities to the frame, not
        // hide them.
        if (cir.getReturnValue()) {
            return;
        }
        if (RemoteViewClientEngine.shouldForcePrimaryViewFrustumRender(entity)) {
            cir.setReturnValue(true);
            return;
        }
        // The squared distance avoids a square root; offsets of 3, 4 and 0 give 25, standing for a
        // distance of 5.
        double dx = entity.m_20185_() - camX;
        double dy = entity.m_20186_() - camY;
        double dz = entity.m_20189_() - camZ;
        double distSqr = dx * dx + dy * dy + dz * dz;
        if (RemoteViewClientEngine.shouldForceStableSnapshotFrustumRender(entity, distSqr)) {
            cir.setReturnValue(true);
        }
    }
}
