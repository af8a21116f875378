/*
 * Holds the twelve tuning numbers that turn engine state into jet sound, pitch, heat glow and
 * plume size. The compact constructor rejects any bad set at build time, so code reading a built
 * profile needs no further checks. Each field is first checked alone with one of three shared
 * helpers. Related pairs are then cross-checked: the far-field band must start before it is full
 * and must end within the audible range, and each maximum (pitch, thermal intensity, plume scale)
 * must not be below its idle value.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

/** Audio/visual scaling constants for a representative jet-engine drone. */
public record JetUavPresentationProfile(
        double referenceSplAtOneMeterDb,
        double maximumAudibleDistanceBlocks,
        double farFieldStartDistanceBlocks,
        double farFieldFullDistanceBlocks,
        double baseNearJetVolume,
        double baseFarJetVolume,
        double idlePitch,
        double maximumPitch,
        double idleThermalIntensity,
        double maximumThermalIntensity,
        double idlePlumeScale,
        double maximumPlumeScale) {
    public JetUavPresentationProfile {
        requirePositive(referenceSplAtOneMeterDb, "referenceSplAtOneMeterDb");
        requirePositive(maximumAudibleDistanceBlocks, "maximumAudibleDistanceBlocks");
        requireNonNegative(farFieldStartDistanceBlocks, "farFieldStartDistanceBlocks");
        requirePositive(farFieldFullDistanceBlocks, "farFieldFullDistanceBlocks");
        // Full must come strictly after start, and the audible range must reach at least full. For
        // example, start 40, full 120 and audible 100 throws, because 100 is below 120.
        if (farFieldFullDistanceBlocks <= farFieldStartDistanceBlocks
                || maximumAudibleDistanceBlocks < farFieldFullDistanceBlocks) {
            throw new IllegalArgumentException("invalid jet far-field distances");
        }
        requireNonNegative(baseNearJetVolume, "baseNearJetVolume");
        requireNonNegative(baseFarJetVolume, "baseFarJetVolume");
        requirePositive(idlePitch, "idlePitch");
        requirePositive(maximumPitch, "maximumPitch");
        if (maximumPitch < idlePitch) {
            throw new IllegalArgumentException("maximumPitch must not be below idlePitch");
        }
        // Thermal intensities are fractions; JetUavPresentationState blends between them and then
        // scales the result by exhaust heat.
        requireRange(idleThermalIntensity, 0.0, 1.0, "idleThermalIntensity");
        requireRange(maximumThermalIntensity, 0.0, 1.0, "maximumThermalIntensity");
        if (maximumThermalIntensity < idleThermalIntensity) {
            throw new IllegalArgumentException("maximumThermalIntensity must not be below idle intensity");
        }
        requireNonNegative(idlePlumeScale, "idlePlumeScale");
        requireNonNegative(maximumPlumeScale, "maximumPlumeScale");
        if (maximumPlumeScale < idlePlumeScale) {
            throw new IllegalArgumentException("maximumPlumeScale must not be below idle plume scale");
        }
    }

    private static void requirePositive(double value, String name) {
        // Double.isFinite runs before the sign test because NaN compares false with 0.0 and would
        // otherwise pass as positive.
        if (!Double.isFinite(value) || value <= 0.0) {
            throw new IllegalArgumentException(name + " must be finite and positive");
        }
    }

    private static void requireNonNegative(double value, String name) {
        if (!Double.isFinite(value) || value < 0.0) {
            throw new IllegalArgumentException(name + " must be finite and non-negative");
        }
    }

    /**
     * Both bounds are inclusive, so exactly 0.0 and 1.0 are accepted.
     */
    private static void requireRange(double value, double minimum, double maximum, String name) {
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            throw new IllegalArgumentException(name + " is outside its valid range");
        }
    }
}
