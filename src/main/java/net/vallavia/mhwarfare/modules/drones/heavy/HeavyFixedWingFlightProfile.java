/*
 * Immutable set of tuning values for one heavy fixed-wing type. Its helper methods convert the
 * stored speeds and angles into the units of the tick-based simulation, blocks per tick and
 * radians.
 */
package net.vallavia.mhwarfare.modules.drones.heavy;

/**
 * Physical limits and aerodynamic coefficients for heavy fixed-wing aircraft.
 *
 * <p>Speeds are stored in kilometres per hour.</p>
 */
public record HeavyFixedWingFlightProfile(
    String id,
    double maximumSpeedKilometersPerHour,
    double cruiseSpeedKilometersPerHour,
    double stallSpeedKilometersPerHour,
    double referenceMassKilograms,
    double stallAngleDegrees,
    double postStallRangeDegrees,
    double maximumPostStallLiftLoss,
    double maxPitchRateDegreesPerSecond,
    double maxYawRateDegreesPerSecond,
    double maxRollRateDegreesPerSecond,
    double rateResponsePerSecond,
    double maxAngularAccelerationDegreesPerSecondSquared,
    double maxAngularRateDegreesPerSecond,
    double thrustAcceleration,
    double liftFactor,
    double sideDrag,
    double verticalDrag,
    double forwardDragBase,
    double forwardDragBySpeed,
    double pitchStability,
    double yawStability,
    double pitchRateDamping,
    double yawRateDamping,
    double rollRateDamping
) {
    /**
     * Dividing by 3.6 gives metres per second, treated as blocks per second, and dividing by 20
     * ticks per second gives blocks per tick. For example, 144 km/h becomes 40, which is 2 blocks
     * per tick.
     */
    public double maximumSpeedBlocksPerTick() {
        return maximumSpeedKilometersPerHour / 3.6D / 20.0D;
    }

    public double cruiseSpeedBlocksPerTick() {
        return cruiseSpeedKilometersPerHour / 3.6D / 20.0D;
    }

    public double stallSpeedBlocksPerTick() {
        return stallSpeedKilometersPerHour / 3.6D / 20.0D;
    }

    public double stallAngleRadians() {
        return Math.toRadians(stallAngleDegrees);
    }

    public double postStallRangeRadians() {
        return Math.toRadians(postStallRangeDegrees);
    }
}
