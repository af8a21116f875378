/*
 * Every rule clamps its inputs to 0..1 before use, with non-finite values becoming 0, so callers
 * can pass raw products. catastrophic decides whether the airframe is lost. The two authority
 * methods combine damage factors by multiplying them and taking minimums. adjustFlight degrades
 * motion using the same wing, tail and structure values, adding a sine wobble keyed to a phase
 * supplied by the caller.
 */
package net.vallavia.mhwarfare.modules.drones.uj25;

import net.minecraft.world.phys.Vec3;

/**
 * Side-effect free authority and flight response rules for the UJ-25.
 * Entity/server code supplies the component states.
 */
public final class UJ25DamageResponseMath {
    private UJ25DamageResponseMath() {
    }

    public static boolean catastrophic(double leftWingAuthority, double rightWingAuthority, double structureAuthority) {
        double left = clamp01(leftWingAuthority);
        double right = clamp01(rightWingAuthority);
        double structure = clamp01(structureAuthority);
        // Either wing alone below 0.055 is fatal, and so are both wings together below 0.18. Wings
        // of 0.08 and 0.09 each pass the single-wing test, but their sum of 0.17 still crashes the
        // aircraft.
        return structure < 0.085 || left < 0.055 || right < 0.055 || left + right < 0.18;
    }

    public static double propulsionAuthority(double physicalAuthority, double propulsionAuthority, double powerBusAuthority) {
        return clamp01(clamp01(physicalAuthority) * Math.min(
                clamp01(propulsionAuthority),
                clamp01(powerBusAuthority)
        ));
    }

    public static double controlAuthority(
            double physicalAuthority,
            double flightControllerAuthority,
            double tailAuthority,
            double leftWingAuthority,
            double rightWingAuthority
    ) {
        double tail = clamp01(tailAuthority);
        double lift = Math.min(clamp01(leftWingAuthority), clamp01(rightWingAuthority));
        // Lift damage caps the control factor: both wings at 0 limit it to 0.35 and wings at 0.5
        // limit it to 0.675, while a weaker tail still wins through the minimum.
        double liftPenalty = 0.35 + 0.65 * lift;
        return clamp01(clamp01(physicalAuthority) * clamp01(flightControllerAuthority) * Math.min(tail, liftPenalty));
    }

    public static Adjustment adjustFlight(
            Vec3 velocity,
            Vec3 angularRates,
            double leftWingAuthority,
            double rightWingAuthority,
            double tailAuthority,
            double structureAuthority,
            double phase
    ) {
        Vec3 safeVelocity = finite(velocity);
        Vec3 safeRates = finite(angularRates);
        double leftWing = clamp01(leftWingAuthority);
        double rightWing = clamp01(rightWingAuthority);
        double tail = clamp01(tailAuthority);
        double structure = clamp01(structureAuthority);

        // Lift loss is one minus the mean wing authority times structure; wings of 0.8 and 0.6
        // with structure 0.5 give 1 − 0.35 = 0.65.
        double liftLoss = 1.0 - clamp01(((leftWing + rightWing) * 0.5) * structure);
        // Each call with full lift loss shrinks velocity by 0.8% and lowers y by 0.010; an
        // undamaged aircraft passes through unchanged.
        Vec3 adjustedVelocity = safeVelocity
                .m_82490_(1.0 - liftLoss * 0.008)
                .m_82520_(0.0, -liftLoss * 0.010, 0.0);

        double wingImbalance = rightWing - leftWing;
        double tailLoss = 1.0 - tail;
        double safePhase = Double.isFinite(phase) ? phase : 0.0;
        // Tail loss adds sine wobble to the first two components at different frequencies. The
        // third component gets a steady bias from wing imbalance plus a wobble from lift loss; a
        // right wing of 1.0 and a left wing of 0.5 add 0.012.
        Vec3 adjustedRates = safeRates.m_82520_(
                Math.sin(safePhase * 0.73) * tailLoss * 0.005,
                Math.sin(safePhase) * tailLoss * 0.006,
                wingImbalance * 0.024 + Math.sin(safePhase * 1.21) * liftLoss * 0.004
        );
        // Rates are clamped per component to ±0.60, ±0.42 and ±0.82, so input rates beyond these
        // limits are cut even without damage.
        return new Adjustment(adjustedVelocity, new Vec3(
                clamp(adjustedRates.f_82479_, -0.60, 0.60),
                clamp(adjustedRates.f_82480_, -0.42, 0.42),
                clamp(adjustedRates.f_82481_, -0.82, 0.82)
        ));
    }

    private static Vec3 finite(Vec3 value) {
        return value != null && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_) ? value : Vec3.f_82478_;
    }

    private static double clamp01(double value) {
        return clamp(value, 0.0, 1.0);
    }

    private static double clamp(double value, double minimum, double maximum) {
        double safe = Double.isFinite(value) ? value : 0.0;
        return Math.max(minimum, Math.min(maximum, safe));
    }

    public record Adjustment(Vec3 velocity, Vec3 angularRates) {
    }
}
