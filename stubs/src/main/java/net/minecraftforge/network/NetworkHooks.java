// Stand-in for net.minecraftforge.network.NetworkHooks: entity spawn packets and opening a menu on the server with the
// client side opened through a host hook (setClientMenuOpener: menu type, window id, title and the extra-data buffer,
// which the client stand-in turns into its menu + screen, as Forge's open-container message does).
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.MenuType;

public final class NetworkHooks {
    @FunctionalInterface
    public interface ClientMenuOpener {
        void open(ServerPlayer player, MenuType<?> type, int windowId, Component title, FriendlyByteBuf extraData);
    }

    private static ClientMenuOpener clientMenuOpener = (p, t, w, c, b) -> { };

    private NetworkHooks() {
    }

    private static final ThreadLocal<Boolean> FORGE_OPENING = ThreadLocal.withInitial(() -> false);

    // A vanilla openMenu (no extra data) opens the client side too, unless openScreen below does it with its extra data.
    public static void openOnClient(ServerPlayer player, int windowId, Component title) {
        if (!FORGE_OPENING.get()) {
            clientMenuOpener.open(player, player.f_36096_.m_6772_(), windowId, title, new FriendlyByteBuf(Unpooled.buffer()));
        }
    }

    public static void setClientMenuOpener(ClientMenuOpener opener) {
        clientMenuOpener = opener == null ? (p, t, w, c, b) -> { } : opener;
    }

    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return new ClientboundAddEntityPacket(entity);
    }

    public static void openScreen(ServerPlayer player, MenuProvider provider) {
        openScreen(player, provider, buf -> { });
    }

    public static void openScreen(ServerPlayer player, MenuProvider provider, BlockPos pos) {
        openScreen(player, provider, buf -> buf.m_130064_(pos));
    }

    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player == null || provider == null) {
            return;
        }
        FriendlyByteBuf extra = new FriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(extra);
        OptionalInt window;
        FORGE_OPENING.set(true);
        try {
            window = player.m_5893_(provider);
        } finally {
            FORGE_OPENING.set(false);
        }
        if (window.isEmpty() || player.f_36096_ == null) {
            return;
        }
        byte[] bytes = new byte[extra.readableBytes()];
        extra.readBytes(bytes);
        extra.release();
        clientMenuOpener.open(player, player.f_36096_.m_6772_(), window.getAsInt(), provider.m_5446_(),
            new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes)));
    }
}
