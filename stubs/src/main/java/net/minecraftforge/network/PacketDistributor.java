// Stand-in for net.minecraftforge.network.PacketDistributor: packet targets. Receivers are computed from the server's
// player list (set via SimpleChannel.setServer); "tracking" means in the same level within TRACKING_RANGE blocks.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.network.simple.SimpleChannel;

public class PacketDistributor<T> {
    public static final double TRACKING_RANGE = 160.0D;

    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(
        (server, player) -> player == null ? List.of() : List.of(player.get()), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(
        (server, v) -> List.of(), NetworkDirection.PLAY_TO_SERVER);
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(
        (server, v) -> players(server), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>(
        (server, dim) -> filter(server, p -> p.m_9236_().m_46472_() == dim.get()), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>(
        (server, pt) -> near(server, pt.get()), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(
        (server, e) -> tracking(server, e.get(), false), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(
        (server, e) -> tracking(server, e.get(), true), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<LevelChunk> TRACKING_CHUNK = new PacketDistributor<>(
        (server, c) -> chunk(server, c.get()), NetworkDirection.PLAY_TO_CLIENT);

    private final BiFunction<MinecraftServer, Supplier<T>, List<ServerPlayer>> targets;
    private final NetworkDirection direction;

    public PacketDistributor(BiFunction<MinecraftServer, Supplier<T>, List<ServerPlayer>> targets, NetworkDirection direction) {
        this.targets = targets;
        this.direction = direction;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> targets.apply(SimpleChannel.server(), input), direction);
    }

    public PacketTarget noArg() {
        return new PacketTarget(() -> targets.apply(SimpleChannel.server(), () -> null), direction);
    }

    private static List<ServerPlayer> players(MinecraftServer server) {
        return server == null ? List.of() : new ArrayList<>(server.m_6846_().m_11314_());
    }

    private static List<ServerPlayer> filter(MinecraftServer server, java.util.function.Predicate<ServerPlayer> test) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players(server)) {
            if (test.test(p)) out.add(p);
        }
        return out;
    }

    private static List<ServerPlayer> near(MinecraftServer server, TargetPoint pt) {
        return filter(server, p -> p != pt.excluded && p.m_9236_().m_46472_() == pt.dim
            && p.m_20275_(pt.x, pt.y, pt.z) < pt.r2);
    }

    private static List<ServerPlayer> tracking(MinecraftServer server, Entity entity, boolean self) {
        if (entity == null) return Collections.emptyList();
        return filter(server, p -> (p == entity ? self : p.m_9236_() == entity.m_9236_()
            && p.m_20280_(entity) < TRACKING_RANGE * TRACKING_RANGE));
    }

    private static List<ServerPlayer> chunk(MinecraftServer server, LevelChunk c) {
        if (c == null) return Collections.emptyList();
        int cx = c.m_7697_().f_45578_;
        int cz = c.m_7697_().f_45579_;
        return filter(server, p -> p.m_9236_() == c.m_62953_()
            && Math.abs((p.m_146903_() >> 4) - cx) <= 10 && Math.abs((p.m_146907_() >> 4) - cz) <= 10);
    }

    public static final class TargetPoint {
        private final ServerPlayer excluded;
        private final double x, y, z, r2;
        private final ResourceKey<Level> dim;

        public TargetPoint(ServerPlayer excluded, double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.excluded = excluded;
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r2;
            this.dim = dim;
        }

        public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this(null, x, y, z, r2, dim);
        }

        public static Supplier<TargetPoint> p(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            TargetPoint tp = new TargetPoint(x, y, z, r2, dim);
            return () -> tp;
        }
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
