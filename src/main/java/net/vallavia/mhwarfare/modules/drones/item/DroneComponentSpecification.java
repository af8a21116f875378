/*
 * Holds a drone component's physical and electrical figures as one record and supplies preset
 * tables for tiers 1 to 5 of each component type. forTier clamps the requested tier and dispatches
 * on the type to a per-type table. That table calls a helper that fills only the fields its type
 * uses and leaves the rest at zero. Every path ends in the compact constructor, which raises tier
 * to at least 1 and turns negative, NaN or infinite figures into zero. Readers such as the item
 * tooltip therefore never see negative or non-finite values.
 */
package net.vallavia.mhwarfare.modules.drones.item;

public record DroneComponentSpecification(
        int tier,
        double massKilograms,
        double maximumThrustNewtons,
        double maximumPowerWatts,
        double responsePerSecond,
        double propellerEfficiency,
        double batteryCapacityWattHours,
        double nominalVoltage,
        double maximumCurrentAmps,
        double controlAuthorityMultiplier,
        double signalRangeBlocks,
        double cameraFieldOfViewDegrees,
        double maximumOpticalZoom
) {
    /**
     * Normalises values before the fields are assigned. Tier has no upper bound here; only forTier
     * caps it at 5.
     */
    public DroneComponentSpecification {
        tier = Math.max(1, tier);
        massKilograms = nonNegative(massKilograms);
        maximumThrustNewtons = nonNegative(maximumThrustNewtons);
        maximumPowerWatts = nonNegative(maximumPowerWatts);
        responsePerSecond = nonNegative(responsePerSecond);
        propellerEfficiency = nonNegative(propellerEfficiency);
        batteryCapacityWattHours = nonNegative(batteryCapacityWattHours);
        nominalVoltage = nonNegative(nominalVoltage);
        maximumCurrentAmps = nonNegative(maximumCurrentAmps);
        controlAuthorityMultiplier = nonNegative(controlAuthorityMultiplier);
        signalRangeBlocks = nonNegative(signalRangeBlocks);
        cameraFieldOfViewDegrees = nonNegative(cameraFieldOfViewDegrees);
        maximumOpticalZoom = nonNegative(maximumOpticalZoom);
    }

    /**
     * Tier 1 preset, used by the item constructor that takes no specification.
     */
    public static DroneComponentSpecification basic(DroneComponentType type) {
        return forTier(type, 1);
    }

    public static DroneComponentSpecification forTier(DroneComponentType type, int requestedTier) {
        // Has to come before the switch, because switching on a null enum value throws
        // NullPointerException.
        if (type == null) {
            return empty();
        }

        // Clamps the tier to 1..5: a request of 0 becomes 1 and 9 becomes 5.
        int tier = Math.max(1, Math.min(5, requestedTier));
        // Lists all seven enum constants, so the switch expression needs no default.
        return switch (type) {
            case BATTERY -> battery(tier);
            case CAMERA -> camera(tier);
            case MOTOR -> motor(tier);
            case PROPELLER -> propeller(tier);
            case ANTENNA -> antenna(tier);
            case FLIGHT_CONTROLLER -> flightController(tier);
            case RELAY_MODULE -> relayModule(tier);
        };
    }

    private static DroneComponentSpecification battery(int tier) {
        return switch (tier) {
            case 2 -> battery(2, 2.65D, 380.0D, 24.0D, 150.0D);
            case 3 -> battery(3, 2.95D, 520.0D, 28.8D, 170.0D);
            case 4 -> battery(4, 3.30D, 700.0D, 33.6D, 190.0D);
            case 5 -> battery(5, 3.75D, 920.0D, 40.0D, 220.0D);
            // After forTier's clamp this branch is reached only for tier 1, but it also catches
            // any other value. Tier 1 gives 2.40 kg, 266 Wh, 22.2 V and 120 A.
            default -> battery(1, 2.40D, 266.0D, 22.2D, 120.0D);
        };
    }

    /**
     * Fills mass, capacity, voltage and current; every other figure stays zero.
     */
    private static DroneComponentSpecification battery(int tier, double mass, double capacity, double voltage, double current) {
        return new DroneComponentSpecification(tier, mass, 0.0D, 0.0D, 0.0D, 0.0D, capacity, voltage, current, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    private static DroneComponentSpecification camera(int tier) {
        return switch (tier) {
            case 2 -> camera(2, 0.60D, 74.0D, 12.0D);
            case 3 -> camera(3, 0.66D, 76.0D, 18.0D);
            case 4 -> camera(4, 0.73D, 78.0D, 26.0D);
            case 5 -> camera(5, 0.82D, 80.0D, 36.0D);
            default -> camera(1, 0.55D, 72.0D, 8.0D);
        };
    }

    private static DroneComponentSpecification camera(int tier, double mass, double fieldOfView, double zoom) {
        return new DroneComponentSpecification(tier, mass, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, fieldOfView, zoom);
    }

    /**
     * Thrust, power and response rise with each tier. forTier(MOTOR, 9) clamps to 5 and yields 116
     * N, 7200 W and a response of 7.5.
     */
    private static DroneComponentSpecification motor(int tier) {
        return switch (tier) {
            case 2 -> motor(2, 1.40D, 67.0D, 3400.0D, 5.1D);
            case 3 -> motor(3, 1.52D, 80.0D, 4400.0D, 5.8D);
            case 4 -> motor(4, 1.66D, 96.0D, 5600.0D, 6.6D);
            case 5 -> motor(5, 1.82D, 116.0D, 7200.0D, 7.5D);
            default -> motor(1, 1.30D, 55.0D, 2600.0D, 4.5D);
        };
    }

    private static DroneComponentSpecification motor(int tier, double mass, double thrust, double power, double response) {
        return new DroneComponentSpecification(tier, mass, thrust, power, response, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    private static DroneComponentSpecification propeller(int tier) {
        return switch (tier) {
            case 2 -> propeller(2, 0.48D, 0.89D);
            case 3 -> propeller(3, 0.52D, 0.92D);
            case 4 -> propeller(4, 0.57D, 0.94D);
            case 5 -> propeller(5, 0.63D, 0.96D);
            default -> propeller(1, 0.45D, 0.86D);
        };
    }

    /**
     * Efficiency is a fraction below 1; the item tooltip shows it as a percent.
     */
    private static DroneComponentSpecification propeller(int tier, double mass, double efficiency) {
        return new DroneComponentSpecification(tier, mass, 0.0D, 0.0D, 0.0D, efficiency, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    private static DroneComponentSpecification antenna(int tier) {
        return switch (tier) {
            case 2 -> antenna(2, 0.23D, 162_500.0D);
            case 3 -> antenna(3, 0.27D, 175_000.0D);
            case 4 -> antenna(4, 0.32D, 187_500.0D);
            case 5 -> antenna(5, 0.38D, 200_000.0D);
            default -> antenna(1, 0.20D, 150_000.0D);
        };
    }

    /**
     * Antenna range goes into signalRangeBlocks, the same field relay modules fill.
     */
    private static DroneComponentSpecification antenna(int tier, double mass, double range) {
        return new DroneComponentSpecification(tier, mass, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, range, 0.0D, 0.0D);
    }

    private static DroneComponentSpecification flightController(int tier) {
        return switch (tier) {
            case 2 -> flightController(2, 0.33D, 1.08D);
            case 3 -> flightController(3, 0.36D, 1.16D);
            case 4 -> flightController(4, 0.40D, 1.25D);
            case 5 -> flightController(5, 0.45D, 1.35D);
            default -> flightController(1, 0.30D, 1.00D);
        };
    }

    private static DroneComponentSpecification flightController(int tier, double mass, double authority) {
        return new DroneComponentSpecification(tier, mass, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, authority, 0.0D, 0.0D, 0.0D);
    }

    private static DroneComponentSpecification relayModule(int tier) {
        return switch (tier) {
            case 2 -> relayModule(2, 0.92D, 23_000.0D);
            case 3 -> relayModule(3, 1.02D, 26_000.0D);
            case 4 -> relayModule(4, 1.14D, 30_000.0D);
            case 5 -> relayModule(5, 1.28D, 33_000.0D);
            default -> relayModule(1, 0.82D, 20_000.0D);
        };
    }

    /**
     * Relay ranges (20,000 to 33,000) sit well below antenna ranges (150,000 to 200,000) in the
     * same field.
     */
    private static DroneComponentSpecification relayModule(int tier, double mass, double range) {
        return new DroneComponentSpecification(tier, mass, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, range, 0.0D, 0.0D);
    }

    /**
     * Tier 1 with every figure zero. It is returned here for a null type, and the item uses it for
     * a null specification.
     */
    public static DroneComponentSpecification empty() {
        return new DroneComponentSpecification(1, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    /**
     * NaN, both infinities and negatives all become 0.0: -3.0 gives 0.0, while 4.5 stays 4.5.
     */
    private static double nonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }
}
