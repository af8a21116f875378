/*
 * Tells clients that a player's held weapon started a handling event such as fire, reload, inspect
 * or cancel. It carries that player's entity id and UUID, the dimension, the hand, the item's
 * registry id, the event kind, a tick count and a previous round count. WeaponHandling builds and
 * sends it, and handle passes it to ClientWeaponHandling inside the queued task.
 */
package net.vallavia.mhwarfare.modules.weapons.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.weapons.client.ClientWeaponHandling;
import net.vallavia.mhwarfare.modules.weapons.presentation.WeaponHandling;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.network.NetworkEvent;

public record WeaponHandlingS2CPacket(
        int entityId,
        UUID owner,
        ResourceLocation dimension,
        InteractionHand hand,
        ResourceLocation item,
        WeaponHandling.Kind kind,
        int ticks,
        int oldRounds) {
    /**
     * decode reads these eight fields in the same order, so any change here must be mirrored there
     * or every later field will be misread.
     */
    public static void encode(WeaponHandlingS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.writeInt(packet.entityId);
        buffer.m_130077_(packet.owner);
        buffer.m_130085_(packet.dimension);
        buffer.m_130068_(packet.hand);
        buffer.m_130085_(packet.item);
        buffer.m_130068_(packet.kind);
        buffer.m_130130_(packet.ticks);
        // WeaponHandling sends -1 here for inspect and cancel events.
        buffer.writeInt(packet.oldRounds);
    }

    public static WeaponHandlingS2CPacket decode(FriendlyByteBuf buffer) {
        return new WeaponHandlingS2CPacket(
                buffer.readInt(), buffer.m_130259_(), buffer.m_130281_(),
                buffer.m_130066_(InteractionHand.class), buffer.m_130281_(),
                buffer.m_130066_(WeaponHandling.Kind.class), buffer.m_130242_(), buffer.readInt());
    }

    public static void handle(WeaponHandlingS2CPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientWeaponHandling.accept(packet));
        context.setPacketHandled(true);
    }
}
