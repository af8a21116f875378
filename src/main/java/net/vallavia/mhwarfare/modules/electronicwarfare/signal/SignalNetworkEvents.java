/*
 * Keeps the per-server signal network in step with Forge events, and these handlers must be
 * registered as an instance because the methods are not static. Supported drones get a node when
 * they join a server level, and players get one at login. The matching leave and logout events
 * remove those nodes by the entity's m_20148_() value. At the end of each server tick the network
 * ticks first and ChuykaScanService second. When the server stops, the per-server state in all
 * four services is dropped.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

import net.vallavia.mhwarfare.modules.electronicwarfare.station.EwJammingService;
import net.vallavia.mhwarfare.modules.electronicwarfare.station.EwStationService;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class SignalNetworkEvents {

    @SubscribeEvent
    public void onEntityJoin(EntityJoinLevelEvent event) {
        // Client-side levels are ignored, so nodes only exist in the server-side network.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Entities that DroneSignalProfiles rejects never get a node, and their leave events are
        // skipped the same way.
        if (!DroneSignalProfiles.supports(event.getEntity())) {
            return;
        }

        // A new DroneSignalNode wrapper is built on every join, and the network is looked up from
        // the value of level.m_7654_().
        SignalNetworkService
                .get(level.m_7654_())
                .registerNode(new DroneSignalNode(event.getEntity()));
    }

    @SubscribeEvent
    public void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!DroneSignalProfiles.supports(event.getEntity())) {
            return;
        }
        // Removal happens only when m_213877_() is true or m_146911_() is non-null; in any other
        // leave the node stays registered.
        if (!event.getEntity().m_213877_() && event.getEntity().m_146911_() == null) {
            return;
        }

        SignalNetworkService
                .get(level.m_7654_())
                .unregisterNode(
                        event.getEntity().m_20148_(), SignalNodeUnregisterReason.ENTITY_LEAVE);
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.m_20194_() == null) {
            return;
        }

        SignalNetworkService
                .get(player.m_20194_())
                .registerNode(new PlayerSignalNode(player));
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.m_20194_() == null) {
            return;
        }

        // The player's scan state is removed before its node is unregistered.
        ChuykaScanService.remove(player.m_20194_(), player.m_20148_());
        SignalNetworkService
                .get(player.m_20194_())
                .unregisterNode(player.m_20148_(), SignalNodeUnregisterReason.PLAYER_LOGOUT);
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both START and END phases, so this check keeps network and scan
        // ticks to once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        SignalNetworkService.get(event.getServer()).tick();
        ChuykaScanService.tick(event.getServer());
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        // Each service is cleared for the stopped server only, keyed by the same server object the
        // other handlers use.
        SignalNetworkService.remove(event.getServer());
        ChuykaScanService.clear(event.getServer());
        EwStationService.clear(event.getServer());
        EwJammingService.clear(event.getServer());
    }
}
