// Stand-in for net.minecraft.network.protocol.game.ClientboundRotateHeadPacket: an entity head yaw.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
public class ClientboundRotateHeadPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final byte yHeadRot;

    public ClientboundRotateHeadPacket(FriendlyByteBuf b) {
        this.id = b.m_130242_();
        this.yHeadRot = b.readByte();
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        b.m_130130_(id);
        b.writeByte(yHeadRot);
    }

    public int entityId() { return id; }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
