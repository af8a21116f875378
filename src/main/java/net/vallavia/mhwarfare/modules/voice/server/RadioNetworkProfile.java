/*
 * Captures a radio's channel, network mode, encryption key and its holder's team name, and decides
 * whether two such captures can hear each other. A profile is usable only with a channel above
 * zero, and in TEAM mode only with a non-blank team name. canCommunicateWith needs both sides
 * usable and on the same channel and mode, then a match of team name in TEAM mode or of key in
 * SECURE mode.
 */
package net.vallavia.mhwarfare.modules.voice.server;

import net.vallavia.mhwarfare.modules.voice.radio.RadioEncryptionKey;
import net.vallavia.mhwarfare.modules.voice.radio.RadioItemData;
import net.vallavia.mhwarfare.modules.voice.radio.RadioNetworkMode;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.Team;

public record RadioNetworkProfile(
        int channel,
        RadioNetworkMode mode,
        RadioEncryptionKey encryptionKey,
        String teamName
) {
    public static RadioNetworkProfile from(ServerPlayer player, ItemStack radio) {
        // A null player or a player without a team gives an empty team name, so a TEAM-mode
        // profile built this way is never usable.
        Team team = player == null ? null : player.m_5647_();
        return new RadioNetworkProfile(
                RadioItemData.getChannel(radio),
                RadioItemData.getNetworkMode(radio),
                RadioItemData.getEncryptionKey(radio),
                team == null ? "" : team.m_5758_()
        );
    }

    public boolean isUsable() {
        return this.channel > 0 && (this.mode != RadioNetworkMode.TEAM || !this.teamName.isBlank());
    }

    public boolean canCommunicateWith(RadioNetworkProfile other) {
        if (other == null || !this.isUsable() || !other.isUsable() || this.channel != other.channel || this.mode != other.mode) {
            return false;
        }

        return switch (this.mode) {
            case OPEN -> true;
            case TEAM -> this.teamName.equals(other.teamName);
            // The keys are compared with ==, so the two profiles match only when both hold the
            // same key object, and also when both keys are null.
            case SECURE -> this.encryptionKey == other.encryptionKey;
        };
    }
}
