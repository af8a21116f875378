/*
 * Lists the 24 mounting positions on the drone. Each has a save key, the single component type it
 * accepts, and whether flight requires it. The 19 airframe slots are required and the payload rack
 * and 4 payload slots are not. payloadIndex and payloadSlot map the 4 payload slots to indexes 0
 * to 3 and back.
 */
package net.vallavia.mhwarfare.modules.drones.babayaga;

public enum BabaYagaComponentSlot {
    MOTOR_FRONT_LEFT("motor_front_left", BabaYagaComponentType.MOTOR, true),
    MOTOR_MIDDLE_LEFT("motor_middle_left", BabaYagaComponentType.MOTOR, true),
    MOTOR_REAR_LEFT("motor_rear_left", BabaYagaComponentType.MOTOR, true),
    MOTOR_FRONT_RIGHT("motor_front_right", BabaYagaComponentType.MOTOR, true),
    MOTOR_MIDDLE_RIGHT("motor_middle_right", BabaYagaComponentType.MOTOR, true),
    MOTOR_REAR_RIGHT("motor_rear_right", BabaYagaComponentType.MOTOR, true),

    /**
     * Propeller spin alternates down each side, and the slot at the same position on the opposite
     * side takes the opposite direction. For example, front left is counter-clockwise and front
     * right is clockwise.
     */
    PROPELLER_FRONT_LEFT("propeller_front_left", BabaYagaComponentType.PROPELLER_CCW, true),
    PROPELLER_MIDDLE_LEFT("propeller_middle_left", BabaYagaComponentType.PROPELLER_CW, true),
    PROPELLER_REAR_LEFT("propeller_rear_left", BabaYagaComponentType.PROPELLER_CCW, true),
    PROPELLER_FRONT_RIGHT("propeller_front_right", BabaYagaComponentType.PROPELLER_CW, true),
    PROPELLER_MIDDLE_RIGHT("propeller_middle_right", BabaYagaComponentType.PROPELLER_CCW, true),
    PROPELLER_REAR_RIGHT("propeller_rear_right", BabaYagaComponentType.PROPELLER_CW, true),

    BATTERY_LEFT("battery_left", BabaYagaComponentType.BATTERY, true),
    BATTERY_RIGHT("battery_right", BabaYagaComponentType.BATTERY, true),
    CAMERA("camera", BabaYagaComponentType.MULTISENSOR_CAMERA, true),
    FLIGHT_CONTROLLER("flight_controller", BabaYagaComponentType.FLIGHT_CONTROLLER, true),
    CONTROL_LINK("control_link", BabaYagaComponentType.CONTROL_LINK, true),
    ANTENNA("antenna", BabaYagaComponentType.ANTENNA, true),
    LANDING_GEAR("landing_gear", BabaYagaComponentType.LANDING_GEAR, true),

    PAYLOAD_RACK("payload_rack", BabaYagaComponentType.PAYLOAD_RACK, false),
    PAYLOAD_1("payload_1", BabaYagaComponentType.PAYLOAD, false),
    PAYLOAD_2("payload_2", BabaYagaComponentType.PAYLOAD, false),
    PAYLOAD_3("payload_3", BabaYagaComponentType.PAYLOAD, false),
    PAYLOAD_4("payload_4", BabaYagaComponentType.PAYLOAD, false);

    private final String nbtKey;
    private final BabaYagaComponentType acceptedType;
    private final boolean requiredForFlight;

    BabaYagaComponentSlot(
            String nbtKey,
            BabaYagaComponentType acceptedType,
            boolean requiredForFlight
    ) {
        this.nbtKey = nbtKey;
        this.acceptedType = acceptedType;
        this.requiredForFlight = requiredForFlight;
    }

    public String nbtKey() {
        return this.nbtKey;
    }

    public BabaYagaComponentType acceptedType() {
        return this.acceptedType;
    }

    public boolean requiredForFlight() {
        return this.requiredForFlight;
    }

    /**
     * This is true for PAYLOAD_1 to PAYLOAD_4 only, since the rack accepts its own PAYLOAD_RACK
     * type.
     */
    public boolean isPayload() {
        return this.acceptedType == BabaYagaComponentType.PAYLOAD;
    }

    /**
     * The index is the inverse of payloadSlot, and every non-payload slot, including the rack,
     * gives -1.
     */
    public int payloadIndex() {
        return switch (this) {
            case PAYLOAD_1 -> 0;
            case PAYLOAD_2 -> 1;
            case PAYLOAD_3 -> 2;
            case PAYLOAD_4 -> 3;
            default -> -1;
        };
    }

    /**
     * Indexes outside 0 to 3 throw instead of returning null, so -1 from payloadIndex must be
     * filtered out before the call.
     */
    public static BabaYagaComponentSlot payloadSlot(int index) {
        return switch (index) {
            case 0 -> PAYLOAD_1;
            case 1 -> PAYLOAD_2;
            case 2 -> PAYLOAD_3;
            case 3 -> PAYLOAD_4;
            default -> throw new IllegalArgumentException("Payload index must be 0..3: " + index);
        };
    }
}
