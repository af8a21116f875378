/*
 * Builds, serialises and applies a server-to-client snapshot of a detector's scan: power, battery,
 * the band being scanned, scan progress, the selected signal and up to sixteen received signals.
 * The server calls from to turn PassiveAnalogReception values into compact Entry records. encode
 * and decode then move them over the wire in a fixed field order. On the client, handle queues the
 * snapshot for ChuykaClientState on the main thread.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.network.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.electronicwarfare.client.ChuykaClientState;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalFrequencyBand;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalNetworkService;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraftforge.network.NetworkEvent;

public record ChuykaScanSnapshotS2CPacket(
        boolean powered,
        int batteryPercent,
        SignalFrequencyBand scanningBand,
        int scanProgressPermille,
        UUID selectedSignalId,
        List<Entry> signals
) {

    /**
     * Cap on listed signals, applied when building the list in from and again in encode, so no
     * snapshot sends more than sixteen entries.
     */
    private static final int MAX_SIGNALS = 16;

    /**
     * Strength, interference and packet loss are stored in permille, so 100 percent becomes 1000.
     */
    public record Entry(
            UUID sourceId,
            SignalFrequencyBand band,
            int channel,
            int strengthPermille,
            int interferencePermille,
            int packetLossPermille
    ) {
    }

    public static ChuykaScanSnapshotS2CPacket from(
            boolean powered,
            int batteryPercent,
            SignalFrequencyBand scanningBand,
            int scanProgressPermille,
            UUID selectedSignalId,
            List<SignalNetworkService.PassiveAnalogReception> receptions
    ) {
        // Receptions beyond the sixteenth are dropped in their given order; a null list yields an
        // empty signal list.
        List<Entry> entries = new ArrayList<>();
        if (receptions != null) {
            for (SignalNetworkService.PassiveAnalogReception reception : receptions) {
                if (entries.size() >= MAX_SIGNALS) {
                    break;
                }
                entries.add(new Entry(
                        reception.sourceId(),
                        reception.band(),
                        reception.channel(),
                        percentToPermille(reception.strengthPercent()),
                        percentToPermille(reception.interferencePercent()),
                        percentToPermille(reception.packetLossPercent())
                ));
            }
        }
        // A null scanning band becomes GHZ_1_2 so that encode always has a constant to write, and
        // the entries are copied into an unmodifiable list.
        return new ChuykaScanSnapshotS2CPacket(
                powered,
                Mth.m_14045_(batteryPercent, 0, 100),
                scanningBand == null ? SignalFrequencyBand.GHZ_1_2 : scanningBand,
                Mth.m_14045_(scanProgressPermille, 0, 1000),
                selectedSignalId,
                List.copyOf(entries)
        );
    }

    public static void encode(ChuykaScanSnapshotS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.powered);
        // Battery goes out as one byte and is read back unsigned, so only values 0 to 255 survive
        // the round trip.
        buffer.writeByte(packet.batteryPercent);
        buffer.m_130068_(packet.scanningBand);
        buffer.m_130130_(packet.scanProgressPermille);
        buffer.writeBoolean(packet.selectedSignalId != null);
        if (packet.selectedSignalId != null) {
            buffer.m_130077_(packet.selectedSignalId);
        }
        // The count written here and the loop bound use the same limit, so decode reads exactly as
        // many entries as follow.
        buffer.m_130130_(Math.min(MAX_SIGNALS, packet.signals.size()));
        for (int i = 0; i < packet.signals.size() && i < MAX_SIGNALS; i++) {
            Entry entry = packet.signals.get(i);
            buffer.m_130077_(entry.sourceId);
            buffer.m_130068_(entry.band);
            buffer.m_130130_(entry.channel);
            buffer.m_130130_(entry.strengthPermille);
            buffer.m_130130_(entry.interferencePermille);
            buffer.m_130130_(entry.packetLossPermille);
        }
    }

    public static ChuykaScanSnapshotS2CPacket decode(FriendlyByteBuf buffer) {
        boolean powered = buffer.readBoolean();
        int battery = buffer.readUnsignedByte();
        SignalFrequencyBand band = buffer.m_130066_(SignalFrequencyBand.class);
        int progress = buffer.m_130242_();
        UUID selected = buffer.readBoolean() ? buffer.m_130259_() : null;
        // Each entry's fields are read in the order encode wrote them; changing one side without
        // the other misaligns every later read.
        int count = Mth.m_14045_(buffer.m_130242_(), 0, MAX_SIGNALS);
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            entries.add(new Entry(
                    buffer.m_130259_(),
                    buffer.m_130066_(SignalFrequencyBand.class),
                    buffer.m_130242_(),
                    buffer.m_130242_(),
                    buffer.m_130242_(),
                    buffer.m_130242_()
            ));
        }
        return new ChuykaScanSnapshotS2CPacket(powered, battery, band, progress, selected, List.copyOf(entries));
    }

    public static void handle(ChuykaScanSnapshotS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // accept runs on the client main thread through enqueueWork, not on the network thread.
        context.enqueueWork(() -> ChuykaClientState.accept(packet));
        context.setPacketHandled(true);
    }

    /**
     * Scales by ten and rounds: 57.35 percent gives 573.5, which rounds to 574 permille.
     */
    private static int percentToPermille(double percent) {
        return Mth.m_14045_((int) Math.round(percent * 10.0D), 0, 1000);
    }
}
