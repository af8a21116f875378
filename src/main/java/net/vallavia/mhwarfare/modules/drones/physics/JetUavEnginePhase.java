/*
 * Lists the engine phases and uses each one's ordinal as its network id, so reordering the
 * constants changes the ids; fromNetworkId turns any unknown id into STOPPED.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

/** Discrete operating state of a combustion jet engine. */
public enum JetUavEnginePhase {
    STOPPED,
    STARTING,
    RUNNING,
    FLAMEOUT,
    FAILED;

    public int networkId() {
        return ordinal();
    }

    public static JetUavEnginePhase fromNetworkId(int id) {
        JetUavEnginePhase[] phases = values();
        return id >= 0 && id < phases.length ? phases[id] : STOPPED;
    }
}
