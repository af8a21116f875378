/*
 * Reads four drone balance multipliers from the server config and bounds each to a fixed range, so
 * a value outside it is pinned to the nearest bound; e.g. a configured damage multiplier of 10
 * becomes 4.0.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.minecraft.util.Mth;

/** Server-configured balance multipliers, clamped to fixed ranges. */
public final class DroneBalance {
    private DroneBalance() {}

    public static double batteryDrainMultiplier() {
        return Mth.m_14008_(MHWarfareConfig.SERVER.globalBatteryDrainMultiplier.get(), 0.25, 3.0);
    }

    public static double damageTakenMultiplier() {
        return Mth.m_14008_(MHWarfareConfig.SERVER.globalDamageTakenMultiplier.get(), 0.25, 4.0);
    }

    /**
     * The narrowest range of the four, 0.5 to 1.5.
     */
    public static double babaYagaSpeedMultiplier() {
        return Mth.m_14008_(MHWarfareConfig.SERVER.babaYagaSpeedMultiplier.get(), 0.5, 1.5);
    }

    public static double fpvImpactDamageMultiplier() {
        return Mth.m_14008_(MHWarfareConfig.SERVER.fpvImpactDamageMultiplier.get(), 0.25, 3.0);
    }
}
