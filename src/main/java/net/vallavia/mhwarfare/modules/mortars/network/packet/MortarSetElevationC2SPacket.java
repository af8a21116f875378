/*
 * Handles the client-to-server packet that sets a mortar's elevation directly. The value travels
 * as an integer in tenths of a degree, and it passes the same menu, id and distance checks as the
 * control packet before it is applied.
 */
package net.vallavia.mhwarfare.modules.mortars.network.packet;

import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.mortars.entity.Mortar82mmEntity;
import net.vallavia.mhwarfare.modules.mortars.menu.Mortar82mmMenu;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * elevationTenths is fixed-point: 455 arrives as 45.5 degrees, and -30 as -3.0.
 */
public record MortarSetElevationC2SPacket(int mortarEntityId, int elevationTenths) {
    public static void encode(MortarSetElevationC2SPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.mortarEntityId);
        buf.m_130130_(msg.elevationTenths);
    }

    public static MortarSetElevationC2SPacket decode(FriendlyByteBuf buf) {
        return new MortarSetElevationC2SPacket(buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(MortarSetElevationC2SPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // Only applies when the sender currently has this mortar's Mortar82mmMenu open.
            if (sender == null || !(sender.f_36096_ instanceof Mortar82mmMenu menu) || menu.mortarEntityId() != msg.mortarEntityId) {
                return;
            }
            Mortar82mmEntity mortar = menu.serverMortar();
            if (mortar == null || mortar.m_213877_() || mortar.m_20280_(sender) > 64.0D) {
                return;
            }
            // Integer division would drop the fraction, so dividing by 10.0F keeps it: 453 / 10.0F
            // gives 45.3F. Any clamping to a valid range is left to setElevationDegrees.
            mortar.setElevationDegrees(msg.elevationTenths / 10.0F);
        });
        context.setPacketHandled(true);
    }
}
