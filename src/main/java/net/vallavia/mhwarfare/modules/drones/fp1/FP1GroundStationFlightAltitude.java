/*
 * Picks the altitude ceiling for the selected drone platform and checks requested altitudes
 * against an inclusive range. Every shorter overload passes false for the platform flags it omits
 * and forwards to a fuller form. When several flags are set, GERAN-3 wins over UJ-25, which wins
 * over GERAN-2, with FP-1 as the fallback.
 */
package net.vallavia.mhwarfare.modules.drones.fp1;

/**
 * Shared altitude limits for the Ground Station flight panels of FP-1, GERAN-2, UJ-25 and GERAN-3.
 */
public final class FP1GroundStationFlightAltitude {
    public static final int MAX_FP1_ALTITUDE = 2_000;
    public static final int MAX_GERAN2_ALTITUDE = 4_000;
    /**
     * Both MAX_ALTITUDE and MAX_HEAVY_ALTITUDE alias the FP-1 ceiling of 2,000.
     */
    public static final int MAX_ALTITUDE = MAX_FP1_ALTITUDE;
    public static final int MAX_HEAVY_ALTITUDE = MAX_FP1_ALTITUDE;
    public static final int MAX_UJ25_ALTITUDE = 6_000;
    public static final int MAX_GERAN3_ALTITUDE = 9_100;

    private FP1GroundStationFlightAltitude() {}

    public static int maximumFor(boolean heavySelected, FP1MissionMode missionMode, int standardMaximumAltitude) {
        return maximumFor(heavySelected, false, false, false, missionMode, standardMaximumAltitude);
    }

    public static int maximumFor(boolean heavySelected, boolean uj25Selected, FP1MissionMode missionMode, int standardMaximumAltitude) {
        return maximumFor(heavySelected, false, uj25Selected, false, missionMode, standardMaximumAltitude);
    }

    public static int maximumFor(boolean heavySelected, boolean uj25Selected, boolean geran3Selected, FP1MissionMode missionMode, int standardMaximumAltitude) {
        return maximumFor(heavySelected, false, uj25Selected, geran3Selected, missionMode, standardMaximumAltitude);
    }

    /**
     * Platform ceilings apply only when heavySelected is true and the mode is FLIGHT: heavy, UJ-25
     * and GERAN-3 in FLIGHT give 9,100, while heavy in any other mode returns
     * standardMaximumAltitude unchanged whatever the platform flags.
     */
    public static int maximumFor(boolean heavySelected, boolean geran2Selected, boolean uj25Selected, boolean geran3Selected, FP1MissionMode missionMode, int standardMaximumAltitude) {
        if (heavySelected && missionMode == FP1MissionMode.FLIGHT) {
            if (geran3Selected) {
                return MAX_GERAN3_ALTITUDE;
            }
            if (uj25Selected) {
                return MAX_UJ25_ALTITUDE;
            }
            return geran2Selected ? MAX_GERAN2_ALTITUDE : MAX_FP1_ALTITUDE;
        }
        return standardMaximumAltitude;
    }

    public static int maximumForPlatform(boolean uj25Selected) {
        return maximumForPlatform(false, uj25Selected, false);
    }

    public static int maximumForPlatform(boolean uj25Selected, boolean geran3Selected) {
        return maximumForPlatform(false, uj25Selected, geran3Selected);
    }

    /**
     * Ignores mission mode and the heavy flag; with no flags set it returns 2,000.
     */
    public static int maximumForPlatform(boolean geran2Selected, boolean uj25Selected, boolean geran3Selected) {
        if (geran3Selected) {
            return MAX_GERAN3_ALTITUDE;
        }
        if (uj25Selected) {
            return MAX_UJ25_ALTITUDE;
        }
        return geran2Selected ? MAX_GERAN2_ALTITUDE : MAX_FP1_ALTITUDE;
    }

    /**
     * Both bounds are inclusive, and if minimumAltitude exceeds maximumAltitude every altitude is
     * rejected.
     */
    public static boolean isValid(int altitude, int minimumAltitude, int maximumAltitude) {
        return altitude >= minimumAltitude && altitude <= maximumAltitude;
    }

    public static boolean isValidForPlatform(int altitude, int minimumAltitude, boolean uj25Selected) {
        return isValidForPlatform(altitude, minimumAltitude, uj25Selected, false);
    }

    public static boolean isValidForPlatform(int altitude, int minimumAltitude, boolean uj25Selected, boolean geran3Selected) {
        return isValidForPlatform(altitude, minimumAltitude, false, uj25Selected, geran3Selected);
    }

    public static boolean isValidForPlatform(int altitude, int minimumAltitude, boolean geran2Selected, boolean uj25Selected, boolean geran3Selected) {
        return isValid(altitude, minimumAltitude, maximumForPlatform(geran2Selected, uj25Selected, geran3Selected));
    }

    /**
     * Uses the FP-1 ceiling of 2,000 as the maximum.
     */
    public static boolean isValid(int altitude, int minimumAltitude) {
        return isValid(altitude, minimumAltitude, MAX_ALTITUDE);
    }
}
