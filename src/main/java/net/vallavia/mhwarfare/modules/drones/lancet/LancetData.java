/*
 * Holds fixed Lancet specification figures and works out the carried mass from whether a frame
 * stack is present.
 */
package net.vallavia.mhwarfare.modules.drones.lancet;

import net.minecraft.world.item.ItemStack;

public final class LancetData {
    public static final double REFERENCE_TOTAL_MASS_KG = 12.0;
    public static final double REFERENCE_WARHEAD_MASS_KG = 3.0;
    public static final double REFERENCE_LEVEL_SPEED_KILOMETERS_PER_HOUR = 110.0;
    public static final double REFERENCE_DIVE_SPEED_KILOMETERS_PER_HOUR = 300.0;
    public static final double REFERENCE_MISSION_RANGE_KILOMETERS = 70.0;
    public static final double REFERENCE_FLIGHT_TIME_MINUTES = 40.0;
    public static final double REFERENCE_ALTITUDE_MAXIMUM_METERS = 3000.0;

    public static final double EMPTY_AIRFRAME_MASS_KG = 9.0;
    public static final double GAMEPLAY_STRIKE_CHARGE_MASS_KG = 3.0;

    private LancetData() { }

    /**
     * Returns 9 kg for a null or empty stack and 12 kg otherwise, which equals the reference
     * total. Only the stack's emptiness is read.
     */
    public static double totalMassKilograms(ItemStack frame) {
        return EMPTY_AIRFRAME_MASS_KG
                + ((frame == null || frame.m_41619_()) ? 0.0 : GAMEPLAY_STRIKE_CHARGE_MASS_KG);
    }
}
