/*
 * Holds fixed tuning values for this drone. These are a reference mass, a maneuverability
 * multiplier and a shared fixed-wing profile built from positional numeric parameters. It also
 * holds the full-fuel value and a reference endurance.
 */
package net.vallavia.mhwarfare.modules.drones.geran2;

import net.vallavia.mhwarfare.modules.drones.heavy.HeavyFixedWingFlightProfile;

public final class Geran2FlightProfile {
    public static final double REFERENCE_MASS_KILOGRAMS = 200.0;
    public static final double MANEUVERABILITY_MULTIPLIER = 1.55;

    public static final HeavyFixedWingFlightProfile PROFILE = new HeavyFixedWingFlightProfile(
            "geran_2",
            190.0,
            178.0,
            82.0,
            200.0,
            18.0,
            27.0,
            0.86,
            48.050000000000004,
            17.05,
            66.65,
            3.9524999999999997,
            182.9,
            86.8,
            0.049,
            0.0151,
            0.06,
            0.023,
            0.0054,
            0.0039,
            0.98,
            0.84,
            0.5,
            0.58,
            0.43);

    /**
     * Upper bound that Geran2Data clamps fuel fractions to, and the value it reports when a stack
     * stores none.
     */
    public static final double FULL_FUEL = 1.0;
    /**
     * 8 × 60 × 60 = 28800 seconds.
     */
    public static final double REFERENCE_ENDURANCE_SECONDS = 8.0 * 60.0 * 60.0;

    private Geran2FlightProfile() {
    }
}
