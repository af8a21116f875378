/*
 * Throttles a periodic capture by the cost of the last render: the slower that render was, the
 * lower the capture rate, from 12 down to 3 per second.
 */
package net.vallavia.mhwarfare.client.render;

public final class ShaderRenderCompatibilityPolicy {
    private static final long FPS_12_INTERVAL_NANOS = 1_000_000_000L / 12L;
    private static final long FPS_8_INTERVAL_NANOS = 1_000_000_000L / 8L;
    private static final long FPS_5_INTERVAL_NANOS = 1_000_000_000L / 5L;
    private static final long FPS_3_INTERVAL_NANOS = 1_000_000_000L / 3L;

    private ShaderRenderCompatibilityPolicy() {}

    /**
     * Bands: 80 ms or more gives 3 fps (333,333,333 ns), 40–80 ms gives 5 fps, 20–40 ms gives 8
     * fps, and under 20 ms gives 12 fps. Example: 25 ms falls in the 8 fps band, 125,000,000 ns.
     */
    public static long chuykaCaptureIntervalNanos(long lastRenderNanos) {
        if (lastRenderNanos >= 80_000_000L) {
            return FPS_3_INTERVAL_NANOS;
        }
        if (lastRenderNanos >= 40_000_000L) {
            return FPS_5_INTERVAL_NANOS;
        }
        if (lastRenderNanos >= 20_000_000L) {
            return FPS_8_INTERVAL_NANOS;
        }
        return FPS_12_INTERVAL_NANOS;
    }

    /**
     * A non-positive lastCaptureNanos means no capture has happened yet, so the first capture is
     * always due.
     */
    public static boolean isCaptureDue(long nowNanos, long lastCaptureNanos, long lastRenderNanos) {
        return lastCaptureNanos <= 0L || nowNanos - lastCaptureNanos >= chuykaCaptureIntervalNanos(lastRenderNanos);
    }
}
