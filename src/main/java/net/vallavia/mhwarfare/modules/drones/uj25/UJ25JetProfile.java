/*
 * Holds the UJ-25 flight constants: a km/h speed envelope with blocks-per-tick equivalents, a
 * reference endurance and mass, and one JetUavFlightProfile. That profile is built from
 * propulsion, aerodynamic, control and presentation parameters. UJ25JetAltitudeControlMath and
 * UJ25LaunchAutopilot read the minimum-operation and cruise speeds. The altitude controller feeds
 * the reference mass and the profile's aerodynamic and control parts to the trim model.
 */
package net.vallavia.mhwarfare.modules.drones.uj25;

import net.vallavia.mhwarfare.modules.drones.physics.JetUavAerodynamicProfile;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavControlProfile;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavFlightProfile;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavNetworkingMath;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavPresentationProfile;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavPropulsionProfile;

/** Flight-model data for the UJ-25 UAV. */
public final class UJ25JetProfile {
	/** Speed envelope in kilometres per hour. */
	public static final double MINIMUM_OPERATION_SPEED_KMH = 200.0;

	public static final double CRUISE_SPEED_KMH = 600.0;

	public static final double MAXIMUM_SPEED_KMH = 800.0;
	/**
	 * Each value is converted once at class initialisation by JetUavNetworkingMath, so editing a
	 * km/h constant moves its blocks-per-tick value with it. Below the minimum speed the autopilot
	 * treats the jet as low energy.
	 */
	public static final double MINIMUM_OPERATION_SPEED_BLOCKS_PER_TICK =
			JetUavNetworkingMath.blocksPerTickFromKilometersPerHour(MINIMUM_OPERATION_SPEED_KMH);
	public static final double CRUISE_SPEED_BLOCKS_PER_TICK =
			JetUavNetworkingMath.blocksPerTickFromKilometersPerHour(CRUISE_SPEED_KMH);
	public static final double MAXIMUM_SPEED_BLOCKS_PER_TICK =
			JetUavNetworkingMath.blocksPerTickFromKilometersPerHour(MAXIMUM_SPEED_KMH);

	/** Reference endurance of 90 minutes. */
	public static final double REFERENCE_ENDURANCE_SECONDS = 90.0 * 60.0;

	/**
	 * Reference mass for the flight profile; the aerodynamic coefficients are
	 * tuned for Minecraft's physics step rather than for real mass.
	 */
	public static final double GAMEPLAY_REFERENCE_MASS_KG = 95.0;

	/**
	 * Arguments are positional and their meaning is set by the profile record constructors, so the
	 * values must follow those parameter orders. Angles are written in degrees and converted with
	 * Math.toRadians.
	 */
	public static final JetUavFlightProfile PROFILE = new JetUavFlightProfile(
			"uj_25_skyline_gameplay",
			GAMEPLAY_REFERENCE_MASS_KG,
			new JetUavPropulsionProfile(
					1900.0,
					0.24,
					1.55,
					1.05,
					3.25,
					0.42,
					0.25,
					1.10,
					0.22
			),
			new JetUavAerodynamicProfile(
					1.8,
					0.74,
					0.72,
					3.0,
					0.0,
					3.2,
					1.18,
					Math.toRadians(14.0),
					Math.toRadians(24.0),
					0.88,
					0.018,
					0.05,
					0.18,
					0.46,
					0.16,
					0.13,
					0.20,
					0.08,
					0.08,
					0.82,
					0.002,
					166.66666666666666,
					222.22222222222223
			),
			new JetUavControlProfile(
					28.0,
					38.0,
					18.0,
					Math.toRadians(38.0),
					Math.toRadians(30.0),
					Math.toRadians(90.0),
					1100.0,
					1250.0,
					1800.0,
					13.0,
					12.0,
					450.0,
					0.90,
					0.62,
					Math.toRadians(170)
			),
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
					1.0
			)
	);

	/**
	 * Constants only; the private constructor prevents instances.
	 */
	private UJ25JetProfile() {
	}
}
