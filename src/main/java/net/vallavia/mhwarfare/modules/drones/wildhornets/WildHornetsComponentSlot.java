/*
 * Fixed table of assembly slots on the drone. Each slot gives its storage key, the component type
 * it accepts, a required spin direction for propeller slots, whether flight needs it, and the
 * model bone it maps to. Component items read acceptedType and requiredDirection when checking a
 * fit.
 */
package net.vallavia.mhwarfare.modules.drones.wildhornets;

import org.jetbrains.annotations.Nullable;

public enum WildHornetsComponentSlot {
    MOTOR_FRONT_LEFT("motor_front_left", WildHornetsComponentType.MOTOR, null, true,
            "motor_front_left"),
    MOTOR_FRONT_RIGHT("motor_front_right", WildHornetsComponentType.MOTOR, null, true,
            "motor_front_right"),
    MOTOR_REAR_LEFT("motor_rear_left", WildHornetsComponentType.MOTOR, null, true,
            "motor_rear_left"),
    MOTOR_REAR_RIGHT("motor_rear_right", WildHornetsComponentType.MOTOR, null, true,
            "motor_rear_right"),
    /**
     * Diagonal propeller pairs share a spin: front-left and rear-right are CCW, and front-right
     * and rear-left are CW.
     */
    PROPELLER_FRONT_LEFT("propeller_front_left", WildHornetsComponentType.PROPELLER,
            WildHornetsPropellerDirection.CCW, true, "propeller_front_left"),
    PROPELLER_FRONT_RIGHT("propeller_front_right", WildHornetsComponentType.PROPELLER,
            WildHornetsPropellerDirection.CW, true, "propeller_front_right"),
    PROPELLER_REAR_LEFT("propeller_rear_left", WildHornetsComponentType.PROPELLER,
            WildHornetsPropellerDirection.CW, true, "propeller_rear_left"),
    PROPELLER_REAR_RIGHT("propeller_rear_right", WildHornetsComponentType.PROPELLER,
            WildHornetsPropellerDirection.CCW, true, "propeller_rear_right"),
    BATTERY("battery", WildHornetsComponentType.BATTERY, null, true, "battery"),
    CAMERA("camera", WildHornetsComponentType.CAMERA, null, true, "camera"),
    FLIGHT_CONTROLLER("flight_controller", WildHornetsComponentType.FLIGHT_CONTROLLER,
            null, true, "flight_controller"),
    ESC("esc", WildHornetsComponentType.ESC, null, true, "esc"),
    VIDEO_TRANSMITTER("video_transmitter", WildHornetsComponentType.VIDEO_TRANSMITTER,
            null, true, "video_transmitter"),
    CONTROL_RECEIVER("control_receiver", WildHornetsComponentType.CONTROL_RECEIVER,
            null, true, "control_receiver"),
    ANTENNA("antenna", WildHornetsComponentType.ANTENNA, null, true, "antenna"),
    /**
     * The only slot not required for flight.
     */
    WARHEAD("warhead", WildHornetsComponentType.WARHEAD, null, false, "warhead");

    /**
     * In every constant the storage key and the bone name are the same string.
     */
    private final String nbtKey;
    private final WildHornetsComponentType acceptedType;
    /**
     * Null for every non-propeller slot; isValidForSlot reads it only for propeller items.
     */
    @Nullable
    private final WildHornetsPropellerDirection requiredDirection;
    private final boolean requiredForFlight;
    private final String boneName;

    WildHornetsComponentSlot(
            String nbtKey,
            WildHornetsComponentType acceptedType,
            @Nullable WildHornetsPropellerDirection requiredDirection,
            boolean requiredForFlight,
            String boneName
    ) {
        this.nbtKey = nbtKey;
        this.acceptedType = acceptedType;
        this.requiredDirection = requiredDirection;
        this.requiredForFlight = requiredForFlight;
        this.boneName = boneName;
    }

    public String nbtKey() {
        return nbtKey;
    }

    public WildHornetsComponentType acceptedType() {
        return acceptedType;
    }

    @Nullable
    public WildHornetsPropellerDirection requiredDirection() {
        return requiredDirection;
    }

    public boolean requiredForFlight() {
        return requiredForFlight;
    }

    public String boneName() {
        return boneName;
    }
}
