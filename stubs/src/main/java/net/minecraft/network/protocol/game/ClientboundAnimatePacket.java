// Stand-in for net.minecraft.network.protocol.game.ClientboundAnimatePacket: an entity swing/animation event.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
public class ClientboundAnimatePacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final int action;

    public ClientboundAnimatePacket(FriendlyByteBuf b) {
        this.id = b.m_130242_();
        this.action = b.m_130242_();
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        b.m_130130_(id);
        // The action goes out as a VarInt, while vanilla writes it as one unsigned byte.
        b.m_130130_(action);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
