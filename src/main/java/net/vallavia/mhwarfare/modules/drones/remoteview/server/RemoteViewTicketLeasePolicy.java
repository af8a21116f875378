package net.vallavia.mhwarfare.modules.drones.remoteview.server;

/**
 * Pure policy helpers for the finite ticket-lease budget.
 */
public final class RemoteViewTicketLeasePolicy {
    private RemoteViewTicketLeasePolicy() {
    }

    /**
     * Negative inputs count as 0, and the result is never negative. An over-full budget yields 0.
     */
    public static int admissionCapacity(int activeLeases, int maximumLeases) {
        return Math.max(0, Math.max(0, maximumLeases) - Math.max(0, activeLeases));
    }

    /**
     * Number of background leases to preempt so the reserved share of missing
     * critical leases fits in the budget; never more than the active leases.
     */
    public static int backgroundLeasesToPreempt(int activeLeases,
                                                int missingCriticalLeases,
                                                int maximumLeases,
                                                int reservedCriticalLeases) {
        // Example: active 10, max 12, reserved 4, missing 6 gives available 2, desired 4, and 2
        // leases to preempt.
        int available = admissionCapacity(activeLeases, maximumLeases);
        int desiredCritical = Math.min(
                Math.max(0, reservedCriticalLeases),
                Math.max(0, missingCriticalLeases));
        return Math.min(Math.max(0, activeLeases), Math.max(0, desiredCritical - available));
    }
}
