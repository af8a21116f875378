/*
 * Hooks the level renderer for the remote view engine in three ways. Paired HEAD and RETURN
 * injections on the compile, cull-frustum, level, setup, sky and cloud passes take a start stamp
 * from RemoteViewClientEngine and hand it back when the pass returns. Variable and call redirects
 * in setupRender and allChanged let the engine swap the render origin and render distance. The
 * manual dirty budget exposed through RemoteViewCompileBudgetAccess feeds the chunk dispatcher's
 * current figures into RemoteViewRendererLivenessPolicy.
 */
package net.vallavia.mhwarfare.modules.drones.mixin;

import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewCompileBudgetAccess;
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewRendererLivenessPolicy;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.Options;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Remote view hooks in the level renderer: compile timing, the first frame's phase timings, the
 * render origin and distance of the remote renderer, and its manual dirty budget.
 * MHWarfareMixinPlugin drops this mixin when another chunk renderer is present.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin implements RemoteViewCompileBudgetAccess {
    /**
     * Shadowed chunk dispatcher read by mhdrones$manualDirtyBudget; it can be null, which that
     * method turns into a budget of zero.
     */
    @Shadow private ChunkRenderDispatcher f_109469_;

    /**
     * Start stamps are kept per renderer instance, one field per pass: setupRender, compileChunks,
     * renderSky and renderClouds run inside renderLevel, so a single shared stamp would be
     * overwritten before renderLevel returns.
     */
    @Unique private long mhdrones$compileStartedNanos;
    @Unique private long mhdrones$firstPrepareCullFrustumStartedNanos;
    @Unique private long mhdrones$firstLevelRenderStartedNanos;
    @Unique private long mhdrones$firstSetupRenderStartedNanos;
    @Unique private long mhdrones$firstCompileChunksStartedNanos;
    @Unique private long mhdrones$firstRenderSkyStartedNanos;
    @Unique private long mhdrones$firstRenderCloudsStartedNanos;

    /**
     * compileChunks carries two stamps, one for the ongoing compile sample and one for the
     * first-frame detail timing, and each is returned to its own recorder at RETURN.
     */
    @Inject(method = "compileChunks", at = @At("HEAD"))
    private void mhdrones$beginCompileSample(Camera camera, CallbackInfo ci) {
        mhdrones$compileStartedNanos = RemoteViewClientEngine.beginCompileSample((LevelRenderer) (Object) this);
        mhdrones$firstCompileChunksStartedNanos =
                RemoteViewClientEngine.beginFirstRenderDetailPhase((LevelRenderer) (Object) this);
    }

    @Inject(method = "compileChunks", at = @At("RETURN"))
    private void mhdrones$finishCompileSample(Camera camera, CallbackInfo ci) {
        RemoteViewClientEngine.finishCompileSample(mhdrones$compileStartedNanos);
        RemoteViewClientEngine.recordFirstCompileChunks(mhdrones$firstCompileChunksStartedNanos);
    }

    /**
     * Each detail stamp comes from beginFirstRenderDetailPhase, and the matching record call
     * receives it unchanged; the engine decides whether a given frame counts as the first.
     */
    @Inject(method = "prepareCullFrustum", at = @At("HEAD"))
    private void mhdrones$beginFirstPrepareCullFrustum(PoseStack poseStack, Vec3 cameraPosition, Matrix4f projection,
                                                      CallbackInfo ci) {
        mhdrones$firstPrepareCullFrustumStartedNanos =
                RemoteViewClientEngine.beginFirstRenderDetailPhase((LevelRenderer) (Object) this);
    }

    @Inject(method = "prepareCullFrustum", at = @At("RETURN"))
    private void mhdrones$recordFirstPrepareCullFrustum(PoseStack poseStack, Vec3 cameraPosition, Matrix4f projection,
                                                       CallbackInfo ci) {
        RemoteViewClientEngine.recordFirstPrepareCullFrustum(mhdrones$firstPrepareCullFrustumStartedNanos);
    }

    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void mhdrones$beginFirstLevelRender(PoseStack poseStack, float partialTick, long finishNanoTime,
                                               boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
                                               LightTexture lightTexture, Matrix4f projection, CallbackInfo ci) {
        mhdrones$firstLevelRenderStartedNanos =
                RemoteViewClientEngine.beginFirstRenderDetailPhase((LevelRenderer) (Object) this);
    }

    /**
     * A RETURN injection does not run when the method throws, so the stamp from HEAD is then left
     * unrecorded until the next call overwrites it.
     */
    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void mhdrones$recordFirstLevelRender(PoseStack poseStack, float partialTick, long finishNanoTime,
                                                boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
                                                LightTexture lightTexture, Matrix4f projection, CallbackInfo ci) {
        RemoteViewClientEngine.recordFirstLevelRendererRender(mhdrones$firstLevelRenderStartedNanos);
    }

    @Inject(method = "setupRender", at = @At("HEAD"))
    private void mhdrones$beginFirstSetupRender(Camera camera, Frustum frustum, boolean hasCapturedFrustum,
                                               boolean spectator, CallbackInfo ci) {
        mhdrones$firstSetupRenderStartedNanos =
                RemoteViewClientEngine.beginFirstRenderDetailPhase((LevelRenderer) (Object) this);
    }

    @Inject(method = "setupRender", at = @At("RETURN"))
    private void mhdrones$recordFirstSetupRender(Camera camera, Frustum frustum, boolean hasCapturedFrustum,
                                                boolean spectator, CallbackInfo ci) {
        RemoteViewClientEngine.recordFirstSetupRender(mhdrones$firstSetupRenderStartedNanos);
    }

    @Inject(method = "renderSky", at = @At("HEAD"))
    private void mhdrones$beginFirstRenderSky(PoseStack poseStack, Matrix4f projection, float partialTick,
                                             Camera camera, boolean foggy, Runnable skyFogSetup, CallbackInfo ci) {
        mhdrones$firstRenderSkyStartedNanos =
                RemoteViewClientEngine.beginFirstRenderDetailPhase((LevelRenderer) (Object) this);
    }

    @Inject(method = "renderSky", at = @At("RETURN"))
    private void mhdrones$recordFirstRenderSky(PoseStack poseStack, Matrix4f projection, float partialTick,
                                              Camera camera, boolean foggy, Runnable skyFogSetup, CallbackInfo ci) {
        RemoteViewClientEngine.recordFirstRenderSky(mhdrones$firstRenderSkyStartedNanos);
    }

    @Inject(method = "renderClouds", at = @At("HEAD"))
    private void mhdrones$beginFirstRenderClouds(PoseStack poseStack, Matrix4f projection, float partialTick,
                                                double cameraX, double cameraY, double cameraZ, CallbackInfo ci) {
        mhdrones$firstRenderCloudsStartedNanos =
                RemoteViewClientEngine.beginFirstRenderDetailPhase((LevelRenderer) (Object) this);
    }

    @Inject(method = "renderClouds", at = @At("RETURN"))
    private void mhdrones$recordFirstRenderClouds(PoseStack poseStack, Matrix4f projection, float partialTick,
                                                 double cameraX, double cameraY, double cameraZ, CallbackInfo ci) {
        RemoteViewClientEngine.recordFirstRenderClouds(mhdrones$firstRenderCloudsStartedNanos);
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

    /**
     * Both allChanged and setupRender read the distance through this redirect, so a full rebuild
     * and each frame's setup use the same resolved value; the vanilla figure from m_193772_() is
     * what the engine falls back on or replaces.
     */
    @Redirect(method = {"allChanged", "setupRender"}, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/Options;getEffectiveRenderDistance()I"))
    private int mhdrones$remoteRenderDistance(Options options) {
        return RemoteViewClientEngine.resolveRenderDistance((LevelRenderer) (Object) this, options.m_193772_());
    }

    /**
     * With no dispatcher yet the budget is 0; otherwise the flight speed, the latency backoff flag
     * and three dispatcher figures go to RemoteViewRendererLivenessPolicy, which computes the
     * result.
     */
    @Override
    public int mhdrones$manualDirtyBudget(double flightSpeedBlocksPerTick, boolean latencyBackoff) {
        ChunkRenderDispatcher dispatcher = f_109469_;
        return dispatcher == null ? 0 : RemoteViewRendererLivenessPolicy.manualDirtyBudget(flightSpeedBlocksPerTick,
                dispatcher.m_234446_(), dispatcher.m_234447_(), dispatcher.m_234448_(), latencyBackoff);
    }
}
