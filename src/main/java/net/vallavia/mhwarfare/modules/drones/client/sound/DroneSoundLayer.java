/*
 * Loop layers a drone can play; the planner counts each as one source.
 */
package net.vallavia.mhwarfare.modules.drones.client.sound;

public enum DroneSoundLayer {
    MOTOR,
    JET_IDLE,
    JET_MID,
    JET_HIGH,
    BOOSTER,
    PROPELLER,
    FAR_FIELD,
    AIRFLOW,
    DAMAGE_RATTLE,
    BATTERY_FIRE
}
