/*
 * Keeps one post-processing shader chain for the FPV sensor view in static client state. update
 * takes the wanted mode: a change closes the old chain and starts a seven-tick fade countdown.
 * renderFrame then builds the chain lazily for the current mode, resizes it when the main render
 * target's size changes, and runs it inside a ClientRenderStateScope. A failed build or render
 * sets a flag that stops retries until the mode changes or clear runs; DAY uses no chain.
 */
package net.vallavia.mhwarfare.modules.drones.client.camera;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.logging.LogUtils;

import java.io.IOException;

import net.vallavia.mhwarfare.client.render.ClientRenderStateScope;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public final class FpvSensorEffectManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation NIGHT_VISION_EFFECT =
            new ResourceLocation("mhwarfare", "shaders/post/fpv_night_vision.json");
    private static final ResourceLocation THERMAL_EFFECT =
            new ResourceLocation("mhwarfare", "shaders/post/fpv_thermal.json");
    private static final int MODE_TRANSITION_TICKS = 7;

    /**
     * Tracks the selected mode, which the fade refers to. loadedChainMode records which mode
     * activeChain was built for, so ensureChain can tell when to rebuild.
     */
    private static FpvSensorMode appliedMode = FpvSensorMode.DAY;
    private static FpvSensorMode loadedChainMode = FpvSensorMode.DAY;
    private static PostChain activeChain;
    /**
     * -1 means no size is recorded, so it never matches a real target.
     */
    private static int chainWidth = -1;
    private static int chainHeight = -1;
    /**
     * Set after a failed build or render so ensureChain stops retrying on every frame.
     */
    private static boolean chainLoadFailed;
    /**
     * Remaining fade ticks, read by getTransitionStrength.
     */
    private static int transitionTicks;

    private FpvSensorEffectManager() {
    }

    /**
     * Starts a session in DAY with no fade and no chain.
     */
    public static void beginSession() {
        clear();
        appliedMode = FpvSensorMode.DAY;
        transitionTicks = 0;
    }

    public static void update(FpvSensorMode mode) {
        Minecraft minecraft = Minecraft.m_91087_();
        // A null mode counts as DAY, and with no player or level everything is cleared.
        FpvSensorMode desiredMode = mode == null ? FpvSensorMode.DAY : mode;
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            clear();
            return;
        }

        // Resets the failure flag so the new mode gets a fresh load attempt; the chain itself is
        // rebuilt on the next renderFrame.
        if (desiredMode != appliedMode) {
            closeChain();
            appliedMode = desiredMode;
            transitionTicks = MODE_TRANSITION_TICKS;
            chainLoadFailed = false;
        }
        // The countdown drops in the same call that set it, so a switch starts at 6 of 7.
        if (transitionTicks > 0) {
            transitionTicks--;
        }
    }

    public static void renderFrame(float partialTick) {
        if (appliedMode == FpvSensorMode.DAY) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }

        ensureChain(minecraft);
        if (activeChain == null) {
            return;
        }

        RenderTarget target = minecraft.m_91385_();
        // Compares against the cached size so the chain is resized only when the target actually
        // changes.
        if (target.f_83915_ != chainWidth || target.f_83916_ != chainHeight) {
            chainWidth = target.f_83915_;
            chainHeight = target.f_83916_;
            activeChain.m_110025_(chainWidth, chainHeight);
        }

        try (ClientRenderStateScope ignored = new ClientRenderStateScope()) {
            activeChain.m_110023_(Math.max(0.0F, partialTick));
        } catch (RuntimeException exception) {
            LOGGER.error("MH Drones FPV sensor chain failed while rendering {}", appliedMode, exception);
            chainLoadFailed = true;
            closeChain();
        }
    }

    public static void clear() {
        closeChain();
        appliedMode = FpvSensorMode.DAY;
        loadedChainMode = FpvSensorMode.DAY;
        chainLoadFailed = false;
        transitionTicks = 0;
    }

    /**
     * Returns the fade strength squared for an ease-out. With 6 ticks left and partialTick 0.5:
     * 5.5/7 ≈ 0.79, squared ≈ 0.62.
     */
    public static float getTransitionStrength(float partialTick) {
        if (transitionTicks <= 0) {
            return 0.0F;
        }

        float remaining = Math.max(0.0F, (float) transitionTicks - Math.max(0.0F, partialTick));
        float progress = remaining / (float) MODE_TRANSITION_TICKS;
        return progress * progress;
    }

    /**
     * False only while a sensor mode has no loaded chain, whether it is not yet built or its build
     * failed.
     */
    public static boolean isShaderReady() {
        return appliedMode == FpvSensorMode.DAY || activeChain != null;
    }

    private static void ensureChain(Minecraft minecraft) {
        if (chainLoadFailed) {
            return;
        }
        if (activeChain != null && loadedChainMode == appliedMode) {
            return;
        }

        closeChain();
        // Any non-THERMAL mode reaching here gets night vision, since renderFrame returns early
        // for DAY.
        ResourceLocation effect = appliedMode == FpvSensorMode.THERMAL ? THERMAL_EFFECT : NIGHT_VISION_EFFECT;
        RenderTarget target = minecraft.m_91385_();
        try {
            activeChain = new PostChain(minecraft.m_91097_(), minecraft.m_91098_(), target, effect);
            loadedChainMode = appliedMode;
            chainWidth = target.f_83915_;
            chainHeight = target.f_83916_;
            activeChain.m_110025_(chainWidth, chainHeight);
            LOGGER.info("Loaded MH Drones FPV sensor chain {} for {}x{}", effect, chainWidth, chainHeight);
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Could not create MH Drones FPV sensor chain {}", effect, exception);
            chainLoadFailed = true;
            closeChain();
        }
    }

    /**
     * Also resets the mode and size markers, so the next ensureChain rebuilds and resizes from
     * scratch.
     */
    private static void closeChain() {
        if (activeChain != null) {
            activeChain.close();
            activeChain = null;
        }
        loadedChainMode = FpvSensorMode.DAY;
        chainWidth = -1;
        chainHeight = -1;
    }
}
