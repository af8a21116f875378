/*
 * Keeps each player's last reported ProximityVoiceMode in a static map keyed by player UUID.
 * handle fills the map from the mode packet, and modeFor reads it. A player with no entry, and a
 * null player, read as NORMAL. After removePlayer or clearAll, a player reads as NORMAL until a
 * new packet arrives.
 */
package net.vallavia.mhwarfare.modules.voice.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.voice.network.packet.ServerboundProximityModePacket;
import net.vallavia.mhwarfare.modules.voice.voice.ProximityVoiceMode;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side proximity voice mode of each player, as last sent by the client.
 */
public final class ProximityVoiceStateManager {

    private static final Map<UUID, ProximityVoiceMode> MODES = new HashMap<>();

    private ProximityVoiceStateManager() {
    }

    public static void handle(ServerboundProximityModePacket packet, ServerPlayer sender) {
        if (sender == null || packet == null) {
            return;
        }
        // A later packet replaces the earlier mode for the same player.
        MODES.put(sender.m_20148_(), packet.mode());
    }

    public static ProximityVoiceMode modeFor(ServerPlayer player) {
        if (player == null) {
            return ProximityVoiceMode.NORMAL;
        }
        return MODES.getOrDefault(player.m_20148_(), ProximityVoiceMode.NORMAL);
    }

    public static void removePlayer(UUID playerId) {
        MODES.remove(playerId);
    }

    public static void clearAll() {
        MODES.clear();
    }
}
