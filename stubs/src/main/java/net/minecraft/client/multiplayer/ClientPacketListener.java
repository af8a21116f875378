// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (the client's connection: its level and the
// online player list). Implements the mod's accessor mixin ClientPacketListenerAccessor, as Mixin makes it do at load.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.vallavia.mhwarfare.modules.drones.mixin.ClientPacketListenerAccessor;

public class ClientPacketListener implements ClientGamePacketListener, ClientPacketListenerAccessor {
    private final Minecraft minecraft;
    private final GameProfile localGameProfile;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private ClientLevel level;

    public ClientPacketListener(Minecraft minecraft, GameProfile localGameProfile) {
        this.minecraft = minecraft;
        this.localGameProfile = localGameProfile;
    }

    public GameProfile getLocalGameProfile() { return localGameProfile; }

    public ClientLevel m_105152_() { return level; }

    /** The host adds an entry when a player joins (as the player-info packet would). */
    public PlayerInfo addPlayerInfo(UUID id, GameProfile profile) {
        PlayerInfo info = new PlayerInfo(profile, false);
        playerInfoMap.put(id, info);
        return info;
    }

    public void removePlayerInfo(UUID id) { playerInfoMap.remove(id); }

    public Collection<PlayerInfo> m_105142_() { return Collections.unmodifiableCollection(playerInfoMap.values()); }

    public PlayerInfo m_104949_(UUID id) { return playerInfoMap.get(id); }

    @Override public ClientLevel mhdrones$getLevel() { return level; }
    @Override public void mhdrones$setLevel(ClientLevel level) { this.level = level; }
}
