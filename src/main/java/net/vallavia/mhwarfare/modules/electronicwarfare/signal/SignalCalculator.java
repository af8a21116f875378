/*
 * Computes radio link quality between signal nodes for one game tick, with no state of its own.
 * calculateDirect derives an effective range from both profiles, optionally scaled from a
 * caller-supplied cap, then turns distance, antenna health, interference and environmental loss
 * into strength, latency and packet loss. calculateRelayed runs calculateDirect for source to
 * relay and relay to target, applies an optional straight-line endpoint cap, and merges the two
 * legs into one RELAY link. The shorter overloads pass 0 for unspecified environmental loss and
 * NaN for unspecified caps, and NaN means the profile's own bidirectional range is used.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

import net.minecraft.util.Mth;

public final class SignalCalculator {
    /**
     * An exponent above 1 keeps loss small nearby and steep near the edge. At half range the loss
     * is 0.5^1.45, about 0.366, so strength starts near 63.4 before the other factors.
     */
    private static final double DISTANCE_CURVE_EXPONENT = 1.45;
    /**
     * Each 70 blocks of distance adds 1 ms, so 7000 blocks add 100 ms.
     */
    private static final double DISTANCE_LATENCY_DIVISOR = 70.0;
    private static final double RELAY_PROCESSING_LATENCY_MS = 18.0;
    private static final double RELAY_STRENGTH_EFFICIENCY = 0.95;

    private SignalCalculator() {}

    public static SignalLink calculateDirect(SignalNode source,
                                             SignalNode target,
                                             double interferencePercent,
                                             long gameTime) {
        return calculateDirect(source, target, interferencePercent, 0.0,
                Double.NaN, gameTime);
    }

    public static SignalLink calculateDirect(SignalNode source,
                                             SignalNode target,
                                             double interferencePercent,
                                             double environmentLossPercent,
                                             long gameTime) {
        return calculateDirect(source, target, interferencePercent,
                environmentLossPercent, Double.NaN, gameTime);
    }

    public static SignalLink calculateDirect(SignalNode source,
                                             SignalNode target,
                                             double interferencePercent,
                                             double environmentLossPercent,
                                             double maximumRangeBlocks,
                                             long gameTime) {
        // Missing nodes, inactive nodes or nodes in different dimensions give a disconnected link
        // carrying whichever ids are available.
        if (source == null
                || target == null
                || !source.isSignalNodeActive()
                || !target.isSignalNodeActive()
                || !source.getSignalDimension().equals(target.getSignalDimension())) {
            return SignalLink.disconnected(source == null ? null : source.getSignalNodeId(),
                    target == null ? null : target.getSignalNodeId(),
                    gameTime);
        }

        SignalProfile sourceProfile = source.getSignalProfile();
        SignalProfile targetProfile = target.getSignalProfile();
        double effectiveRange = effectiveRange(sourceProfile, targetProfile, maximumRangeBlocks);
        // A non-positive range disconnects early, which also keeps the division by effectiveRange
        // below from dividing by zero.
        if (effectiveRange <= 0.0) {
            return SignalLink.disconnected(source.getSignalNodeId(),
                    target.getSignalNodeId(),
                    gameTime);
        }

        double distance = source.getSignalPosition().m_82554_(target.getSignalPosition());
        double normalizedDistance = distance / effectiveRange;
        double distanceLoss = Math.pow(Mth.m_14008_(normalizedDistance, 0.0, 1.0), DISTANCE_CURVE_EXPONENT);
        // Strength starts as a percentage of remaining distance headroom and is then scaled down
        // by antenna health, interference and environment.
        double strength = (1.0 - distanceLoss) * 100.0;
        strength *= sourceProfile.combinedAntennaHealth(targetProfile);

        double interference = Mth.m_14008_(interferencePercent, 0.0, 100.0);
        // Even full interference removes only 85 percent of strength: 100 percent interference
        // multiplies it by 0.15.
        strength *= 1.0 - (interference / 100.0) * 0.85;
        double environmentLoss = Mth.m_14008_(environmentLossPercent, 0.0, 99.5);
        // Environmental loss scales strength proportionally, so 20 percent loss multiplies it by
        // 0.8.
        strength *= 1.0 - environmentLoss / 100.0;

        // Any distance at or beyond the effective range forces strength to zero.
        if (normalizedDistance >= 1.0) {
            strength = 0.0;
        }
        strength = Mth.m_14008_(strength, 0.0, 100.0);

        SignalLinkState state = SignalLinkState.fromStrength(strength);
        double baseLatency = sourceProfile.baseLatencyMilliseconds()
                + targetProfile.baseLatencyMilliseconds();
        // Below 65 percent strength each missing point adds 0.34 ms. For example, strength 45 adds
        // 20 × 0.34 = 6.8 ms.
        double weakSignalPenalty = Math.max(0.0, 65.0 - strength) * 0.34;
        double latency = baseLatency
                + distance / DISTANCE_LATENCY_DIVISOR
                + interference * 0.55
                + environmentLoss * 0.24
                + weakSignalPenalty;

        // Weakness is 0 at or above 70 strength and grows quadratically below it. For example,
        // strength 35 gives weakness 0.5, so 0.25 × 62 = 15.5 percent loss before interference and
        // environment terms.
        double weakness = Math.max(0.0, 70.0 - strength) / 70.0;
        double packetLoss = Math.pow(weakness, 2.0) * 62.0 + interference * 0.35
                + environmentLoss * 0.28;
        // A LOST state always reports total packet loss, whatever the formula gave.
        if (state == SignalLinkState.LOST) {
            packetLoss = 100.0;
        }

        return new SignalLink(source.getSignalNodeId(),
                target.getSignalNodeId(),
                SignalRouteType.DIRECT,
                distance,
                strength,
                latency,
                packetLoss,
                interference,
                state,
                gameTime);
    }

    /**
     * Both legs are returned alongside the combined link, so callers can see which hop failed even
     * when finalLink is disconnected.
     */
    public record RelayCalculation(SignalLink finalLink,
                                   SignalLink firstLeg,
                                   SignalLink secondLeg) {
    }

    public static RelayCalculation calculateRelayed(SignalNode source,
                                                    SignalNode relay,
                                                    SignalNode target,
                                                    double interferencePercent,
                                                    long gameTime) {
        // This overload applies the same interference to both legs and leaves all caps unset.
        return calculateRelayed(source, relay, target, interferencePercent,
                interferencePercent, 0.0, 0.0, Double.NaN, Double.NaN,
                Double.NaN, gameTime);
    }

    public static RelayCalculation calculateRelayed(SignalNode source,
                                                    SignalNode relay,
                                                    SignalNode target,
                                                    double firstLegInterferencePercent,
                                                    double secondLegInterferencePercent,
                                                    long gameTime) {
        return calculateRelayed(source, relay, target,
                firstLegInterferencePercent, secondLegInterferencePercent,
                0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, gameTime);
    }

    public static RelayCalculation calculateRelayed(SignalNode source,
                                                    SignalNode relay,
                                                    SignalNode target,
                                                    double firstLegInterferencePercent,
                                                    double secondLegInterferencePercent,
                                                    double firstLegEnvironmentLossPercent,
                                                    double secondLegEnvironmentLossPercent,
                                                    long gameTime) {
        return calculateRelayed(source, relay, target,
                firstLegInterferencePercent, secondLegInterferencePercent,
                firstLegEnvironmentLossPercent, secondLegEnvironmentLossPercent,
                Double.NaN, Double.NaN, Double.NaN, gameTime);
    }

    public static RelayCalculation calculateRelayed(SignalNode source,
                                                    SignalNode relay,
                                                    SignalNode target,
                                                    double firstLegInterferencePercent,
                                                    double secondLegInterferencePercent,
                                                    double firstLegEnvironmentLossPercent,
                                                    double secondLegEnvironmentLossPercent,
                                                    double firstLegMaximumRangeBlocks,
                                                    double secondLegMaximumRangeBlocks,
                                                    double endpointMaximumRangeBlocks,
                                                    long gameTime) {
        // Both legs are always computed, even if the first fails, so the returned legs are never
        // null.
        SignalLink firstLeg = calculateDirect(source, relay,
                firstLegInterferencePercent, firstLegEnvironmentLossPercent,
                firstLegMaximumRangeBlocks, gameTime);
        SignalLink secondLeg = calculateDirect(relay, target,
                secondLegInterferencePercent, secondLegEnvironmentLossPercent,
                secondLegMaximumRangeBlocks, gameTime);

        boolean endpointOutsideMaximum = false;
        // The endpoint cap applies only when it is finite. It is measured straight from source to
        // target, not as the sum of the legs, and a cap of zero or less always disconnects.
        if (Double.isFinite(endpointMaximumRangeBlocks)) {
            // A missing endpoint counts as infinitely far, so any finite cap disconnects it.
            double endpointDistance = source == null || target == null
                    ? Double.POSITIVE_INFINITY
                    : source.getSignalPosition().m_82554_(target.getSignalPosition());
            endpointOutsideMaximum = endpointMaximumRangeBlocks <= 0.0
                    || endpointDistance >= endpointMaximumRangeBlocks;
        }
        if (!firstLeg.isConnected() || !secondLeg.isConnected() || endpointOutsideMaximum) {
            return new RelayCalculation(SignalLink.disconnected(source == null ? null : source.getSignalNodeId(),
                    target == null ? null : target.getSignalNodeId(),
                    gameTime), firstLeg, secondLeg);
        }

        // The relay is no stronger than its weaker leg, less 5 percent. For example, legs of 80
        // and 60 give 60 × 0.95 = 57.
        double strength = Math.min(firstLeg.strengthPercent(), secondLeg.strengthPercent())
                * RELAY_STRENGTH_EFFICIENCY;
        strength = Mth.m_14008_(strength, 0.0, 100.0);
        double deliveredFirst = 1.0 - firstLeg.packetLossPercent() / 100.0;
        double deliveredSecond = 1.0 - secondLeg.packetLossPercent() / 100.0;
        // Delivery rates multiply across the legs, plus a fixed 1.5 point overhead. For example,
        // 10 and 20 percent loss deliver 0.9 × 0.8 = 0.72, giving 28 + 1.5 = 29.5 percent.
        double packetLoss = (1.0 - deliveredFirst * deliveredSecond) * 100.0;
        packetLoss = Mth.m_14008_(packetLoss + 1.5, 0.0, 100.0);

        // Distance and latency add across the legs, with 18 ms for relay processing, and the
        // reported interference is the worse of the two legs.
        SignalLink finalLink = new SignalLink(source.getSignalNodeId(),
                target.getSignalNodeId(),
                SignalRouteType.RELAY,
                firstLeg.distanceBlocks() + secondLeg.distanceBlocks(),
                strength,
                firstLeg.latencyMilliseconds() + secondLeg.latencyMilliseconds()
                        + RELAY_PROCESSING_LATENCY_MS,
                packetLoss,
                Math.max(firstLeg.interferencePercent(), secondLeg.interferencePercent()),
                SignalLinkState.fromStrength(strength),
                gameTime);
        return new RelayCalculation(finalLink, firstLeg, secondLeg);
    }

    private static double effectiveRange(SignalProfile source,
                                         SignalProfile target,
                                         double maximumRangeBlocks) {
        // A NaN or infinite cap means no cap was given, so the profiles' own bidirectional range
        // is used.
        if (!Double.isFinite(maximumRangeBlocks)) {
            return source.bidirectionalRangeTo(target);
        }
        if (maximumRangeBlocks <= 0.0) {
            return 0.0;
        }
        // Each direction's quality is the geometric mean of the sender's transmit power and the
        // receiver's receive quality, and the weaker direction scales the cap. For example, power
        // 0.8 and receive 0.5 give sqrt(0.4), about 0.632, so a 10000 cap becomes about 6325.
        double forwardQuality = Math.sqrt(source.transmitPower() * target.receiveQuality());
        double returnQuality = Math.sqrt(target.transmitPower() * source.receiveQuality());
        double quality = Mth.m_14008_(Math.min(forwardQuality, returnQuality), 0.0, 1.0);
        return maximumRangeBlocks * quality;
    }
}
