/*
 * Decides which looping sound layers each nearby drone may play while keeping the total under a
 * fixed source budget. plan makes separate passes that share one running source count, in this
 * order: boosters, battery fires, whole core-layer sets, standalone airflow, then the detail
 * layers of a single owner drone. Booster, battery fire and airflow passes walk drones in plain
 * distance order. The core pass uses a distance score that favours retained-core candidates. The
 * detail owner is picked only among drones that won core layers, with hysteresis against the
 * previous owner, and the result is returned as an unmodifiable map of copied sets.
 */
package net.vallavia.mhwarfare.modules.drones.client.sound;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class DroneAudioMixPlanner {
    /**
     * Every layer granted to any drone costs one source, and no pass may push the running count
     * past this total.
     */
    static final int REGULAR_SOURCE_BUDGET = 13;
    /**
     * Caps how many drones receive core layers even when budget remains.
     */
    static final int MAX_CORE_AUDIBLE_DRONES = 12;

    /**
     * A retainedCore candidate scores 90% of its squared distance. It therefore outranks an
     * unflagged one up to about 11% farther in squared distance (0.9 × 110 = 99 < 100).
     */
    private static final double RETAINED_CORE_DISTANCE_FACTOR = 0.90D;
    /**
     * The previous detail owner is kept while its squared distance is at most nearest × 1.44 + 64.
     * Example: nearest at 10 blocks (100) gives a limit of 208, so a previous owner up to about
     * 14.4 blocks away keeps ownership.
     */
    private static final double DETAIL_OWNER_DISTANCE_FACTOR = 1.44D;
    private static final double DETAIL_OWNER_DISTANCE_SLACK_SQR = 8.0D * 8.0D;

    private DroneAudioMixPlanner() {
    }

    record Candidate(
            UUID uuid,
            double distanceSqr,
            boolean retainedCore,
            boolean motorRequested,
            boolean boosterRequested,
            boolean batteryFireRequested,
            boolean standaloneAirflowRequested,
            EnumSet<DroneSoundLayer> coreLayers,
            EnumSet<DroneSoundLayer> detailLayers) {
        /**
         * Replaces null layer sets with empty ones and copies non-null ones, so later changes to
         * the caller's sets do not alter the candidate.
         */
        Candidate {
            coreLayers = coreLayers == null
                    ? EnumSet.noneOf(DroneSoundLayer.class)
                    : EnumSet.copyOf(coreLayers);
            detailLayers = detailLayers == null
                    ? EnumSet.noneOf(DroneSoundLayer.class)
                    : EnumSet.copyOf(detailLayers);
        }
    }

    record Plan(
            Map<UUID, EnumSet<DroneSoundLayer>> layersByDrone,
            UUID detailOwner,
            int sourceCount) {
    }

    /**
     * Null or empty input yields an empty plan with no owner and zero sources.
     */
    static Plan plan(List<Candidate> input, UUID previousDetailOwner) {
        if (input == null || input.isEmpty()) {
            return new Plan(Map.of(), null, 0);
        }
        List<Candidate> candidates = new ArrayList<>(input);
        // The uuid-string tie-break makes the order independent of input order when scores are
        // equal.
        candidates.sort(Comparator.comparingDouble(DroneAudioMixPlanner::coreScore)
                .thenComparing(candidate -> candidate.uuid().toString()));
        Map<UUID, EnumSet<DroneSoundLayer>> desired = new LinkedHashMap<>();
        int usedSources = 0;

        // Same candidates ordered by raw distance, so booster, fire and airflow requests ignore
        // the retained-core bonus.
        List<Candidate> critical = new ArrayList<>(candidates);
        critical.sort(Comparator.comparingDouble(Candidate::distanceSqr)
                .thenComparing(candidate -> candidate.uuid().toString()));
        for (Candidate candidate : critical) {
            // Boosters are served first and can consume the whole budget before any other layer is
            // considered.
            if (candidate.boosterRequested() && usedSources < REGULAR_SOURCE_BUDGET) {
                addLayer(desired, candidate.uuid(), DroneSoundLayer.BOOSTER);
                usedSources++;
            }
        }
        for (Candidate candidate : critical) {
            // A fire layer counts against the budget only when addLayer reports it as newly added.
            if (candidate.batteryFireRequested() && usedSources < REGULAR_SOURCE_BUDGET
                    && addLayer(desired, candidate.uuid(), DroneSoundLayer.BATTERY_FIRE)) {
                usedSources++;
            }
        }

        List<Candidate> coreSelected = new ArrayList<>();
        for (Candidate candidate : candidates) {
            int coreCost = candidate.coreLayers().size();
            // A drone's core set is all-or-nothing, and a skipped drone does not end the pass.
            // Example: with 10 used, a 4-layer drone is skipped, but a later 3-layer drone still
            // fits at 13.
            if (!candidate.motorRequested() || coreCost <= 0
                    || coreSelected.size() >= MAX_CORE_AUDIBLE_DRONES
                    || usedSources + coreCost > REGULAR_SOURCE_BUDGET) {
                continue;
            }
            for (DroneSoundLayer layer : candidate.coreLayers()) {
                addLayer(desired, candidate.uuid(), layer);
            }
            coreSelected.add(candidate);
            usedSources += coreCost;
        }

        // Airflow only fills budget left after core layers.
        for (Candidate candidate : critical) {
            if (candidate.standaloneAirflowRequested() && usedSources < REGULAR_SOURCE_BUDGET
                    && addLayer(desired, candidate.uuid(), DroneSoundLayer.AIRFLOW)) {
                usedSources++;
            }
        }

        // Only drones that won core layers can own detail layers.
        Candidate detailOwner = selectDetailOwner(coreSelected, previousDetailOwner);
        if (detailOwner != null) {
            for (DroneSoundLayer layer : detailOwner.detailLayers()) {
                // Detail layers are added one by one until the budget runs out. A layer the owner
                // already has costs nothing.
                if (usedSources >= REGULAR_SOURCE_BUDGET) {
                    break;
                }
                EnumSet<DroneSoundLayer> layers = desired.computeIfAbsent(
                        detailOwner.uuid(), ignored -> EnumSet.noneOf(DroneSoundLayer.class));
                if (layers.add(layer)) {
                    usedSources++;
                }
            }
        }

        // Copies each set so the returned plan shares no mutable set with the working map, while
        // keeping insertion order.
        Map<UUID, EnumSet<DroneSoundLayer>> frozen = new LinkedHashMap<>();
        for (Map.Entry<UUID, EnumSet<DroneSoundLayer>> entry : desired.entrySet()) {
            frozen.put(entry.getKey(), EnumSet.copyOf(entry.getValue()));
        }
        return new Plan(Collections.unmodifiableMap(frozen),
                detailOwner == null ? null : detailOwner.uuid(), usedSources);
    }

    /**
     * Returns null only when no drone won core layers. Otherwise it returns the nearest drone,
     * unless the previous owner is still selected and within the hold limit.
     */
    private static Candidate selectDetailOwner(List<Candidate> coreSelected, UUID previousDetailOwner) {
        if (coreSelected.isEmpty()) {
            return null;
        }
        Candidate nearest = coreSelected.stream()
                .min(Comparator.comparingDouble(Candidate::distanceSqr)
                        .thenComparing(candidate -> candidate.uuid().toString()))
                .orElse(null);
        if (nearest == null || previousDetailOwner == null) {
            return nearest;
        }
        Candidate previous = coreSelected.stream()
                .filter(candidate -> candidate.uuid().equals(previousDetailOwner))
                .findFirst()
                .orElse(null);
        // A previous owner that lost its core slot cannot keep detail ownership.
        if (previous == null) {
            return nearest;
        }
        double holdLimit = nearest.distanceSqr() * DETAIL_OWNER_DISTANCE_FACTOR
                + DETAIL_OWNER_DISTANCE_SLACK_SQR;
        return previous.distanceSqr() <= holdLimit ? previous : nearest;
    }

    private static double coreScore(Candidate candidate) {
        // Negative distances are clamped to zero before the retained-core factor applies.
        double score = Math.max(0.0D, candidate.distanceSqr());
        return candidate.retainedCore()
                ? score * RETAINED_CORE_DISTANCE_FACTOR
                : score;
    }

    /**
     * Creates the drone's set on first use and returns true only when the layer was not already
     * present; the callers count sources from that result.
     */
    private static boolean addLayer(Map<UUID, EnumSet<DroneSoundLayer>> output,
                                    UUID uuid,
                                    DroneSoundLayer layer) {
        return output.computeIfAbsent(uuid, ignored -> EnumSet.noneOf(DroneSoundLayer.class))
                .add(layer);
    }
}
