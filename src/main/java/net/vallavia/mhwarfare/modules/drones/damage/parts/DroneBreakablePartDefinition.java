/*
 * Describes one breakable drone part as an immutable record. The compact constructor normalises
 * the id, rejects null kind, side and station, copies the effect and damage-type sets, and bounds
 * the detach threshold. The affects and isExposedTo methods are then plain lookups in those copied
 * sets.
 */
package net.vallavia.mhwarfare.modules.drones.damage.parts;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageTypeV2;

public record DroneBreakablePartDefinition(
        String id,
        DronePartKind kind,
        DronePartSide side,
        DronePartStation station,
        boolean detachable,
        float detachThreshold,
        Set<DronePartEffect> effects,
        Set<DroneDamageTypeV2> exposedDamageTypes) {

    /**
     * Allows only lowercase letters, digits, underscore, dot, hyphen and slash; uppercase never
     * reaches this check because ids are lowercased first.
     */
    private static final Pattern VALID_ID = Pattern.compile("[a-z0-9_.\\-/]+$");

    public DroneBreakablePartDefinition {
        id = normalizeId(id);
        kind = Objects.requireNonNull(kind, "kind");
        side = Objects.requireNonNull(side, "side");
        station = Objects.requireNonNull(station, "station");
        effects = Set.copyOf(Objects.requireNonNull(effects, "effects"));
        exposedDamageTypes = Set.copyOf(Objects.requireNonNull(exposedDamageTypes, "exposedDamageTypes"));
        // The range 0..1 is inclusive, and NaN or infinite thresholds fail the isFinite test.
        if (!Float.isFinite(detachThreshold) || detachThreshold < 0.0F || detachThreshold > 1.0F) {
            throw new IllegalArgumentException("detachThreshold must be finite and within 0..1");
        }
        // A non-detachable part must carry exactly 0, so a non-detachable part with a threshold of
        // 0.5F throws.
        if (!detachable && detachThreshold != 0.0F) {
            throw new IllegalArgumentException("non-detachable parts must use detachThreshold 0");
        }
    }

    public boolean affects(DronePartEffect effect) {
        return this.effects.contains(effect);
    }

    public boolean isExposedTo(DroneDamageTypeV2 damageType) {
        return this.exposedDamageTypes.contains(damageType);
    }

    static String normalizeId(String id) {
        // Trimming and lowercasing with Locale.ROOT turn " Rotor_A " into "rotor_a"; a blank id
        // ends up empty and is rejected. The profile class reuses this method for its own id
        // handling.
        String normalized = Objects.requireNonNull(id, "id").trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty() || !VALID_ID.matcher(normalized).matches()) {
            throw new IllegalArgumentException("invalid drone part id: " + id);
        }
        return normalized;
    }
}
