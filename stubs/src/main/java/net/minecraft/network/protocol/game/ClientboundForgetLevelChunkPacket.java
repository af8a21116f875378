// Stand-in for net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket: unloads a chunk column on the client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundForgetLevelChunkPacket implements Packet<ClientGamePacketListener> {
    private final int x;
    private final int z;

    public ClientboundForgetLevelChunkPacket(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ClientboundForgetLevelChunkPacket(FriendlyByteBuf b) {
        this.x = b.m_130242_();
        this.z = b.m_130242_();
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        // The coordinates go as VarInts, while vanilla writes them as plain four-byte ints.
        b.m_130130_(x);
        b.m_130130_(z);
    }

    public int m_132149_() { return x; }
    public int m_132152_() { return z; }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
