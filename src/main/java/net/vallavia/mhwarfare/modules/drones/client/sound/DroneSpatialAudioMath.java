/*
 * Subtracts the listener position from the source and rotates the horizontal part of that
 * difference by the listener's yaw, leaving height unchanged, so callers get the source's offset
 * in the listener's own axes.
 */
package net.vallavia.mhwarfare.modules.drones.client.sound;

/** Converts world audio positions into the operator's drone-local axes. */
public final class DroneSpatialAudioMath {
    private DroneSpatialAudioMath() {
    }

    public static LocalOffset operatorRelative(double sourceX, double sourceY, double sourceZ,
                                               double listenerX, double listenerY, double listenerZ,
                                               float listenerYawDegrees) {
        double yaw = Math.toRadians(listenerYawDegrees);
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        double dx = sourceX - listenerX;
        double dy = sourceY - listenerY;
        double dz = sourceZ - listenerZ;
        // At yaw 0 this gives (-dx, dy, -dz); at yaw 90, sin 1 and cos 0 give (-dz, dy, dx).
        return new LocalOffset(
                -dx * cos - dz * sin,
                dy,
                dx * sin - dz * cos
        );
    }

    public record LocalOffset(double x, double y, double z) {
    }
}
