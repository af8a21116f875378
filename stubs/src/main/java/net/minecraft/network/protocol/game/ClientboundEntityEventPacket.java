// Stand-in for net.minecraft.network.protocol.game.ClientboundEntityEventPacket: an entity status event byte.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
public class ClientboundEntityEventPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final byte eventId;

    public ClientboundEntityEventPacket(FriendlyByteBuf b) {
        this.id = b.m_130242_();
        this.eventId = b.readByte();
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        // The entity id goes as a VarInt, while vanilla writes a plain four-byte int here.
        b.m_130130_(id);
        b.writeByte(eventId);
    }

    public int entityId() { return id; }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
