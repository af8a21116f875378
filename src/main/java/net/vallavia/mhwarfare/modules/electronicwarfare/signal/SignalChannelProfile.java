/*
 * Channel metadata record that normalises its fields at construction and scales a raw jamming
 * percentage by its resistance. Non-RF transports are unaffected by jamming.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

import net.minecraft.util.Mth;

/**
 * Role-specific RF metadata: transport, broad frequency band, channel id,
 * jamming resistance and encryption / video interception flags.
 */
public record SignalChannelProfile(
        SignalRole role,
        SignalTransport transport,
        SignalFrequencyBand frequencyBand,
        int channel,
        double jammingResistance,
        boolean encrypted,
        boolean interceptableVideo
) {
    public SignalChannelProfile {
        // Null role, transport and band default to CONTROL, NONE and NONE.
        role = role == null ? SignalRole.CONTROL : role;
        transport = transport == null ? SignalTransport.NONE : transport;
        frequencyBand = frequencyBand == null ? SignalFrequencyBand.NONE : frequencyBand;
        channel = Mth.m_14045_(channel, 0, 255);
        // A non-finite resistance counts as 0, giving no protection.
        jammingResistance = Double.isFinite(jammingResistance)
                ? Mth.m_14008_(jammingResistance, 0.0, 1.0)
                : 0.0;
        // The video flag survives only for an unencrypted analog RF video channel; in every other
        // case it is forced to false.
        interceptableVideo = interceptableVideo
                && role == SignalRole.VIDEO
                && transport == SignalTransport.ANALOG_RF
                && !encrypted;
    }

    public double effectiveJammingPercent(double rawPercent) {
        if (!transport.usesRadioFrequency()) {
            return 0.0;
        }

        double raw = Double.isFinite(rawPercent)
                ? Mth.m_14008_(rawPercent, 0.0, 100.0) : 0.0;
        // Resistance removes that share of the jamming. For example, raw 80 with resistance 0.25
        // gives 60.
        return raw * (1.0 - jammingResistance);
    }

    /**
     * Full resistance means effectiveJammingPercent returns 0 for this profile whatever its
     * transport reports.
     */
    public static SignalChannelProfile none(SignalRole role) {
        return new SignalChannelProfile(
                role,
                SignalTransport.NONE,
                SignalFrequencyBand.NONE,
                0,
                1.0,
                true,
                false
        );
    }
}
