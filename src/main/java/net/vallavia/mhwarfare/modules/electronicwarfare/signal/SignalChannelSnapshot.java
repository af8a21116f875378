/*
 * Holds a normalized, read-only copy of one channel's settings and live quality figures. It is
 * built from a channel profile plus a computed link, or as a fixed best or worst case. The compact
 * constructor repairs every input: null enums get defaults, the channel is clamped to 0..255,
 * percentages to 0..100 and latency to a finite non-negative value, and a missing state is derived
 * from quality. interpolate blends two snapshots of the same channel for gradual transitions and
 * falls back to the target when the channel identity differs.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

import net.minecraft.util.Mth;

/**
 * Immutable view of one directional link.
 */
public record SignalChannelSnapshot(
        SignalRole role,
        SignalTransport transport,
        SignalFrequencyBand frequencyBand,
        int channel,
        double qualityPercent,
        double latencyMilliseconds,
        double packetLossPercent,
        double interferencePercent,
        SignalLinkState state,
        boolean encrypted,
        boolean interceptableVideo) {
    public SignalChannelSnapshot {
        role = role == null ? SignalRole.CONTROL : role;
        transport = transport == null ? SignalTransport.NONE : transport;
        frequencyBand = frequencyBand == null ? SignalFrequencyBand.NONE : frequencyBand;
        channel = Mth.m_14045_(channel, 0, 255);
        qualityPercent = percent(qualityPercent);
        latencyMilliseconds = finiteAtLeastZero(latencyMilliseconds);
        packetLossPercent = percent(packetLossPercent);
        interferencePercent = percent(interferencePercent);
        // The state is derived from the already clamped quality, so a null state with quality 150
        // gives EXCELLENT and with NaN gives LOST, because NaN is first turned into 0.
        state = state == null ? SignalLinkState.fromStrength(qualityPercent) : state;
        // Interceptable video is kept only for a VIDEO role on ANALOG_RF that is not encrypted, so
        // the profile flag alone never marks a digital or encrypted feed as interceptable.
        interceptableVideo = interceptableVideo && role == SignalRole.VIDEO
                && transport == SignalTransport.ANALOG_RF
                && !encrypted;
    }

    /**
     * A null profile yields a lost snapshot of the profile returned by none(CONTROL). A null link
     * keeps the profile's identity but reports total loss. Otherwise the link's strength becomes
     * the snapshot's quality.
     */
    public static SignalChannelSnapshot from(SignalChannelProfile profile, SignalLink link) {
        if (profile == null) {
            return lost(SignalChannelProfile.none(SignalRole.CONTROL));
        }
        if (link == null) {
            return lost(profile);
        }
        return new SignalChannelSnapshot(
                profile.role(),
                profile.transport(),
                profile.frequencyBand(),
                profile.channel(),
                link.strengthPercent(),
                link.latencyMilliseconds(),
                link.packetLossPercent(),
                link.interferencePercent(),
                link.state(),
                profile.encrypted(),
                profile.interceptableVideo());
    }

    /**
     * For endpoints that need no radio hop. Any transport other than NONE reads as perfect: 100
     * quality, no latency or loss, EXCELLENT. NONE reads as lost with 100 packet loss. The profile
     * must be non-null.
     */
    public static SignalChannelSnapshot stableLocal(SignalChannelProfile profile) {
        return new SignalChannelSnapshot(
                profile.role(),
                profile.transport(),
                profile.frequencyBand(),
                profile.channel(),
                profile.transport() == SignalTransport.NONE ? 0.0D : 100.0D,
                0.0D,
                profile.transport() == SignalTransport.NONE ? 100.0D : 0.0D,
                0.0D,
                profile.transport() == SignalTransport.NONE ? SignalLinkState.LOST : SignalLinkState.EXCELLENT,
                profile.encrypted(),
                profile.interceptableVideo());
    }

    public static SignalChannelSnapshot lost(SignalChannelProfile profile) {
        return new SignalChannelSnapshot(
                profile.role(),
                profile.transport(),
                profile.frequencyBand(),
                profile.channel(),
                0.0D,
                0.0D,
                100.0D,
                0.0D,
                SignalLinkState.LOST,
                profile.encrypted(),
                profile.interceptableVideo());
    }

    /**
     * Returns target unchanged when either side is null or when role, transport, band or channel
     * differ, so values from two different channels are never mixed.
     */
    public static SignalChannelSnapshot interpolate(
            SignalChannelSnapshot start,
            SignalChannelSnapshot target,
            double alpha) {
        if (start == null
                || target == null
                || start.role != target.role
                || start.transport != target.transport
                || start.frequencyBand != target.frequencyBand
                || start.channel != target.channel) {
            return target;
        }
        // A lost fiber-optic link switches at once instead of fading, so a cut fiber reads as LOST
        // on the same update.
        if (target.transport == SignalTransport.FIBER_OPTIC && target.state == SignalLinkState.LOST) {
            return target;
        }
        // alpha is clamped to 0..1. For example, alpha 0.25 blending quality 80 toward 40 gives
        // 70, and the state is recomputed from that blended value (GOOD) rather than copied from
        // target. The encryption flags always come from target.
        double blend = Mth.m_14008_(alpha, 0.0D, 1.0D);
        double quality = Mth.m_14139_(blend, start.qualityPercent, target.qualityPercent);
        return new SignalChannelSnapshot(
                target.role,
                target.transport,
                target.frequencyBand,
                target.channel,
                quality,
                Mth.m_14139_(blend, start.latencyMilliseconds, target.latencyMilliseconds),
                Mth.m_14139_(blend, start.packetLossPercent, target.packetLossPercent),
                Mth.m_14139_(blend, start.interferencePercent, target.interferencePercent),
                SignalLinkState.fromStrength(quality),
                target.encrypted,
                target.interceptableVideo);
    }

    /**
     * Non-finite values such as NaN or infinity become 0 rather than being clamped to a bound.
     */
    private static double percent(double value) {
        return Double.isFinite(value) ? Mth.m_14008_(value, 0.0D, 100.0D) : 0.0D;
    }

    /**
     * NaN and infinities become 0; negative values become 0.
     */
    private static double finiteAtLeastZero(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }
}
