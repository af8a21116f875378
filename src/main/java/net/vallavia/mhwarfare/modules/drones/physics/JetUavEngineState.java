/*
 * Immutable engine snapshot that JetUavEngineMath.step takes in and returns. The constructor maps
 * a null phase to STOPPED and NaN or infinite spool or heat to zero, and clamps other values to
 * 0..1.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

/** Lagged state of a combustion jet engine; spool and heat are clamped to [0, 1]. */
public record JetUavEngineState(
        JetUavEnginePhase phase,
        double spool,
        double exhaustHeat
) {
    public JetUavEngineState {
        phase = phase == null ? JetUavEnginePhase.STOPPED : phase;
        spool = clamp01(spool);
        exhaustHeat = clamp01(exhaustHeat);
    }

    public static JetUavEngineState stopped() {
        return new JetUavEngineState(JetUavEnginePhase.STOPPED, 0.0, 0.0);
    }

    /**
     * FLAMEOUT does not count as combusting.
     */
    public boolean isCombusting() {
        return phase == JetUavEnginePhase.STARTING || phase == JetUavEnginePhase.RUNNING;
    }

    public boolean isFailed() {
        return phase == JetUavEnginePhase.FAILED;
    }

    private static double clamp01(double value) {
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, value));
    }
}
