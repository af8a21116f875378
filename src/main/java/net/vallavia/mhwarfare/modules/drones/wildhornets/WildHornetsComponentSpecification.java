/*
 * Builds immutable per-tier stat sets for drone parts. The factory methods either pick values from
 * five-entry tables or interpolate between a tier-1 and a tier-5 value, and every instance passes
 * through the compact constructor. That constructor clamps the tier to 1..5, turns negative or
 * non-finite quantities into zero, raises negative efficiency to zero and replaces null enums with
 * NONE. Fields that do not apply to a part stay at zero, so a caller can read any field of any
 * part.
 */
package net.vallavia.mhwarfare.modules.drones.wildhornets;

public record WildHornetsComponentSpecification(
        int tier,
        double massGrams,
        double maximumThrustGrams,
        double maximumPowerWatts,
        double efficiency,
        double batteryCapacityWattHours,
        double nominalVoltage,
        double signalRangeBlocks,
        double videoLatencyMilliseconds,
        WildHornetsPropellerDirection propellerDirection,
        WildHornetsCameraModule cameraModule
) {
    public WildHornetsComponentSpecification {
        tier = clampTier(tier);
        massGrams = nonNegative(massGrams);
        maximumThrustGrams = nonNegative(maximumThrustGrams);
        maximumPowerWatts = nonNegative(maximumPowerWatts);
        // Efficiency only gets a lower bound, so values above 1 survive: a tier-5 flight
        // controller gets 1.08.
        efficiency = Math.max(0, efficiency);
        batteryCapacityWattHours = nonNegative(batteryCapacityWattHours);
        nominalVoltage = nonNegative(nominalVoltage);
        signalRangeBlocks = nonNegative(signalRangeBlocks);
        videoLatencyMilliseconds = nonNegative(videoLatencyMilliseconds);
        // Null enums become NONE so later reads never see null.
        if (propellerDirection == null) {
            propellerDirection = WildHornetsPropellerDirection.NONE;
        }
        if (cameraModule == null) {
            cameraModule = WildHornetsCameraModule.NONE;
        }
    }

    public static WildHornetsComponentSpecification motor(int tier) {
        tier = clampTier(tier);
        // Each table is indexed by tier - 1, and the clamp above keeps that index in 0..4; for
        // example, tier 7 clamps to 5 and reads index 4, giving mass 39 and thrust 2050.
        double[] mass = {55, 51, 47, 43, 39};
        double[] thrust = {1280, 1460, 1650, 1850, 2050};
        double[] power = {590, 630, 675, 720, 760};
        double[] efficiency = {0.72, 0.77, 0.82, 0.87, 0.91};
        return basic(tier, mass[tier - 1], thrust[tier - 1], power[tier - 1], efficiency[tier - 1]);
    }

    public static WildHornetsComponentSpecification propeller(int tier, WildHornetsPropellerDirection direction) {
        tier = clampTier(tier);
        double[] mass = {14, 12.5, 11, 10, 8.5};
        double[] efficiency = {0.78, 0.83, 0.87, 0.91, 0.95};
        return new WildHornetsComponentSpecification(tier, mass[tier - 1], 0, 0, efficiency[tier - 1], 0, 0, 0, 0,
                direction, WildHornetsCameraModule.NONE);
    }

    public static WildHornetsComponentSpecification battery(int tier) {
        tier = clampTier(tier);
        double[] mass = {820, 770, 730, 690, 615};
        double[] capacity = {104, 114, 123, 133, 142};
        double[] efficiency = {0.80, 0.84, 0.87, 0.90, 0.95};
        // Nominal voltage is 22.2 for every battery tier; only mass, capacity and efficiency
        // change.
        return new WildHornetsComponentSpecification(tier, mass[tier - 1], 0, 0, efficiency[tier - 1],
                capacity[tier - 1], 22.2, 0, 0, WildHornetsPropellerDirection.NONE, WildHornetsCameraModule.NONE);
    }

    public static WildHornetsComponentSpecification camera(int tier, WildHornetsCameraModule module) {
        tier = clampTier(tier);
        // Quality maps tiers 1..5 onto 0..1 in quarter steps; at tier 3, quality is 0.5, the mass
        // factor is 1.02, a thermal camera weighs 88 * 1.02 = 89.76 g and its latency is 52 *
        // 0.975 = 50.7 ms.
        double quality = (tier - 1) / 4.0;
        double tierMassFactor = 1.14 - quality * 0.24;
        double baseMass = switch (module) {
            case DAY -> 25;
            case NIGHT_VISION -> 38;
            case THERMAL -> 88;
            case MULTISENSOR -> 138;
            // Modules not listed, including NONE, weigh nothing.
            default -> 0;
        };
        double baseLatency = switch (module) {
            case THERMAL -> 52;
            case MULTISENSOR -> 42;
            // Day, night-vision and NONE modules share the 14 ms base latency.
            default -> 14;
        };
        double latency = baseLatency * (1.30 - quality * 0.65);
        return new WildHornetsComponentSpecification(
                tier,
                baseMass * tierMassFactor,
                0,
                module == WildHornetsCameraModule.THERMAL ? 9 : module == WildHornetsCameraModule.MULTISENSOR ? 13 : 5,
                0.78 + tier * 0.035,
                0,
                0,
                0,
                latency,
                WildHornetsPropellerDirection.NONE,
                module
        );
    }

    public static WildHornetsComponentSpecification electronics(int tier, WildHornetsComponentType type) {
        tier = clampTier(tier);
        // Each value below runs linearly from its tier-1 value to its tier-5 value; an ESC goes
        // from 76 g, 1850 W and 0.78 efficiency to 46 g, 3200 W and 0.96 efficiency.
        double q = (tier - 1) / 4.0;
        return switch (type) {
            case FLIGHT_CONTROLLER -> new WildHornetsComponentSpecification(tier, lerp(16, 8, q), 0, 12, lerp(0.78, 1.08, q),
                    0, 0, 0, 0, WildHornetsPropellerDirection.NONE, WildHornetsCameraModule.NONE);
            case ESC -> new WildHornetsComponentSpecification(tier, lerp(76, 46, q), 0, lerp(1850, 3200, q), lerp(0.78, 0.96, q),
                    0, 0, 0, 0, WildHornetsPropellerDirection.NONE, WildHornetsCameraModule.NONE);
            // At tier 3 (q = 0.5), a video transmitter gets a range of 15000 blocks and a latency
            // of 18 ms.
            case VIDEO_TRANSMITTER -> new WildHornetsComponentSpecification(tier, lerp(34, 18, q), 0, lerp(28, 18, q), lerp(0.74, 0.94, q),
                    0, 0, lerp(10_000, 20_000, q), lerp(28, 8, q), WildHornetsPropellerDirection.NONE, WildHornetsCameraModule.NONE);
            case CONTROL_RECEIVER -> new WildHornetsComponentSpecification(tier, lerp(11, 5, q), 0, 4, lerp(0.80, 1.0, q),
                    0, 0, lerp(8000, 15000, q), 0, WildHornetsPropellerDirection.NONE, WildHornetsCameraModule.NONE);
            case ANTENNA -> new WildHornetsComponentSpecification(tier, lerp(18, 9, q), 0, 0, lerp(0.78, 1.08, q),
                    0, 0, lerp(8000, 20000, q), 0, WildHornetsPropellerDirection.NONE, WildHornetsCameraModule.NONE);
            case WARHEAD -> new WildHornetsComponentSpecification(tier, lerp(1_320, 980, q), 0, 0, 1, 0, 0, 0, 0,
                    WildHornetsPropellerDirection.NONE, WildHornetsCameraModule.NONE);
            // MOTOR, PROPELLER, BATTERY and CAMERA land here and get empty stats; their numbers
            // come from their own factories.
            default -> empty();
        };
    }

    /**
     * Tier 1 with every quantity at zero and both enums at NONE.
     */
    public static WildHornetsComponentSpecification empty() {
        return new WildHornetsComponentSpecification(1, 0, 0, 0, 0, 0, 0, 0, 0, WildHornetsPropellerDirection.NONE,
                WildHornetsCameraModule.NONE);
    }

    private static WildHornetsComponentSpecification basic(int tier, double mass, double thrust, double power, double efficiency) {
        return new WildHornetsComponentSpecification(tier, mass, thrust, power, efficiency, 0, 0, 0, 0,
                WildHornetsPropellerDirection.NONE, WildHornetsCameraModule.NONE);
    }

    private static int clampTier(int tier) {
        return Math.max(1, Math.min(5, tier));
    }

    /**
     * An amount of 0 returns start and an amount of 1 returns end.
     */
    private static double lerp(double start, double end, double amount) {
        return start + (end - start) * amount;
    }

    /**
     * NaN and both infinities become 0, and negative values are raised to 0.
     */
    private static double nonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0, value) : 0;
    }
}
