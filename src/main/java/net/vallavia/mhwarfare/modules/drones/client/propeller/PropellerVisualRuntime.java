/*
 * Keeps a phase per entity and rotor that advances with elapsed ticks, so blades turn smoothly
 * between updates and ease through speed changes. sample is called per rotor: it turns the spool
 * into RPM, finds or creates that rotor's RotorState, integrates phase over the time since its
 * last call, and returns a Sample with phase, speed, blur alpha and the solid-blade flag.
 */
package net.vallavia.mhwarfare.modules.drones.client.propeller;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

/**
 * Advances the spinner continuously between tick updates. Rotor state keeps the
 * phase accumulated so far, while the current speed varies over the interval.
 */
public final class PropellerVisualRuntime {
    /**
     * Weak keys let an entity's rotor table go once the entity is no longer strongly referenced
     * elsewhere; the inner map is keyed by rotorKey.
     */
    private static final Map<Entity, Map<Integer, RotorState>> ROTORS = new WeakHashMap<>();

    private PropellerVisualRuntime() {}

    public static Sample sample(Entity entity, int rotorKey, float spoolFraction,
            PropellerVisualProfile profile, float partialTick, int direction) {
        if (entity == null || profile == null) return Sample.STOPPED;

        float spool = PropellerVisualMath.clamp01(spoolFraction);
        float rpm = PropellerVisualMath.rpm(spool, profile);
        double sampleTime = entity.f_19797_
                + Math.max(0.0F, Math.min(1.0F, partialTick));
        int sign = direction < 0 ? -1 : 1;

        Map<Integer, RotorState> entityRotors = ROTORS.computeIfAbsent(entity, ignored -> new HashMap<>());
        RotorState state = entityRotors.get(rotorKey);
        if (state == null) {
            // A new rotor starts at a phase derived from m_19879_() and rotorKey, so different
            // pairs usually start at different angles; this first call adds no rotation.
            float seed = PropellerVisualMath.wrapRadians(
                    (entity.m_19879_() * 0.6180339F + rotorKey * 1.173F)
                            * PropellerVisualMath.TWO_PI);
            state = new RotorState(sampleTime, seed, rpm);
            entityRotors.put(rotorKey, state);
        } else {
            // Deltas between -0.001 and 0.00001 ticks leave the state untouched, so repeated
            // samples at the same instant neither move nor re-anchor.
            double deltaTicks = sampleTime - state.sampleTime;
            if (!Double.isFinite(deltaTicks) || deltaTicks < -0.001D) {
                // Time went backwards or is invalid: re-anchor without fabricating movement.
                state.sampleTime = sampleTime;
                state.previousRpm = rpm;
            } else if (deltaTicks > 0.00001D) {
                // Cap catch-up to five ticks.
                double boundedDelta = Math.min(deltaTicks, 5.0D);
                // Averaging previous and current RPM smooths spool changes: going from 0 to 600
                // RPM over half a tick adds 300 × 2π / 1200 × 0.5 = π/4 radians, negated for a
                // negative direction. A 40-tick gap still adds only five ticks' worth.
                float averageRpm = Math.max(0.0F, (state.previousRpm + rpm) * 0.5F);
                state.phase = PropellerVisualMath.wrapRadians(
                        state.phase + sign * PropellerVisualMath.radiansPerTick(
                                averageRpm) * (float) boundedDelta);
                state.sampleTime = sampleTime;
                state.previousRpm = rpm;
            }
        }

        return new Sample(state.phase, rpm, spool,
                PropellerVisualMath.blurAlpha(rpm, profile),
                PropellerVisualMath.shouldRenderSolidBlades(rpm, profile));
    }

    private static final class RotorState {
        private double sampleTime;
        private float phase;
        private float previousRpm;

        private RotorState(double sampleTime, float phase, float previousRpm) {
            this.sampleTime = sampleTime;
            this.phase = phase;
            this.previousRpm = previousRpm;
        }
    }

    public record Sample(float phaseRadians,
            float rpm,
            float spoolFraction,
            float blurAlpha,
            boolean solidBladesVisible) {
        private static final Sample STOPPED = new Sample(0.0F, 0.0F, 0.0F, 0.0F, true);
    }
}
