/*
 * Applies a digital-video corruption shader to the FPV view, using one PostChain built from
 * DYNAMIC_EFFECT plus an added corruption pass and a copy back into the main target. Each frame,
 * renderFrame samples the drone's video channel, scores it with corruptionSeverity, picks a Preset
 * with hysteresis and writes that preset's seven uniform values into the corruption pass's
 * EffectInstance before processing the chain. Presets differ only in uniform values, so the chain
 * is built once and kept while any preset, NONE included, is in use. A failed build or render sets
 * chainFailed, which blocks rebuilding until clear resets it.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.vallavia.mhwarfare.client.render.ClientRenderStateScope;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalChannelSnapshot;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalLinkState;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalTransport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.slf4j.Logger;

public final class FpvDigitalSignalEffectManager
{
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation DYNAMIC_EFFECT =
            effect("fpv_digital_signal_dynamic.json");
    /**
     * Name of the intermediate target the chain must provide. ensureChain treats a missing target
     * as a build failure.
     */
    private static final String SWAP_TARGET = "mhdrones_digital_signal_swap";

    private static Preset loadedPreset = Preset.NONE;
    private static PostChain activeChain;
    /**
     * The corruption pass's effect. Presets write their uniforms here, so it must be non-null
     * whenever activeChain is used.
     */
    private static EffectInstance digitalEffect;
    private static int chainWidth = -1;
    private static int chainHeight = -1;
    /**
     * Set when a build or render throws, so later frames do not rebuild. clear resets it, so the
     * next frame after any clear tries the build again.
     */
    private static boolean chainFailed;

    private FpvDigitalSignalEffectManager()
    {
    }

    public static void renderFrame(float partialTick)
    {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || minecraft.f_91080_ == null)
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

        Optional<ClientSignalLinkState.ClientSignalSnapshot> snapshot =
                ClientSignalLinkState.sample(droneId);
        if (snapshot.isEmpty())
        {
            // No link data for this drone yet: render without any digital effect.
            clear();
            return;
        }

        SignalChannelSnapshot video = snapshot.get().videoChannel();
        if (video == null || video.transport() != SignalTransport.DIGITAL_RF)
        {
            clear();
            return;
        }

        double quality = Mth.m_14008_(video.qualityPercent(), 0.0D, 100.0D);
        double packetLoss = Mth.m_14008_(video.packetLossPercent(), 0.0D, 100.0D);
        double interference = Mth.m_14008_(video.interferencePercent(), 0.0D, 100.0D);
        double severity = corruptionSeverity(quality, packetLoss, interference);
        // Lost means state LOST or quality below 5 percent, one point higher than the analogue
        // cutoff.
        boolean lost = video.state() == SignalLinkState.LOST || quality < 5.0D;
        Preset desired = Preset.resolveWithHysteresis(severity, lost, loadedPreset);
        // The chain is built before the NONE check, so it is already in place when severity later
        // rises. A build failure makes the frame return without any effect.
        ensureChain(minecraft);
        if (activeChain == null || digitalEffect == null)
        {
            return;
        }
        // At NONE the chain is kept open but not processed, and the uniforms keep their last
        // values until the next preset is applied.
        if (desired == Preset.NONE)
        {
            loadedPreset = Preset.NONE;
            return;
        }

        // Logs only on a preset change, not every frame.
        if (desired != loadedPreset)
        {
            LOGGER.info(
                    "MH Warfare digital FPV shader: drone={} preset={} quality={} loss={} "
                            + "interference={} severity={}",
                    droneId,
                    desired,
                    String.format(Locale.ROOT, "%.1f", quality),
                    String.format(Locale.ROOT, "%.1f", packetLoss),
                    String.format(Locale.ROOT, "%.1f", interference),
                    String.format(Locale.ROOT, "%.1f", severity)
            );
        }
        // Uniforms are written every frame, even when the preset is unchanged.
        desired.applyTo(digitalEffect);
        loadedPreset = desired;

        RenderTarget mainTarget = minecraft.m_91385_();
        if (mainTarget.f_83915_ != chainWidth || mainTarget.f_83916_ != chainHeight)
        {
            chainWidth = mainTarget.f_83915_;
            chainHeight = mainTarget.f_83916_;
            activeChain.m_110025_(chainWidth, chainHeight);
        }

        // A throw while processing sets chainFailed and closes the chain. The scope is closed
        // either way.
        try (ClientRenderStateScope ignored = new ClientRenderStateScope())
        {
            activeChain.m_110023_(Math.max(0.0F, partialTick));
        }
        catch (RuntimeException exception)
        {
            LOGGER.error("MH Warfare dynamic digital FPV post chain failed while rendering {}",
                    desired, exception);
            chainFailed = true;
            closeChain();
        }
    }

    /**
     * Besides closing the chain, this clears chainFailed, so a failure only blocks rebuilding
     * until the view or link next drops out.
     */
    public static void clear()
    {
        closeChain();
        loadedPreset = Preset.NONE;
        chainFailed = false;
    }

    /**
     * Corruption intensity for digital RF video, from 0 to 100.
     *
     * <p>The larger of signal weakness and combined packet-loss/interference pressure wins,
     * with packet loss weighted most strongly.</p>
     */
    static double corruptionSeverity(double quality, double packetLoss, double interference)
    {
        // The larger of weakness × 1.02 and loss × 1.82 + interference × 0.58 wins. Example:
        // quality 70, loss 10 and interference 20 give max(30 × 1.02 = 30.6, 18.2 + 11.6 = 29.8) =
        // 30.6, which resolves to WEAK from NONE.
        double weakness = 100.0D - Mth.m_14008_(quality, 0.0D, 100.0D);
        double lossPressure = Mth.m_14008_(packetLoss, 0.0D, 100.0D) * 1.82D;
        double rfPressure = Mth.m_14008_(interference, 0.0D, 100.0D) * 0.58D;
        return Mth.m_14008_(Math.max(weakness * 1.02D, lossPressure + rfPressure), 0.0D, 100.0D);
    }

    /**
     * Builds the chain only when it or its effect is missing and no failure is recorded. Any
     * exception while building closes whatever was partly created.
     */
    private static void ensureChain(Minecraft minecraft)
    {
        if (activeChain != null && digitalEffect != null)
        {
            return;
        }
        if (chainFailed)
        {
            return;
        }
        closeChain();

        RenderTarget mainTarget = minecraft.m_91385_();
        try
        {
            activeChain = new PostChain(minecraft.m_91097_(), minecraft.m_91098_(),
                    mainTarget, DYNAMIC_EFFECT);
            // The JSON must declare SWAP_TARGET. A null result is turned into an exception, so it
            // takes the same failure path as a load error.
            RenderTarget swapTarget = activeChain.m_110036_(SWAP_TARGET);
            if (swapTarget == null)
            {
                throw new IllegalStateException("Missing digital FPV swap target " + SWAP_TARGET);
            }
            // The corruption pass goes from mainTarget to swapTarget, and the blit added next
            // brings the result back.
            PostPass corruptionPass = activeChain.m_110042_(
                    "mhdrones_fpv_digital_signal", mainTarget, swapTarget);
            // Copy the corrupted swap buffer back into the main target.
            activeChain.m_110042_("blit", swapTarget, mainTarget);
            digitalEffect = corruptionPass.m_110074_();
            // Zeroes every uniform first, so a new chain shows no corruption until a preset is
            // applied.
            Preset.NONE.applyTo(digitalEffect);
            chainWidth = mainTarget.f_83915_;
            chainHeight = mainTarget.f_83916_;
            activeChain.m_110025_(chainWidth, chainHeight);
        }
        catch (IOException | RuntimeException exception)
        {
            LOGGER.error("Could not create MH Warfare dynamic digital FPV post chain {}",
                    DYNAMIC_EFFECT, exception);
            chainFailed = true;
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
        digitalEffect = null;
        loadedPreset = Preset.NONE;
        chainWidth = -1;
        chainHeight = -1;
    }

    /**
     * Each constant holds seven shader amounts, in constructor order: macroblock, block shift,
     * slice, smear, quantize, dropout, blackout. LOST sets only blackout, to 1.
     */
    private enum Preset
    {
        NONE(
                0.0F, // macroblock
                0.0F, // block shift
                0.0F, // slice
                0.0F, // smear
                0.0F, // quantize
                0.0F, // dropout
                0.0F // blackout
        ),
        LIGHT(0.20F, 0.12F, 0.07F, 0.03F, 0.12F, 0.0F, 0.0F),
        WEAK(0.38F, 0.28F, 0.20F, 0.10F, 0.28F, 0.02F, 0.0F),
        POOR(0.62F, 0.52F, 0.42F, 0.28F, 0.48F, 0.10F, 0.0F),
        CRITICAL(0.84F, 0.78F, 0.68F, 0.54F, 0.72F, 0.28F, 0.0F),
        LOST(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);

        private final float macroblock;
        private final float blockShift;
        private final float slice;
        private final float smear;
        private final float quantize;
        private final float dropout;
        private final float blackout;

        Preset(float macroblock, float blockShift, float slice, float smear, float quantize,
               float dropout, float blackout)
        {
            this.macroblock = macroblock;
            this.blockShift = blockShift;
            this.slice = slice;
            this.smear = smear;
            this.quantize = quantize;
            this.dropout = dropout;
            this.blackout = blackout;
        }

        private void applyTo(EffectInstance effect)
        {
            setUniform(effect, "MacroblockAmount", macroblock);
            setUniform(effect, "BlockShiftAmount", blockShift);
            setUniform(effect, "SliceAmount", slice);
            setUniform(effect, "SmearAmount", smear);
            setUniform(effect, "QuantizeAmount", quantize);
            setUniform(effect, "DropoutAmount", dropout);
            setUniform(effect, "BlackoutAmount", blackout);
        }

        /**
         * Same scheme as the analogue presets but with lower thresholds. LIGHT is entered at 11 to
         * 21 and held from 9 up to 24, so a severity of 10 keeps LIGHT when LIGHT is current but
         * gives NONE otherwise.
         */
        private static Preset resolveWithHysteresis(double severity, boolean lost, Preset current)
        {
            if (lost)
            {
                return LOST;
            }
            if (current == LIGHT && severity >= 9.0D && severity < 24.0D)
            {
                return LIGHT;
            }
            if (current == WEAK && severity >= 18.0D && severity < 39.0D)
            {
                return WEAK;
            }
            if (current == POOR && severity >= 33.0D && severity < 60.0D)
            {
                return POOR;
            }
            if (current == CRITICAL && severity >= 53.0D)
            {
                return CRITICAL;
            }
            if (current == LOST && severity >= 82.0D)
            {
                return CRITICAL;
            }
            if (severity < 11.0D)
            {
                return NONE;
            }
            if (severity < 21.0D)
            {
                return LIGHT;
            }
            if (severity < 36.0D)
            {
                return WEAK;
            }
            if (severity < 56.0D)
            {
                return POOR;
            }
            return CRITICAL;
        }
    }

    /**
     * Does nothing when the effect is null or the shader does not declare the named uniform, so a
     * missing uniform is skipped without an error.
     */
    private static void setUniform(EffectInstance effect, String name, float value)
    {
        Uniform uniform = effect == null ? null : effect.m_108952_(name);
        if (uniform != null)
        {
            uniform.m_5985_(value);
        }
    }

    private static ResourceLocation effect(String file)
    {
        return new ResourceLocation("mhwarfare", "shaders/post/" + file);
    }
}
