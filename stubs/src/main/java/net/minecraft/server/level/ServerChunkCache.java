// Stand-in for net.minecraft.server.level.ServerChunkCache (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
// Implements the mod's mixin accessor ServerChunkCacheAccessor (chunkMap), as Mixin makes it do at load.
// Block changes are collected per chunk and broadcast to the chunk's players at the end of its tick.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.vallavia.mhwarfare.modules.drones.mixin.ServerChunkCacheAccessor;

public class ServerChunkCache extends ChunkSource implements ServerChunkCacheAccessor {
    public final ServerLevel f_8329_;
    public final ChunkMap f_8325_;
    private final List<Ticket> tickets = new ArrayList<>();
    private final java.util.Map<Long, ChunkHolder> changedChunks = new java.util.LinkedHashMap<>();

    public ServerChunkCache(ServerLevel level) {
        this.f_8329_ = level;
        this.f_8325_ = new ChunkMap(level);
    }

    @Override
    public ChunkMap mhdrones$getChunkMap() {
        return f_8325_;
    }

    @Override
    public LevelChunk m_62227_(int chunkX, int chunkZ, boolean load) {
        return new LevelChunk(f_8329_, new ChunkPos(chunkX, chunkZ));
    }

    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        addRegionTicket(type, pos, distance, value, false);
    }

    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        removeRegionTicket(type, pos, distance, value, false);
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {
        tickets.add(new Ticket(type, pos, distance, value, forceTicks));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {
        for (int i = 0; i < tickets.size(); i++) {
            Ticket ticket = tickets.get(i);
            if (ticket.type() == type && ticket.pos().equals(pos) && ticket.distance() == distance
                    && java.util.Objects.equals(ticket.value(), value)) {
                tickets.remove(i);
                return;
            }
        }
    }

    public List<Ticket> tickets() {
        return tickets;
    }

    // Through the entity's TrackedEntity, as the game's broadcast does (so inside TrackedEntityMixin's routing scope).
    public void m_8445_(Entity entity, Packet<?> packet) {
        ChunkMap.TrackedEntity tracked = (ChunkMap.TrackedEntity) f_8325_.mhdrones$getTrackedEntities().get(entity.m_19879_());
        if (tracked != null) tracked.broadcast(packet);
    }

    public void m_201698_(java.util.function.BooleanSupplier hasTime, boolean tickChunks) {
        f_8325_.m_140421_();
        java.util.List<ChunkHolder> changed = new ArrayList<>(changedChunks.values());
        changedChunks.clear();
        for (ChunkHolder holder : changed) holder.m_140054_(new LevelChunk(f_8329_, holder.m_140092_()));
    }

    // A block change, broadcast to the chunk's players at the end of the tick.
    public void m_8450_(net.minecraft.core.BlockPos pos) {
        ChunkPos chunk = new ChunkPos(pos);
        changedChunks.computeIfAbsent(chunk.m_45588_(), k -> new ChunkHolder(chunk, f_8325_)).m_140056_(pos);
    }

    public record Ticket(TicketType<?> type, ChunkPos pos, int distance, Object value, boolean forceTicks) {
    }
}
