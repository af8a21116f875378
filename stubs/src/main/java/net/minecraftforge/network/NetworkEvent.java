// Stand-in for net.minecraftforge.network.NetworkEvent: holds the per-packet Context (direction, sender, handled flag,
// enqueueWork which runs the work at once: this in-process network has one thread).
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() { return direction; }
        public ServerPlayer getSender() { return sender; }
        /**
         * The flag is dropped and cannot be read back, where Forge's Context stores it.
         */
        public void setPacketHandled(boolean handled) { }

        public CompletableFuture<Void> enqueueWork(Runnable work) {
            try {
                work.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                CompletableFuture<Void> f = new CompletableFuture<>();
                f.completeExceptionally(e);
                net.minecraftforge.network.simple.SimpleChannel.reportHandlerError(e);
                return f;
            }
        }
    }
}
