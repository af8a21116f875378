/*
 * Packs engine phase, spool, exhaust heat, roll and three angular rates into a small float record
 * for replication. capture narrows the doubles from an engine state and the airframe to floats.
 * The compact constructor then normalises every field, so a record built directly from received
 * values is sanitised the same way. The phase id is round-tripped through JetUavEnginePhase, spool
 * and heat are clamped to [0, 1], and non-finite numbers become zero.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

/** Compact observed engine/airframe state for replication. */
public record JetUavReplicationState(
        int enginePhaseId,
        float engineSpool,
        float exhaustHeat,
        float rollDegrees,
        float angularPitchRadiansPerSecond,
        float angularYawRadiansPerSecond,
        float angularRollRadiansPerSecond) {
    public static final int SCHEMA_VERSION = 1;

    public JetUavReplicationState {
        // Storing the id of the phase that fromNetworkId returns keeps the stored id and
        // enginePhase() in agreement.
        enginePhaseId = JetUavEnginePhase.fromNetworkId(enginePhaseId).networkId();
        engineSpool = clamp01(engineSpool);
        exhaustHeat = clamp01(exhaustHeat);
        rollDegrees = finiteOrZero(rollDegrees);
        angularPitchRadiansPerSecond = finiteOrZero(angularPitchRadiansPerSecond);
        angularYawRadiansPerSecond = finiteOrZero(angularYawRadiansPerSecond);
        angularRollRadiansPerSecond = finiteOrZero(angularRollRadiansPerSecond);
    }

    public static JetUavReplicationState capture(
            JetUavEngineState engine,
            double rollDegrees,
            double angularPitchRadiansPerSecond,
            double angularYawRadiansPerSecond,
            double angularRollRadiansPerSecond) {
        // A null engine is captured as the stopped state instead of failing.
        JetUavEngineState state = engine == null ? JetUavEngineState.stopped() : engine;
        return new JetUavReplicationState(
                state.phase().networkId(),
                (float) state.spool(),
                (float) state.exhaustHeat(),
                (float) rollDegrees,
                (float) angularPitchRadiansPerSecond,
                (float) angularYawRadiansPerSecond,
                (float) angularRollRadiansPerSecond);
    }

    public JetUavEnginePhase enginePhase() {
        return JetUavEnginePhase.fromNetworkId(enginePhaseId);
    }

    private static float clamp01(float value) {
        // finiteOrZero runs first because Math.max and Math.min would carry NaN through.
        return Math.max(0.0F, Math.min(1.0F, finiteOrZero(value)));
    }

    private static float finiteOrZero(float value) {
        return Float.isFinite(value) ? value : 0.0F;
    }
}
