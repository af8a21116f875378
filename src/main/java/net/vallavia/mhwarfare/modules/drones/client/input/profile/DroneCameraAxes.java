/*
 * Holds one camera yaw and pitch pair. clamped builds a new pair with each value passed through
 * Mth.m_14036_ with bounds -1 and 1.
 */
package net.vallavia.mhwarfare.modules.drones.client.input.profile;

import net.minecraft.util.Mth;

public record DroneCameraAxes(float yaw, float pitch) {
    public static final DroneCameraAxes ZERO = new DroneCameraAxes(0.0F, 0.0F);

    public DroneCameraAxes clamped() {
        return new DroneCameraAxes(Mth.m_14036_(yaw, -1.0F, 1.0F), Mth.m_14036_(pitch, -1.0F, 1.0F));
    }
}
