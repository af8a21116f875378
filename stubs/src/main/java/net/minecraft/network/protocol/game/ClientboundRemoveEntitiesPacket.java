// Stand-in for net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket: entity ids to remove on the client.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundRemoveEntitiesPacket implements Packet<ClientGamePacketListener> {
    private final IntList entityIds;

    public ClientboundRemoveEntitiesPacket(int... ids) {
        this.entityIds = new IntArrayList(ids);
    }

    public ClientboundRemoveEntitiesPacket(FriendlyByteBuf b) {
        this.entityIds = new IntArrayList(b.m_130100_());
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        b.m_130089_(entityIds.toIntArray());
    }

    public IntList m_182730_() { return entityIds; }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
