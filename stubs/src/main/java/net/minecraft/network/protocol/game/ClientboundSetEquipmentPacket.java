// Stand-in for net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket: equipment slots of an entity.
package net.minecraft.network.protocol.game;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class ClientboundSetEquipmentPacket implements Packet<ClientGamePacketListener> {
    private final int entity;
    private final List<Pair<EquipmentSlot, ItemStack>> slots;

    public ClientboundSetEquipmentPacket(FriendlyByteBuf b) {
        this.entity = b.m_130242_();
        int n = b.m_130242_();
        this.slots = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            EquipmentSlot slot = b.m_130066_(EquipmentSlot.class);
            slots.add(Pair.of(slot, b.m_130267_()));
        }
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        b.m_130130_(entity);
        // This stub writes a slot count, whereas Minecraft sends no count and sets the high bit on
        // every slot byte except the last.
        b.m_130130_(slots.size());
        for (Pair<EquipmentSlot, ItemStack> p : slots) {
            b.m_130068_(p.getFirst());
            b.m_130055_(p.getSecond());
        }
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
