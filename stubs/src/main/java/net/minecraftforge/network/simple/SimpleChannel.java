// Stand-in for net.minecraftforge.network.simple.SimpleChannel: an in-process channel. send/sendToServer encode the message
// into a FriendlyByteBuf (discriminator byte + encoder), decode it and run the handler with a NetworkEvent.Context, at once
// (what the client sends inside holdingSends, after that work).
// Host hooks (static): setServer (player list for targets), setLocalPlayer (server-side player of the local client: the
// sender of sendToServer, and the only receiver whose client-bound handlers run), setObserver (sees every delivery), and
// takeReceived(player) (client-bound messages delivered to a player, in order; drained on read).
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    @FunctionalInterface
    public interface PacketObserver {
        void onPacket(SimpleChannel channel, NetworkDirection direction, ServerPlayer player, Object message);
    }

    private static Supplier<MinecraftServer> serverHook = () -> null;
    private static Supplier<ServerPlayer> localPlayerHook = () -> null;
    private static PacketObserver observer = (c, d, p, m) -> { };
    private static Consumer<Throwable> errorHandler = Throwable::printStackTrace;
    private static final Map<UUID, List<Object>> RECEIVED = new LinkedHashMap<>();
    private static List<Runnable> held; // what the client sends during holdingSends, else null

    private final ResourceLocation name;
    private final String version;
    private final Map<Class<?>, MessageType<?>> byClass = new LinkedHashMap<>();
    private final Map<Integer, MessageType<?>> byIndex = new LinkedHashMap<>();

    public SimpleChannel(ResourceLocation name, String version) {
        this.name = name;
        this.version = version;
    }

    public static void setServer(Supplier<MinecraftServer> server) { serverHook = server; }
    public static MinecraftServer server() { return serverHook.get(); }
    public static void setLocalPlayer(Supplier<ServerPlayer> player) { localPlayerHook = player; }
    public static void setObserver(PacketObserver o) { observer = o == null ? (c, d, p, m) -> { } : o; }
    public static void reportHandlerError(Throwable t) { errorHandler.accept(t); }

    public static synchronized List<Object> takeReceived(ServerPlayer player) {
        List<Object> l = RECEIVED.remove(player.m_20148_());
        return l == null ? List.of() : l;
    }

    public ResourceLocation getName() { return name; }
    public String getVersion() { return version; }

    public List<Class<?>> messageTypes() {
        return Collections.unmodifiableList(new ArrayList<>(byClass.keySet()));
    }

    /**
     * Returns nothing, where Forge returns the registered message handler.
     */
    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
        if (index < 0 || index > 255) {
            throw new IllegalArgumentException("Message index out of range: " + index);
        }
        if (byIndex.containsKey(index)) {
            throw new IllegalArgumentException("Duplicate message index " + index + " on channel " + name);
        }
        MessageType<M> t = new MessageType<>(index, type, encoder, decoder, handler, direction.orElse(null));
        byIndex.put(index, t);
        byClass.put(type, t);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, index, direction);
    }

    /** Runs client work whose packets to the server are handled after it, as the server handles them later in the game. */
    public static void holdingSends(Runnable work) {
        // Forge has no such hook; a nested call runs its own held sends when it ends, before those
        // of the outer call.
        List<Runnable> outer = held, sent = held = new ArrayList<>();
        try {
            work.run();
        } finally {
            held = outer;
            sent.forEach(Runnable::run);
        }
    }

    /** The server's handling of a packet the client sends: held during holdingSends, else at once. */
    public static void toServer(Runnable handling) {
        if (held != null) held.add(handling);
        else handling.run();
    }

    public <M> void sendToServer(M message) {
        ServerPlayer sender = localPlayerHook.get();
        if (sender == null) {
            errorHandler.accept(new IllegalStateException("sendToServer on " + name + " without a local player: " + message));
            return;
        }
        toServer(() -> deliver(message, NetworkDirection.PLAY_TO_SERVER, sender));
    }

    public <M> void sendFromPlayer(ServerPlayer sender, M message) {
        deliver(message, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            sendToServer(message);
            return;
        }
        for (ServerPlayer player : target.receivers()) {
            if (player != null) {
                deliver(message, NetworkDirection.PLAY_TO_CLIENT, player);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer player) {
        MessageType<M> type = (MessageType<M>) byClass.get(message.getClass());
        // An unregistered class is reported to the error hook and the send is dropped, where
        // Forge's codec throws IllegalArgumentException.
        if (type == null) {
            errorHandler.accept(new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name));
            return;
        }
        if (type.direction != null && type.direction != direction) {
            errorHandler.accept(new IllegalStateException("Message " + message.getClass().getSimpleName() + " sent " + direction
                + " but registered for " + type.direction + " on " + name));
            return;
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        M decoded;
        try {
            buf.writeByte(type.index);
            if (type.encoder != null) {
                type.encoder.accept(message, buf);
            }
            int index = buf.readUnsignedByte();
            MessageType<M> in = (MessageType<M>) byIndex.get(index);
            decoded = in.decoder != null ? in.decoder.apply(buf) : message;
        } catch (RuntimeException e) {
            errorHandler.accept(new IllegalStateException("Codec failure for " + message.getClass().getSimpleName() + " on " + name, e));
            return;
        } finally {
            buf.release();
        }
        observer.onPacket(this, direction, player, decoded);
        if (direction == NetworkDirection.PLAY_TO_CLIENT) {
            synchronized (SimpleChannel.class) {
                RECEIVED.computeIfAbsent(player.m_20148_(), k -> new ArrayList<>()).add(decoded);
            }
            if (player != localPlayerHook.get()) {
                return;
            }
        }
        NetworkEvent.Context ctx = new NetworkEvent.Context(direction, direction == NetworkDirection.PLAY_TO_SERVER ? player : null);
        try {
            if (type.handler != null) {
                type.handler.accept(decoded, () -> ctx);
            }
        } catch (RuntimeException e) {
            errorHandler.accept(e);
        }
    }

    private static final class MessageType<M> {
        final int index;
        final Class<M> type;
        final BiConsumer<M, FriendlyByteBuf> encoder;
        final Function<FriendlyByteBuf, M> decoder;
        final BiConsumer<M, Supplier<NetworkEvent.Context>> handler;
        final NetworkDirection direction;

        MessageType(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler, NetworkDirection direction) {
            this.index = index;
            this.type = type;
            this.encoder = encoder;
            this.decoder = decoder;
            this.handler = handler;
            this.direction = direction;
        }
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int index, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            // Stored as given, so the handler runs at once inside deliver on the sending thread;
            // Forge wraps it to run through enqueueWork on the main thread and marks the packet
            // handled.
            this.consumer = consumer;
            return this;
        }

        public void add() {
            channel.registerMessage(index, type, encoder, decoder, consumer, Optional.ofNullable(direction));
        }
    }
}
