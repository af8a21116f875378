/*
 * Pure battery formulas used by the drone power system: energy drain over time, charge-dependent
 * and temperature-dependent power factors, open-circuit voltage, runtime estimate and a status
 * bucket. Each public method cleans its inputs first, so NaN, infinite or negative values count as
 * zero and charges are held to 0..1.
 */
package net.vallavia.mhwarfare.modules.drones.power;

public final class DronePowerMath {
    private DronePowerMath() {
    }

    /**
     * Energy used is watts times seconds over 3600, floored at zero. Example: 100 Wh with 360 W
     * for 10 s drops by 1 Wh to 99 Wh.
     */
    public static double consumeWattHours(double storedWattHours, double deliveredWatts, double elapsedSeconds) {
        double safeStored = sanitize(storedWattHours);
        double safePower = sanitize(deliveredWatts);
        double safeSeconds = sanitize(elapsedSeconds);
        return Math.max(0.0D, safeStored - (safePower * safeSeconds / 3600.0D));
    }

    /**
     * Zero at or below 0.1% charge, a ramp up to 0.35 at 0.5%, then a second ramp to full power at
     * 15%. Example: charge 0.003 gives 0.175, charge 0.0775 gives 0.675.
     */
    public static double propulsionPowerFactor(double stateOfCharge) {
        double charge = clamp(stateOfCharge, 0.0D, 1.0D);
        if (charge <= 0.001D) {
            return 0.0D;
        }
        if (charge <= 0.005D) {
            return ((charge - 0.001D) / 0.004D) * 0.35D;
        }
        if (charge < 0.15D) {
            return 0.35D + ((charge - 0.005D) / 0.145D) * 0.65D;
        }
        return 1.0D;
    }

    /**
     * Avionics keep full power down to 2% charge and fade linearly to zero at 0.1%; charge 0.0105
     * gives 0.5.
     */
    public static double controlPowerFactor(double stateOfCharge) {
        double charge = clamp(stateOfCharge, 0.0D, 1.0D);
        if (charge <= 0.001D) {
            return 0.0D;
        }
        if (charge < 0.020D) {
            return (charge - 0.001D) / 0.019D;
        }
        return 1.0D;
    }

    /**
     * Returns -1 when the battery is empty or the draw is 5 W or less. Example: 50 Wh at 100 W
     * gives 1800 s; results are capped at 32767.
     */
    public static int estimateRemainingSeconds(double storedWattHours, double deliveredWatts) {
        double stored = sanitize(storedWattHours);
        double power = sanitize(deliveredWatts);
        if (stored <= 0.0D || power <= 5.0D) {
            return -1;
        }

        double seconds = stored / power * 3600.0D;
        return (int) Math.min(32767.0D, Math.round(seconds));
    }

    /**
     * Full power up to 55 °C, falling linearly to zero at 92 °C; 73.5 °C gives 0.5. A non-finite
     * reading yields zero.
     */
    public static double thermalPowerFactor(double temperatureCelsius) {
        if (!Double.isFinite(temperatureCelsius)) {
            return 0.0D;
        }
        if (temperatureCelsius <= 55.0D) {
            return 1.0D;
        }
        if (temperatureCelsius >= 92.0D) {
            return 0.0D;
        }
        return 1.0D - ((temperatureCelsius - 55.0D) / 37.0D);
    }

    /**
     * Voltage runs from 88% of nominal when empty to 102% when full; 22.2 V nominal at half charge
     * gives 21.09 V.
     */
    public static double openCircuitVoltage(double nominalVoltage, double stateOfCharge) {
        double nominal = sanitize(nominalVoltage);
        double charge = clamp(stateOfCharge, 0.0D, 1.0D);
        return nominal * (0.88D + 0.14D * charge);
    }

    /**
     * A non-positive capacity means no battery. Otherwise thresholds are inclusive upper bounds:
     * 0.1% depleted, 5% critical, 15% low.
     */
    public static DronePowerStatus status(double storedWattHours, double capacityWattHours) {
        double capacity = sanitize(capacityWattHours);
        if (capacity <= 0.0D) {
            return DronePowerStatus.MISSING_BATTERY;
        }

        double charge = clamp(sanitize(storedWattHours) / capacity, 0.0D, 1.0D);
        if (charge <= 0.001D) {
            return DronePowerStatus.DEPLETED;
        }
        if (charge <= 0.05D) {
            return DronePowerStatus.CRITICAL;
        }
        if (charge <= 0.15D) {
            return DronePowerStatus.LOW;
        }
        return DronePowerStatus.NOMINAL;
    }

    private static double sanitize(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
