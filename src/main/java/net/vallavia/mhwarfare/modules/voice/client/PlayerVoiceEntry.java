package net.vallavia.mhwarfare.modules.voice.client;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.voice.voice.VoiceRoute;

/**
 * Immutable snapshot of one player's voice state.
 */
public record PlayerVoiceEntry(
        UUID playerId,
        String name,
        double volume,
        boolean muted,
        boolean active,
        VoiceRoute route,
        int levelPermille,
        boolean online
) {
}
