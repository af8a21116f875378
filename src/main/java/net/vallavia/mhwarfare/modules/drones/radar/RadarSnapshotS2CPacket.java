/*
 * Writes a container id and a RadarSnapshot onto a FriendlyByteBuf, and rebuilds them on receipt
 * while checking every list size and coordinate as it reads. encode and decode must keep exactly
 * the same field order. decode throws IllegalArgumentException on out-of-range sizes, on
 * non-finite or oversized coordinates and on non-finite bearings. handle queues the decoded packet
 * to RadarClientPackets.accept.
 */
package net.vallavia.mhwarfare.modules.drones.radar;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.client.radar.RadarClientPackets;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record RadarSnapshotS2CPacket(int containerId, RadarSnapshot snapshot) {
    public static void encode(RadarSnapshotS2CPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.containerId);
        buf.writeLong(packet.snapshot.tick());
        buf.m_130130_(packet.snapshot.stations().size());
        for (RadarSnapshot.Station s : packet.snapshot.stations()) {
            buf.m_130130_(s.id());
            buf.writeDouble(s.x());
            buf.writeDouble(s.z());
            // The bearing travels as a float, so it loses double precision, and decode passes it
            // through RadarMath.wrap after reading.
            buf.writeFloat((float) s.bearing());
            buf.writeBoolean(s.active());
            buf.m_130130_(s.health());
            buf.m_130130_(s.fuel());
            buf.m_130130_(s.pending());
        }
        buf.m_130130_(packet.snapshot.contacts().size());
        for (RadarSnapshot.Contact c : packet.snapshot.contacts()) {
            buf.m_130130_(c.id());
            buf.writeDouble(c.x());
            buf.writeDouble(c.y());
            buf.writeDouble(c.z());
            buf.writeLong(c.observedAt());
            buf.writeBoolean(c.friendly());
            buf.writeBoolean(c.large());
        }
    }

    /**
     * Reads an int with m_130242_, the read that pairs with m_130130_ in encode, and accepts 0
     * through maximum inclusive; for example, count(buf, 21) accepts 21 but throws on 22 or on a
     * negative value.
     */
    private static int count(FriendlyByteBuf buf, int maximum) {
        int count = buf.m_130242_();
        if (count < 0 || count > maximum) throw new IllegalArgumentException("Radar snapshot size");
        return count;
    }

    private static double coordinate(FriendlyByteBuf buf) {
        double value = buf.readDouble();
        // Rejects NaN and infinities as well as magnitudes above 30,000,000, so exactly 30,000,000
        // still passes.
        if (!Double.isFinite(value) || Math.abs(value) > 30_000_000D) {
            throw new IllegalArgumentException("Radar coordinate");
        }
        return value;
    }

    public static RadarSnapshotS2CPacket decode(FriendlyByteBuf buf) {
        int containerId = buf.m_130242_();
        long tick = buf.readLong();
        List<RadarSnapshot.Station> stations = new ArrayList<>();
        for (int n = count(buf, RadarSnapshot.MAX_STATIONS); n > 0; --n) {
            int id = buf.m_130242_();
            double x = coordinate(buf), z = coordinate(buf);
            float bearing = buf.readFloat();
            if (!Float.isFinite(bearing)) throw new IllegalArgumentException("Radar bearing");
            // Java evaluates constructor arguments left to right, so active, health, fuel and
            // pending are read in the order encode wrote them. health is capped at 21, fuel at
            // 54,000 and pending at 128.
            stations.add(new RadarSnapshot.Station(id, x, z, RadarMath.wrap(bearing),
                    buf.readBoolean(), count(buf, 21), count(buf, 54_000),
                    count(buf, 128)));
        }
        List<RadarSnapshot.Contact> contacts = new ArrayList<>();
        for (int n = count(buf, RadarSnapshot.MAX_CONTACTS); n > 0; --n) {
            contacts.add(new RadarSnapshot.Contact(buf.m_130242_(), coordinate(buf), coordinate(buf),
                    coordinate(buf), buf.readLong(), buf.readBoolean(), buf.readBoolean()));
        }
        return new RadarSnapshotS2CPacket(containerId, new RadarSnapshot(tick, stations, contacts));
    }

    public static void handle(RadarSnapshotS2CPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Handling is deferred with enqueueWork rather than run where the packet arrived;
        // setPacketHandled marks the packet as consumed.
        context.enqueueWork(() -> RadarClientPackets.accept(packet));
        context.setPacketHandled(true);
    }
}
