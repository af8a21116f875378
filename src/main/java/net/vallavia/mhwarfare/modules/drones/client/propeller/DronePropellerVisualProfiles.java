/*
 * Fixed propeller profiles for the drone types, each built from five float values. Across the set,
 * a larger first value goes with an equal or smaller last value, and in every profile the fourth
 * value is above the third.
 */
package net.vallavia.mhwarfare.modules.drones.client.propeller;

public final class DronePropellerVisualProfiles {
    /**
     * SYCH_1 uses the same third and fourth values as BABA_YAGA, but its first and last values are
     * slightly different.
     */
    public static final PropellerVisualProfile SYCH_1 = new PropellerVisualProfile(
            4_600.0F, 650.0F,
            1_350.0F, 1_650.0F,
            0.90F
    );
    public static final PropellerVisualProfile FP_1 = new PropellerVisualProfile(
            3_600.0F, 600.0F,
            1_200.0F, 1_450.0F,
            0.91F
    );
    public static final PropellerVisualProfile GERAN_2 = new PropellerVisualProfile(
            4_100.0F, 650.0F,
            1_300.0F, 1_550.0F,
            0.91F
    );
    public static final PropellerVisualProfile HORNET = new PropellerVisualProfile(
            8_800.0F, 900.0F,
            1_950.0F, 2_400.0F,
            0.88F
    );
    public static final PropellerVisualProfile LANCET = new PropellerVisualProfile(
            7_600.0F, 850.0F,
            1_800.0F, 2_200.0F,
            0.89F
    );
    public static final PropellerVisualProfile MOLNIYA_1 = new PropellerVisualProfile(
            7_200.0F, 850.0F,
            1_700.0F, 2_100.0F,
            0.89F
    );
    /**
     * MAVIC and P1_SUN have the largest values after WILD_HORNETS and the lowest last values
     * except for WILD_HORNETS.
     */
    public static final PropellerVisualProfile MAVIC = new PropellerVisualProfile(
            14_000.0F, 1_250.0F,
            2_900.0F, 3_600.0F,
            0.86F
    );
    public static final PropellerVisualProfile P1_SUN = new PropellerVisualProfile(
            12_500.0F, 1_150.0F,
            2_650.0F, 3_250.0F,
            0.87F
    );
    public static final PropellerVisualProfile BABA_YAGA = new PropellerVisualProfile(
            4_800.0F, 600.0F,
            1_350.0F, 1_650.0F,
            0.89F
    );
    /**
     * WILD_HORNETS has the largest value in each of the first four positions and the smallest last
     * value of the set.
     */
    public static final PropellerVisualProfile WILD_HORNETS = new PropellerVisualProfile(
            22_000.0F, 1_500.0F,
            3_800.0F, 4_600.0F,
            0.84F
    );

    /**
     * The constructor is private, so the profiles are reached only through these static constants.
     */
    private DronePropellerVisualProfiles() {
    }
}
