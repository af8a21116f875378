/*
 * Describes one mortar platform and checks it in the compact constructor, throwing
 * IllegalArgumentException for any out-of-range value. The two boolean capability flags are
 * accepted as given.
 */
package net.vallavia.mhwarfare.modules.mortars.definition;

import java.util.regex.Pattern;

public record MortarPlatformDefinition(
        int networkId,
        String id,
        String translationKey,
        double weightKilograms,
        int barrelLengthMillimeters,
        double minimumRangeBlocks,
        double maximumRangeBlocks,
        double maximumMuzzleVelocityMetersPerSecond,
        boolean supportsNato81mm,
        boolean supportsManualFire,
        int fireCooldownTicks
) {
    private static final Pattern ID_PATTERN = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    public MortarPlatformDefinition {
        // Unlike ammunition, 0 is allowed here, and the default platform uses it.
        if (networkId < 0 || networkId > 255) {
            throw new IllegalArgumentException("networkId must be between 0 and 255");
        }
        if (id == null || !ID_PATTERN.matcher(id).matches()) {
            throw new IllegalArgumentException("Invalid mortar platform id: " + id);
        }
        if (translationKey == null || translationKey.isBlank()) {
            throw new IllegalArgumentException("translationKey is required");
        }
        if (!Double.isFinite(weightKilograms)
                || weightKilograms <= 0.0
                || weightKilograms > 500.0) {
            throw new IllegalArgumentException("weightKilograms is outside the supported range");
        }
        if (barrelLengthMillimeters <= 0 || barrelLengthMillimeters > 10_000) {
            throw new IllegalArgumentException("barrelLengthMillimeters is outside the supported range");
        }
        // The minimum must be at least 1 block and the maximum strictly above it, capped at 20000;
        // for example, 85 to 3922 passes, while 85 to 85 throws.
        if (!Double.isFinite(minimumRangeBlocks)
                || !Double.isFinite(maximumRangeBlocks)
                || minimumRangeBlocks < 1.0
                || maximumRangeBlocks <= minimumRangeBlocks
                || maximumRangeBlocks > 20_000.0) {
            throw new IllegalArgumentException("Invalid mortar range envelope");
        }
        // Must lie above 0 and at most 1000; the isFinite check rejects NaN, which would otherwise
        // slip past the comparisons.
        if (!Double.isFinite(maximumMuzzleVelocityMetersPerSecond)
                || maximumMuzzleVelocityMetersPerSecond <= 0.0
                || maximumMuzzleVelocityMetersPerSecond > 1_000.0) {
            throw new IllegalArgumentException("Invalid maximum muzzle velocity");
        }
        // At least one tick between shots and at most 1200; the catalog uses 30 and 32.
        if (fireCooldownTicks < 1 || fireCooldownTicks > 1_200) {
            throw new IllegalArgumentException("fireCooldownTicks is outside the supported range");
        }
    }
}
