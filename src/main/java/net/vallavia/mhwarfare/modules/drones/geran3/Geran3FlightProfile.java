/*
 * Holds the Geran-3's fixed flight constants and two profile objects built from them. There are
 * four speeds in km/h, their blocks-per-tick equivalents computed through JetUavNetworkingMath, a
 * reference mass and an endurance. MISSION_PROFILE passes the terminal, cruise and minimum speeds
 * and the reference mass to HeavyFixedWingFlightProfile, followed by positional tuning values.
 * JET_PROFILE combines propulsion, aerodynamic, control and presentation sub-profiles under the
 * same reference mass.
 */
package net.vallavia.mhwarfare.modules.drones.geran3;

import net.vallavia.mhwarfare.modules.drones.heavy.HeavyFixedWingFlightProfile;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavAerodynamicProfile;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavControlProfile;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavFlightProfile;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavNetworkingMath;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavPresentationProfile;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavPropulsionProfile;

public final class Geran3FlightProfile {
    /**
     * Speeds rise from 180 to 300, 370 and 550 km/h; the blocks-per-tick fields below are derived
     * from them in the same order.
     */
    public static final double MINIMUM_OPERATION_SPEED_KMH = 180.0;
    public static final double CRUISE_SPEED_KMH = 300.0;
    public static final double NORMAL_MAXIMUM_SPEED_KMH = 370.0;
    public static final double TERMINAL_MAXIMUM_SPEED_KMH = 550.0;
    public static final int MAXIMUM_FLIGHT_ALTITUDE_METERS = 9100;

    /**
     * These are computed during class initialisation from the km/h constants, so they always match
     * those constants.
     */
    public static final double MINIMUM_OPERATION_SPEED_BLOCKS_PER_TICK =
            JetUavNetworkingMath.blocksPerTickFromKilometersPerHour(MINIMUM_OPERATION_SPEED_KMH);
    public static final double CRUISE_SPEED_BLOCKS_PER_TICK =
            JetUavNetworkingMath.blocksPerTickFromKilometersPerHour(CRUISE_SPEED_KMH);
    public static final double NORMAL_MAXIMUM_SPEED_BLOCKS_PER_TICK =
            JetUavNetworkingMath.blocksPerTickFromKilometersPerHour(NORMAL_MAXIMUM_SPEED_KMH);
    public static final double TERMINAL_MAXIMUM_SPEED_BLOCKS_PER_TICK =
            JetUavNetworkingMath.blocksPerTickFromKilometersPerHour(TERMINAL_MAXIMUM_SPEED_KMH);

    /**
     * Both profiles receive this as their mass argument.
     */
    public static final double GAMEPLAY_REFERENCE_MASS_KG = 310.0;
    public static final double REFERENCE_ENDURANCE_SECONDS = 12_000.0;

    /**
     * The first speed passed is TERMINAL_MAXIMUM_SPEED_KMH, not the normal maximum, and the last
     * eleven arguments are all 0.0.
     */
    public static final HeavyFixedWingFlightProfile MISSION_PROFILE = new HeavyFixedWingFlightProfile(
            "geran_3_mission_compat",
            TERMINAL_MAXIMUM_SPEED_KMH,
            CRUISE_SPEED_KMH,
            MINIMUM_OPERATION_SPEED_KMH,
            GAMEPLAY_REFERENCE_MASS_KG,
            18.0,
            27.0,
            0.86,
            44.0,
            15.0,
            58.0,
            3.2,
            145.0,
            70.0,
            0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
            0.0, 0.0, 0.0, 0.0, 0.0);

    /**
     * Angles in the aerodynamic and control sub-profiles are written in degrees and converted with
     * Math.toRadians, so those slots receive radians.
     */
    public static final JetUavFlightProfile JET_PROFILE = new JetUavFlightProfile(
            "geran_3_jt80_gameplay",
            GAMEPLAY_REFERENCE_MASS_KG,
            new JetUavPropulsionProfile(
                    785.0,
                    0.49,
                    1.25,
                    0.92,
                    2.8,
                    0.4,
                    0.18,
                    0.92,
                    0.18),
            new JetUavAerodynamicProfile(
                    3.05,
                    0.92,
                    0.84,
                    3.0,
                    0.0,
                    3.1,
                    1.1,
                    Math.toRadians(13.5),
                    Math.toRadians(24.0),
                    0.9,
                    0.026,
                    0.048,
                    0.19,
                    0.48,
                    0.17,
                    0.14,
                    0.2,
                    0.1,
                    0.1,
                    0.67,
                    0.0065,
                    102.77777777777777,
                    152.77777777777777),
            new JetUavControlProfile(
                    86.0,
                    80.0,
                    38.0,
                    Math.toRadians(31.0),
                    Math.toRadians(34.0),
                    Math.toRadians(92.0),
                    2450.0,
                    2650.0,
                    3250.0,
                    12.0,
                    95.0,
                    1350.0,
                    0.82,
                    0.5,
                    Math.toRadians(165.0)),
            new JetUavPresentationProfile(
                    109.0,
                    5120.0,
                    180.0,
                    1200.0,
                    0.86,
                    0.72,
                    0.72,
                    1.34,
                    0.30,
                    1.0,
                    0.18,
                    1.0));

    /**
     * The private constructor prevents instances; the class only exposes static fields.
     */
    private Geran3FlightProfile() {
    }
}
