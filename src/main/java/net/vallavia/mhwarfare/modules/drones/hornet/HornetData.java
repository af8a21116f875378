/*
 * Holds the Hornet's reported specification figures and derives its total mass from the frame
 * stack it is given.
 */
package net.vallavia.mhwarfare.modules.drones.hornet;

import net.minecraft.world.item.ItemStack;

public final class HornetData {
    /**
     * The wingspan, length, speed and mission range constants feed the frame item's tooltip.
     */
    public static final double REPORTED_TOTAL_MASS_KG = 15.0;
    public static final double REPORTED_WINGSPAN_METERS = 2.20;
    public static final double REPORTED_LENGTH_METERS = 1.40;
    public static final double REPORTED_PAYLOAD_CAPACITY_KG = 5.0;
    public static final double REPORTED_WARHEAD_MINIMUM_KG = 0.2;
    public static final double REPORTED_WARHEAD_MAXIMUM_KG = 4.5;
    public static final double REPORTED_SPEED_MINIMUM_KILOMETERS_PER_HOUR = 100.0;
    public static final double REPORTED_SPEED_MAXIMUM_KILOMETERS_PER_HOUR = 200.0;
    public static final double REPORTED_MISSION_RANGE_MINIMUM_KILOMETERS = 130.0;
    public static final double REPORTED_MISSION_RANGE_MAXIMUM_KILOMETERS = 160.0;
    public static final double REPORTED_ALTITUDE_MAXIMUM_METERS = 200.0;

    // Empty airframe plus the gameplay strike charge adds up to the reported
    // 15 kg total mass.
    public static final double EMPTY_AIRFRAME_MASS_KG = 10.5;
    public static final double GAMEPLAY_STRIKE_CHARGE_MASS_KG = 4.5;

    private HornetData() {
    }

    /**
     * Returns 10.5 kg when frame is null or its m_41619_() is true, and 10.5 + 4.5 = 15.0 kg
     * otherwise. The frame item's tooltip shows this value with two decimals.
     */
    public static double totalMassKilograms(ItemStack frame) {
        return EMPTY_AIRFRAME_MASS_KG
                + (frame != null && !frame.m_41619_() ? GAMEPLAY_STRIKE_CHARGE_MASS_KG : 0.0);
    }
}
