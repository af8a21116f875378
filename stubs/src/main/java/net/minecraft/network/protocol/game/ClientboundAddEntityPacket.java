// Stand-in for net.minecraft.network.protocol.game.ClientboundAddEntityPacket: spawns an entity on the client (id, uuid, type id, position, rotation, data, motion).
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final UUID uuid;
    private final ResourceLocation type;
    private final double x, y, z;
    private final float xRot, yRot;
    private final int data;
    private final double xa, ya, za;

    public ClientboundAddEntityPacket(Entity e) {
        this(e, 0);
    }

    public ClientboundAddEntityPacket(Entity e, int data) {
        this.id = e.m_19879_();
        this.uuid = e.m_20148_();
        ResourceLocation key = net.minecraft.world.entity.EntityType.m_20613_(e.m_6095_()); // the built name for vanilla types
        // An entity type with no registry name is sent as pig, while vanilla carries the type
        // itself.
        this.type = key != null ? key : new ResourceLocation("pig");
        this.x = e.m_20185_();
        this.y = e.m_20186_();
        this.z = e.m_20189_();
        this.xRot = e.m_146909_();
        this.yRot = e.m_146908_();
        this.data = data;
        Vec3 m = e.m_20184_();
        this.xa = m.f_82479_;
        this.ya = m.f_82480_;
        this.za = m.f_82481_;
    }

    public ClientboundAddEntityPacket(FriendlyByteBuf b) {
        this.id = b.m_130242_();
        this.uuid = b.m_130259_();
        this.type = b.m_130281_();
        this.x = b.readDouble();
        this.y = b.readDouble();
        this.z = b.readDouble();
        this.xRot = b.readFloat();
        this.yRot = b.readFloat();
        this.data = b.m_130242_();
        this.xa = b.readDouble();
        this.ya = b.readDouble();
        this.za = b.readDouble();
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        b.m_130130_(id);
        b.m_130077_(uuid);
        b.m_130085_(type);
        b.writeDouble(x);
        b.writeDouble(y);
        b.writeDouble(z);
        b.writeFloat(xRot);
        b.writeFloat(yRot);
        b.m_130130_(data);
        b.writeDouble(xa);
        b.writeDouble(ya);
        b.writeDouble(za);
    }

    public int m_131496_() { return id; }
    public UUID m_131499_() { return uuid; }
    public ResourceLocation typeId() { return type; }
    public double m_131500_() { return x; }
    public double m_131501_() { return y; }
    public double m_131502_() { return z; }
    public float m_131503_() { return xRot; }
    public float m_131504_() { return yRot; }
    public double m_131505_() { return xa; }
    public double m_131506_() { return ya; }
    public double m_131507_() { return za; }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
