// Stand-in for net.minecraftforge.network.PacketDistributor: packet targets. Receivers are computed from the server's
// player list (set via SimpleChannel.setServer); TRACKING_ENTITY sends to the players that the entity's
// ChunkMap.TrackedEntity sees it by (its seen-by set), as the game's chunk source broadcast does.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Only four of Forge's targets exist here, and a PacketTarget only yields the receiving players
 * for SimpleChannel.send, while Forge's PacketTarget sends the packet itself.
 */
public class PacketDistributor<T> {
    /**
     * A null supplier gives no receivers, where Forge would fail when dereferencing it.
     */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(
        (server, player) -> player == null ? List.of() : List.of(player.get()), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(
        (server, v) -> List.of(), NetworkDirection.PLAY_TO_SERVER);
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(
        (server, v) -> players(server), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(
        (server, e) -> tracking(e.get()), NetworkDirection.PLAY_TO_CLIENT);

    private final BiFunction<MinecraftServer, Supplier<T>, List<ServerPlayer>> targets;
    private final NetworkDirection direction;

    public PacketDistributor(BiFunction<MinecraftServer, Supplier<T>, List<ServerPlayer>> targets, NetworkDirection direction) {
        this.targets = targets;
        this.direction = direction;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> targets.apply(SimpleChannel.server(), input), direction);
    }

    private static List<ServerPlayer> players(MinecraftServer server) {
        return server == null ? List.of() : new ArrayList<>(server.m_6846_().m_11314_());
    }

    private static List<ServerPlayer> tracking(Entity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) return Collections.emptyList();
        Object tracked = level.m_7726_().f_8325_.mhdrones$getTrackedEntities().get(entity.m_19879_());
        return tracked == null ? Collections.emptyList() : new ArrayList<>(((ChunkMap.TrackedEntity) tracked).f_140475_);
    }

    public static final class PacketTarget {
        private final Supplier<List<ServerPlayer>> receivers;
        private final NetworkDirection direction;

        PacketTarget(Supplier<List<ServerPlayer>> receivers, NetworkDirection direction) {
            this.receivers = receivers;
            this.direction = direction;
        }

        public List<ServerPlayer> receivers() { return receivers.get(); }
        public NetworkDirection getDirection() { return direction; }
    }
}
