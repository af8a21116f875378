// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (the client's connection: its level, chunk and block packets and the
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

    public Collection<PlayerInfo> m_105142_() { return Collections.unmodifiableCollection(playerInfoMap.values()); }

    public PlayerInfo m_104949_(UUID id) { return playerInfoMap.get(id); }

    // The player info update and remove packets, as the server sends them when players join and leave: one entry per
    // player online, the local player among them.
    public void handlePlayerInfo(Collection<GameProfile> online) {
        playerInfoMap.keySet().removeIf(id -> online.stream().noneMatch(p -> p.getId().equals(id)));
        for (GameProfile profile : online) playerInfoMap.computeIfAbsent(profile.getId(), id -> new PlayerInfo(profile, false));
    }

    // A chunk column: the level's cache keeps it when in range, and its blocks are set into the level.
    @Override
    public void handle(net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket packet) {
        if (level != null && level.m_7726_().accept(packet.chunkPos())) {
            packet.blocks().forEach((pos, state) -> level.m_7731_(pos, state, 2));
        }
    }

    @Override
    public void handle(net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket packet) {
        if (level != null && packet.m_131746_() != null) level.m_7731_(packet.m_131749_(), packet.m_131746_(), 2);
    }

    // An entity spawn: made through its type, as vanilla's handleAddEntity does. (The host mirrors its own level's
    // entities directly and forwards no server packets here, so only the remote view's routed packets arrive.)
    @Override
    public void handle(net.minecraft.network.protocol.game.ClientboundAddEntityPacket packet) {
        net.minecraft.world.entity.EntityType<?> type = net.minecraft.world.entity.EntityType.m_20632_(packet.typeId().toString()).orElse(null);
        net.minecraft.world.entity.Entity entity = level == null || type == null ? null : type.m_20615_(level);
        if (entity == null) return;
        entity.m_20084_(packet.m_131499_());
        entity.m_7678_(packet.m_131500_(), packet.m_131501_(), packet.m_131502_(), packet.m_131504_(), packet.m_131503_());
        entity.m_20256_(new net.minecraft.world.phys.Vec3(packet.m_131505_(), packet.m_131506_(), packet.m_131507_()));
        level.m_104627_(packet.m_131496_(), entity);
    }

    @Override
    public void handle(net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket packet) {
        if (level != null) packet.m_182730_().forEach(id -> level.m_171642_(id, net.minecraft.world.entity.Entity.RemovalReason.DISCARDED));
    }

    @Override
    public void handle(net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket packet) {
        if (level != null) level.m_7726_().m_104455_(packet.m_132149_(), packet.m_132152_());
    }

    @Override public ClientLevel mhdrones$getLevel() { return level; }
    @Override public void mhdrones$setLevel(ClientLevel level) { this.level = level; }
}
