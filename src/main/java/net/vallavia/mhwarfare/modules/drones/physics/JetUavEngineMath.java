/*
 * Advances a jet engine by one time step. step reads the previous JetUavEngineState and an Input
 * command, chooses the next JetUavEnginePhase, moves spool and exhaust heat exponentially toward
 * targets that depend on that phase, and returns a new state. thrustFraction turns a state into a
 * 0..1 thrust fraction that is nonzero only while RUNNING. The class holds no state, so callers
 * must feed each returned state into the next step call in tick order.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

/** Deterministic transition of a combustion jet's lag and heat signature. */
public final class JetUavEngineMath {
    /**
     * Longer steps are cut to 0.25 s, so a long gap between frames moves spool and heat no further
     * than a quarter second of lag would.
     */
    private static final double MAXIMUM_STEP_SECONDS = 0.25;

    private JetUavEngineMath() {
    }

    public static JetUavEngineState step(
            JetUavPropulsionProfile profile,
            JetUavEngineState previous,
            Input input
    ) {
        if (profile == null) {
            throw new IllegalArgumentException("profile must not be null");
        }
        // A null previous state counts as a stopped engine and a null input as Input.idle(), so
        // the first call may pass null for both.
        JetUavEngineState state = previous == null ? JetUavEngineState.stopped() : previous;
        Input command = input == null ? Input.idle() : input;
        // A NaN or infinite delta becomes zero, which leaves spool and heat unchanged for that
        // call.
        double deltaSeconds = clamp(finiteOrZero(command.deltaSeconds()), 0.0, MAXIMUM_STEP_SECONDS);
        double throttle = clamp01(command.throttleCommand());
        double intakeAuthority = clamp01(command.intakeAuthority());

        JetUavEnginePhase phase = state.phase();
        // A hard failure wins over every other command, and FAILED is skipped by the branch below,
        // so step never moves an engine out of FAILED.
        if (command.hardFailure()) {
            phase = JetUavEnginePhase.FAILED;
        } else if (phase != JetUavEnginePhase.FAILED) {
            // A failed engine keeps its phase here.
            boolean intakeAvailable = intakeAuthority >= profile.minimumIntakeAuthority();
            // Branches are tested in this order, so a stop request wins over flameout or a start
            // requested in the same tick.
            if (command.stopRequested()) {
                phase = JetUavEnginePhase.STOPPED;
            } else if ((phase == JetUavEnginePhase.STARTING || phase == JetUavEnginePhase.RUNNING)
                    && !command.fuelAvailable()) {
                phase = JetUavEnginePhase.FLAMEOUT;
            } else if (phase == JetUavEnginePhase.RUNNING
                    && throttle > 0.35
                    && !intakeAvailable) {
                // Missing intake causes flameout only when RUNNING above 0.35 throttle; a STARTING
                // engine, or a RUNNING one at 0.35 or less, keeps its phase.
                phase = JetUavEnginePhase.FLAMEOUT;
            } else if (phase == JetUavEnginePhase.STOPPED
                    && command.startRequested()
                    && command.fuelAvailable()
                    && intakeAvailable) {
                phase = JetUavEnginePhase.STARTING;
            } else if (phase == JetUavEnginePhase.FLAMEOUT
                    && command.startRequested()
                    && command.relightPermitted()
                    && command.fuelAvailable()
                    && intakeAvailable) {
                // Relight passes through STARTING rather than jumping straight to RUNNING.
                phase = JetUavEnginePhase.STARTING;
            }
        }

        double targetSpool = switch (phase) {
            case STARTING -> profile.idleSpool();
            // Throttle maps linearly from idle to full spool; for example, idleSpool 0.3 with
            // throttle 0.5 gives 0.3 + 0.7 * 0.5 = 0.65.
            case RUNNING -> profile.idleSpool() + (1.0 - profile.idleSpool()) * throttle;
            case STOPPED, FLAMEOUT, FAILED -> 0.0;
        };
        double baseResponse = switch (phase) {
            // FLAMEOUT and FAILED always wind down at the flameout rate toward a zero target.
            case FLAMEOUT, FAILED -> profile.flameoutResponsePerSecond();
            default -> targetSpool > state.spool()
                    ? profile.spoolUpResponsePerSecond()
                    : profile.spoolDownResponsePerSecond();
        };
        double spool = approachExponential(
                state.spool(),
                targetSpool,
                baseResponse,
                deltaSeconds
        );
        // The exponential approach gets close to idle spool only gradually, so STARTING ends once
        // spool reaches 98 percent of idle.
        if (phase == JetUavEnginePhase.STARTING && spool >= profile.idleSpool() * 0.98) {
            phase = JetUavEnginePhase.RUNNING;
        }

        // Uses the spool just computed and the phase after the startup switch, so the tick that
        // finishes starting already takes the RUNNING heat target; for example, RUNNING at spool
        // 0.65 targets 0.30 + 0.455 = 0.755.
        double targetHeat = switch (phase) {
            case STARTING -> 0.20 + spool * 0.55;
            case RUNNING -> 0.30 + spool * 0.70;
            case STOPPED, FLAMEOUT, FAILED -> 0.0;
        };
        double heatResponse = targetHeat > state.exhaustHeat()
                ? profile.heatUpResponsePerSecond()
                : profile.heatDownResponsePerSecond();
        double heat = approachExponential(state.exhaustHeat(), targetHeat, heatResponse, deltaSeconds);
        return new JetUavEngineState(phase, spool, heat);
    }

    /**
     * Thrust grows with the square of spool, so half spool gives a quarter of the thrust before
     * authority and lapse are applied.
     */
    public static double thrustFraction(
            JetUavPropulsionProfile profile,
            JetUavEngineState state,
            double propulsionAuthority,
            double airspeedToMaximumRatio
    ) {
        if (profile == null || state == null || state.phase() != JetUavEnginePhase.RUNNING) {
            return 0.0;
        }
        double ratio = clamp(
                finiteOrZero(airspeedToMaximumRatio),
                0.0,
                1.5
        );
        // The squared ratio is capped at 1, so the lapse stops growing beyond maximum speed; for
        // example, a lapse of 0.2 at ratio 0.5 gives 1 - 0.2 * 0.25 = 0.95.
        double lapse = 1.0 - profile.thrustLapseAtMaximumSpeed() * Math.min(1.0, ratio * ratio);
        return clamp01(
                state.spool() * state.spool() * clamp01(propulsionAuthority) * lapse
        );
    }

    private static double approachExponential(
            double current,
            double target,
            double responsePerSecond,
            double deltaSeconds
    ) {
        // The blend 1 - exp(-rate * dt) makes two 0.05 s steps toward a fixed target equal one 0.1
        // s step; for example, a rate of 4/s over 0.25 s gives a blend of about 0.63.
        double blend = 1.0 - Math.exp(
                -Math.max(0.0, responsePerSecond) * Math.max(0.0, deltaSeconds)
        );
        return clamp01(current + (target - current) * blend);
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    private static double clamp01(double value) {
        return clamp(finiteOrZero(value), 0.0, 1.0);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * One tick's command; step clamps throttle and intake authority to 0..1 and deltaSeconds to
     * 0..0.25.
     */
    public record Input(
            double throttleCommand,
            boolean startRequested,
            boolean stopRequested,
            boolean fuelAvailable,
            double intakeAuthority,
            boolean hardFailure,
            boolean relightPermitted,
            double deltaSeconds
    ) {
        public static Input idle() {
            // Zero throttle, fuel available, full intake, no start, stop or failure, and a 0.05 s
            // step: a RUNNING engine spools toward idle and a STOPPED one stays stopped.
            return new Input(0.0, false, false, true, 1.0, false, false, 0.05);
        }
    }
}
