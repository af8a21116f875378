/*
 * Sends explosion visuals to players in range who are not in a remote view. On each server-side
 * explosion, it passes the affected blocks to GroundStationMapService.invalidateTerrain.
 */
package net.vallavia.mhwarfare.modules.drones.server;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteExplosionVisualS2CPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RemoteExplosionEvents {
    private RemoteExplosionEvents() {}

    /**
     * Sends an explosion visual to players in the level within 4096 blocks of the origin who are not
     * in a remote view. Only a packet is sent; nothing happens in the world itself.
     */
    public static void broadcastNormalWorld(
            ServerLevel level,
            Vec3 origin,
            float radius,
            long seed) {
        for (ServerPlayer player : level.m_6907_()) {
            // This value is compared with 4096 × 4096 = 16,777,216, the square of the 4096-block
            // radius.
            double distance = player.m_20238_(origin);
            if (distance > 4096.0D * 4096.0D || DroneViewSessionManager.isRemoteViewActive(player)) {
                continue;
            }
            ModNetworking.sendToPlayer(player,
                    new RemoteExplosionVisualS2CPacket(
                            new UUID(0L, 0L),
                            level.m_46472_().m_135782_(),
                            origin.f_82479_,
                            origin.f_82480_,
                            origin.f_82481_,
                            radius,
                            seed));
        }
    }

    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        // Explosions in non-server levels are ignored.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        GroundStationMapService.invalidateTerrain(level, event.getAffectedBlocks());
    }
}
