/*
 * Adjusts the client's game renderer for drone views in three places: it raises the far clip
 * distance while long-range visuals exist, wraps each level render in the remote view render
 * scope, and draws the remote camera frame once the level is done. The HEAD and RETURN hooks on
 * renderLevel both ask ChuykaVideoFrame.shouldEnterRemoteRenderScope, so enter and exit stay
 * paired only while that answer is the same at both points. Sensor and signal post effects run
 * inside the same RETURN hook, after the scope is closed.
 */
package net.vallavia.mhwarfare.modules.drones.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.vallavia.mhwarfare.client.render.ExternalShaderCompatibility;
import net.vallavia.mhwarfare.modules.drones.client.camera.FpvSensorEffectManager;
import net.vallavia.mhwarfare.modules.drones.client.effects.RemoteExplosionVisualManager;
import net.vallavia.mhwarfare.modules.drones.client.fiber.ClientFiberCables;
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.client.visibility.LongRangeDroneVisibilityClient;
import net.vallavia.mhwarfare.modules.electronicwarfare.client.ChuykaVideoFrame;
import net.vallavia.mhwarfare.modules.electronicwarfare.client.FpvAnalogSignalEffectManager;
import net.vallavia.mhwarfare.modules.electronicwarfare.client.FpvDigitalSignalEffectManager;
import net.vallavia.mhwarfare.modules.weapons.client.ClientTracers;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Priority 1100 is above the Mixin default of 1000.
 */
@Mixin(value = GameRenderer.class, priority = 1100)
public abstract class GameRendererMixin {

    @Inject(method = "getDepthFar", at = @At("RETURN"), cancellable = true)
    // Raise the far plane to a floor while distant drone visuals are shown: 8192 for
    // long-range proxies or explosion effects, 3072 for fiber cables, 1536 for tracers.
    // The higher of vanilla's value and the floor is returned.
    private void mhdrones$distantDroneFarPlane(CallbackInfoReturnable<Float> cir) {
        // Branches are tried in order and only the first match applies; since the floors fall from
        // 8192 to 1536, that is the largest floor among the active sources. Explosion effects
        // count only while no remote render scope is open.
        if (LongRangeDroneVisibilityClient.hasNormalWorldProxies()
                || (!RemoteViewClientEngine.isRenderScopeActive() && RemoteExplosionVisualManager.hasNormalEffects())) {
            cir.setReturnValue(Math.max(cir.getReturnValue(), 8192.0F));
        } else if (ClientFiberCables.hasLongRangeVisuals()) {
            cir.setReturnValue(Math.max(cir.getReturnValue(), 3072.0F));
        } else if (ClientTracers.hasVisibleTracers()) {
            cir.setReturnValue(Math.max(cir.getReturnValue(), 1536.0F));
        }
    }

    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void mhdrones$enterRemoteRenderScope(float partialTick, long finishTimeNano, PoseStack poseStack, CallbackInfo ci) {
        // The scope is entered before vanilla renders anything, with the same partial tick the
        // frame uses.
        if (ChuykaVideoFrame.shouldEnterRemoteRenderScope()) {
            RemoteViewClientEngine.enterRenderScope(partialTick);
        }
    }

    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void mhdrones$leaveRemoteRenderScope(float partialTick, long finishTimeNano, PoseStack poseStack, CallbackInfo ci) {
        if (ChuykaVideoFrame.shouldEnterRemoteRenderScope()) {
            // The scope is closed first, so the post effects below draw with it no longer active.
            RemoteViewClientEngine.exitRenderScope();
            // While a shader pack is active during the remote pass, the full-screen
            // sensor/signal post effects are skipped and the skip is recorded.
            boolean shaderChuykaFallback = ChuykaVideoFrame.isRenderingRemotePass()
                    && ExternalShaderCompatibility.isShaderPackActive();
            if (shaderChuykaFallback) {
                ChuykaVideoFrame.noteShaderPostEffectsSkipped();
            } else {
                // Each effect draws once per frame, in the fixed order sensor, analog, digital.
                FpvSensorEffectManager.renderFrame(partialTick);
                FpvAnalogSignalEffectManager.renderFrame(partialTick);
                FpvDigitalSignalEffectManager.renderFrame(partialTick);
            }
        }
    }

    /**
     * Shift AFTER places this hook just past the renderLevel call inside render, so it runs after
     * the RETURN hook above has closed the scope and drawn the post effects; when render does not
     * reach that call, no frame is drawn here.
     */
    @Inject(method = "render", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/GameRenderer;renderLevel(FJLcom/mojang/blaze3d/vertex/PoseStack;)V",
            shift = At.Shift.AFTER))
    private void mhdrones$renderChuykaVideoFrame(float partialTick, long finishTimeNano, boolean renderLevel, CallbackInfo ci) {
        // Render the remote camera frame right after the level has been rendered.
        ChuykaVideoFrame.renderRemoteFrame((GameRenderer) (Object) this, partialTick, finishTimeNano);
    }
}
