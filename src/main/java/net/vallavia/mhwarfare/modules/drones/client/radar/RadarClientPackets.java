/*
 * Applies a server radar snapshot to the open GroundStationMenu, with the level's m_46467_()
 * value, only when player and level exist and the menu's f_38840_ equals the packet's containerId;
 * otherwise it is dropped.
 */
package net.vallavia.mhwarfare.modules.drones.client.radar;

import net.vallavia.mhwarfare.modules.drones.menu.GroundStationMenu;
import net.vallavia.mhwarfare.modules.drones.radar.RadarSnapshotS2CPacket;
import net.minecraft.client.Minecraft;

public final class RadarClientPackets {
    private RadarClientPackets() {}

    public static void accept(RadarSnapshotS2CPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91073_ != null
                && mc.f_91074_.f_36096_ instanceof GroundStationMenu menu
                && menu.f_38840_ == packet.containerId()) {
            menu.applyRadarSnapshot(packet.snapshot(), mc.f_91073_.m_46467_());
        }
    }
}
