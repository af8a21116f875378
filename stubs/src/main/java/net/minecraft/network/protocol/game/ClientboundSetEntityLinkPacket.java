// Stand-in for net.minecraft.network.protocol.game.ClientboundSetEntityLinkPacket: a leash link between two entities.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
public class ClientboundSetEntityLinkPacket implements Packet<ClientGamePacketListener> {
    private final int sourceId;
    private final int destId;

    public ClientboundSetEntityLinkPacket(int sourceId, int destId) {
        this.sourceId = sourceId;
        this.destId = destId;
    }

    public ClientboundSetEntityLinkPacket(FriendlyByteBuf b) {
        this.sourceId = b.m_130242_();
        this.destId = b.m_130242_();
    }

    public ClientboundSetEntityLinkPacket(Entity source, Entity dest) {
        this(source.m_19879_(), dest != null ? dest.m_19879_() : 0);
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        b.m_130130_(sourceId);
        b.m_130130_(destId);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
