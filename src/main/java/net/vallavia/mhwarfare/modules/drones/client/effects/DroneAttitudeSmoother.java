/*
 * Smooths a roll angle per entity over game ticks and blends it within a tick for rendering. Each
 * entity keeps its own State in a weakly keyed map; the first call snaps to the target, and later
 * calls step the stored angle toward the target once per elapsed tick, then blend the previous and
 * current angles by partialTick.
 */
package net.vallavia.mhwarfare.modules.drones.client.effects;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public final class DroneAttitudeSmoother {
    private static final Map<Entity, State> ROLL_STATES = new WeakHashMap<>();

    private DroneAttitudeSmoother() {}

    public static float smoothRoll(final Entity entity, final float targetDegrees, final float partialTick, final float response) {
        if (entity == null) {
            return targetDegrees;
        }

        final State state = ROLL_STATES.computeIfAbsent(entity, ignored -> new State());
        if (!state.initialized) {
            state.previous = targetDegrees;
            state.current = targetDegrees;
            state.lastTick = entity.f_19797_;
            state.initialized = true;
            return targetDegrees;
        }

        final int targetTick = entity.f_19797_;
        // Catch up on elapsed ticks, at most four smoothing steps per call
        final int steps = Math.min(4, Math.max(0, targetTick - state.lastTick));
        // With lastTick 10 and a tick counter of 17, min(4, 7) gives 4 steps; if the counter went
        // backwards, max gives 0 steps and only lastTick is reset.
        for (int step = 0; step < steps; step++) {
            state.previous = state.current;
            final float difference = Mth.m_14177_(targetDegrees - state.current);
            state.current = Mth.m_14177_(state.current + difference * Mth.m_14036_(response, 0.05F, 1.0F));
        }
        state.lastTick = targetTick;

        final float interpolation = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        return state.previous + Mth.m_14177_(state.current - state.previous) * interpolation;
    }

    private static final class State {
        private float previous;
        private float current;
        private int lastTick;
        private boolean initialized;
    }
}
