// Stand-in for net.minecraft.server.level.ChunkMap (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
// Implements the mod's mixin accessor ChunkMapAccessor (entityMap), and its TrackedEntity implements
// TrackedEntityAccessor (updatePlayer/removePlayer/entity), as Mixin makes them do at load. Injecting mixins are not
// applied, so this file reproduces the rules of the mod's ChunkMapMixin (the chunk player list consults
// DroneViewSessionManager.appendRemoteViewers) and of its TrackedEntityMixin (routing scope around updatePlayer,
// removePlayer, broadcast and broadcastAndSend; relative position replaced during a remote view), calling the same mod
// classes. A TrackedEntity's seen-by set holds the players within its type's tracking range (capped by the view
// distance), updated each tick; its add/remove packets go through the player's connection.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundAddPlayerPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.RemoteViewRoutingContext;
import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.vallavia.mhwarfare.modules.ordnance.stinger.entity.StingerMissileEntity;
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
        if (entityMap.containsKey(entity.m_19879_()) || entity.m_6095_().m_20681_() == 0) return;
        TrackedEntity tracked = new TrackedEntity(entity, entity.m_6095_().m_20681_() * 16);
        entityMap.put(entity.m_19879_(), tracked);
        for (ServerPlayer player : level.m_6907_()) tracked.updatePlayer(player);
    }

    public void m_140331_(Entity entity) {
        TrackedEntity tracked = entityMap.remove(entity.m_19879_());
        // As vanilla's broadcastRemoved: the removal goes to every player that saw it, without the removePlayer hooks.
        if (tracked != null) for (ServerPlayer player : tracked.f_140475_) player.f_8906_.m_9829_(new ClientboundRemoveEntitiesPacket(entity.m_19879_()));
    }

    public void m_140421_() {
        for (TrackedEntity tracked : entityMap.values()) {
            for (ServerPlayer player : level.m_6907_()) tracked.updatePlayer(player);
        }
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
            boolean routed = enterRoutingScope(player);
            try {
                Vec3 relative = relativePosition(player.m_20182_().m_82546_(entity.m_20182_()), player);
                double reach = Math.min(effectiveRange(), viewDistance * 16);
                boolean inRange = relative.f_82479_ * relative.f_82479_ + relative.f_82481_ * relative.f_82481_ <= reach * reach
                        && player.m_9236_() == entity.m_9236_();
                if (inRange && f_140475_.add(player)) {
                    Packet<?> add = entity.m_5654_();
                    if (add == null) add = entity instanceof Player p ? new ClientboundAddPlayerPacket(p) : new ClientboundAddEntityPacket(entity);
                    player.f_8906_.m_9829_(add);
                } else if (!inRange && f_140475_.remove(player)) {
                    player.f_8906_.m_9829_(new ClientboundRemoveEntitiesPacket(entity.m_19879_()));
                }
            } finally {
                if (routed) RemoteViewRoutingContext.leaveEntity();
            }
        }

        // The widest tracking range of the entity and its passengers, as a ridden entity is seen as far as its riders.
        private int effectiveRange() {
            int widest = range;
            for (Entity passenger : entity.m_20197_()) widest = Math.max(widest, passenger.m_6095_().m_20681_() * 16);
            return widest;
        }

        // A packet to every player that sees the entity (and, for broadcastAndSend, to the entity itself when it is a
        // player), inside the entity routing scope that TrackedEntityMixin enters for broadcasts.
        public void broadcast(Packet<?> packet) {
            boolean routed = DroneViewSessionManager.hasAnySession() && DroneViewSessionManager.usesVanillaRemoteTracking(entity);
            if (routed) RemoteViewRoutingContext.enterEntity();
            try {
                for (ServerPlayer player : f_140475_) if (player.f_8906_ != null) player.f_8906_.m_9829_(packet);
            } finally {
                if (routed) RemoteViewRoutingContext.leaveEntity();
            }
        }

        public void broadcastAndSend(Packet<?> packet) {
            boolean routed = DroneViewSessionManager.hasAnySession() && DroneViewSessionManager.usesVanillaRemoteTracking(entity);
            if (routed) RemoteViewRoutingContext.enterEntity();
            try {
                broadcast(packet);
                if (entity instanceof ServerPlayer self && self.f_8906_ != null) self.f_8906_.m_9829_(packet);
            } finally {
                if (routed) RemoteViewRoutingContext.leaveEntity();
            }
        }

        public void removePlayer(ServerPlayer player) {
            boolean routed = enterRoutingScope(player);
            try {
                if (f_140475_.remove(player)) player.f_8906_.m_9829_(new ClientboundRemoveEntitiesPacket(entity.m_19879_()));
            } finally {
                if (routed) RemoteViewRoutingContext.leaveEntity();
            }
        }

        // TrackedEntityMixin.mhdrones$enterRoutingScope: the same gates, then the entity routing scope is entered.
        private boolean enterRoutingScope(ServerPlayer player) {
            if (!DroneViewSessionManager.hasAnySession() || !DroneViewSessionManager.isRemoteViewActive(player)
                    || !DroneViewSessionManager.usesVanillaRemoteTracking(entity)
                    || (!RemoteViewRoutingContext.isForcedEntityTracking() && !DroneViewSessionManager.shouldRedirectVanillaEntityTracking(player))) return false;
            RemoteViewRoutingContext.enterEntity();
            return true;
        }

        // TrackedEntityMixin.mhdrones$useRemoteWindowTracking: the relative position vanilla decides tracking by.
        private Vec3 relativePosition(Vec3 original, ServerPlayer player) {
            if (entity instanceof StingerMissileEntity stinger && stinger.ownerUUID() != null && stinger.ownerUUID().equals(player.m_20148_())) return Vec3.f_82478_;
            if (!DroneViewSessionManager.isRemoteViewActive(player) || !DroneViewSessionManager.usesVanillaRemoteTracking(entity)) return original;
            if (!RemoteViewRoutingContext.isForcedEntityTracking() && !DroneViewSessionManager.shouldRedirectVanillaEntityTracking(player)) return original;
            Entity drone = DroneViewSessionManager.getViewEntity(player);
            if (drone == null || drone.m_213877_() || !drone.m_6084_() || drone.m_9236_() != entity.m_9236_()) return original;
            return DroneViewSessionManager.shouldTrackEntity(player, entity) ? Vec3.f_82478_ : new Vec3(1_000_000.0, 0.0, 1_000_000.0);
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
