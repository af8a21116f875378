/*
 * Describes one ordnance type: its namespaced id, mass, roles, and damage and detonation profiles.
 * The compact constructor checks every component, stores the roles as an unmodifiable copy, and
 * checks the DIRECTIONAL role against the detonation cone. supports answers role queries against
 * that copy.
 */
package net.vallavia.mhwarfare.modules.ordnance.definition;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Pattern;

public record OrdnanceDefinition(
        String id,
        double massKilograms,
        OrdnanceMassClass massClass,
        Set<OrdnanceRole> roles,
        OrdnanceDamageProfile damage,
        OrdnanceDetonationProfile detonation) {

    /**
     * Requires lowercase namespace:path. The path may contain '/' but the namespace may not, so
     * mhwarfare:tm_62b matches and MHWarfare:tm_62b does not.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    public OrdnanceDefinition {
        if (id == null || !ID_PATTERN.matcher(id).matches()) {
            throw new IllegalArgumentException("Invalid ordnance id: " + id);
        }
        // Zero is excluded and 500 is included, so 0.0 fails and 500.0 passes.
        if (!Double.isFinite(massKilograms) || massKilograms <= 0.0D || massKilograms > 500.0D) {
            throw new IllegalArgumentException("massKilograms must be finite and between 0 and 500");
        }
        if (massClass == null || damage == null || detonation == null) {
            throw new IllegalArgumentException("Mass, damage and detonation profiles are required");
        }

        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so null or empty
        // roles take the noneOf branch. Copying also detaches the record from later changes to the
        // caller's set.
        EnumSet<OrdnanceRole> copy = roles == null || roles.isEmpty()
                ? EnumSet.noneOf(OrdnanceRole.class)
                : EnumSet.copyOf(roles);
        roles = Collections.unmodifiableSet(copy);
        // Only one direction is enforced: DIRECTIONAL needs a cone above 0, but a definition
        // without DIRECTIONAL may still have a cone.
        if (roles.contains(OrdnanceRole.DIRECTIONAL) && !detonation.directional()) {
            throw new IllegalArgumentException("Directional ordnance requires a non-zero cone");
        }
    }

    /**
     * A null role returns false before contains is reached.
     */
    public boolean supports(OrdnanceRole role) {
        return role != null && roles.contains(role);
    }
}
