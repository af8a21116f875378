/*
 * Holds an immutable set of breakable parts for one platform, plus parent-to-child dependency
 * links. Callers fill the nested Builder with parts and links, then build() passes it to the
 * private constructor. The constructor copies both maps, checks fragility, and then verifies that
 * every link joins two distinct known parts without forming a cycle. After that, callers look
 * parts up by normalised id, filter them by effect or damage type, and expand a root part into its
 * breadth-first cascade of dependants.
 */
package net.vallavia.mhwarfare.modules.drones.damage.parts;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageTypeV2;

public final class DroneBreakablePartProfile {
    private final String platformId;
    private final double fragility;
    /**
     * Keeps the builder's insertion order, so parts(), partIds() and the stream filters report
     * parts in the order they were added.
     */
    private final Map<String, DroneBreakablePartDefinition> parts;
    private final Map<String, Set<String>> children;

    private DroneBreakablePartProfile(Builder builder) {
        this.platformId = DroneBreakablePartDefinition.normalizeId(builder.platformId);
        if (!Double.isFinite(builder.fragility) || builder.fragility <= 0.0D) {
            throw new IllegalArgumentException("fragility must be finite and > 0");
        }
        this.fragility = builder.fragility;
        this.parts = Collections.unmodifiableMap(new LinkedHashMap<>(builder.parts));

        // Every part gets a children entry, which is empty when it has no links.
        Map<String, Set<String>> immutableChildren = new LinkedHashMap<>();
        for (String id : this.parts.keySet()) {
            immutableChildren.put(id, Collections.unmodifiableSet(new LinkedHashSet<>(builder.children.getOrDefault(id, Set.of()))));
        }
        // Links whose parent is not a part are kept here rather than dropped, so
        // validateDependencies can reject them.
        for (Map.Entry<String, Set<String>> entry : builder.children.entrySet()) {
            immutableChildren.putIfAbsent(entry.getKey(), Collections.unmodifiableSet(new LinkedHashSet<>(entry.getValue())));
        }
        this.children = Collections.unmodifiableMap(immutableChildren);
        // Runs last because it reads the finished parts and children fields through childrenOf.
        validateDependencies();
    }

    public static Builder builder(String platformId) {
        return new Builder(platformId);
    }

    public String platformId() {
        return this.platformId;
    }

    public double fragility() {
        return this.fragility;
    }

    public int partCount() {
        return this.parts.size();
    }

    public Set<String> partIds() {
        return this.parts.keySet();
    }

    public List<DroneBreakablePartDefinition> parts() {
        // Returns an unmodifiable list, so callers cannot change the profile through it.
        return List.copyOf(this.parts.values());
    }

    public DroneBreakablePartDefinition part(String id) {
        // The id is normalised first, so "Rotor_A" finds "rotor_a". A null or malformed id throws,
        // while an unknown valid id returns null.
        return this.parts.get(DroneBreakablePartDefinition.normalizeId(id));
    }

    public boolean hasPart(String id) {
        return part(id) != null;
    }

    public Set<String> childrenOf(String parentId) {
        String normalized = DroneBreakablePartDefinition.normalizeId(parentId);
        // A valid id with no links, or an unknown one, gives an empty set.
        return this.children.getOrDefault(normalized, Set.of());
    }

    public List<DroneBreakablePartDefinition> partsWithEffect(DronePartEffect effect) {
        Objects.requireNonNull(effect, "effect");
        return this.parts.values().stream()
                .filter(part -> part.affects(effect))
                .toList();
    }

    /**
     * The fallback below always has at least one part to return, because build() refuses an empty
     * profile.
     */
    public List<DroneBreakablePartDefinition> damageCandidates(DroneDamageTypeV2 damageType) {
        Objects.requireNonNull(damageType, "damageType");
        List<DroneBreakablePartDefinition> exposed = this.parts.values().stream()
                .filter(part -> part.isExposedTo(damageType))
                .toList();
        // Fall back to every part when none is exposed to this damage type.
        return exposed.isEmpty() ? parts() : exposed;
    }

    /**
     * Walks breadth-first from the root: with links a→b, a→c and b→d it returns [a, b, c, d]. An
     * unknown root gives an empty list.
     */
    public List<String> cascadeOrder(String rootId) {
        String normalized = DroneBreakablePartDefinition.normalizeId(rootId);
        if (!this.parts.containsKey(normalized)) {
            return List.of();
        }
        List<String> ordered = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        queue.add(normalized);
        while (!queue.isEmpty()) {
            String next = queue.removeFirst();
            // A part reachable through two parents is queued twice, but this check keeps only its
            // first occurrence in the result.
            if (!seen.add(next)) {
                continue;
            }
            ordered.add(next);
            queue.addAll(childrenOf(next));
        }
        return List.copyOf(ordered);
    }

    private void validateDependencies() {
        // Every parent and child must be a known part, and no part may list itself.
        for (Map.Entry<String, Set<String>> entry : this.children.entrySet()) {
            if (!this.parts.containsKey(entry.getKey())) {
                throw new IllegalArgumentException("unknown dependency parent: " + entry.getKey());
            }
            for (String child : entry.getValue()) {
                if (!this.parts.containsKey(child)) {
                    throw new IllegalArgumentException("unknown dependency child: " + child);
                }
                if (entry.getKey().equals(child)) {
                    throw new IllegalArgumentException("part cannot depend on itself: " + child);
                }
            }
        }

        // visiting holds the current recursion path and visited holds parts already proven
        // cycle-free. Starting from every part covers components that no other part points to.
        Set<String> visiting = new LinkedHashSet<>();
        Set<String> visited = new LinkedHashSet<>();
        for (String id : this.parts.keySet()) {
            detectCycle(id, visiting, visited);
        }
    }

    private void detectCycle(String id, Set<String> visiting, Set<String> visited) {
        if (visited.contains(id)) {
            return;
        }
        // Re-entering a part still on the path, as in a→b→a, means a cycle.
        if (!visiting.add(id)) {
            throw new IllegalArgumentException("breakable-part dependency cycle at " + id);
        }
        for (String child : childrenOf(id)) {
            detectCycle(child, visiting, visited);
        }
        // Leaving the path and marking the part visited lets shared descendants be reached again
        // without a false cycle report and without walking them twice.
        visiting.remove(id);
        visited.add(id);
    }

    public static final class Builder {
        private final String platformId;
        private final Map<String, DroneBreakablePartDefinition> parts = new LinkedHashMap<>();
        private final Map<String, Set<String>> children = new LinkedHashMap<>();
        /**
         * Defaults to 1.0, and the constructor rejects zero, negative or non-finite values.
         */
        private double fragility = 1.0D;

        private Builder(String platformId) {
            this.platformId = DroneBreakablePartDefinition.normalizeId(platformId);
        }

        public Builder fragility(double fragility) {
            this.fragility = fragility;
            return this;
        }

        public Builder part(DroneBreakablePartDefinition definition) {
            Objects.requireNonNull(definition, "definition");
            // Definition ids are already normalised, so two ids differing only in case or
            // surrounding spaces collide here as duplicates.
            if (this.parts.putIfAbsent(definition.id(), definition) != null) {
                throw new IllegalArgumentException("duplicate drone part id: " + definition.id());
            }
            return this;
        }

        public Builder dependency(String parentId, String childId) {
            String parent = DroneBreakablePartDefinition.normalizeId(parentId);
            String child = DroneBreakablePartDefinition.normalizeId(childId);
            // Links are stored without checking that the parts exist, so dependency can be called
            // before or after part; unknown ids fail only at build(). Repeating a link has no
            // effect because the children are a set.
            this.children.computeIfAbsent(parent, ignored -> new LinkedHashSet<>()).add(child);
            return this;
        }

        public DroneBreakablePartProfile build() {
            // An empty profile is rejected here, before the constructor copies and validates
            // anything.
            if (this.parts.isEmpty()) {
                throw new IllegalStateException("breakable-part profile must contain at least one part");
            }
            return new DroneBreakablePartProfile(this);
        }
    }
}
