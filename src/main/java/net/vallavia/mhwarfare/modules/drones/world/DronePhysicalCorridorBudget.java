package net.vallavia.mhwarfare.modules.drones.world;

/** Pure fair-use and admission policy for the server drone chunk scheduler. */
public final class DronePhysicalCorridorBudget {
    private DronePhysicalCorridorBudget() {}

    /** Fair per-owner share of the global limit, clamped between the minimum and maximum owner limits. */
    public static int ownerLimit(
            final int globalLimit,
            final int activeCorridors,
            final int minimumOwnerLimit,
            final int maximumOwnerLimit
    ) {
        // Values below 1 are raised to 1, so the division never sees zero and the result is at
        // least 1.
        final int safeGlobal = Math.max(1, globalLimit);
        final int safeActive = Math.max(1, activeCorridors);
        final int safeMinimum = Math.max(1, minimumOwnerLimit);
        // If the maximum is below the minimum, the minimum wins.
        final int safeMaximum = Math.max(safeMinimum, maximumOwnerLimit);
        // Ceiling division: a global limit of 10 across 3 corridors gives (10 + 2) / 3 = 4.
        final int fairShare = (safeGlobal + safeActive - 1) / safeActive;
        return Math.min(safeMaximum, Math.max(safeMinimum, fairShare));
    }

    /** Already-loaded chunks and shared requests are always admitted; others count against both limits. */
    public static boolean unresolvedAdmissionAllowed(
            final int ownerUnresolved,
            final int ownerLimit,
            final int globalUnresolved,
            final int globalLimit,
            final boolean alreadyLoaded,
            final boolean sharedRequest
    ) {
        if (alreadyLoaded || sharedRequest) {
            return true;
        }
        // The check is strictly less than, so an owner with 3 unresolved against a limit of 3 is
        // refused. Limits of 0 or below act as 1.
        return ownerUnresolved < Math.max(1, ownerLimit) && globalUnresolved < Math.max(1, globalLimit);
    }
}
