// Stand-in for net.minecraft.network.protocol.game.ClientboundSetEntityLinkPacket: a leash link between two entities.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
public class ClientboundSetEntityLinkPacket implements Packet<ClientGamePacketListener> {
    private final int sourceId;
    private final int destId;

    public ClientboundSetEntityLinkPacket(FriendlyByteBuf b) {
        this.sourceId = b.m_130242_();
        this.destId = b.m_130242_();
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        // These are written as VarInts, whereas Minecraft's packet uses plain four-byte ints for
        // both ids.
        b.m_130130_(sourceId);
        b.m_130130_(destId);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
