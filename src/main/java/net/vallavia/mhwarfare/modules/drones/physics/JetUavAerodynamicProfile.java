/*
 * Holds the geometry, lift, drag, stability, damping and speed-limit coefficients that
 * JetUavFlightMath reads to compute lift, stall, drag and control authority. The compact
 * constructor checks every component when the record is built and throws IllegalArgumentException
 * at the first bad value. Code reading an instance can therefore rely on finite values, positive
 * areas, chord, span and speeds, and an absolute maximum speed no lower than the level design
 * speed.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

/** Complete aerodynamic response of a resolved airframe. */
public record JetUavAerodynamicProfile(
        double wingAreaSquareMeters,
        double sideAreaSquareMeters,
        double meanAerodynamicChordMeters,
        double wingSpanMeters,
        double zeroAngleLiftCoefficient,
        double liftSlopePerRadian,
        double maximumLiftCoefficient,
        double stallStartRadians,
        double postStallRangeRadians,
        double maximumPostStallLiftLoss,
        double parasiticDragCoefficient,
        double inducedDragFactor,
        double stallDragCoefficient,
        double sideForceCoefficient,
        double pitchStabilityCoefficient,
        double yawStabilityCoefficient,
        double pitchRateDampingCoefficient,
        double yawRateDampingCoefficient,
        double rollRateDampingCoefficient,
        double highSpeedDragOnsetRatio,
        double highSpeedDragCoefficient,
        double levelDesignSpeedMetersPerSecond,
        double absoluteMaximumSpeedMetersPerSecond
) {
    /**
     * Checks run in declaration order, so the exception names the first failing component.
     * Zero-angle lift may take any sign. Post-stall lift loss is capped at 0.98. The high-speed
     * drag onset is limited to 0.10..0.99, which keeps the (1 - onset) divisor in dragCoefficient
     * at 0.01 or more.
     */
    public JetUavAerodynamicProfile {
        requirePositive(wingAreaSquareMeters, "wingAreaSquareMeters");
        requirePositive(sideAreaSquareMeters, "sideAreaSquareMeters");
        requirePositive(meanAerodynamicChordMeters, "meanAerodynamicChordMeters");
        requirePositive(wingSpanMeters, "wingSpanMeters");
        requireFinite(zeroAngleLiftCoefficient, "zeroAngleLiftCoefficient");
        requirePositive(liftSlopePerRadian, "liftSlopePerRadian");
        requirePositive(maximumLiftCoefficient, "maximumLiftCoefficient");
        requireRange(stallStartRadians, 0.01, 1.5393804002589986, "stallStartRadians");
        requirePositive(postStallRangeRadians, "postStallRangeRadians");
        requireRange(maximumPostStallLiftLoss, 0.0, 0.98, "maximumPostStallLiftLoss");
        requireNonNegative(parasiticDragCoefficient, "parasiticDragCoefficient");
        requireNonNegative(inducedDragFactor, "inducedDragFactor");
        requireNonNegative(stallDragCoefficient, "stallDragCoefficient");
        requireNonNegative(sideForceCoefficient, "sideForceCoefficient");
        requireNonNegative(pitchStabilityCoefficient, "pitchStabilityCoefficient");
        requireNonNegative(yawStabilityCoefficient, "yawStabilityCoefficient");
        requireNonNegative(pitchRateDampingCoefficient, "pitchRateDampingCoefficient");
        requireNonNegative(yawRateDampingCoefficient, "yawRateDampingCoefficient");
        requireNonNegative(rollRateDampingCoefficient, "rollRateDampingCoefficient");
        requireRange(highSpeedDragOnsetRatio, 0.10, 0.99, "highSpeedDragOnsetRatio");
        requireNonNegative(highSpeedDragCoefficient, "highSpeedDragCoefficient");
        requirePositive(levelDesignSpeedMetersPerSecond, "levelDesignSpeedMetersPerSecond");
        requirePositive(absoluteMaximumSpeedMetersPerSecond, "absoluteMaximumSpeedMetersPerSecond");
        // Equal speeds pass; only an absolute maximum strictly below the level design speed is
        // rejected.
        if (absoluteMaximumSpeedMetersPerSecond < levelDesignSpeedMetersPerSecond) {
            throw new IllegalArgumentException("absoluteMaximumSpeedMetersPerSecond must not be below level speed");
        }
    }

    /**
     * Used only for the zero-angle lift coefficient, the one component allowed to be negative or
     * zero.
     */
    private static void requireFinite(double value, String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
    }

    /**
     * The isFinite test must come first: NaN <= 0.0 is false, so without it NaN would pass as
     * positive.
     */
    private static void requirePositive(double value, String name) {
        if (!Double.isFinite(value) || value <= 0.0) {
            throw new IllegalArgumentException(name + " must be finite and positive");
        }
    }

    /**
     * Zero passes here, so a zero coefficient switches its drag, stability or damping term off
     * rather than failing.
     */
    private static void requireNonNegative(double value, String name) {
        if (!Double.isFinite(value) || value < 0.0) {
            throw new IllegalArgumentException(name + " must be finite and non-negative");
        }
    }

    /**
     * Both bounds are inclusive; for example, an onset ratio of 0.99 passes and 0.991 fails.
     */
    private static void requireRange(double value, double minimum, double maximum, String name) {
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            throw new IllegalArgumentException(name + " is outside its valid range");
        }
    }
}
