/*
 * Holds fixed gameplay tuning for the Alexa Spatium jet drone as static constants. It defines a
 * ladder of speeds in km/h, each mirrored in blocks per tick through JetUavNetworkingMath. A
 * single PROFILE bundles propulsion, aerodynamic, control and presentation parameter sets under
 * the id "alexa_spatium_gameplay", and a catapult propulsion set is built from PROFILE's values.
 * Everything is built once during class initialisation and nothing here is reassigned afterwards.
 */
package net.vallavia.mhwarfare.modules.drones.alexa;

import net.vallavia.mhwarfare.modules.drones.physics.JetUavAerodynamicProfile;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavControlProfile;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavFlightProfile;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavNetworkingMath;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavPresentationProfile;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavPropulsionProfile;

public final class AlexaSpatiumJetProfile {
    /**
     * Passed to PROFILE as its mass argument and kept public so callers can read the reference
     * mass without unpacking the profile.
     */
    public static final double GAMEPLAY_REFERENCE_MASS_KG = 27.5D;
    /**
     * The speed ladder rises 150, 155, 260, 400, 640 km/h, with the launch handoff sitting 5 km/h
     * above the minimum operating speed.
     */
    public static final double MINIMUM_OPERATION_SPEED_KMH = 150.0D;
    public static final double ECONOMY_SPEED_KMH = 260.0D;
    public static final double INTERCEPT_CRUISE_SPEED_KMH = 400.0D;
    public static final double MAXIMUM_SPEED_KMH = 640.0D;
    public static final double LAUNCH_HANDOFF_SPEED_KMH = 155.0D;
    /**
     * Each blocks-per-tick twin is computed from its km/h constant during class initialisation, so
     * editing a km/h value also changes its twin and the two never need separate edits.
     */
    public static final double MINIMUM_OPERATION_SPEED_BLOCKS_PER_TICK =
            JetUavNetworkingMath.blocksPerTickFromKilometersPerHour(MINIMUM_OPERATION_SPEED_KMH);
    public static final double ECONOMY_SPEED_BLOCKS_PER_TICK =
            JetUavNetworkingMath.blocksPerTickFromKilometersPerHour(ECONOMY_SPEED_KMH);
    public static final double INTERCEPT_CRUISE_SPEED_BLOCKS_PER_TICK =
            JetUavNetworkingMath.blocksPerTickFromKilometersPerHour(INTERCEPT_CRUISE_SPEED_KMH);
    public static final double MAXIMUM_SPEED_BLOCKS_PER_TICK =
            JetUavNetworkingMath.blocksPerTickFromKilometersPerHour(MAXIMUM_SPEED_KMH);
    public static final double LAUNCH_HANDOFF_SPEED_BLOCKS_PER_TICK =
            JetUavNetworkingMath.blocksPerTickFromKilometersPerHour(LAUNCH_HANDOFF_SPEED_KMH);

    /**
     * All arguments after the id are positional doubles, so their meaning comes entirely from each
     * JetUav profile record's parameter order; swapping or inserting a value retunes a different
     * parameter and still compiles. Angle arguments are written in degrees and converted here with
     * Math.toRadians. CATAPULT_PROPULSION below reads PROFILE during static initialisation, so it
     * has to stay declared after PROFILE.
     */
    public static final JetUavFlightProfile PROFILE = new JetUavFlightProfile(
            "alexa_spatium_gameplay",
            GAMEPLAY_REFERENCE_MASS_KG,
            new JetUavPropulsionProfile(
                    230.0D,
                    0.22D,
                    0.18D,
                    0.85D,
                    3.20D,
                    0.30D,
                    0.15D,
                    0.90D,
                    0.25D
            ),
            new JetUavAerodynamicProfile(
                    0.72D,
                    0.27D,
                    0.43D,
                    1.70D,
                    0.05D,
                    4.15D,
                    1.22D,
                    Math.toRadians(13.0D),
                    Math.toRadians(23.0D),
                    0.86D,
                    0.009D,
                    0.055D,
                    0.20D,
                    0.42D,
                    0.0D,
                    0.15D,
                    0.24D,
                    0.10D,
                    0.10D,
                    0.82D,
                    0.0008D,
                    111.11111111111111D,
                    177.77777777777777D
            ),
            new JetUavControlProfile(
                    4.20D,
                    5.00D,
                    2.40D,
                    Math.toRadians(48.0D),
                    Math.toRadians(34.0D),
                    Math.toRadians(120.0D),
                    260.0D,
                    230.0D,
                    390.0D,
                    10.0D,
                    180.0D,
                    900.0D,
                    0.88D,
                    0.58D,
                    Math.toRadians(190.0D)
            ),
            new JetUavPresentationProfile(
                    108.0D,
                    5120.0D,
                    180.0D,
                    1_200.0D,
                    0.84D,
                    0.70D,
                    0.74D,
                    1.36D,
                    0.28D,
                    1.0D,
                    0.16D,
                    1.0D
            )
    );

    // Catapult launch variant of the standard propulsion; only the third parameter differs.
    public static final JetUavPropulsionProfile CATAPULT_PROPULSION = new JetUavPropulsionProfile(
            PROFILE.propulsion().maximumStaticThrustNewtons(),
            PROFILE.propulsion().idleSpool(),
            0.60D,
            PROFILE.propulsion().spoolDownResponsePerSecond(),
            PROFILE.propulsion().flameoutResponsePerSecond(),
            PROFILE.propulsion().minimumIntakeAuthority(),
            PROFILE.propulsion().thrustLapseAtMaximumSpeed(),
            PROFILE.propulsion().heatUpResponsePerSecond(),
            PROFILE.propulsion().heatDownResponsePerSecond()
    );

    /**
     * The class only carries constants and is never instantiated.
     */
    private AlexaSpatiumJetProfile() {
    }
}
