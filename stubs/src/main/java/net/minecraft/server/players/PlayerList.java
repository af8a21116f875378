// Stand-in for net.minecraft.server.players.PlayerList (Minecraft/Forge/GeckoLib API surface used by mhwarfare); a
// respawn or a change of dimension reaches the host's client through its handler, as the respawn packet does.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public ServerPlayer m_11259_(UUID uuid) {
        if (uuid == null) return null;
        for (ServerPlayer player : players) if (uuid.equals(player.m_20148_())) return player;
        return null;
    }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) if (player.m_36316_() != null && name.equalsIgnoreCase(player.m_36316_().getName())) return player;
        return null;
    }

    public void placeNewPlayer(ServerPlayer player) {
        if (player.f_8906_ == null) player.f_8906_ = new ServerGamePacketListenerImpl(player);
        players.add(player);
        ServerLevel level = player.m_284548_();
        level.m_8834_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void m_11286_(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.m_284548_().removeEntity(player);
        players.remove(player);
    }

    /** The client side of a respawn or dimension change (the host's, as the respawn packet reaches the client before the event). */
    public java.util.function.Consumer<ServerPlayer> respawnHandler = fresh -> { };

    // As the game's respawn: the old player leaves the level (its capabilities invalidated, as Forge does on removal),
    // a new player with the same id takes over on the surface at the world spawn, Clone lets mods copy their data.
    public ServerPlayer m_11236_(ServerPlayer old, boolean keepEverything) {
        players.remove(old);
        old.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
        old.m_284548_().removeEntity(old);
        old.invalidateCaps();
        ServerLevel level = server.m_129783_();
        ServerPlayer fresh = new ServerPlayer(server, level, old.m_36316_());
        fresh.m_9015_(old, keepEverything);
        fresh.m_20234_(old.m_19879_());
        net.minecraft.core.BlockPos spawn = level.m_220360_();
        fresh.m_6034_(spawn.m_123341_() + 0.5, level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                spawn.m_123341_(), spawn.m_123343_()), spawn.m_123343_() + 0.5);
        players.add(fresh);
        level.m_8834_(fresh);
        respawnHandler.accept(fresh);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepEverything));
        return fresh;
    }

    public void m_11302_() {
        for (ServerPlayer player : new ArrayList<>(players)) m_11286_(player);
    }
}
