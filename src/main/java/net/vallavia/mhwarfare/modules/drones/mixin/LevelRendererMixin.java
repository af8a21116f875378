package net.vallavia.mhwarfare.modules.drones.mixin;

import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewCompileBudgetAccess;
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewRendererLivenessPolicy;
import net.minecraft.client.Camera;
import net.minecraft.client.Options;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Remote view hooks in the level renderer: compile timing, the render origin and distance of the
 * remote renderer, and its manual dirty budget. MHWarfareMixinPlugin drops this mixin when another
 * chunk renderer is present.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin implements RemoteViewCompileBudgetAccess {
    @Shadow private ChunkRenderDispatcher f_109469_;

    @Unique private long mhdrones$compileStartedNanos;

    @Inject(method = "compileChunks", at = @At("HEAD"))
    private void mhdrones$beginCompileSample(Camera camera, CallbackInfo ci) {
        mhdrones$compileStartedNanos = RemoteViewClientEngine.beginCompileSample((LevelRenderer) (Object) this);
    }

    @Inject(method = "compileChunks", at = @At("RETURN"))
    private void mhdrones$finishCompileSample(Camera camera, CallbackInfo ci) {
        RemoteViewClientEngine.finishCompileSample(mhdrones$compileStartedNanos);
    }

    /**
     * setupRender places the section grid around the player's x, y and z (its first three double
     * locals); inside the remote scope the camera's position is used instead.
     */
    @ModifyVariable(method = "setupRender", at = @At("STORE"), ordinal = 0)
    private double mhdrones$renderOriginX(double x) {
        return RemoteViewClientEngine.resolveRenderOriginX(x);
    }

    @ModifyVariable(method = "setupRender", at = @At("STORE"), ordinal = 1)
    private double mhdrones$renderOriginY(double y) {
        return RemoteViewClientEngine.resolveRenderOriginY(y);
    }

    @ModifyVariable(method = "setupRender", at = @At("STORE"), ordinal = 2)
    private double mhdrones$renderOriginZ(double z) {
        return RemoteViewClientEngine.resolveRenderOriginZ(z);
    }

    @Redirect(method = {"allChanged", "setupRender"}, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/Options;getEffectiveRenderDistance()I"))
    private int mhdrones$remoteRenderDistance(Options options) {
        return RemoteViewClientEngine.resolveRenderDistance((LevelRenderer) (Object) this, options.m_193772_());
    }

    @Override
    public int mhdrones$manualDirtyBudget(double flightSpeedBlocksPerTick, boolean latencyBackoff) {
        ChunkRenderDispatcher dispatcher = f_109469_;
        return dispatcher == null ? 0 : RemoteViewRendererLivenessPolicy.manualDirtyBudget(flightSpeedBlocksPerTick,
                dispatcher.m_234446_(), dispatcher.m_234447_(), dispatcher.m_234448_(), latencyBackoff);
    }
}
