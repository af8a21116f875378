/*
 * Carries one weapon sound from the server to clients as a record. encode writes its eight fields
 * to the buffer and decode reads them back in the same fixed order. handle then passes them
 * unchanged to ClientWeaponSoundPlayer.play. The buffer carries no field tags, so the write order
 * in encode and the read order in decode must stay identical. Adding or reordering a component
 * means changing both methods together.
 */
package net.vallavia.mhwarfare.modules.weapons.network;

import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.weapons.client.ClientWeaponSoundPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client weapon sound at a point; distant sounds are delayed by distance, and
 * sourceEntityId is -1 when no entity should be followed.
 */
public record InfantryWeaponSoundS2CPacket(
        ResourceLocation sound,
        double x,
        double y,
        double z,
        float volume,
        float pitch,
        boolean distant,
        int sourceEntityId) {
    /**
     * Writes the sound id first, then x, y and z as doubles, volume and pitch as floats, the
     * distant flag and the source entity id, which is -1 when no entity is followed.
     */
    public static void encode(InfantryWeaponSoundS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.sound);
        buffer.writeDouble(packet.x);
        buffer.writeDouble(packet.y);
        buffer.writeDouble(packet.z);
        buffer.writeFloat(packet.volume);
        buffer.writeFloat(packet.pitch);
        buffer.writeBoolean(packet.distant);
        buffer.writeInt(packet.sourceEntityId);
    }

    /**
     * Reads the values straight into the constructor in component order. This works only while
     * that order matches what encode wrote.
     */
    public static InfantryWeaponSoundS2CPacket decode(FriendlyByteBuf buffer) {
        return new InfantryWeaponSoundS2CPacket(
                buffer.m_130281_(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readFloat(), buffer.readFloat(), buffer.readBoolean(), buffer.readInt());
    }

    /**
     * Playback is queued with enqueueWork rather than run inline, so it runs on the game thread
     * instead of the network thread. The packet is marked handled straight away, before the queued
     * work runs.
     */
    public static void handle(InfantryWeaponSoundS2CPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientWeaponSoundPlayer.play(packet.sound, packet.x, packet.y, packet.z,
                packet.volume, packet.pitch, packet.distant, packet.sourceEntityId));
        context.setPacketHandled(true);
    }
}
