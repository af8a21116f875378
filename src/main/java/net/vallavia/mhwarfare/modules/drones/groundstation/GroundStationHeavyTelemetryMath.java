/*
 * Converts raw flight values into whole-number readouts: speed in km/h, throttle as a percentage,
 * and height above a terrain hit in blocks. Each method stands alone and maps non-finite or
 * out-of-range input to a fixed fallback (0 or -1) instead of throwing.
 */
package net.vallavia.mhwarfare.modules.drones.groundstation;

public final class GroundStationHeavyTelemetryMath {
    private GroundStationHeavyTelemetryMath() {
    }

    public static int speedKmh(double speedBlocksPerTick) {
        if (!Double.isFinite(speedBlocksPerTick) || speedBlocksPerTick <= 0.0D) {
            return 0;
        }

        // 20 ticks per second, 3.6 km/h per block per second
        double speedKmh = speedBlocksPerTick * 72.0D;
        // Math.round returns a long, and casting an over-range long to int would wrap, so large
        // speeds saturate here instead; e.g. 0.5 blocks per tick gives 36.
        if (speedKmh >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }

        return (int) Math.round(speedKmh);
    }

    public static int throttlePercent(double normalizedCommand) {
        if (!Double.isFinite(normalizedCommand)) {
            return 0;
        }

        double clampedCommand = Math.max(0.0D, Math.min(1.0D, normalizedCommand));
        return (int) Math.round(clampedCommand * 100.0D);
    }

    /**
     * Returns -1 when either height is not finite or the terrain hit lies above the aircraft, so
     * callers can tell no reading from 0; fractions floor, e.g. 70.9 over 64.0 gives 6.
     */
    public static int aglBlocks(double aircraftY, double terrainHitY) {
        if (!Double.isFinite(aircraftY) || !Double.isFinite(terrainHitY) || terrainHitY > aircraftY) {
            return -1;
        }

        double aglBlocks = Math.max(0.0D, aircraftY - terrainHitY);
        if (aglBlocks >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }

        return (int) Math.floor(aglBlocks);
    }
}
