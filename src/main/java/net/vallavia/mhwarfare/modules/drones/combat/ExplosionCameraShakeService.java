/*
 * Sends an explosion camera-shake packet to each player in the explosion's level who is in range,
 * either in person or through the view entity from DroneViewSessionManager. The packet carries
 * only the origin coordinates and the profile's network id.
 */
package net.vallavia.mhwarfare.modules.drones.combat;

import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.ExplosionCameraShakeS2CPacket;
import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class ExplosionCameraShakeService {
    private ExplosionCameraShakeService() {
    }

    public static void broadcast(ServerLevel level, Vec3 origin, ExplosionCameraShakeProfile profile) {
        // Any null argument makes the call do nothing.
        if (level == null || origin == null || profile == null) {
            return;
        }

        // Comparing squared values avoids a square root per player; a 64-block profile compares
        // against 4096.
        double maxDistanceSqr = profile.maxDistanceBlocks() * profile.maxDistanceBlocks();
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            // Players whose m_284548_() is a different level are skipped before any distance
            // check.
            if (player.m_284548_() != level) {
                continue;
            }
            boolean bodyNearby = player.m_20182_().m_82557_(origin) <= maxDistanceSqr;
            Entity remoteView = DroneViewSessionManager.getViewEntity(player);
            // The view entity counts only if it passes the m_213877_() check, is in the same level
            // and is within the radius.
            boolean remoteNearby = remoteView != null
                    && !remoteView.m_213877_()
                    && remoteView.m_9236_() == level
                    && remoteView.m_20182_().m_82557_(origin) <= maxDistanceSqr;
            // Either position in range is enough, and a player with both in range still gets one
            // packet.
            if (!bodyNearby && !remoteNearby) {
                continue;
            }
            ModNetworking.sendToPlayer(player, new ExplosionCameraShakeS2CPacket(
                    origin.f_82479_,
                    origin.f_82480_,
                    origin.f_82481_,
                    profile.networkId()
            ));
        }
    }
}
