/*
 * Converts impact speed and drone mass into kinetic energy, a severity from 0 to 2 and a disable
 * decision, using no Minecraft types; applyImpact supplies the inputs.
 */
package net.vallavia.mhwarfare.modules.drones.damage;

/**
 * Pure impact calculations kept independent from Minecraft classes.
 */
public final class DroneImpactMath {
    private DroneImpactMath() {
    }

    public static double kineticEnergyJoules(double massKilograms, double impactSpeedMetersPerSecond) {
        double mass = sanitize(massKilograms);
        double speed = sanitize(impactSpeedMetersPerSecond);
        // Inputs are sanitized first, so negative or non-finite mass or speed gives 0 J; 10 kg at
        // 6 m/s gives 180 J.
        return 0.5 * mass * speed * speed;
    }

    public static double severity(double impactSpeedMetersPerSecond,
                                  double kineticEnergyJoules,
                                  boolean landingGearEffective) {
        double speed = sanitize(impactSpeedMetersPerSecond);
        double energy = sanitize(kineticEnergyJoules);
        // Effective gear raises the speed absorbed without damage; 6 m/s gives (6 − 2.2)/8 = 0.475
        // without gear and 0.275 with it.
        double harmlessSpeed = landingGearEffective ? 3.8 : 2.2;
        if (speed <= harmlessSpeed) return 0.0;
        // The worse of excess speed and kinetic energy sets the severity.
        double speedSeverity = (speed - harmlessSpeed) / 8.0;
        double energySeverity = energy / 1100.0;
        return clamp(Math.max(speedSeverity, energySeverity), 0.0, 2.0);
    }

    public static boolean disablesAircraft(double impactSpeedMetersPerSecond,
                                           double kineticEnergyJoules,
                                           double severity) {
        // Any one threshold is enough, so a 6 m/s gearless hit with severity 0.475 disables the
        // drone even at 180 J.
        return sanitize(impactSpeedMetersPerSecond) >= 9.5
                || sanitize(kineticEnergyJoules) >= 650.0
                || sanitize(severity) >= 0.45;
    }

    private static double sanitize(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
