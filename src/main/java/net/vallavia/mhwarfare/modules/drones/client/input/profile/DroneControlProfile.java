/*
 * Names the three drone control profiles, each holding a translation key string. readAxes treats
 * FPV_ACRO specially by reshaping the gamepad attitude input.
 */
package net.vallavia.mhwarfare.modules.drones.client.input.profile;

public enum DroneControlProfile {
    FPV_ACRO("screen.mhwarfare.control_profile.fpv_acro"),
    FIXED_WING("screen.mhwarfare.control_profile.fixed_wing"),
    STABILIZED_BOMBER("screen.mhwarfare.control_profile.stabilized_bomber");

    private final String translationKey;

    DroneControlProfile(String translationKey) {
        this.translationKey = translationKey;
    }

    public String translationKey() {
        return translationKey;
    }
}
