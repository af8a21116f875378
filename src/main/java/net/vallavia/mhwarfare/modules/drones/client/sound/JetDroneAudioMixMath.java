/*
 * Computes gains and pitches for three jet sound bands (IDLE, MID, HIGH) from a spool value
 * clamped to 0..1. Below 0.5 spool IDLE crossfades into MID, above it MID crossfades into HIGH,
 * using square roots of a smoothstep blend. A presence factor fades every band in over the first
 * 0.12 of spool.
 */
package net.vallavia.mhwarfare.modules.drones.client.sound;

public final class JetDroneAudioMixMath {
    private static final double MID_MASTER_GAIN = 0.72D;
    private static final double HIGH_MASTER_GAIN = 0.56D;

    public enum Band {
        IDLE,
        MID,
        HIGH
    }

    private JetDroneAudioMixMath() {
    }

    /**
     * Non-finite spool clamps to 0, so it also counts as the low pair.
     */
    public static boolean usesLowPair(double spool) {
        return clamp01(spool) <= 0.5D;
    }

    public static double gain(Band band, double spool) {
        Band safeBand = band == null ? Band.IDLE : band;
        double normalized = clamp01(spool);
        // Presence is 0 at spool 0, so every band is silent there; at 0.06 it is smoothStep(0.5) =
        // 0.5.
        double presence = smoothStep(clamp01(normalized / 0.12D));
        if (normalized <= 0.5D) {
            double blend = smoothStep(normalized / 0.5D);
            return presence * switch (safeBand) {
                // At spool 0.25 the blend is 0.5, so IDLE is about 0.707 and MID about 0.509.
                case IDLE -> Math.sqrt(1.0D - blend);
                case MID -> Math.sqrt(blend) * MID_MASTER_GAIN;
                case HIGH -> 0.0D;
            };
        }

        // Both branches give MID 0.72 at exactly 0.5, so the gain curve is continuous across the
        // split.
        double blend = smoothStep((normalized - 0.5D) / 0.5D);
        return presence * switch (safeBand) {
            case IDLE -> 0.0D;
            case MID -> Math.sqrt(1.0D - blend) * MID_MASTER_GAIN;
            case HIGH -> Math.sqrt(blend) * HIGH_MASTER_GAIN;
        };
    }

    public static double pitch(Band band, double spool) {
        double normalized = clamp01(spool);
        return switch (band == null ? Band.IDLE : band) {
            // Pitch rises linearly; at full spool IDLE reaches 1.06, while MID and HIGH both reach
            // 1.10.
            case IDLE -> 0.94D + normalized * 0.12D;
            case MID -> 0.90D + normalized * 0.20D;
            case HIGH -> 0.86D + normalized * 0.24D;
        };
    }

    private static double smoothStep(double value) {
        double t = clamp01(value);
        return t * t * (3.0D - 2.0D * t);
    }

    private static double clamp01(double value) {
        // NaN and infinities map to 0 rather than 1, so bad spool input reads as idle.
        if (!Double.isFinite(value)) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
