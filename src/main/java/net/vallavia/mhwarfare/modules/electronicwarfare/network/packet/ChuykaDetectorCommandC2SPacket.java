/*
 * Carries a detector command from client to server and applies it to the sender's detector state
 * on the server thread. The action chooses the step. Power toggling and signal selection need a
 * ChuykaDetectorMenu to be open, while opening video also works with a held detector when no menu
 * is open. Selecting or switching signals and powering off end any running remote view through
 * DroneViewSessionManager. Each command that is not rejected early ends by pushing a fresh scan
 * snapshot back to the player.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.vallavia.mhwarfare.modules.electronicwarfare.item.ChuykaDetectorItem;
import net.vallavia.mhwarfare.modules.electronicwarfare.menu.ChuykaDetectorMenu;
import net.vallavia.mhwarfare.modules.electronicwarfare.server.ChuykaInterceptRemoteViewSource;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.ChuykaScanService;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * sourceId is optional: it is null for actions that target no signal, and for OPEN_VIDEO null
 * means the server's current selection.
 */
public record ChuykaDetectorCommandC2SPacket(Action action, UUID sourceId) {

    public enum Action {
        TOGGLE_POWER,
        SELECT_SIGNAL,
        NEXT_SIGNAL,
        OPEN_VIDEO,
        CLOSE_VIDEO
    }

    public static ChuykaDetectorCommandC2SPacket simple(Action action) {
        return new ChuykaDetectorCommandC2SPacket(action, null);
    }

    /**
     * A presence flag comes before the UUID so that a null sourceId round-trips; decode must read
     * the same fields in the same order.
     */
    public static void encode(ChuykaDetectorCommandC2SPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.action);
        buffer.writeBoolean(packet.sourceId != null);
        if (packet.sourceId != null) {
            buffer.m_130077_(packet.sourceId);
        }
    }

    public static ChuykaDetectorCommandC2SPacket decode(FriendlyByteBuf buffer) {
        Action action = buffer.m_130066_(Action.class);
        UUID sourceId = buffer.readBoolean() ? buffer.m_130259_() : null;
        return new ChuykaDetectorCommandC2SPacket(action, sourceId);
    }

    public static void handle(ChuykaDetectorCommandC2SPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        // The sender is read on the network thread, but the command runs inside enqueueWork on the
        // server's main thread, where player and world state may be changed.
        context.enqueueWork(() -> {
            if (player == null || packet == null || packet.action == null) {
                return;
            }
            AbstractContainerMenu containerMenu = player.f_36096_;
            // With no detector menu open, the detector comes from
            // ChuykaScanService.findPoweredHeldDetector rather than from the menu's stack.
            ChuykaDetectorMenu menu = containerMenu instanceof ChuykaDetectorMenu openMenu ? openMenu : null;
            ItemStack detector = menu == null ? ChuykaScanService.findPoweredHeldDetector(player) : menu.getDetectorStack();

            // A return inside any case leaves the whole lambda, so rejected commands skip the
            // snapshot sent after the switch.
            switch (packet.action) {
                case TOGGLE_POWER -> {
                    if (menu == null || !(detector.m_41720_() instanceof ChuykaDetectorItem)) {
                        return;
                    }
                    boolean enable = !ChuykaDetectorItem.isPowered(detector);
                    ChuykaDetectorItem.setPowered(detector, enable);
                    // Turning the detector off also ends any remote view fed by it.
                    if (!enable) {
                        DroneViewSessionManager.stop(player);
                    }
                }
                case SELECT_SIGNAL -> {
                    if (menu != null && packet.sourceId != null) {
                        DroneViewSessionManager.stop(player);
                        ChuykaScanService.select(player, menu, packet.sourceId);
                    }
                }
                case NEXT_SIGNAL -> {
                    if (menu == null) {
                        return;
                    }
                    DroneViewSessionManager.stop(player);
                    ChuykaScanService.selectNext(player, menu);
                }
                case OPEN_VIDEO -> {
                    // The requested source must match the server-side selection
                    UUID authoritativeSelection = ChuykaScanService.getSelectedSignalId(player);
                    // Example: with selection S on the server, a null sourceId resolves to S and
                    // proceeds, while a sourceId T different from S is dropped.
                    UUID selected = packet.sourceId == null ? authoritativeSelection : packet.sourceId;
                    if (selected == null
                            || !selected.equals(authoritativeSelection)
                            || !ChuykaDetectorItem.isPowered(detector)
                            || !ChuykaScanService.isSelectedReception(player, selected)) {
                        return;
                    }
                    // The last argument is true when the detector was taken from the player's hand
                    // rather than from a menu.
                    ChuykaInterceptRemoteViewSource source = ChuykaInterceptRemoteViewSource.resolve(player, selected, menu == null);
                    if (source != null) {
                        DroneViewSessionManager.start(player, source);
                    }
                }
                case CLOSE_VIDEO -> DroneViewSessionManager.stop(player);
            }
            ChuykaScanService.sendCurrentSnapshot(player, menu);
        });
        context.setPacketHandled(true);
    }
}
