// Stand-in for net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket: removes a mob effect from an entity (effect by registry id string).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
public class ClientboundRemoveMobEffectPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final ResourceLocation effect;

    public ClientboundRemoveMobEffectPacket(FriendlyByteBuf b) {
        this.entityId = b.m_130242_();
        this.effect = b.m_130281_();
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        b.m_130130_(entityId);
        // The effect goes as its name here, while the game's packet writes the effect's numeric
        // registry id.
        b.m_130085_(effect);
    }

    public int entityId() { return entityId; }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
