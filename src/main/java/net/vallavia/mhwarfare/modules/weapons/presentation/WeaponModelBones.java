/*
 * Names the bones that weapon models expose, as shared string constants: the root, the two hand
 * anchors, the casing ejection point and the muzzle.
 */
package net.vallavia.mhwarfare.modules.weapons.presentation;

public final class WeaponModelBones {
    public static final String ROOT = "root";
    public static final String RIGHT_HAND_ANCHOR = "right_hand_anchor";
    public static final String LEFT_HAND_ANCHOR = "left_hand_anchor";
    public static final String CASING_EJECT = "casing_eject";
    public static final String MUZZLE = "muzzle";

    private WeaponModelBones() {
    }
}
