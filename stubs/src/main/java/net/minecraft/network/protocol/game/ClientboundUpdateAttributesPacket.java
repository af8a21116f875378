// Stand-in for net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket: attribute base values of an entity
// (attribute id -> base value).
package net.minecraft.network.protocol.game;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundUpdateAttributesPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    /**
     * Only base values are kept here, while Minecraft's packet also carries each attribute's
     * modifiers.
     */
    private final Map<String, Double> values;

    public ClientboundUpdateAttributesPacket(FriendlyByteBuf b) {
        this.entityId = b.m_130242_();
        this.values = new LinkedHashMap<>();
        int n = b.m_130242_();
        for (int i = 0; i < n; i++) {
            String key = b.m_130277_();
            values.put(key, b.readDouble());
        }
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        b.m_130130_(entityId);
        b.m_130130_(values.size());
        values.forEach((k, v) -> {
            b.m_130070_(k);
            b.writeDouble(v);
        });
    }

    public Map<String, Double> values() { return values; }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
