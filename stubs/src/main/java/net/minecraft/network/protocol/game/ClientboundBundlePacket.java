// Stand-in for net.minecraft.network.protocol.game.ClientboundBundlePacket: several packets handled together.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundBundlePacket implements Packet<ClientGamePacketListener> {
    private final List<Packet<ClientGamePacketListener>> packets = new ArrayList<>();

    public ClientboundBundlePacket(Iterable<Packet<ClientGamePacketListener>> packets) {
        packets.forEach(this.packets::add);
    }

    public Iterable<Packet<ClientGamePacketListener>> m_264216_() {
        return packets;
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        // After the listener's own handler runs, each inner packet is dispatched here, while
        // vanilla leaves that to the listener.
        listener.handle(this);
        for (Packet<ClientGamePacketListener> p : packets) {
            p.m_5797_(listener);
        }
    }
}
