/*
 * Holds the channel and permille limits, plus pure functions that map a channel to a frequency and
 * antenna health to range and signal multipliers.
 */
package net.vallavia.mhwarfare.modules.voice.radio;

public final class RadioConstants {
    public static final int MIN_CHANNEL = 1;
    public static final int MAX_CHANNEL = 16;
    public static final int DEFAULT_CHANNEL = 1;
    public static final int MAX_BATTERY_PERMILLE = 1000;
    public static final int MAX_ANTENNA_HEALTH_PERMILLE = 1000;
    public static final double PORTABLE_RANGE_BLOCKS = 2500.0D;

    private RadioConstants() {
    }

    public static double frequencyForChannel(int channel) {
        // The channel is clamped first, so the frequency runs from 30.1 at channel 1 to 31.6 at
        // channel 16.
        return 30.0D + (clampChannel(channel) * 0.1D);
    }

    public static int clampChannel(int channel) {
        return Math.max(MIN_CHANNEL, Math.min(MAX_CHANNEL, channel));
    }

    public static int wrapChannel(int channel) {
        int range = (MAX_CHANNEL - MIN_CHANNEL) + 1;
        // Wraps instead of clamping, using floorMod over the 16-channel span: 17 maps to 1 and 0
        // maps to 16.
        return Math.floorMod(channel - MIN_CHANNEL, range) + MIN_CHANNEL;
    }

    public static double antennaRangeMultiplier(int antennaHealthPermille) {
        double health = clampPermille(antennaHealthPermille) / 1000.0D;
        // The multiplier is 0.08 at zero health and 1.0 at full health; 500 permille gives 0.08 +
        // 0.92 * 0.5^0.75, about 0.627.
        return 0.08D + (0.92D * Math.pow(health, 0.75D));
    }

    public static double antennaSignalMultiplier(int antennaHealthPermille) {
        double health = clampPermille(antennaHealthPermille) / 1000.0D;
        // Linear, from 0.18 at zero health to 1.0 at full health; 500 gives 0.59.
        return 0.18D + (0.82D * health);
    }

    public static int clampPermille(int value) {
        // Uses the battery maximum as the upper bound for every permille value, antenna health
        // included; both maxima are 1000.
        return Math.max(0, Math.min(MAX_BATTERY_PERMILLE, value));
    }
}
