/*
 * Turns any random int roll, negatives included, into a fuse delay from 200 to 300 ticks
 * inclusive. For example, a roll of -1 gives floorMod 100 and so 300.
 */
package net.vallavia.mhwarfare.modules.drones.babayaga;

public final class BabaYagaTm62bFuse {
    public static final int MIN_DELAY_TICKS = 200;
    public static final int MAX_DELAY_TICKS = 300;
    public static final int RANDOM_BOUND = MAX_DELAY_TICKS - MIN_DELAY_TICKS + 1;

    private BabaYagaTm62bFuse() {
    }

    public static int delayTicksFromRoll(int roll) {
        return MIN_DELAY_TICKS + Math.floorMod(roll, RANDOM_BOUND);
    }
}
