/*
 * Carries one radar frame, a tick stamp plus station and contact lists, as an immutable value.
 * RadarSnapshotS2CPacket writes it field by field and caps the decoded list sizes with
 * MAX_STATIONS and MAX_CONTACTS.
 */
package net.vallavia.mhwarfare.modules.drones.radar;

import java.util.List;

/** Immutable radar state sent to clients. */
public record RadarSnapshot(long tick, List<Station> stations, List<Contact> contacts) {
    public static final int MAX_STATIONS = 16;
    public static final int MAX_CONTACTS = 256;
    public static final RadarSnapshot EMPTY = new RadarSnapshot(0L, List.of(), List.of());

    /**
     * List.copyOf makes both lists unmodifiable and rejects a null list or a null element.
     */
    public RadarSnapshot {
        stations = List.copyOf(stations);
        contacts = List.copyOf(contacts);
    }

    public record Station(int id, double x, double z, double bearing, boolean active,
                          int health, int fuel, int pending) {}
    public record Contact(int id, double x, double y, double z, long observedAt,
                          boolean friendly, boolean large) {}
}
