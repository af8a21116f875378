/*
 * Keeps a display angle per radar, keyed by level object and entity id, that spins on wall-clock
 * time between server updates and drifts back to the authoritative bearing. angle measures real
 * time since the last call and step combines a fixed spin with a capped correction; at most 64
 * states are kept, evicting the least recently seen.
 */
package net.vallavia.mhwarfare.modules.drones.client.radar;

import java.util.HashMap;
import java.util.Map;

import net.vallavia.mhwarfare.modules.drones.radar.RadarMath;

/** Smooths the radar rotor's displayed bearing toward the authoritative bearing. */
public final class RadarVisualRotation {
    private static final double DEGREES_PER_SECOND = 20.0D;
    /**
     * Caps one frame's step, so a stall of several seconds adds at most 2° of spin and 1.2° of
     * correction.
     */
    private static final double MAX_FRAME_SECONDS = 0.1D;
    private static final double CORRECTION_DEGREES_PER_SECOND = 12.0D;
    private static final int MAX_STATES = 64;
    private static final Map<Long, State> STATES = new HashMap<>();

    private RadarVisualRotation() {}

    public static double angle(Object levelIdentity, int entityId,
            double authoritativeBearing, boolean active) {
        long now = System.nanoTime();
        long key = key(levelIdentity, entityId);
        State state = STATES.get(key);
        // A radar seen for the first time shows its authoritative bearing at once, with no
        // smoothing.
        if (state == null) {
            trimIfNeeded();
            state = new State(RadarMath.wrap(authoritativeBearing), active, now);
            STATES.put(key, state);
            return state.angle;
        }
        double elapsedSeconds = Math.max(0.0, (now - state.lastNanos) / 1_000_000_000.0);
        state.lastNanos = now;
        state.lastSeenNanos = now;
        elapsedSeconds = Math.min(MAX_FRAME_SECONDS, elapsedSeconds);
        state.angle = step(state.angle, authoritativeBearing, state.active, active, elapsedSeconds);
        state.active = active;
        return state.angle;
    }

    static double step(double visualBearing, double authoritativeBearing,
            boolean wasActive, boolean active, double elapsedSeconds) {
        double dt = Math.max(0.0, Math.min(MAX_FRAME_SECONDS, elapsedSeconds));
        double visual = RadarMath.wrap(visualBearing);
        double authoritative = RadarMath.wrap(authoritativeBearing);
        if (!active) return authoritative;
        // Spinning only when the radar was already active makes a fresh start, like any inactive
        // frame, snap to the server bearing. Example: 0.05 s, visual 10, authoritative 12 spins to
        // 11, error 1, correction capped at 0.6, result 11.6.
        if (wasActive) visual = RadarMath.wrap(visual + DEGREES_PER_SECOND * dt);
        else visual = authoritative;
        double error = shortestDelta(visual, authoritative);
        double maximumCorrection = CORRECTION_DEGREES_PER_SECOND * dt;
        double correction = Math.max(-maximumCorrection, Math.min(maximumCorrection, error));
        return RadarMath.wrap(visual + correction);
    }

    static double shortestDelta(double from, double to) {
        double delta = RadarMath.wrap(to - from + 180.0) - 180.0;
        // Steers the shorter way round; an exact half-turn is reported as +180 so it has a single
        // sign.
        return delta <= -180.0 ? 180.0 : delta;
    }

    private static long key(Object levelIdentity, int entityId) {
        // The level's identity hash fills the upper 32 bits and the entity id the lower 32, masked
        // so a negative id does not sign-extend over the level half.
        return ((long) System.identityHashCode(levelIdentity) << 32) ^ (entityId & 0xffffffffL);
    }

    private static void trimIfNeeded() {
        if (STATES.size() < MAX_STATES) return;
        long oldestKey = 0L;
        long oldestTime = Long.MAX_VALUE;
        for (Map.Entry<Long, State> entry : STATES.entrySet()) {
            if (entry.getValue().lastSeenNanos < oldestTime) {
                oldestTime = entry.getValue().lastSeenNanos;
                oldestKey = entry.getKey();
            }
        }
        STATES.remove(oldestKey);
    }

    private static final class State {
        private double angle;
        private boolean active;
        private long lastNanos;
        private long lastSeenNanos;

        private State(double angle, boolean active, long now) {
            this.angle = angle;
            this.active = active;
            this.lastNanos = now;
            this.lastSeenNanos = now;
        }
    }
}
