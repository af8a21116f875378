/*
 * Computes how many ticks ahead an interceptor moving at a fixed speed should aim so that it meets
 * a target moving at constant velocity. The meeting time t satisfies |relative + velocity·t| =
 * speed·t, which expands to the quadratic a·t² + b·t + c = 0 solved in solveTimeTicks.
 * smallestPositive picks the earliest usable root, and every result passes through clamp into the
 * range 0 to the lead limit. Inputs that are not finite or are out of range are replaced by
 * defaults, so the result is always finite.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

public final class PredictiveInterceptMath {

    private PredictiveInterceptMath() {
    }

    public static double solveTimeTicks(
            double relativeX,
            double relativeY,
            double relativeZ,
            double targetVelocityX,
            double targetVelocityY,
            double targetVelocityZ,
            double interceptorSpeedPerTick,
            double maximumLeadTicks
    ) {
        // A non-finite, zero or negative speed becomes 0.01 per tick. A lead limit that is not
        // finite or is negative becomes 0, which the next check turns into an immediate 0.
        double speed = finitePositive(interceptorSpeedPerTick, 0.01D);
        double maxLead = Math.max(0.0D, finiteOrZero(maximumLeadTicks));
        // c is the squared distance, so a target already at the interceptor needs no lead.
        double c = relativeX * relativeX + relativeY * relativeY + relativeZ * relativeZ;
        if (!Double.isFinite(c) || c <= 1.0E-12D || maxLead <= 0.0D) {
            return 0.0D;
        }
        double targetSpeedSquared = targetVelocityX * targetVelocityX
                + targetVelocityY * targetVelocityY
                + targetVelocityZ * targetVelocityZ;
        // An overflowing target velocity is treated as a stationary target.
        if (!Double.isFinite(targetSpeedSquared)) {
            targetVelocityX = 0.0D;
            targetVelocityY = 0.0D;
            targetVelocityZ = 0.0D;
            targetSpeedSquared = 0.0D;
        }

        double a = targetSpeedSquared - speed * speed;
        double b = 2.0D * (relativeX * targetVelocityX + relativeY * targetVelocityY + relativeZ * targetVelocityZ);
        // fallback is the straight-line travel time to where the target is now. It is used
        // whenever no positive root exists.
        double fallback = Math.sqrt(c) / speed;

        // When the two speeds nearly match, a is about zero and the equation is linear, b·t + c =
        // 0. For example, relative (10,0,0), target velocity (-1,0,0) and speed 1 give b = -20 and
        // t = 100/20 = 5.
        if (Math.abs(a) < 1.0E-8D) {
            if (Math.abs(b) < 1.0E-8D) {
                return clamp(fallback, 0.0D, maxLead);
            }
            double linear = -c / b;
            return clamp(linear > 0.0D && Double.isFinite(linear) ? linear : fallback, 0.0D, maxLead);
        }

        double discriminant = b * b - 4.0D * a * c;
        // A negative discriminant means the target outruns the interceptor and no meeting time
        // exists.
        if (!Double.isFinite(discriminant) || discriminant < 0.0D) {
            return clamp(fallback, 0.0D, maxLead);
        }
        double root = Math.sqrt(discriminant);
        // Example: relative (10,0,0), a stationary target and speed 2 give a = -4, b = 0, c = 100
        // and discriminant 1600. The roots are 5 and -5, so the result is 5 ticks.
        double first = (-b - root) / (2.0D * a);
        double second = (-b + root) / (2.0D * a);
        return clamp(smallestPositive(first, second, fallback), 0.0D, maxLead);
    }

    /**
     * A root of exactly 0 or one that is not finite is rejected.
     */
    private static double smallestPositive(double first, double second, double fallback) {
        boolean firstValid = first > 0.0D && Double.isFinite(first);
        boolean secondValid = second > 0.0D && Double.isFinite(second);
        if (firstValid && secondValid) {
            return Math.min(first, second);
        }
        if (firstValid) {
            return first;
        }
        if (secondValid) {
            return second;
        }
        return fallback;
    }

    private static double finitePositive(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0D ? value : fallback;
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }

    private static double clamp(double value, double minimum, double maximum) {
        // A NaN or infinite value yields the minimum instead of spreading into the result.
        if (!Double.isFinite(value)) {
            return minimum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }
}
