/*
 * Captures a second view of the world, seen from a remote camera entity, into an offscreen
 * framebuffer. It exposes that image both as a quad drawn into a GUI and as a registered texture
 * location for models. Each frame, renderRemoteFrame checks that an intercept is active and the
 * remote view is ready, and throttles how often it captures. It then swaps the game renderer's
 * camera and main render target to the offscreen frame, runs a full world render, and restores the
 * local camera and target. The renderingRemotePass flag marks that nested pass, and frameReady
 * tells draw whether the last capture finished. release frees the framebuffer, logs the
 * accumulated timing counters and zeroes them.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;

import net.vallavia.mhwarfare.client.render.ClientRenderStateScope;
import net.vallavia.mhwarfare.client.render.ExternalShaderCompatibility;
import net.vallavia.mhwarfare.client.render.ShaderRenderCompatibilityPolicy;
import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.mixin.GameRendererAccessor;
import net.vallavia.mhwarfare.modules.drones.mixin.MinecraftAccessor;
import net.vallavia.mhwarfare.modules.electronicwarfare.client.screen.ChuykaDetectorScreen;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.slf4j.Logger;

public final class ChuykaVideoFrame {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final ResourceLocation MODEL_VIDEO_TEXTURE = new ResourceLocation("mhwarfare", "dynamic/chuyka_video");
    /**
     * One camera instance is reused for every remote pass and is re-positioned from the remote
     * entity before each render.
     */
    private static final Camera REMOTE_CAMERA = new Camera();
    private static final AbstractTexture MODEL_VIDEO_TEXTURE_PROXY = new FrameTextureProxy();
    /**
     * 50,000,000 ns is 50 ms, so held video without shaders is captured at most about 20 times per
     * second.
     */
    private static final long PLAIN_HELD_CAPTURE_INTERVAL_NANOS = 50_000_000L;

    /**
     * Created lazily by ensureSize and freed only by release; null means no capture exists.
     */
    private static TextureTarget frame;
    /**
     * True only while renderRemoteFrame runs the nested world render; both finally blocks clear
     * it, so an exception cannot leave it set.
     */
    private static boolean renderingRemotePass;
    /**
     * Set false before each pass and true only after the world render returns, so a failed pass is
     * never drawn; throttled skips leave it untouched, so draw keeps showing the previous capture.
     */
    private static boolean frameReady;
    private static boolean modelTextureRegistered;
    /**
     * This and the counters below only feed the summary that release logs, and resetDiagnostics
     * zeroes them.
     */
    private static long renderedFrames;
    private static long totalRemoteRenderNanos;
    private static long maxRemoteRenderNanos;
    private static long framebufferCreates;
    private static long framebufferResizes;
    private static long framebufferDestroys;
    private static long maxEnsureSizeNanos;
    /**
     * Unlike the pure counters, this field and the next are passed to
     * ShaderRenderCompatibilityPolicy.isCaptureDue to space out captures while a shader pack is
     * active.
     */
    private static long lastCompatibilityRenderNanos;
    private static long lastRemoteRenderDurationNanos;
    private static long shaderCompatibilityRenderedFrames;
    private static long shaderCompatibilitySkippedFrames;
    private static long shaderCompatibilityPostEffectSkips;
    private static long plainHeldRenderedFrames;
    private static long plainHeldSkippedFrames;
    /**
     * Zero means no plain capture has happened yet, which lets the first plain frame through the
     * throttle.
     */
    private static long lastPlainHeldRenderNanos;
    private static boolean shaderCompatibilityWasActive;
    private static boolean shaderCompatibilityLogged;

    private ChuykaVideoFrame() {
    }

    /**
     * Returns false in only one case: an intercept is active and no remote pass is currently
     * running.
     */
    public static boolean shouldEnterRemoteRenderScope() {
        return !ClientDroneFpvManager.isChuykaInterceptActive() || renderingRemotePass;
    }

    public static boolean isRenderingRemotePass() {
        return renderingRemotePass;
    }

    public static void renderRemoteFrame(GameRenderer gameRenderer, float partialTick, long finishTimeNano) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The renderingRemotePass check stops a nested call from starting a second pass while one
        // is already running.
        if (renderingRemotePass
                || gameRenderer == null
                || !ClientDroneFpvManager.isChuykaInterceptActive()
                || !ClientDroneFpvManager.isRemoteViewReady()) {
            frameReady = false;
            return;
        }
        RenderSystem.assertOnRenderThread();
        RenderTarget main = minecraft.m_91385_();
        // A zero width here would also make the aspect division used for the frame height divide
        // by zero.
        if (main == null || main.f_83915_ <= 0 || main.f_83916_ <= 0) {
            frameReady = false;
            return;
        }
        boolean externalShaders = ExternalShaderCompatibility.isShaderPackActive();
        boolean fullMenuVideo = minecraft.f_91080_ instanceof ChuykaDetectorScreen screen && screen.isInterceptMode();
        // Plain held video means there is no shader pack and the detector screen is not open in
        // intercept mode; only that case uses the fixed interval below.
        boolean plainHeldVideo = !externalShaders && !fullMenuVideo;
        long nowNanos = System.nanoTime();
        // Held video without shaders is throttled to a fixed capture interval.
        if (plainHeldVideo
                && lastPlainHeldRenderNanos > 0L
                && nowNanos - lastPlainHeldRenderNanos < PLAIN_HELD_CAPTURE_INTERVAL_NANOS) {
            plainHeldSkippedFrames++;
            return;
        }
        // Under a shader pack, the policy decides from the last capture time and how long that
        // capture took; a skipped frame is counted and keeps the old image.
        if (externalShaders && !ShaderRenderCompatibilityPolicy.isCaptureDue(
                nowNanos,
                lastCompatibilityRenderNanos,
                lastRemoteRenderDurationNanos)) {
            shaderCompatibilitySkippedFrames++;
            return;
        }

        // The outer try keeps renderer state inside ClientRenderStateScope on every exit,
        // including the early returns below.
        try (ClientRenderStateScope renderState = new ClientRenderStateScope()) {
        // Without shaders, width is capped at 480 and height follows main's aspect: a 1920x1080
        // target gives 480 and round(480*1080/1920)=270. With a shader pack, main's full size is
        // used, and max(1, ...) keeps a very wide target from producing zero height.
        int frameWidth = externalShaders ? main.f_83915_ : Math.min(480, main.f_83915_);
        int frameHeight = externalShaders
                ? main.f_83916_
                : Math.max(1, Math.round((float) (frameWidth * main.f_83916_) / main.f_83915_));
        if (externalShaders && !shaderCompatibilityLogged) {
            LOGGER.info(
                    "Chuyka shader compatibility capture enabled: size={}x{}, maxFps={} (adaptive backoff active)",
                    frameWidth,
                    frameHeight,
                    12);
            shaderCompatibilityLogged = true;
        }
        // Stays true for the session, so the summary reports whether shader mode ever ran.
        shaderCompatibilityWasActive |= externalShaders;
        long ensureStarted = System.nanoTime();
        ensureSize(frameWidth, frameHeight);
        maxEnsureSizeNanos = Math.max(maxEnsureSizeNanos, System.nanoTime() - ensureStarted);
        if (frame == null) {
            frameReady = false;
            return;
        }
        // The remote renderer is resized to the offscreen frame's dimensions before anything
        // renders into it.
        RemoteViewClientEngine.resizeRemoteRendererForOffscreenTarget(frame.f_83915_, frame.f_83916_);

        MinecraftAccessor accessor = (MinecraftAccessor) minecraft;
        GameRendererAccessor cameraAccessor = (GameRendererAccessor) gameRenderer;
        // Saved before the swap so the finally block can put it back.
        Camera localCamera = cameraAccessor.mhdrones$getMainCamera();
        ClientLevel remoteLevel = RemoteViewClientEngine.getRemoteLevel();
        Entity remoteCameraEntity = RemoteViewClientEngine.getRemoteCameraEntity();
        if (remoteLevel == null || remoteCameraEntity == null) {
            frameReady = false;
            return;
        }

        // Cleared before rendering so that an exception leaves no stale frame marked ready.
        frameReady = false;
        renderingRemotePass = true;
        try {
            REMOTE_CAMERA.m_90575_(remoteLevel, remoteCameraEntity, false, false, partialTick);
            cameraAccessor.mhdrones$setMainCamera(REMOTE_CAMERA);
            accessor.mhdrones$setMainRenderTarget(frame);
            // The frame is cleared to opaque black before the world render draws into it.
            frame.m_83931_(0.0F, 0.0F, 0.0F, 1.0F);
            frame.m_83954_(Minecraft.f_91002_);
            frame.m_83947_(true);
            long renderStarted = System.nanoTime();
            try {
                gameRenderer.m_109089_(partialTick, finishTimeNano, new PoseStack());
            } finally {
                long renderNanos = System.nanoTime() - renderStarted;
                renderedFrames++;
                totalRemoteRenderNanos += renderNanos;
                maxRemoteRenderNanos = Math.max(maxRemoteRenderNanos, renderNanos);
                lastRemoteRenderDurationNanos = renderNanos;
                if (plainHeldVideo) {
                    plainHeldRenderedFrames++;
                    lastPlainHeldRenderNanos = System.nanoTime();
                }
                if (externalShaders) {
                    shaderCompatibilityRenderedFrames++;
                    lastCompatibilityRenderNanos = System.nanoTime();
                }
            }
            frameReady = true;
        } catch (RuntimeException exception) {
            LOGGER.error("Failed to render Chuyka Remote View panel frame", exception);
        } finally {
            // Restoration reverses the setup in order: leave the remote scope, reinstate the local
            // camera, point the main target back at main, then bind it and reset the viewport so
            // later rendering this frame goes to the screen again.
            RemoteViewClientEngine.exitRenderScope();
            cameraAccessor.mhdrones$setMainCamera(localCamera);
            minecraft.m_91106_().m_120361_(localCamera);
            accessor.mhdrones$setMainRenderTarget(main);
            main.m_83947_(true);
            RenderSystem.viewport(0, 0, main.f_83917_, main.f_83918_);
            renderingRemotePass = false;
        }
        } finally {
            // Cleared here as well because the early returns after entering the scope skip the
            // inner finally.
            renderingRemotePass = false;
        }
    }

    /**
     * Requires both a finished capture and a live framebuffer, since release sets frame to null.
     */
    public static boolean isFrameReady() {
        return frameReady && frame != null;
    }

    /**
     * Registers the proxy texture once, on first call, and must run on the render thread. The
     * proxy reads frame's texture id on each call, so the same location keeps working after the
     * framebuffer is resized, recreated or released.
     */
    public static ResourceLocation getModelVideoTexture() {
        RenderSystem.assertOnRenderThread();
        if (!modelTextureRegistered) {
            Minecraft.m_91087_().m_91097_().m_118495_(MODEL_VIDEO_TEXTURE, MODEL_VIDEO_TEXTURE_PROXY);
            modelTextureRegistered = true;
        }
        return MODEL_VIDEO_TEXTURE;
    }

    /**
     * Falls back to 1.0 when there is no frame or its height is zero.
     */
    public static float getFrameAspectRatio() {
        return frame != null && frame.f_83916_ > 0 ? (float) frame.f_83915_ / frame.f_83916_ : 1.0F;
    }

    /**
     * Returns false without drawing when no capture is ready or the box is empty, so the caller
     * can draw something else instead.
     */
    public static boolean draw(GuiGraphics graphics, int x, int y, int width, int height) {
        if (!frameReady || frame == null || width <= 0 || height <= 0) {
            return false;
        }
        // The whole box is filled first, so the bars left by aspect fitting are covered.
        graphics.m_280509_(x, y, x + width, y + height, 0xFF030405);
        float sourceAspect = (float) frame.f_83915_ / frame.f_83916_;
        float apertureAspect = (float) width / height;
        int drawWidth = width;
        int drawHeight = height;
        // Fits the frame inside the box while keeping its aspect. A 480x240 frame in a 200x200 box
        // has aspect 2.0, above 1.0, so drawHeight becomes 100 and the quad is centered at drawY =
        // y + 50.
        if (sourceAspect > apertureAspect) {
            drawHeight = Math.max(1, Math.round(width / sourceAspect));
        } else {
            drawWidth = Math.max(1, Math.round(height * sourceAspect));
        }
        int drawX = x + (width - drawWidth) / 2;
        int drawY = y + (height - drawHeight) / 2;
        // The current shader and color are saved and restored in finally, so GUI drawing after
        // this call is unaffected.
        ShaderInstance previousShader = RenderSystem.getShader();
        float[] previousColor = RenderSystem.getShaderColor().clone();
        try {
            RenderSystem.setShader(GameRenderer::m_172817_);
            RenderSystem.setShaderTexture(0, frame.m_83975_());
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            // Framebuffer texture is stored bottom-up, so V is flipped.
            buffer.m_252986_(matrix, drawX, drawY + drawHeight, 0.0F).m_7421_(0.0F, 0.0F).m_5752_();
            buffer.m_252986_(matrix, drawX + drawWidth, drawY + drawHeight, 0.0F).m_7421_(1.0F, 0.0F).m_5752_();
            buffer.m_252986_(matrix, drawX + drawWidth, drawY, 0.0F).m_7421_(1.0F, 1.0F).m_5752_();
            buffer.m_252986_(matrix, drawX, drawY, 0.0F).m_7421_(0.0F, 1.0F).m_5752_();
            BufferUploader.m_231202_(buffer.m_231175_());
        } finally {
            RenderSystem.setShaderColor(previousColor[0], previousColor[1], previousColor[2], previousColor[3]);
            RenderSystem.setShader(() -> previousShader);
        }
        return true;
    }

    /**
     * Only counted; the count appears in the summary that release logs.
     */
    public static void noteShaderPostEffectsSkipped() {
        shaderCompatibilityPostEffectSkips++;
    }

    /**
     * The framebuffer is destroyed first, so the summary counts this destroy. The summary is
     * logged only if something was rendered, created, resized or destroyed.
     */
    public static void release() {
        if (frame != null) {
            frame.m_83930_();
            frame = null;
            framebufferDestroys++;
        }
        if (renderedFrames > 0L
                || framebufferCreates > 0L
                || framebufferResizes > 0L
                || framebufferDestroys > 0L) {
            double averageRenderMs = renderedFrames <= 0L
                    ? 0.0
                    : totalRemoteRenderNanos / 1_000_000.0D / renderedFrames;
            LOGGER.info(
                    "Chuyka video frame summary: renderedFrames={}, avgRemoteRenderMs={}, maxRemoteRenderMs={}, framebufferCreates={}, framebufferResizes={}, framebufferDestroys={}, maxEnsureSizeMs={}, shaderCompatActive={}, shaderCompatRendered={}, shaderCompatSkipped={}, shaderCompatPostFxSkipped={}, plainHeldRendered={}, plainHeldSkipped={}",
                    renderedFrames,
                    averageRenderMs,
                    maxRemoteRenderNanos / 1_000_000.0D,
                    framebufferCreates,
                    framebufferResizes,
                    framebufferDestroys,
                    maxEnsureSizeNanos / 1_000_000.0D,
                    shaderCompatibilityWasActive,
                    shaderCompatibilityRenderedFrames,
                    shaderCompatibilitySkippedFrames,
                    shaderCompatibilityPostEffectSkips,
                    plainHeldRenderedFrames,
                    plainHeldSkippedFrames);
        }
        // Resetting also clears shaderCompatibilityLogged and the last capture times, so a later
        // session logs its shader message again and its first capture is not throttled.
        resetDiagnostics();
        frameReady = false;
        renderingRemotePass = false;
    }

    /**
     * Creates the frame on first use and otherwise resizes only when width or height differ;
     * m_83936_(9729) is reapplied after each create or resize, and an unchanged size does nothing.
     */
    private static void ensureSize(int width, int height) {
        if (frame == null) {
            frame = new TextureTarget(width, height, true, Minecraft.f_91002_);
            framebufferCreates++;
            frame.m_83936_(9729);
        } else if (frame.f_83915_ != width || frame.f_83916_ != height) {
            frame.m_83941_(width, height, Minecraft.f_91002_);
            framebufferResizes++;
            frame.m_83936_(9729);
        }
    }

    private static void resetDiagnostics() {
        renderedFrames = 0L;
        totalRemoteRenderNanos = 0L;
        maxRemoteRenderNanos = 0L;
        framebufferCreates = 0L;
        framebufferResizes = 0L;
        framebufferDestroys = 0L;
        maxEnsureSizeNanos = 0L;
        lastCompatibilityRenderNanos = 0L;
        lastRemoteRenderDurationNanos = 0L;
        shaderCompatibilityRenderedFrames = 0L;
        shaderCompatibilitySkippedFrames = 0L;
        shaderCompatibilityPostEffectSkips = 0L;
        plainHeldRenderedFrames = 0L;
        plainHeldSkippedFrames = 0L;
        lastPlainHeldRenderNanos = 0L;
        shaderCompatibilityWasActive = false;
        shaderCompatibilityLogged = false;
    }

    /**
     * Texture-manager entry that always reports the live framebuffer's id, or 0 when none exists.
     * Load and close do nothing, so the framebuffer's lifetime stays owned by release.
     */
    private static final class FrameTextureProxy extends AbstractTexture {
        @Override
        public int m_117963_() {
            return frame == null ? 0 : frame.m_83975_();
        }

        @Override
        public void m_6704_(ResourceManager resourceManager) throws IOException {
        }

        @Override
        public void close() {
        }
    }
}
