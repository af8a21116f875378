/*
 * Breaks one endpoint pair's signal into figures an operator can read: effective range, transmit
 * power, receive quality, antenna health, distance loss, jamming loss and relay bonus. calculate
 * handles a direct link and calculateRelayed a source–relay–target route. Both read the nodes'
 * signal profiles, apply drone-specific range rules when the target is a drone node, and map
 * distance onto a power curve. The compact constructor keeps range finite and non-negative and
 * every other field within 0..100, with non-finite inputs becoming 0.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

import net.minecraft.util.Mth;

/**
 * Detailed operator-facing diagnostics for one pair of endpoints.
 */
public record SignalDiagnostics(
        double effectiveRangeBlocks,
        double transmitPowerPercent,
        double receiveQualityPercent,
        double antennaHealthPercent,
        double distanceLossPercent,
        double jammingLossPercent,
        double relayBonusPercent) {
    /**
     * An exponent above 1 keeps distance loss low near the source and steep near the edge. Half of
     * the range gives about 36.6 loss, and 90% of the range gives about 85.8.
     */
    private static final double DISTANCE_CURVE_EXPONENT = 1.45D;

    public SignalDiagnostics {
        effectiveRangeBlocks = finiteAtLeastZero(effectiveRangeBlocks);
        transmitPowerPercent = finitePercent(transmitPowerPercent);
        receiveQualityPercent = finitePercent(receiveQualityPercent);
        antennaHealthPercent = finitePercent(antennaHealthPercent);
        distanceLossPercent = finitePercent(distanceLossPercent);
        jammingLossPercent = finitePercent(jammingLossPercent);
        relayBonusPercent = finitePercent(relayBonusPercent);
    }

    public static SignalDiagnostics calculate(SignalNode source, SignalNode target, SignalLink link) {
        if (source == null || target == null || link == null) {
            return empty();
        }
        SignalProfile sourceProfile = source.getSignalProfile();
        SignalProfile targetProfile = target.getSignalProfile();
        // A drone target uses its control link bundle and the direct control maximum from the
        // range policy, passed through the propagation resilience rules. Any other target uses the
        // two profiles' bidirectional range.
        double effectiveRange = target instanceof DroneSignalNode droneNode
                ? SignalPropagationResilience.maximumRangeBlocks(
                        droneNode.getDroneEntity(),
                        DroneSignalProfiles.linkBundleFor(droneNode.getDroneEntity()).control(),
                        DroneSignalRangePolicy.directMaximumBlocks(droneNode.getDroneEntity(), SignalRole.CONTROL))
                : sourceProfile.bidirectionalRangeTo(targetProfile);
        // A zero or negative range counts as full distance, so distance loss becomes 100 instead
        // of dividing by zero. Otherwise the ratio is capped at 1; for example, 60 blocks over a
        // 120-block range gives 0.5.
        double normalizedDistance = effectiveRange <= 0.0D
                ? 1.0D
                : Mth.m_14008_(link.distanceBlocks() / effectiveRange, 0.0D, 1.0D);
        double distanceLoss = Math.pow(normalizedDistance, DISTANCE_CURVE_EXPONENT) * 100.0D;
        // Profile factors are multiplied by 100 and then clamped by the constructor. Jamming loss
        // is 85% of link interference, so 40 interference gives 34. A relay-routed link reports a
        // flat 100 bonus.
        return new SignalDiagnostics(
                effectiveRange,
                sourceProfile.transmitPower() * 100.0D,
                targetProfile.receiveQuality() * 100.0D,
                sourceProfile.combinedAntennaHealth(targetProfile) * 100.0D,
                distanceLoss,
                link.interferencePercent() * 0.85D,
                link.routeType() == SignalRouteType.RELAY ? 100.0D : 0.0D);
    }

    /**
     * Unlike calculate, this takes the weaker of the two legs' ranges (or the drone relayed
     * maximum) as the effective range. Distance is measured straight between the end nodes rather
     * than read from a link. directLink may be null.
     */
    public static SignalDiagnostics calculateRelayed(
            SignalNode source,
            SignalNode relay,
            SignalNode target,
            SignalLink finalLink,
            SignalLink firstLeg,
            SignalLink secondLeg,
            SignalLink directLink) {
        if (source == null
                || relay == null
                || target == null
                || finalLink == null
                || firstLeg == null
                || secondLeg == null) {
            return empty();
        }
        SignalProfile sourceProfile = source.getSignalProfile();
        SignalProfile relayProfile = relay.getSignalProfile();
        SignalProfile targetProfile = target.getSignalProfile();
        double firstRange = sourceProfile.bidirectionalRangeTo(relayProfile);
        double secondRange = relayProfile.bidirectionalRangeTo(targetProfile);
        double effectiveRange = target instanceof DroneSignalNode droneNode
                ? SignalPropagationResilience.maximumRangeBlocks(
                        droneNode.getDroneEntity(),
                        DroneSignalProfiles.linkBundleFor(droneNode.getDroneEntity()).control(),
                        DroneSignalRangePolicy.relayedMaximumBlocks(droneNode.getDroneEntity()))
                : Math.min(firstRange, secondRange);
        // Straight-line distance between source and target, not the sum of the two legs.
        double endpointDistance = source.getSignalPosition().m_82554_(target.getSignalPosition());
        double normalizedDistance = effectiveRange <= 0.0D
                ? 1.0D
                : Mth.m_14008_(endpointDistance / effectiveRange, 0.0D, 1.0D);
        double distanceLoss = Math.pow(normalizedDistance, DISTANCE_CURVE_EXPONENT) * 100.0D;
        // With no direct link, the direct strength counts as 0, so the whole final strength
        // becomes the relay bonus.
        double directStrength = directLink == null ? 0.0D : directLink.strengthPercent();
        // Antenna health is the weaker leg's combined health. The relay bonus is how far the
        // relayed link beats the direct one, floored at 0: a final strength of 70 over a direct 45
        // gives 25.
        return new SignalDiagnostics(
                effectiveRange,
                sourceProfile.transmitPower() * 100.0D,
                targetProfile.receiveQuality() * 100.0D,
                Math.min(
                        sourceProfile.combinedAntennaHealth(relayProfile),
                        relayProfile.combinedAntennaHealth(targetProfile)) * 100.0D,
                distanceLoss,
                finalLink.interferencePercent() * 0.85D,
                Math.max(0.0D, finalLink.strengthPercent() - directStrength));
    }

    /**
     * Neutral result for missing inputs: zero range and 100 distance loss, so it reads as fully
     * out of range.
     */
    public static SignalDiagnostics empty() {
        return new SignalDiagnostics(0.0D, 0.0D, 0.0D, 0.0D, 100.0D, 0.0D, 0.0D);
    }

    private static double finitePercent(double value) {
        return Double.isFinite(value) ? Mth.m_14008_(value, 0.0D, 100.0D) : 0.0D;
    }

    private static double finiteAtLeastZero(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }
}
