/*
 * Lists every physical part a drone damage model can name, each with a string key, a detachable
 * flag and a detach threshold. bit() gives each part a one-bit int mask from its ordinal, so a set
 * of parts fits in one int. DronePhysicalProfile picks subsets of these constants for each drone
 * type.
 */
package net.vallavia.mhwarfare.modules.drones.damage.v2;

public enum DronePhysicalPart {
    /**
     * STRUCTURE and FLIGHT_CONTROLLER are the only non-detachable parts, and both carry a 0.0F
     * threshold.
     */
    STRUCTURE("structure", false, 0.0F),

    LEFT_WING("left_wing", true, 0.19F),
    RIGHT_WING("right_wing", true, 0.19F),
    TAIL("tail", true, 0.16F),
    LANDING_GEAR("landing_gear", true, 0.14F),

    CAMERA("camera", true, 0.10F),

    ANTENNA("antenna", true, 0.09F),

    BATTERY("battery", true, 0.055F),

    PAYLOAD_MOUNT("payload_mount", true, 0.10F),

    FLIGHT_CONTROLLER("flight_controller", false, 0.0F),

    ARM_FRONT_LEFT("arm_front_left", true, 0.15F),
    ARM_FRONT_RIGHT("arm_front_right", true, 0.15F),
    ARM_REAR_LEFT("arm_rear_left", true, 0.15F),
    ARM_REAR_RIGHT("arm_rear_right", true, 0.15F),
    ARM_MIDDLE_LEFT("arm_middle_left", true, 0.15F),
    ARM_MIDDLE_RIGHT("arm_middle_right", true, 0.15F),
    MOTOR_FRONT_LEFT("motor_front_left", true, 0.12F),
    MOTOR_FRONT_RIGHT("motor_front_right", true, 0.12F),
    MOTOR_REAR_LEFT("motor_rear_left", true, 0.12F),
    MOTOR_REAR_RIGHT("motor_rear_right", true, 0.12F),
    MOTOR_MIDDLE_LEFT("motor_middle_left", true, 0.12F),
    MOTOR_MIDDLE_RIGHT("motor_middle_right", true, 0.12F),

    PROPELLER_FRONT_LEFT("propeller_front_left", true, 0.22F),
    PROPELLER_FRONT_RIGHT("propeller_front_right", true, 0.22F),
    PROPELLER_REAR_LEFT("propeller_rear_left", true, 0.22F),
    PROPELLER_REAR_RIGHT("propeller_rear_right", true, 0.22F),
    PROPELLER_MIDDLE_LEFT("propeller_middle_left", true, 0.22F),
    PROPELLER_MIDDLE_RIGHT("propeller_middle_right", true, 0.22F),

    LEFT_BOOM("left_boom", true, 0.16F),
    RIGHT_BOOM("right_boom", true, 0.16F),
    ENGINE("engine", true, 0.11F);

    private final String key;
    private final boolean detachable;
    private final float detachThreshold;

    DronePhysicalPart(String key, boolean detachable, float detachThreshold) {
        this.key = key;
        this.detachable = detachable;
        this.detachThreshold = detachThreshold;
    }

    public String key() { return key; }
    public boolean detachable() { return detachable; }
    public float detachThreshold() { return detachThreshold; }
    /**
     * The mask is 1 << ordinal, so reordering or inserting constants changes every stored bit.
     * With 31 constants the top mask is 1 << 30, and a 32nd constant would land on the sign bit.
     */
    public int bit() { return 1 << ordinal(); }
}
