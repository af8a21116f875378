/*
 * Computes which chunks enter and which leave a square window of side 2r+1 when its center moves
 * by at most one chunk on each axis. It also provides a long packing of chunk coordinates.
 */
package net.vallavia.mhwarfare.modules.drones.remoteview.server;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class RemoteViewWindowShiftPlanner {
    private RemoteViewWindowShiftPlanner() {
    }

    public record Delta(List<Long> added, List<Long> removed) {
    }

    public static Delta plan(int oldCenterX, int oldCenterZ, int newCenterX, int newCenterZ, int radius) {
        // Larger jumps or a negative radius are rejected, because only one edge column or row per
        // axis can change.
        if (radius < 0 || Math.abs(newCenterX - oldCenterX) > 1
                || Math.abs(newCenterZ - oldCenterZ) > 1) {
            throw new IllegalArgumentException("Only one-chunk window shifts are incremental");
        }
        int oldMinX = oldCenterX - radius;
        int oldMaxX = oldCenterX + radius;
        int oldMinZ = oldCenterZ - radius;
        int oldMaxZ = oldCenterZ + radius;
        int newMinX = newCenterX - radius;
        int newMaxX = newCenterX + radius;
        int newMinZ = newCenterZ - radius;
        int newMaxZ = newCenterZ + radius;

        // Linked sets drop the corner chunk shared by a column and a row on a diagonal shift, and
        // keep insertion order. Example: moving the center (0,0) to (1,1) with r=1 adds column x=2
        // and row z=2, which gives 5 unique chunks, not 6.
        Set<Long> added = new LinkedHashSet<>();
        Set<Long> removed = new LinkedHashSet<>();
        if (newMinX < oldMinX) addColumn(added, newMinX, newMinZ, newMaxZ);
        if (newMaxX > oldMaxX) addColumn(added, newMaxX, newMinZ, newMaxZ);
        if (newMinZ < oldMinZ) addRow(added, newMinZ, newMinX, newMaxX);
        if (newMaxZ > oldMaxZ) addRow(added, newMaxZ, newMinX, newMaxX);
        if (newMinX > oldMinX) addColumn(removed, oldMinX, oldMinZ, oldMaxZ);
        if (newMaxX < oldMaxX) addColumn(removed, oldMaxX, oldMinZ, oldMaxZ);
        if (newMinZ > oldMinZ) addRow(removed, oldMinZ, oldMinX, oldMaxX);
        if (newMaxZ < oldMaxZ) addRow(removed, oldMaxZ, oldMinX, oldMaxX);
        return new Delta(List.copyOf(added), List.copyOf(removed));
    }

    private static void addColumn(Set<Long> target, int x, int minZ, int maxZ) {
        for (int z = minZ; z <= maxZ; z++) {
            target.add(pack(x, z));
        }
    }

    private static void addRow(Set<Long> target, int z, int minX, int maxX) {
        for (int x = minX; x <= maxX; x++) {
            target.add(pack(x, z));
        }
    }

    /**
     * x fills the low 32 bits and z the high 32 bits. Masking stops a negative x from
     * sign-extending into z, and unpackX and unpackZ undo this by truncation and by an unsigned
     * shift.
     */
    public static long pack(int x, int z) {
        return (long) x & 0xffffffffL | ((long) z & 0xffffffffL) << 32;
    }

    public static int unpackX(long packed) {
        return (int) packed;
    }

    public static int unpackZ(long packed) {
        return (int) (packed >>> 32);
    }
}
