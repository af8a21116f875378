/*
 * Lists every Mavic component slot with its NBT key, the component type it accepts, whether flight
 * requires it, and its model bone name. Of the sixteen slots, twelve are required: four motor and
 * propeller pairs, plus battery, camera, flight controller and control module. The obstacle
 * sensor, payload release and the two mini-payload slots are optional.
 */
package net.vallavia.mhwarfare.modules.drones.mavic;

public enum MavicComponentSlot {
    MOTOR_FRONT_LEFT("motor_front_left", MavicComponentType.MOTOR, true, "motor_front_left"),
    PROPELLER_FRONT_LEFT("propeller_front_left", MavicComponentType.PROPELLER, true, "propeller_front_left"),
    MOTOR_FRONT_RIGHT("motor_front_right", MavicComponentType.MOTOR, true, "motor_front_right"),
    PROPELLER_FRONT_RIGHT("propeller_front_right", MavicComponentType.PROPELLER, true, "propeller_front_right"),
    MOTOR_REAR_LEFT("motor_rear_left", MavicComponentType.MOTOR, true, "motor_rear_left"),
    PROPELLER_REAR_LEFT("propeller_rear_left", MavicComponentType.PROPELLER, true, "propeller_rear_left"),
    MOTOR_REAR_RIGHT("motor_rear_right", MavicComponentType.MOTOR, true, "motor_rear_right"),
    PROPELLER_REAR_RIGHT("propeller_rear_right", MavicComponentType.PROPELLER, true, "propeller_rear_right"),
    BATTERY("battery", MavicComponentType.BATTERY, true, "battery"),
    CAMERA("camera", MavicComponentType.CAMERA, true, "camera"),
    FLIGHT_CONTROLLER("flight_controller", MavicComponentType.FLIGHT_CONTROLLER, true, "flight_controller"),
    CONTROL_MODULE("control_module", MavicComponentType.CONTROL_MODULE, true, "control_module"),
    OBSTACLE_SENSOR("obstacle_sensor", MavicComponentType.OBSTACLE_SENSOR, false, "obstacle_sensor"),
    /**
     * This is the only slot whose bone name differs from its NBT key.
     */
    PAYLOAD_RELEASE("payload_release", MavicComponentType.PAYLOAD_RELEASE, false, "payload_release_double"),
    PAYLOAD_1("payload_1", MavicComponentType.MINI_PAYLOAD, false, "payload_1"),
    PAYLOAD_2("payload_2", MavicComponentType.MINI_PAYLOAD, false, "payload_2");

    private final String nbtKey;
    private final MavicComponentType acceptedType;
    private final boolean requiredForFlight;
    private final String boneName;

    MavicComponentSlot(String nbtKey, MavicComponentType acceptedType, boolean requiredForFlight, String boneName) {
        this.nbtKey = nbtKey;
        this.acceptedType = acceptedType;
        this.requiredForFlight = requiredForFlight;
        this.boneName = boneName;
    }

    public String nbtKey() {
        return nbtKey;
    }

    public MavicComponentType acceptedType() {
        return acceptedType;
    }

    public boolean requiredForFlight() {
        return requiredForFlight;
    }

    public String boneName() {
        return boneName;
    }

    /**
     * Only the two mini-payload slots count here; PAYLOAD_RELEASE does not, even though it is
     * payload-related.
     */
    public boolean isPayloadSlot() {
        return this == PAYLOAD_1 || this == PAYLOAD_2;
    }

    /**
     * Decided by accepted type, so any slot that accepts MOTOR counts, and likewise PROPELLER
     * below.
     */
    public boolean isMotorSlot() {
        return acceptedType == MavicComponentType.MOTOR;
    }

    public boolean isPropellerSlot() {
        return acceptedType == MavicComponentType.PROPELLER;
    }
}
