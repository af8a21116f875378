/*
 * Gives the relay module's active power draw, read from the server config.
 */
package net.vallavia.mhwarfare.modules.drones.power;

import net.vallavia.mhwarfare.config.MHWarfareConfig;

public final class SychRelayModulePowerProfile {
    public static final double DEFAULT_ACTIVE_POWER_DRAW_WATTS = 80.0D;

    private SychRelayModulePowerProfile() {
    }

    /**
     * If reading the config throws IllegalStateException, the default of 80 W is used.
     */
    public static double activePowerDrawWatts() {
        try {
            return MHWarfareConfig.SERVER.relayPowerConsumptionWatts.get();
        } catch (IllegalStateException ignored) {
            return DEFAULT_ACTIVE_POWER_DRAW_WATTS;
        }
    }
}
