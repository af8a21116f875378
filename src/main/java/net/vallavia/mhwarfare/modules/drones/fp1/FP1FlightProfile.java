/*
 * Constant tuning values for the FP-1: a HeavyFixedWingFlightProfile built from positional
 * arguments whose meaning is set by that constructor, plus maneuverability, mass, endurance and
 * fuel references.
 */
package net.vallavia.mhwarfare.modules.drones.fp1;

import net.vallavia.mhwarfare.modules.drones.heavy.HeavyFixedWingFlightProfile;

public final class FP1FlightProfile {
    public static final HeavyFixedWingFlightProfile PROFILE = new HeavyFixedWingFlightProfile(
            "fp_1",
            205.0D,
            160.0D,
            95.0D,
            215.0D,
            18.0D,
            27.0D,
            0.86D,
            69.8599125D,
            29.4147D,
            101.11303125D,
            5.51525625D,
            275.7628125D,
            128.6893125D,
            0.054D,
            0.0138D,
            0.055D,
            0.021D,
            0.0051D,
            0.0037D,
            0.92D,
            0.78D,
            0.46D,
            0.54D,
            0.38D
    );

    private static final double BASELINE_MANEUVERABILITY_MULTIPLIER = 1.267875D;
    public static final double MANEUVERABILITY_INCREASE = 1.45D;
    /**
     * 1.267875 × 1.45 = 1.83841875.
     */
    private static final double MANEUVERABILITY_MULTIPLIER =
            BASELINE_MANEUVERABILITY_MULTIPLIER * MANEUVERABILITY_INCREASE;

    public static final double REFERENCE_MASS_KILOGRAMS = 215.0D;

    /**
     * 25,200 seconds equals seven hours.
     */
    public static final double REFERENCE_ENDURANCE_SECONDS = 25200.0D;
    /**
     * Upper bound that FP1Data clamps stored fuel fractions to, and the value reported when no
     * fuel is stored.
     */
    public static final double FULL_FUEL = 1.0D;

    private FP1FlightProfile() {}
}
