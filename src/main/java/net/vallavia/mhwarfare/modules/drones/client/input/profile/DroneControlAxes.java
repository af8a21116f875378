/*
 * Holds the four flight axes that DroneControlInputResolver.readAxes builds, and ZERO means no
 * input. clamped builds a new record with every axis passed through Mth.m_14036_ with bounds -1
 * and 1.
 */
package net.vallavia.mhwarfare.modules.drones.client.input.profile;

import net.minecraft.util.Mth;

public record DroneControlAxes(float vertical, float longitudinal, float lateral, float yaw) {
    public static final DroneControlAxes ZERO = new DroneControlAxes(0.0F, 0.0F, 0.0F, 0.0F);

    public DroneControlAxes clamped() {
        return new DroneControlAxes(
                Mth.m_14036_(vertical, -1.0F, 1.0F),
                Mth.m_14036_(longitudinal, -1.0F, 1.0F),
                Mth.m_14036_(lateral, -1.0F, 1.0F),
                Mth.m_14036_(yaw, -1.0F, 1.0F));
    }
}
