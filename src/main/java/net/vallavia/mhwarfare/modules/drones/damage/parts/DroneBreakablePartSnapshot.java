/*
 * Immutable record of per-part condition values and detached part ids, copied on construction so
 * later changes to the caller's collections do not show through.
 */
package net.vallavia.mhwarfare.modules.drones.damage.parts;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public record DroneBreakablePartSnapshot(Map<String, Float> conditions, Set<String> detachedPartIds) {
    public DroneBreakablePartSnapshot {
        // A null argument throws NullPointerException naming the component. Map.copyOf and
        // Set.copyOf then reject null keys, values or elements, and they do not keep insertion
        // order.
        conditions = Map.copyOf(new LinkedHashMap<>(Objects.requireNonNull(conditions, "conditions")));
        detachedPartIds = Set.copyOf(new LinkedHashSet<>(Objects.requireNonNull(detachedPartIds, "detachedPartIds")));
    }
}
