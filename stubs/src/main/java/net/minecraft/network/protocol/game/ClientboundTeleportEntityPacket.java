// Stand-in for net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket: an absolute entity position/rotation.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
public class ClientboundTeleportEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final double x;
    private final double y;
    private final double z;
    private final byte yRot;
    private final byte xRot;
    private final boolean onGround;

    public ClientboundTeleportEntityPacket(int id, double x, double y, double z, byte yRot, byte xRot, boolean onGround) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
        this.onGround = onGround;
    }

    public ClientboundTeleportEntityPacket(FriendlyByteBuf b) {
        this.id = b.m_130242_();
        this.x = b.readDouble();
        this.y = b.readDouble();
        this.z = b.readDouble();
        this.yRot = b.readByte();
        this.xRot = b.readByte();
        this.onGround = b.readBoolean();
    }

    public ClientboundTeleportEntityPacket(Entity e) {
        this(e.m_19879_(), e.m_20185_(), e.m_20186_(), e.m_20189_(), (byte) (int) (e.m_146908_() * 256.0F / 360.0F),
            (byte) (int) (e.m_146909_() * 256.0F / 360.0F), e.m_20096_());
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        b.m_130130_(id);
        b.writeDouble(x);
        b.writeDouble(y);
        b.writeDouble(z);
        b.writeByte(yRot);
        b.writeByte(xRot);
        b.writeBoolean(onGround);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
