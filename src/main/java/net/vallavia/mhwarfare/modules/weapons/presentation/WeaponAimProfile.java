/*
 * Describes aiming for a weapon: whether aiming is enabled, aim-in and aim-out times in seconds, a
 * field-of-view multiplier, and a view offset and rotation. NONE disables aiming and uses a
 * multiplier of 1.0. Both iron-sight presets use 0.78 but have different timings and offsets.
 */
package net.vallavia.mhwarfare.modules.weapons.presentation;

public record WeaponAimProfile(
        boolean enabled,
        float aimInSeconds,
        float aimOutSeconds,
        double fovMultiplier,
        float viewX,
        float viewY,
        float viewZ,
        float viewRotX,
        float viewRotY,
        float viewRotZ) {
    public static final WeaponAimProfile NONE = new WeaponAimProfile(
            false, 0f, 0f, 1.0D, 0f, 0f, 0f, 0f, 0f, 0f);

    public static final WeaponAimProfile PISTOL_IRON_SIGHTS = new WeaponAimProfile(
            true, 0.16F, 0.20F, 0.78D,
            0.035F, 0.085F, -0.12F,
            -2.0F, 0.0F, 0.0F);

    public static final WeaponAimProfile MAKAROV_PM_IRON_SIGHTS = new WeaponAimProfile(
            true, 0.20F, 0.18F, 0.78D,
            -0.59125F,
            0.19120002F,
            0.30F,
            0.0F, 0.0F, 0.0F);
}
