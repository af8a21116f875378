// Stand-in for net.minecraft.network.protocol.game.ClientboundDamageEventPacket: an entity damage event (damage type id, cause/direct entity ids, +1 encoded).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundDamageEventPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final int sourceTypeId;
    private final int sourceCauseId;
    private final int sourceDirectId;

    public ClientboundDamageEventPacket(FriendlyByteBuf b) {
        this.entityId = b.m_130242_();
        this.sourceTypeId = b.m_130242_();
        this.sourceCauseId = b.m_130242_();
        this.sourceDirectId = b.m_130242_();
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        b.m_130130_(entityId);
        b.m_130130_(sourceTypeId);
        b.m_130130_(sourceCauseId);
        // No source position follows here, while the game's packet writes a presence flag and
        // then, when present, the position as three doubles.
        b.m_130130_(sourceDirectId);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
