// Stand-in for net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket: plays the hurt tilt of an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
public class ClientboundHurtAnimationPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final float yaw;

    public ClientboundHurtAnimationPacket(FriendlyByteBuf b) {
        this.id = b.m_130242_();
        this.yaw = b.readFloat();
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        b.m_130130_(id);
        b.writeFloat(yaw);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
