// Stand-in for net.minecraft.network.protocol.game.ClientboundTakeItemEntityPacket: an item pickup animation.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundTakeItemEntityPacket implements Packet<ClientGamePacketListener> {
    private final int itemId;
    private final int playerId;
    private final int amount;

    public ClientboundTakeItemEntityPacket(FriendlyByteBuf b) {
        this.itemId = b.m_130242_();
        this.playerId = b.m_130242_();
        this.amount = b.m_130242_();
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        b.m_130130_(itemId);
        b.m_130130_(playerId);
        b.m_130130_(amount);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
