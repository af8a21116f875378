// Stand-in for net.minecraft.server.level.ChunkHolder (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
// Collects a chunk's block changes and broadcasts them to the chunk's players. Injecting mixins are not applied, so this
// file reproduces the rule of the mod's ChunkHolderMixin: while any remote view session exists the broadcast is timed and
// runs inside the mod's terrain routing context for its chunk.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.RemoteViewRoutingContext;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.RemoteViewUpstreamDiagnostics;
import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;

public class ChunkHolder {
    private final ChunkPos pos;
    private final ChunkMap playerProvider;
    private final Set<BlockPos> changedBlocks = new LinkedHashSet<>();

    public ChunkHolder(ChunkPos pos, ChunkMap playerProvider) {
        this.pos = pos;
        this.playerProvider = playerProvider;
    }

    public ChunkPos m_140092_() {
        return pos;
    }

    public void m_140056_(BlockPos pos) {
        changedBlocks.add(pos.m_7949_());
    }

    public void m_140054_(LevelChunk chunk) {
        if (changedBlocks.isEmpty()) return;
        boolean routed = DroneViewSessionManager.hasAnySession();
        long started = routed ? RemoteViewUpstreamDiagnostics.beginPhase() : 0L;
        if (routed) RemoteViewRoutingContext.enterTerrain(pos);
        try {
            for (ServerPlayer player : playerProvider.m_183262_(pos, false)) {
                if (player.f_8906_ == null) continue;
                for (BlockPos changed : changedBlocks) player.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(changed, chunk.m_8055_(changed)));
            }
        } finally {
            if (routed && pos.equals(RemoteViewRoutingContext.terrainChunk())) {
                RemoteViewRoutingContext.leaveTerrain();
                RemoteViewUpstreamDiagnostics.recordChunkBroadcast(started);
            }
            changedBlocks.clear();
        }
    }
}
