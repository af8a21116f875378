// Stand-in for net.minecraft.server.level.ChunkMap (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
// Implements the mod's mixin accessor ChunkMapAccessor (entityMap), and its TrackedEntity implements
// TrackedEntityAccessor (updatePlayer/removePlayer/entity), as Mixin makes them do at load. Its chunk player list
// consults DroneViewSessionManager.appendRemoteViewers, as the mod's ChunkMapMixin makes it do.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.vallavia.mhwarfare.modules.drones.mixin.ChunkMapAccessor;
import net.vallavia.mhwarfare.modules.drones.mixin.TrackedEntityAccessor;

public class ChunkMap implements ChunkMapAccessor {
    final ServerLevel level;
    private final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();
    private int viewDistance = 10;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    @Override
    public Int2ObjectMap<?> mhdrones$getTrackedEntities() {
        return entityMap;
    }

    public CompletableFuture<Optional<CompoundTag>> m_223454_(ChunkPos pos) {
        return CompletableFuture.completedFuture(Optional.empty());
    }

    public void m_140199_(Entity entity) {
        if (entityMap.containsKey(entity.m_19879_())) return;
        TrackedEntity tracked = new TrackedEntity(entity, viewDistance * 16);
        entityMap.put(entity.m_19879_(), tracked);
        for (ServerPlayer player : level.m_6907_()) tracked.updatePlayer(player);
    }

    public void m_140331_(Entity entity) {
        TrackedEntity tracked = entityMap.remove(entity.m_19879_());
        if (tracked != null) for (ServerPlayer player : new HashSet<>(tracked.f_140475_)) tracked.removePlayer(player);
    }

    public void m_140421_() {
        for (TrackedEntity tracked : entityMap.values()) {
            for (ServerPlayer player : level.m_6907_()) tracked.updatePlayer(player);
        }
    }

    public void m_140167_(int viewDistance) {
        this.viewDistance = viewDistance;
    }

    // The players a chunk's changes go to: those within view distance, then remote viewers of the chunk, which the mod's
    // ChunkMapMixin appends.
    public java.util.List<ServerPlayer> m_183262_(ChunkPos pos, boolean boundaryOnly) {
        java.util.List<ServerPlayer> players = new java.util.ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) {
            ChunkPos at = player.m_146902_();
            if (Math.max(Math.abs(at.f_45578_ - pos.f_45578_), Math.abs(at.f_45579_ - pos.f_45579_)) <= viewDistance) players.add(player);
        }
        return net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager.appendRemoteViewers(level, pos, players);
    }

    public class TrackedEntity implements TrackedEntityAccessor {
        final Entity entity;
        private final int range;
        public final Set<ServerPlayer> f_140475_ = new HashSet<>();

        TrackedEntity(Entity entity, int range) {
            this.entity = entity;
            this.range = range;
        }

        public void updatePlayer(ServerPlayer player) {
            if (player == entity) return;
            double dx = player.m_20185_() - entity.m_20185_();
            double dz = player.m_20189_() - entity.m_20189_();
            boolean inRange = dx * dx + dz * dz <= (double) range * range && player.m_9236_() == entity.m_9236_();
            if (inRange) f_140475_.add(player);
            else f_140475_.remove(player);
        }

        public void removePlayer(ServerPlayer player) {
            f_140475_.remove(player);
        }

        @Override
        public void mhdrones$updatePlayer(ServerPlayer player) {
            updatePlayer(player);
        }

        @Override
        public void mhdrones$removePlayer(ServerPlayer player) {
            removePlayer(player);
        }

        @Override
        public Entity mhdrones$getEntity() {
            return entity;
        }
    }
}
