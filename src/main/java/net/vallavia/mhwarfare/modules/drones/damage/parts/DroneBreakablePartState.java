/*
 * Tracks, for one profile, a condition from 0 (destroyed) to 1 (intact) for each part and the set
 * of parts that are detached. Every public entry point first passes the id through
 * requireKnownPart, so the two collections are only ever read or written under normalized ids the
 * profile knows. Damage lowers a condition and can detach the part together with its cascade.
 * Repair raises a condition and reattaches the part and its cascade once they reach the reattach
 * threshold and their parents are attached. Authority turns condition into an effect multiplier,
 * and snapshot and restore move both collections out to and back from a
 * DroneBreakablePartSnapshot.
 */
package net.vallavia.mhwarfare.modules.drones.damage.parts;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Mutable condition and detachment state for a drone's breakable parts.
 */
public final class DroneBreakablePartState {
    /**
     * Minimum condition a repaired part needs before it may be reattached; a part at 0.2 needs at
     * least 0.38 of repair to reach it.
     */
    public static final float DEFAULT_REATTACH_THRESHOLD = 0.58f;

    private final DroneBreakablePartProfile profile;
    /**
     * Filled in profile.partIds() order by both the constructor and restore, so iteration order is
     * stable.
     */
    private final Map<String, Float> conditions = new LinkedHashMap<>();
    /**
     * Only detachable parts are ever added here, because detach and restore both check
     * definition.detachable().
     */
    private final Set<String> detached = new LinkedHashSet<>();

    public DroneBreakablePartState(DroneBreakablePartProfile profile) {
        this.profile = Objects.requireNonNull(profile, "profile");
        // Every part starts fully intact.
        for (String id : profile.partIds()) {
            conditions.put(id, 1f);
        }
    }

    public DroneBreakablePartProfile profile() {
        return profile;
    }

    public float condition(String partId) {
        String id = requireKnownPart(partId);
        return conditions.getOrDefault(id, 1f);
    }

    public boolean isDetached(String partId) {
        return detached.contains(requireKnownPart(partId));
    }

    /**
     * A part at 0.3 hit for 0.15 ends at 0.15, and a wing template (threshold 0.19) then detaches
     * if allowDetachment is true.
     */
    public DamageResult damage(String partId, double normalizedAmount, boolean allowDetachment) {
        String id = requireKnownPart(partId);
        float before = condition(id);
        // Non-finite or non-positive amounts change nothing and report the same condition before
        // and after.
        if (!Double.isFinite(normalizedAmount) || normalizedAmount <= 0.0) {
            return new DamageResult(id, before, before, Set.of());
        }
        DroneBreakablePartDefinition definition = profile.part(id);
        // The result is clamped, so an overkill hit such as 0.3 - 5.0 stops at 0.
        float after = clamp01(before - (float) normalizedAmount);
        conditions.put(id, after);
        Set<String> newlyDetached = Set.of();
        // This test runs on every hit at or below the threshold, not only the crossing one; detach
        // skips parts already detached, so later hits return an empty set.
        if (allowDetachment && definition.detachable() && after <= definition.detachThreshold()) {
            newlyDetached = detach(id);
        }
        return new DamageResult(id, before, after, newlyDetached);
    }

    /**
     * A non-detachable part returns an empty set even if its cascade lists detachable parts, and
     * conditions are never changed here.
     */
    public Set<String> detach(String partId) {
        String id = requireKnownPart(partId);
        if (!profile.part(id).detachable()) {
            return Set.of();
        }
        LinkedHashSet<String> newlyDetached = new LinkedHashSet<>();
        for (String candidate : profile.cascadeOrder(id)) {
            DroneBreakablePartDefinition definition = profile.part(candidate);
            // The part itself is detached only if cascadeOrder lists it; ids without a definition
            // are skipped, and add() returning false filters out parts already detached.
            if (definition != null && definition.detachable() && detached.add(candidate)) {
                newlyDetached.add(candidate);
            }
        }
        return Set.copyOf(newlyDetached);
    }

    public RepairResult repair(String partId, double normalizedAmount) {
        return repair(partId, normalizedAmount, DEFAULT_REATTACH_THRESHOLD);
    }

    /**
     * Part at 0.2 repaired by 0.5 reaches 0.7, which passes the default 0.58, so it reattaches if
     * no parent is detached. The threshold is validated only after the no-op check, so an invalid
     * threshold with a zero amount does not throw.
     */
    public RepairResult repair(String partId, double normalizedAmount, float reattachThreshold) {
        String id = requireKnownPart(partId);
        float before = condition(id);
        if (!Double.isFinite(normalizedAmount) || normalizedAmount <= 0.0) {
            return new RepairResult(id, before, before, Set.of());
        }
        if (!Float.isFinite(reattachThreshold) || reattachThreshold < 0f || reattachThreshold > 1f) {
            throw new IllegalArgumentException("invalid reattachThreshold");
        }

        float after = clamp01(before + (float) normalizedAmount);
        conditions.put(id, after);

        LinkedHashSet<String> reattached = new LinkedHashSet<>();
        // A part held by a detached parent stays detached even at full condition.
        if (after >= reattachThreshold && parentsAttached(id) && detached.remove(id)) {
            reattached.add(id);
        }
        if (after >= reattachThreshold) {
            // Reattach cascaded parts that are repaired enough and whose
            // parents are attached, in the profile's cascade order.
            for (String child : profile.cascadeOrder(id)) {
                if (child.equals(id)) continue;
                // Each cascaded part is judged by its own condition, not the repaired one; a
                // parent reattached earlier in the loop lets its children pass parentsAttached in
                // the same call.
                if (condition(child) >= reattachThreshold && parentsAttached(child) && detached.remove(child)) {
                    reattached.add(child);
                }
            }
        }
        return new RepairResult(id, before, after, Set.copyOf(reattached));
    }

    /**
     * Checks every profile part as a possible parent; a part listed as nobody's child always
     * counts as attached.
     */
    private boolean parentsAttached(String partId) {
        for (String parent : profile.partIds()) {
            if (profile.childrenOf(parent).contains(partId) && detached.contains(parent)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Authority is the remaining fraction of a part's effect: zero when
     * detached, otherwise the floor plus the squared condition scaled into
     * the rest of the range.
     */
    public double authority(String partId, double floor) {
        String id = requireKnownPart(partId);
        if (!Double.isFinite(floor) || floor < 0.0 || floor > 1.0) {
            throw new IllegalArgumentException("authority floor must be 0..1");
        }
        if (detached.contains(id)) {
            return 0.0;
        }
        double condition = condition(id);
        // Floor 0.2 and condition 0.5 give 0.2 + 0.8 * 0.25 = 0.4.
        return floor + (1.0 - floor) * condition * condition;
    }

    /**
     * Returns the weakest authority among parts carrying the effect, or 1.0 when none do; with no
     * such parts the floor is never validated.
     */
    public double minimumAuthorityForEffect(DronePartEffect effect, double floor) {
        Objects.requireNonNull(effect, "effect");
        double minimum = 1.0;
        boolean found = false;
        for (DroneBreakablePartDefinition part : profile.partsWithEffect(effect)) {
            minimum = Math.min(minimum, authority(part.id(), floor));
            found = true;
        }
        return found ? minimum : 1.0;
    }

    public DroneBreakablePartSnapshot snapshot() {
        return new DroneBreakablePartSnapshot(conditions, detached);
    }

    /**
     * Ids missing from the snapshot come back at 1, ids the profile lacks are ignored, and a
     * detached mark on a non-detachable part is dropped.
     */
    public void restore(DroneBreakablePartSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        conditions.clear();
        detached.clear();
        for (String id : profile.partIds()) {
            float condition = snapshot.conditions().getOrDefault(id, 1f);
            conditions.put(id, clamp01(condition));
            if (snapshot.detachedPartIds().contains(id) && profile.part(id).detachable()) {
                detached.add(id);
            }
        }
    }

    private String requireKnownPart(String partId) {
        String id = DroneBreakablePartDefinition.normalizeId(partId);
        if (!profile.hasPart(id)) {
            throw new IllegalArgumentException("unknown part '" + id + "' for profile " + profile.platformId());
        }
        return id;
    }

    private static float clamp01(float value) {
        // Non-finite values are treated as intact rather than being allowed into the map.
        if (!Float.isFinite(value)) return 1f;
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * newlyDetachedPartIds is empty unless the hit crossed the threshold on a detachable part, and
     * it may include cascaded parts as well as the hit part.
     */
    public record DamageResult(String partId,
                               float conditionBefore,
                               float conditionAfter,
                               Set<String> newlyDetachedPartIds) {
    }

    public record RepairResult(String partId,
                               float conditionBefore,
                               float conditionAfter,
                               Set<String> reattachedPartIds) {
    }
}
