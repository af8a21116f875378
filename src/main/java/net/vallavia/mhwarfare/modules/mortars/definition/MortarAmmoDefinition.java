/*
 * Describes one mortar ammunition type and checks every component in its compact constructor, so
 * an invalid definition throws IllegalArgumentException when it is created. Radio proximity rounds
 * must carry a positive proximity height, while impact rounds may use 0.
 */
package net.vallavia.mhwarfare.modules.mortars.definition;

import java.util.regex.Pattern;

public record MortarAmmoDefinition(
        int networkId,
        String id,
        String ordnanceDefinitionId,
        String translationKey,
        MortarFuseMode fuseMode,
        double proximityHeightBlocks,
        int fuseArmingTicks,
        double launchVelocityMultiplier
) {
    /**
     * Lowercase namespace:path form; for example, mhwarfare:o_832du matches, while an uppercase
     * letter or a missing colon fails.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    public MortarAmmoDefinition {
        // 0 is excluded, leaving 1 to 255; the catalog keeps 0 as its empty network id.
        if (networkId < 1 || networkId > 255) {
            throw new IllegalArgumentException("networkId must be between 1 and 255");
        }
        if (id == null || !ID_PATTERN.matcher(id).matches()) {
            throw new IllegalArgumentException("Invalid mortar ammunition id: " + id);
        }
        if (ordnanceDefinitionId == null || !ID_PATTERN.matcher(ordnanceDefinitionId).matches()) {
            throw new IllegalArgumentException("Invalid ordnance definition id: " + ordnanceDefinitionId);
        }
        if (translationKey == null || translationKey.isBlank()) {
            throw new IllegalArgumentException("translationKey is required");
        }
        if (fuseMode == null) {
            throw new IllegalArgumentException("fuseMode is required");
        }
        if (!Double.isFinite(proximityHeightBlocks)
                || proximityHeightBlocks < 0.0
                || proximityHeightBlocks > 64.0) {
            throw new IllegalArgumentException("proximityHeightBlocks is outside the supported range");
        }
        if (fuseMode == MortarFuseMode.RADIO_PROXIMITY && proximityHeightBlocks <= 0.0) {
            throw new IllegalArgumentException("Radio proximity ammunition requires a positive height");
        }
        // The arming delay runs from 0 to 1200 ticks; the catalog's rounds use 10 and 16.
        if (fuseArmingTicks < 0 || fuseArmingTicks > 1_200) {
            throw new IllegalArgumentException("fuseArmingTicks is outside the supported range");
        }
        // The isFinite check is needed because NaN fails both range comparisons and would
        // otherwise pass; for example, 1.0 passes and 1.6 throws.
        if (!Double.isFinite(launchVelocityMultiplier)
                || launchVelocityMultiplier < 0.50
                || launchVelocityMultiplier > 1.50) {
            throw new IllegalArgumentException("launchVelocityMultiplier is outside the supported range");
        }
    }
}
