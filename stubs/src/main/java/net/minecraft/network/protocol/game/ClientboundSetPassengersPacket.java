// Stand-in for net.minecraft.network.protocol.game.ClientboundSetPassengersPacket: the passengers of a vehicle.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
public class ClientboundSetPassengersPacket implements Packet<ClientGamePacketListener> {
    private final int vehicle;
    private final int[] passengers;

    public ClientboundSetPassengersPacket(FriendlyByteBuf b) {
        this.vehicle = b.m_130242_();
        this.passengers = b.m_130100_();
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        b.m_130130_(vehicle);
        b.m_130089_(passengers);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
