/*
 * Holds the most recent detector scan data received from the server as one static immutable
 * record. accept replaces it from a packet, and clear or a null packet puts back EMPTY. The alert
 * and held-video controllers read it with get() every tick and never change it.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.client;

import java.util.List;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.electronicwarfare.network.packet.ChuykaScanSnapshotS2CPacket;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalFrequencyBand;

public final class ChuykaClientState {
    private static Snapshot snapshot = Snapshot.EMPTY;

    private ChuykaClientState() {
    }

    public static void accept(ChuykaScanSnapshotS2CPacket packet) {
        if (packet == null) {
            snapshot = Snapshot.EMPTY;
            return;
        }
        snapshot = new Snapshot(
                packet.powered(),
                packet.batteryPercent(),
                packet.scanningBand(),
                packet.scanProgressPermille(),
                packet.selectedSignalId(),
                List.copyOf(packet.signals())
        );
    }

    public static Snapshot get() {
        return snapshot;
    }

    public static void clear() {
        snapshot = Snapshot.EMPTY;
    }

    public record Snapshot(
            boolean powered,
            int batteryPercent,
            SignalFrequencyBand scanningBand,
            int scanProgressPermille,
            UUID selectedSignalId,
            List<ChuykaScanSnapshotS2CPacket.Entry> signals
    ) {
        /**
         * Used before any packet arrives and after clear: unpowered, battery 100, band GHZ_1_2, no
         * selection and no signals, so readers see "no detection".
         */
        private static final Snapshot EMPTY = new Snapshot(false, 100, SignalFrequencyBand.GHZ_1_2, 0, null, List.of());

        /**
         * Linear search by sourceId; null when nothing is selected or the selected id is no longer
         * in the signal list.
         */
        public ChuykaScanSnapshotS2CPacket.Entry selectedSignal() {
            if (selectedSignalId == null) {
                return null;
            }
            for (ChuykaScanSnapshotS2CPacket.Entry signal : signals) {
                if (selectedSignalId.equals(signal.sourceId())) {
                    return signal;
                }
            }
            return null;
        }
    }
}
