package net.vallavia.mhwarfare.modules.weapons.presentation;

/**
 * First-person arm placement for a held weapon. Offsets are in blocks and rotations in degrees,
 * written for the right arm; ClientWeaponHandEvents mirrors X and the Y and Z rotations for the
 * left arm. The support values are used only when the weapon is held two-handed.
 */
public record WeaponPoseProfile(
        boolean twoHanded,
        float weaponViewX,
        float weaponViewY,
        float weaponViewZ,
        float weaponViewRotX,
        float weaponViewRotY,
        float weaponViewRotZ,
        float supportViewX,
        float supportViewY,
        float supportViewZ,
        float supportViewRotX,
        float supportViewRotY,
        float supportViewRotZ) {
    /**
     * Both arms on the rifle: the support arm reaches forward and across to the handguard.
     */
    public static final WeaponPoseProfile RIFLE_TWO_HAND = new WeaponPoseProfile(
            true,
            0.0F, 0.0F, 0.0F,
            0.0F, 0.0F, 0.0F,
            -0.25F, 0.05F, -0.20F,
            -10.0F, 25.0F, 0.0F);

    /**
     * Pistol in the weapon hand only; the support values stay neutral.
     */
    public static final WeaponPoseProfile MAKAROV_PM_ONE_HAND = new WeaponPoseProfile(
            false,
            0.0F, 0.0F, 0.0F,
            0.0F, 0.0F, 0.0F,
            0.0F, 0.0F, 0.0F,
            0.0F, 0.0F, 0.0F);
}
