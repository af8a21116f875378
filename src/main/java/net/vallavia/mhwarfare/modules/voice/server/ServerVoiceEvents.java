/*
 * Forge event hooks that keep server-side voice state in step with the game. At the end of each
 * server tick the relay delivery queue is advanced. When a player logs out, changes dimension or
 * respawns, that player is removed from both the voice router and the radio power manager.
 * Stopping the server clears both entirely.
 */
package net.vallavia.mhwarfare.modules.voice.server;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ServerVoiceEvents {
    private ServerVoiceEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Server tick events fire in both START and END phases; checking the phase advances the
        // queue once per tick.
        if (event.phase == TickEvent.Phase.END) {
            RadioRelayDeliveryQueue.tick(event.getServer());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        VoiceServerRouter.removePlayer(event.getEntity().m_20148_());
        RadioPowerManager.removePlayer(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        VoiceServerRouter.removePlayer(event.getEntity().m_20148_());
        RadioPowerManager.removePlayer(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerRespawned(PlayerEvent.PlayerRespawnEvent event) {
        VoiceServerRouter.removePlayer(event.getEntity().m_20148_());
        RadioPowerManager.removePlayer(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The voice router and power manager are reached through static calls, so they are cleared
        // here so that a later server in the same process starts empty.
        VoiceServerRouter.clearAll();
        RadioPowerManager.clearAll();
    }
}
