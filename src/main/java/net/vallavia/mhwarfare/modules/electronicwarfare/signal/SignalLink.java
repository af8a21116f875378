/*
 * Records one computed transmission between two node ids: route type, distance, strength, latency,
 * loss, interference, state and the game time of the calculation. The compact constructor defaults
 * a null route to DIRECT, clamps percentages to 0..100 and distance and latency to finite
 * non-negative values, and derives a missing state from the clamped strength. smooth blends a new
 * calculation with the previous one so readings change gradually, while identity changes and hard
 * drop-outs apply at once.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.util.Mth;

/**
 * Calculated state for one source-to-target transmission.
 */
public record SignalLink(
        UUID sourceNodeId,
        UUID targetNodeId,
        SignalRouteType routeType,
        double distanceBlocks,
        double strengthPercent,
        double latencyMilliseconds,
        double packetLossPercent,
        double interferencePercent,
        SignalLinkState state,
        long calculatedAtGameTime) {
    public SignalLink {
        routeType = routeType == null ? SignalRouteType.DIRECT : routeType;
        distanceBlocks = finiteAtLeastZero(distanceBlocks);
        strengthPercent = finitePercent(strengthPercent);
        latencyMilliseconds = finiteAtLeastZero(latencyMilliseconds);
        packetLossPercent = finitePercent(packetLossPercent);
        interferencePercent = finitePercent(interferencePercent);
        // For example, a null state with strength 60 gives GOOD.
        state = state == null ? SignalLinkState.fromStrength(strengthPercent) : state;
    }

    /**
     * Every state except LOST counts as connected, including CRITICAL.
     */
    public boolean isConnected() {
        return state != SignalLinkState.LOST;
    }

    /**
     * A total-loss link stamped with the given time: direct route, zero strength and 100 packet
     * loss.
     */
    public static SignalLink disconnected(UUID sourceNodeId, UUID targetNodeId, long gameTime) {
        return new SignalLink(
                sourceNodeId,
                targetNodeId,
                SignalRouteType.DIRECT,
                0.0D,
                0.0D,
                0.0D,
                100.0D,
                0.0D,
                SignalLinkState.LOST,
                gameTime);
    }

    /**
     * Smoothing applies only when both links share source, target and route; otherwise current is
     * returned unchanged.
     */
    public static SignalLink smooth(SignalLink previous, SignalLink current, double alpha) {
        if (previous == null
                || current == null
                || !Objects.equals(previous.sourceNodeId, current.sourceNodeId)
                || !Objects.equals(previous.targetNodeId, current.targetNodeId)
                || previous.routeType != current.routeType) {
            return current;
        }
        // A hard loss, meaning LOST with near-zero strength, is applied at once rather than faded.
        if (current.state == SignalLinkState.LOST && current.strengthPercent <= 0.0001D) {
            return current;
        }
        // alpha 0 keeps the previous values and 1 takes current. For example, alpha 0.5 from
        // strength 90 to 30 gives 60 (GOOD); distance and timestamp always come from current.
        double blend = Mth.m_14008_(alpha, 0.0D, 1.0D);
        double strength = Mth.m_14139_(blend, previous.strengthPercent, current.strengthPercent);
        double latency = Mth.m_14139_(blend, previous.latencyMilliseconds, current.latencyMilliseconds);
        double packetLoss = Mth.m_14139_(blend, previous.packetLossPercent, current.packetLossPercent);
        double interference = Mth.m_14139_(blend, previous.interferencePercent, current.interferencePercent);
        return new SignalLink(
                current.sourceNodeId,
                current.targetNodeId,
                current.routeType,
                current.distanceBlocks,
                strength,
                latency,
                packetLoss,
                interference,
                SignalLinkState.fromStrength(strength),
                current.calculatedAtGameTime);
    }

    /**
     * Non-finite values become 0 rather than being clamped to a bound.
     */
    private static double finitePercent(double value) {
        return Double.isFinite(value) ? Mth.m_14008_(value, 0.0D, 100.0D) : 0.0D;
    }

    private static double finiteAtLeastZero(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }
}
