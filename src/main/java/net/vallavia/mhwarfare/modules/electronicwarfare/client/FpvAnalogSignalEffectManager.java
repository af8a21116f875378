/*
 * Drives an analogue-video post-processing shader on the FPV view each frame. renderFrame reads
 * the active drone's interpolated video channel from ClientSignalLinkState, turns quality, packet
 * loss and interference into a severity, and picks a shader preset with hysteresis. ensureChain
 * builds a PostChain from that preset's JSON, and renderFrame reuses the chain while the preset
 * holds and resizes it when the main target size changes. Every early exit calls clear, which
 * closes the chain. A preset whose chain failed to build or render is remembered in failedPreset,
 * so it is not rebuilt on later frames.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

import net.vallavia.mhwarfare.client.render.ClientRenderStateScope;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalChannelSnapshot;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalLinkState;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalTransport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.slf4j.Logger;

public final class FpvAnalogSignalEffectManager
{
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The preset whose chain is open, or NONE. closeChain resets it, so hysteresis after a close
     * starts from NONE.
     */
    private static Preset loadedPreset = Preset.NONE;
    /**
     * The last preset that threw while building or rendering. Neither clear nor a successful build
     * resets it in the code shown.
     */
    private static Preset failedPreset = Preset.NONE;
    private static PostChain activeChain;
    /**
     * -1 means no chain is sized, so the next size comparison always triggers a resize.
     */
    private static int chainWidth = -1;
    private static int chainHeight = -1;

    private FpvAnalogSignalEffectManager()
    {
    }

    public static void renderFrame(float partialTick)
    {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || minecraft.f_91080_ == null)
        {
            clear();
            return;
        }

        UUID droneId = JammingVisualOverlay.activeFpvDrone(minecraft.f_91080_);
        if (droneId == null || JammingVisualOverlay.isFiberView(minecraft.f_91080_))
        {
            clear();
            return;
        }

        Optional<ClientSignalLinkState.ClientSignalSnapshot> snapshot = ClientSignalLinkState.sample(droneId);
        if (snapshot.isEmpty())
        {
            // No link data for this drone yet: render without any analogue effect.
            clear();
            return;
        }

        SignalChannelSnapshot video = snapshot.get().videoChannel();
        if (video == null || video.transport() != SignalTransport.ANALOG_RF)
        {
            clear();
            return;
        }

        // Each input goes through Mth.m_14008_ with bounds 0 and 100 before scoring.
        double quality = Mth.m_14008_(video.qualityPercent(), 0.0D, 100.0D);
        double packetLoss = Mth.m_14008_(video.packetLossPercent(), 0.0D, 100.0D);
        double interference = Mth.m_14008_(video.interferencePercent(), 0.0D, 100.0D);
        double severity = JammingVisualOverlay.analogNoiseSeverity(quality, packetLoss, interference);
        // A link counts as lost when its state is LOST or when quality drops below 4 percent,
        // whatever the severity.
        boolean lost = video.state() == SignalLinkState.LOST || quality < 4.0D;
        Preset desired = Preset.resolveWithHysteresis(severity, lost, loadedPreset);
        if (desired == Preset.NONE)
        {
            clear();
            return;
        }

        // Returns with no chain if this preset failed before. In that case the frame renders with
        // no analogue effect.
        ensureChain(minecraft, desired);
        if (activeChain == null)
        {
            return;
        }

        RenderTarget mainTarget = minecraft.m_91385_();
        // The chain is sized to the main target, and a window resize changes that target, so it is
        // resized before processing.
        if (mainTarget.f_83915_ != chainWidth || mainTarget.f_83916_ != chainHeight)
        {
            chainWidth = mainTarget.f_83915_;
            chainHeight = mainTarget.f_83916_;
            activeChain.m_110025_(chainWidth, chainHeight);
        }

        // The scope is closed even when processing throws. A throw then marks this preset as
        // failed and closes the chain.
        try (ClientRenderStateScope ignored = new ClientRenderStateScope())
        {
            activeChain.m_110023_(Math.max(0.0F, partialTick));
        }
        catch (RuntimeException exception)
        {
            LOGGER.error("MH Warfare analogue FPV post chain failed while rendering {}", desired, exception);
            failedPreset = desired;
            closeChain();
        }
    }

    public static void clear()
    {
        closeChain();
        loadedPreset = Preset.NONE;
    }

    /**
     * Keeps the open chain when it already matches the preset, and refuses presets recorded as
     * failed. Otherwise it closes the old chain before building, so at most one chain is open.
     * desired is never NONE here, because renderFrame returns earlier for NONE.
     */
    private static void ensureChain(Minecraft minecraft, Preset desired)
    {
        if (activeChain != null && loadedPreset == desired)
        {
            return;
        }
        if (failedPreset == desired)
        {
            return;
        }
        closeChain();

        RenderTarget mainTarget = minecraft.m_91385_();
        try
        {
            activeChain = new PostChain(minecraft.m_91097_(), minecraft.m_91098_(), mainTarget, desired.effect);
            loadedPreset = desired;
            chainWidth = mainTarget.f_83915_;
            chainHeight = mainTarget.f_83916_;
            activeChain.m_110025_(chainWidth, chainHeight);
        }
        catch (IOException | RuntimeException exception)
        {
            LOGGER.error("Could not create MH Warfare analogue FPV post chain {}", desired.effect, exception);
            failedPreset = desired;
            closeChain();
        }
    }

    private static void closeChain()
    {
        if (activeChain != null)
        {
            activeChain.close();
            activeChain = null;
        }
        loadedPreset = Preset.NONE;
        chainWidth = -1;
        chainHeight = -1;
    }

    /**
     * Each preset except NONE names a post-effect JSON under the mod's shaders/post directory.
     */
    private enum Preset
    {
        NONE(null),
        LIGHT(effect("fpv_analog_signal_light.json")),
        WEAK(effect("fpv_analog_signal_weak.json")),
        POOR(effect("fpv_analog_signal_poor.json")),
        CRITICAL(effect("fpv_analog_signal_critical.json")),
        LOST(effect("fpv_analog_signal_lost.json"));

        private final ResourceLocation effect;

        Preset(ResourceLocation effect)
        {
            this.effect = effect;
        }

        /**
         * The current preset is kept within a wider band than it takes to enter it. LIGHT is
         * entered at 18 to 34 but held from 15 up to 37, so a severity of 35 stays LIGHT when
         * LIGHT is current and gives WEAK otherwise. This stops flicker near a threshold. The lost
         * flag overrides everything else.
         */
        private static Preset resolveWithHysteresis(double severity, boolean lost, Preset current)
        {
            if (lost)
            {
                return LOST;
            }
            if (current == LIGHT && severity >= 15.0D && severity < 37.0D)
            {
                return LIGHT;
            }
            if (current == WEAK && severity >= 31.0D && severity < 55.0D)
            {
                return WEAK;
            }
            if (current == POOR && severity >= 49.0D && severity < 73.0D)
            {
                return POOR;
            }
            if (current == CRITICAL && severity >= 67.0D)
            {
                return CRITICAL;
            }
            if (current == LOST && severity >= 90.0D)
            {
                return CRITICAL;
            }
            if (severity < 18.0D)
            {
                return NONE;
            }
            if (severity < 34.0D)
            {
                return LIGHT;
            }
            if (severity < 52.0D)
            {
                return WEAK;
            }
            if (severity < 70.0D)
            {
                return POOR;
            }
            return CRITICAL;
        }

        private static ResourceLocation effect(String file)
        {
            return new ResourceLocation("mhwarfare", "shaders/post/" + file);
        }
    }
}
