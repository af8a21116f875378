/*
 * Handles the client-to-server packet for the buttons on the mortar screen: an entity id plus one
 * fixed action, written and read in the same order. On receipt, the handler runs the work on the
 * server thread. It acts only if the sender's open menu is a Mortar82mmMenu for that same mortar
 * and the mortar passes the presence and distance checks. It then sends the action to the matching
 * mortar method.
 */
package net.vallavia.mhwarfare.modules.mortars.network.packet;

import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.mortars.entity.Mortar82mmEntity;
import net.vallavia.mhwarfare.modules.mortars.menu.Mortar82mmMenu;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record MortarControlC2SPacket(int mortarEntityId, Action action) {
    public static void encode(MortarControlC2SPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.mortarEntityId);
        buf.m_130068_(msg.action);
    }

    public static MortarControlC2SPacket decode(FriendlyByteBuf buf) {
        // Reads the fields in the order encode writes them (id, then enum), so changing one method
        // without the other breaks every packet.
        return new MortarControlC2SPacket(buf.m_130242_(), buf.m_130066_(Action.class));
    }

    public static void handle(MortarControlC2SPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // A packet naming a mortar other than the one whose menu the sender has open is
            // dropped, so clients can only control the mortar they are looking at.
            if (sender == null || !(sender.f_36096_ instanceof Mortar82mmMenu menu) || menu.mortarEntityId() != msg.mortarEntityId) {
                return;
            }
            Mortar82mmEntity mortar = menu.serverMortar();
            // The mortar also has to pass the m_213877_ check and have its m_20280_ value against
            // the sender at or below 64.0, or nothing happens.
            if (mortar == null || mortar.m_213877_() || mortar.m_20280_(sender) > 64.0D) {
                return;
            }

            switch (msg.action) {
                // Each aiming packet moves the mortar by exactly one step of 1.0F, so holding a
                // button means sending one packet per step.
                case AZIMUTH_LEFT -> mortar.adjustAzimuth(-1.0F);
                case AZIMUTH_RIGHT -> mortar.adjustAzimuth(1.0F);
                case ELEVATION_DOWN -> mortar.adjustElevation(-1.0F);
                case ELEVATION_UP -> mortar.adjustElevation(1.0F);
                case FIRE -> mortar.fire(sender);
                case UNLOAD -> mortar.unloadToPlayer(sender);
                case TOGGLE_FIRE_MODE -> mortar.toggleFireMode(sender);
                case PACK -> {
                    // The sender's menu is closed only if packing reported success; on failure the
                    // screen stays open.
                    if (mortar.packToPlayer(sender)) {
                        sender.m_6915_();
                    }
                }
            }
        });
        // Marked handled right after queueing, before the queued work has run.
        context.setPacketHandled(true);
    }

    public enum Action { AZIMUTH_LEFT, AZIMUTH_RIGHT, ELEVATION_DOWN, ELEVATION_UP, FIRE, UNLOAD, PACK, TOGGLE_FIRE_MODE }
}
