/*
 * Holds the offsets and randomization ranges for ejected casings, with one preset for pistols and
 * one for rifles. Each impulse is given as a min/max pair. The rifle preset uses larger values
 * than the pistol preset, except for the upward impulse.
 */
package net.vallavia.mhwarfare.modules.weapons.presentation;

public record CasingEjectionProfile(
        double forwardOffset,
        double rightOffset,
        double upOffset,
        double sideImpulseMin,
        double sideImpulseMax,
        double upImpulseMin,
        double upImpulseMax,
        double forwardJitter,
        double randomJitter) {
    public static final CasingEjectionProfile PISTOL_BASELINE = new CasingEjectionProfile(
            0.240D, 0.160D, -0.120D,
            0.100D, 0.155D, 0.075D, 0.140D,
            0.055D, 0.025D);

    public static final CasingEjectionProfile RIFLE_BASELINE = new CasingEjectionProfile(
            0.320D, 0.210D, -0.150D,
            0.130D, 0.205D, 0.070D, 0.135D,
            0.070D, 0.030D);
}
