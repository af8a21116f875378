/*
 * Declares a single query for a manual dirty budget from flight speed and latency backoff.
 */
package net.vallavia.mhwarfare.modules.drones.client.remote;

public interface RemoteViewCompileBudgetAccess {
    int mhdrones$manualDirtyBudget(double flightSpeedBlocksPerTick, boolean latencyBackoff);
}
