package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

import net.minecraft.util.Mth;

/**
 * Link characteristics for a node in the signal graph.
 * All radius values are expressed in world blocks.
 *
 * @param transmitRangeBlocks transmit range in world blocks.
 * @param receiveRangeBlocks usable receive range in world blocks.
 * @param transmitPower relative output power.
 * @param receiveQuality effective receiver quality.
 * @param antennaHealth normalized health of the relevant antenna component.
 * @param baseLatencyMilliseconds nominal latency in milliseconds.
 */
public record SignalProfile(
        double transmitRangeBlocks,
        double receiveRangeBlocks,
        double transmitPower,
        double receiveQuality,
        double antennaHealth,
        double baseLatencyMilliseconds) {

    /**
     * Non-finite or non-positive ranges become 1 block. NaN or infinite values for the other
     * fields take defaults (power 1.0, quality 1.0, health 1.0, latency 20 ms), and finite values
     * are clamped to their ranges.
     */
    public SignalProfile {
        transmitRangeBlocks = sanitizePositive(transmitRangeBlocks, 1.0);
        receiveRangeBlocks = sanitizePositive(receiveRangeBlocks, 1.0);
        transmitPower = clampFinite(transmitPower, 0.0, 2.0, 1.0);
        receiveQuality = clampFinite(receiveQuality, 0.0, 2.0, 1.0);
        antennaHealth = clampFinite(antennaHealth, 0.0, 1.0, 1.0);
        baseLatencyMilliseconds = clampFinite(baseLatencyMilliseconds, 0.0, 1_000.0, 20.0);
    }

    /**
     * The new health goes through the constructor again, so it is clamped to 0..1 as well.
     */
    public SignalProfile withAntennaHealth(double newAntennaHealth) {
        return new SignalProfile(
                transmitRangeBlocks,
                receiveRangeBlocks,
                transmitPower,
                receiveQuality,
                newAntennaHealth,
                baseLatencyMilliseconds);
    }

    /** Combined symmetric signal range, in world blocks, between two profiled nodes. */
    public double bidirectionalRangeTo(SignalProfile other) {
        if (other == null) {
            return 0.0;
        }
        // Each direction is the geometric mean of the ranges times the geometric mean of power and
        // quality. Example: transmit 100 and receive 400 at power and quality 1 give sqrt(40,000)
        // = 200. The weaker direction sets the result.
        double forward = Math.sqrt(transmitRangeBlocks * other.receiveRangeBlocks)
                * Math.sqrt(transmitPower * other.receiveQuality);
        double returnPath = Math.sqrt(other.transmitRangeBlocks * receiveRangeBlocks)
                * Math.sqrt(other.transmitPower * receiveQuality);
        return Math.max(0.0, Math.min(forward, returnPath));
    }

    public double combinedAntennaHealth(SignalProfile other) {
        if (other == null) {
            return 0.0;
        }
        // Geometric mean of both healths, so one antenna at 0 gives 0. Example: 0.25 and 1.0 give
        // 0.5.
        return Math.sqrt(Mth.m_14008_(antennaHealth, 0.0, 1.0)
                * Mth.m_14008_(other.antennaHealth, 0.0, 1.0));
    }

    private static double sanitizePositive(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0 ? value : fallback;
    }

    private static double clampFinite(double value, double minimum, double maximum, double fallback) {
        return Double.isFinite(value) ? Mth.m_14008_(value, minimum, maximum) : fallback;
    }
}
