// Stand-in for net.minecraft.network.protocol.game.ClientboundLightUpdatePacket: light data of a chunk column (payload not modelled; position only).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
public class ClientboundLightUpdatePacket implements Packet<ClientGamePacketListener> {
    private final int x;
    private final int z;

    public ClientboundLightUpdatePacket(FriendlyByteBuf b) {
        this.x = b.m_130242_();
        this.z = b.m_130242_();
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        b.m_130130_(x);
        b.m_130130_(z);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
