/*
 * Sorts a local lateral hit coordinate into left, center or right, and decides whether a part on
 * one side may be struck from a given side.
 */
package net.vallavia.mhwarfare.modules.drones.damage.v2;

/** Right-handed local side convention: positive X is right, negative X is left. */
public final class DroneDamageSideLocalizationMath {
    public static final int LEFT = -1;
    public static final int CENTER = 0;
    public static final int RIGHT = 1;

    public static final double DEFAULT_LATERAL_THRESHOLD = 0.1D;

    private DroneDamageSideLocalizationMath() {
    }

    /**
     * NaN, infinite values and values within ±0.1 count as CENTER; e.g. 0.1 is CENTER, 0.11 is
     * RIGHT, -0.2 is LEFT.
     */
    public static int hitSide(double localRightX) {
        if (!Double.isFinite(localRightX) || Math.abs(localRightX) <= DEFAULT_LATERAL_THRESHOLD) {
            return CENTER;
        }

        return localRightX > 0.0D ? RIGHT : LEFT;
    }

    /**
     * Only a strictly opposite pairing is rejected; a center attacker or a center part always
     * passes.
     */
    public static boolean allowsFp1PartSide(int attackerSide, int partSide) {
        return attackerSide == CENTER || partSide == CENTER || attackerSide == partSide;
    }
}
