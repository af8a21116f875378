/*
 * Constants and clamp helpers for the pistol's magazine and fire rate. afterLoadRound and
 * afterShot step the count by one and clamp it to 0..8, so 8 stays 8 on a load and 0 stays 0 on a
 * shot. canFire needs both an inserted magazine and at least one round.
 */
package net.vallavia.mhwarfare.modules.weapons.makarov;

public final class MakarovPMGameplayMath {
    public static final int MAGAZINE_CAPACITY = 8;
    public static final double GAMEPLAY_RANGE_BLOCKS = 350.0D;
    public static final int REFERENCE_MUZZLE_SPEED_METRES_PER_SECOND = 315;
    public static final float GAMEPLAY_DAMAGE = 6.0F;
    public static final int FIRE_COOLDOWN_TICKS = 4;

    private MakarovPMGameplayMath() {
    }

    public static int afterLoadRound(int rounds) {
        return Math.max(0, Math.min(MAGAZINE_CAPACITY, rounds + 1));
    }

    public static int afterShot(int rounds) {
        return Math.max(0, Math.min(MAGAZINE_CAPACITY, rounds - 1));
    }

    public static boolean canFire(boolean inserted, int rounds) {
        return inserted && rounds > 0;
    }
}
