/*
 * Turns a presentation profile and an engine state into sound and effect levels. sample treats a
 * null engine as stopped, and a non-combusting engine as zero spool. It eases spool through a
 * smoothstep to get acoustic intensity, which scales both jet volumes and the plume. Pitch blends
 * linearly with raw spool, and thermal intensity blends with clamped exhaust heat.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

/** Shared far/near engine presentation state derived from authoritative physics. */
public record JetUavPresentationState(
        double acousticIntensity,
        double nearJetVolume,
        double farJetVolume,
        double loopPitch,
        double thermalIntensity,
        double plumeScale) {
    public static JetUavPresentationState sample(
            JetUavPresentationProfile profile,
            JetUavEngineState engine) {
        if (profile == null) {
            throw new IllegalArgumentException("presentation profile must not be null");
        }
        JetUavEngineState state = engine == null ? JetUavEngineState.stopped() : engine;
        // Without combustion, sound, plume and pitch drop to their zero-spool values at once,
        // while thermal output still follows exhaust heat.
        double spool = state.isCombusting() ? state.spool() : 0.0;
        double acoustic = smoothStep(spool);
        double heatBlend = clamp01(state.exhaustHeat());
        return new JetUavPresentationState(
                acoustic,
                profile.baseNearJetVolume() * acoustic,
                profile.baseFarJetVolume() * acoustic,
                lerp(profile.idlePitch(), profile.maximumPitch(), spool),
                lerp(profile.idleThermalIntensity(), profile.maximumThermalIntensity(), heatBlend) * heatBlend,
                lerp(profile.idlePlumeScale(), profile.maximumPlumeScale(), spool) * acoustic);
    }

    private static double smoothStep(double value) {
        double t = clamp01(value);
        // Smoothstep 3t²−2t³ is flat at both ends: spool 0.5 gives 0.5, and spool 0.25 gives
        // 0.15625.
        return t * t * (3.0 - 2.0 * t);
    }

    private static double lerp(double start, double end, double value) {
        return start + (end - start) * clamp01(value);
    }

    private static double clamp01(double value) {
        // NaN and infinities map to 0 rather than to the nearer bound.
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, value));
    }
}
