/*
 * Holds the tuning numbers and stateless functions that turn damage and part health into gameplay
 * outcomes for the drone. They cover how severe a hit is, whether it is handled as area damage,
 * which flight state the airframe falls into, a single weighted integrity score, and the detach
 * threshold for each physical part. The condition fractions passed to flightResponse and
 * effectiveIntegrity are clamped to 0–1 before use, so callers may pass raw values.
 */
package net.vallavia.mhwarfare.modules.drones.babayaga;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;

public final class BabaYagaDamageBalance {

    public static final double PHYSICAL_FRAGILITY = 1.12;
    public static final double LOCALIZED_STRUCTURE_SHARE = 0.18;
    public static final double EXPLOSION_STRUCTURE_SHARE = 0.78;

    private static final double DAMAGE_FOR_FULL_SEVERITY = 18.0D;
    private static final double HEAVY_UNLOCALIZED_DAMAGE = 36.0D;

    private BabaYagaDamageBalance() {
    }

    /**
     * Scales damage so that 18 points gives 1.0, then clamps the result to 0.015–1.35. For
     * example, 9 damage gives 0.5, 30 damage gives 1.67 and is cut to 1.35, and 0 or negative
     * damage still yields the 0.015 floor.
     */
    public static double severity(float incomingDamage) {
        return clamp(incomingDamage / DAMAGE_FOR_FULL_SEVERITY, 0.015D, 1.35D);
    }

    public static boolean usesAreaDamageResponse(boolean explicitExplosion,
                                                 boolean hasDirectEntity,
                                                 boolean hasCausingEntity,
                                                 float incomingDamage) {
        // An explicit explosion always uses the area response. Otherwise only a hit with neither a
        // direct nor a causing entity and at least 36 damage does, so 40 unattributed damage
        // counts but 35.9 does not.
        if (explicitExplosion) {
            return true;
        }
        return !hasDirectEntity && !hasCausingEntity && incomingDamage >= HEAVY_UNLOCALIZED_DAMAGE;
    }

    public static FlightResponse flightResponse(double structureCondition,
                                                double averageLiftAuthority,
                                                int failedLiftStations,
                                                double controlAuthority,
                                                double batteryAuthority) {

        double structure = clamp(structureCondition, 0.0D, 1.0D);
        double lift = clamp(averageLiftAuthority, 0.0D, 1.0D);
        double control = clamp(controlAuthority, 0.0D, 1.0D);
        double battery = clamp(batteryAuthority, 0.0D, 1.0D);

        // Tiers are checked from worst to best and the first match wins. The loss tier uses
        // inclusive bounds, so a structure of exactly 0.11 is a loss, while the descent tier uses
        // strict ones, so a structure of exactly 0.34 passes. The failed-station count is not
        // clamped. Example: structure 0.5, lift 0.7, one failed station, and control and battery
        // at 0.9 pass every loss check, but lift 0.7 is under 0.73, so the result is
        // EMERGENCY_DESCENT.
        if (structure <= 0.11D ||
                failedLiftStations >= 3 ||
                lift <= 0.48D ||
                control <= 0.08D ||
                battery <= 0.03D) {
            return FlightResponse.UNCONTROLLED_LOSS;
        }

        if (structure < 0.34D ||
                failedLiftStations >= 2 ||
                lift < 0.73D ||
                control < 0.30D ||
                battery < 0.16D) {
            return FlightResponse.EMERGENCY_DESCENT;
        }

        return FlightResponse.STABLE;
    }

    public static double effectiveIntegrity(double structureCondition,
                                            double averageLiftAuthority,
                                            double controlAuthority,
                                            double batteryAuthority) {
        // The four weights sum to 1.0, so the weighted sum of clamped inputs already lies in 0–1
        // and the outer clamp only guards against rounding. Example: structure 1, lift 0.5,
        // control 1 and battery 0 give 0.38 + 0.17 + 0.18 + 0 = 0.73.
        double structureWeight = 0.38D;
        double liftWeight = 0.34D;
        double controlWeight = 0.18D;
        double batteryWeight = 0.10D;

        return clamp(
                clamp(structureCondition, 0.0D, 1.0D) * structureWeight +
                        clamp(averageLiftAuthority, 0.0D, 1.0D) * liftWeight +
                        clamp(controlAuthority, 0.0D, 1.0D) * controlWeight +
                        clamp(batteryAuthority, 0.0D, 1.0D) * batteryWeight,
                0.0D,
                1.0D
        );
    }

    /**
     * Returns 0 for null. The listed parts get fixed thresholds here, and any other part falls
     * back to its own detachThreshold value.
     */
    public static float detachThreshold(DronePhysicalPart part) {
        if (part == null) {
            return 0.0F;
        }

        return switch (part) {
            case PROPELLER_FRONT_LEFT,
                 PROPELLER_FRONT_RIGHT,
                 PROPELLER_MIDDLE_LEFT,
                 PROPELLER_MIDDLE_RIGHT,
                 PROPELLER_REAR_LEFT,
                 PROPELLER_REAR_RIGHT -> 0.28F;

            case ARM_FRONT_LEFT,
                 ARM_FRONT_RIGHT,
                 ARM_MIDDLE_LEFT,
                 ARM_MIDDLE_RIGHT,
                 ARM_REAR_LEFT,
                 ARM_REAR_RIGHT -> 0.22F;

            case MOTOR_FRONT_LEFT,
                 MOTOR_FRONT_RIGHT,
                 MOTOR_MIDDLE_LEFT,
                 MOTOR_MIDDLE_RIGHT,
                 MOTOR_REAR_LEFT,
                 MOTOR_REAR_RIGHT,
                 LANDING_GEAR -> 0.20F;

            case PAYLOAD_MOUNT -> 0.16F;
            case CAMERA -> 0.14F;
            case ANTENNA -> 0.13F;
            case BATTERY -> 0.08F;
            default -> part.detachThreshold();
        };
    }

    /**
     * A NaN input comes out as NaN, because Math.min and Math.max return NaN when either argument
     * is NaN.
     */
    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public enum FlightResponse {
        STABLE,
        EMERGENCY_DESCENT,
        UNCONTROLLED_LOSS
    }
}
