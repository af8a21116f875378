package net.vallavia.mhwarfare.modules.drones.client.remote;

/**
 * Plain motion math for RemoteCameraAnchor, free of game types so it can be tested alone.
 */
public final class RemoteCameraMotionMath {
    /** Prediction never runs further ahead of the last transform than this. */
    public static final int MAX_PREDICTION_TICKS = 3;
    /** A transform older than this stops feeding its velocity and rates forward. */
    public static final int FEED_FORWARD_FRESH_TICKS = 8;
    private static final double EPSILON_SQUARED = 1.0E-12D;

    private RemoteCameraMotionMath() {
    }

    public record Vector(double x, double y, double z) {
        public static final Vector ZERO = new Vector(0.0D, 0.0D, 0.0D);

        boolean isFinite() {
            return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
        }

        double dot(Vector other) {
            return x * other.x + y * other.y + z * other.z;
        }

        Vector add(Vector other) {
            return new Vector(x + other.x, y + other.y, z + other.z);
        }

        Vector subtract(Vector other) {
            return new Vector(x - other.x, y - other.y, z - other.z);
        }

        Vector scale(double factor) {
            return new Vector(x * factor, y * factor, z * factor);
        }
    }

    /** Ticks since the last transform, held to 0..MAX_PREDICTION_TICKS. */
    public static int boundedPredictionTicks(int ticksSinceTransform) {
        return Math.max(0, Math.min(MAX_PREDICTION_TICKS, ticksSinceTransform));
    }

    public static boolean authoritativeFeedForwardFresh(int ticksSinceTransform) {
        return ticksSinceTransform >= 0 && ticksSinceTransform <= FEED_FORWARD_FRESH_TICKS;
    }

    /**
     * Gain k on the position error for v' = (1 - w) v + w k e, e' = e - v'. The update's
     * characteristic roots coincide (critical damping) when w k = (1 - sqrt(1 - w))^2. Example:
     * w = 0.44 gives k of about 0.144.
     */
    public static double criticalPositionCorrectionGain(double feedForwardWeight) {
        if (!Double.isFinite(feedForwardWeight) || feedForwardWeight <= 0.0D) {
            return 0.0D;
        }
        double weight = Math.min(1.0D, feedForwardWeight);
        double root = 1.0D - Math.sqrt(1.0D - weight);
        return root * root / weight;
    }

    /**
     * The server's velocity wins whenever it is finite, including an intentional zero. Otherwise
     * the displacement between the batch's first and last targets over the observed ticks is used.
     */
    public static Vector resolveTargetVelocity(Vector authoritativeVelocity, Vector previousPosition,
                                               Vector targetPosition, int observedIntervalTicks) {
        if (authoritativeVelocity != null && authoritativeVelocity.isFinite()) {
            return authoritativeVelocity;
        }
        if (previousPosition == null || targetPosition == null) {
            return Vector.ZERO;
        }
        Vector measured = targetPosition.subtract(previousPosition).scale(1.0D / Math.max(1, observedIntervalTicks));
        return measured.isFinite() ? measured : Vector.ZERO;
    }

    /**
     * Removes any part of the velocity that runs backwards along the authoritative motion, so a
     * camera ahead of its target waits instead of reversing. Sideways parts are kept.
     */
    public static Vector limitRetrogradeCorrection(Vector desiredVelocity, Vector authoritativeVelocity) {
        if (desiredVelocity == null || !desiredVelocity.isFinite()) {
            return Vector.ZERO;
        }
        if (authoritativeVelocity == null || !authoritativeVelocity.isFinite()) {
            return desiredVelocity;
        }
        double lengthSquared = authoritativeVelocity.dot(authoritativeVelocity);
        if (lengthSquared < EPSILON_SQUARED) {
            return desiredVelocity;
        }
        double along = desiredVelocity.dot(authoritativeVelocity) / lengthSquared;
        if (along >= 0.0D) {
            return desiredVelocity;
        }
        return desiredVelocity.add(authoritativeVelocity.scale(-along));
    }
}
