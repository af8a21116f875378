/*
 * Keeps, in static fields, the latest target list the server sent for one drone, tagged with that
 * drone's UUID and the time it arrived. accept replaces the whole snapshot, get returns it only
 * for the same drone and for at most one second afterwards, and clear resets it. predictionTicks
 * turns the snapshot's age into a lead time for extrapolating positions.
 */
package net.vallavia.mhwarfare.modules.drones.client.p1sun;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.network.packet.P1SunTargetsS2CPacket;
import net.minecraft.world.phys.Vec3;

public final class P1SunTargetClientState {
    /**
     * A snapshot older than this is treated as gone by get, although predictionTicks keeps growing
     * up to its cap.
     */
    private static final long STALE_AFTER_MILLIS = 1000L;

    private static UUID droneUuid;
    private static List<Target> targets = List.of();
    private static long updatedAtMillis;

    private P1SunTargetClientState() {
    }

    public static void accept(UUID sourceDrone, List<P1SunTargetsS2CPacket.TargetEntry> entries) {
        // A null drone or list wipes the old snapshot instead of leaving it in place.
        if (sourceDrone == null || entries == null) {
            clear();
            return;
        }
        List<Target> converted = new ArrayList<>(entries.size());
        for (P1SunTargetsS2CPacket.TargetEntry entry : entries) {
            converted.add(new Target(
                    entry.uuid(),
                    entry.entityId(),
                    entry.typeId(),
                    new Vec3(entry.x(), entry.y(), entry.z()),
                    new Vec3(entry.velocityX(), entry.velocityY(), entry.velocityZ()),
                    entry.distance(),
                    entry.selected()
            ));
        }
        droneUuid = sourceDrone;
        // The list is stored as an immutable copy in packet order, so callers of get cannot modify
        // it.
        targets = List.copyOf(converted);
        updatedAtMillis = System.currentTimeMillis();
    }

    public static double predictionTicks(UUID sourceDrone) {
        if (sourceDrone == null || !sourceDrone.equals(droneUuid)) {
            return 0.0D;
        }
        // Clamping at zero keeps a backwards clock step from giving a negative age.
        long ageMillis = Math.max(0L, System.currentTimeMillis() - updatedAtMillis);
        // 50 ms counts as one tick plus a 0.1 base: at 20 ms this gives 0.5, and from about 63 ms
        // on it stays at 1.35.
        return Math.min(1.35D, ageMillis / 50.0D + 0.10D);
    }

    public static List<Target> get(UUID sourceDrone) {
        // After clear the stored UUID is null, so every lookup returns an empty list until the
        // next accept.
        if (sourceDrone == null || !sourceDrone.equals(droneUuid) || System.currentTimeMillis() - updatedAtMillis > STALE_AFTER_MILLIS) {
            return List.of();
        }
        return targets;
    }

    public static void clear() {
        droneUuid = null;
        targets = List.of();
        updatedAtMillis = 0L;
    }

    public record Target(
            UUID uuid,
            int entityId,
            String typeId,
            Vec3 position,
            Vec3 velocity,
            double distance,
            boolean selected
    ) {
    }
}
