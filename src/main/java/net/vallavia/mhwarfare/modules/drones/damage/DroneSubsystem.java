/*
 * Lists the damageable parts of a drone. Each part carries a serialized name, an optional link to
 * an installable component type and a flag saying whether it is critical to flight. Structure,
 * both wings and landing gear have no component type, and camera, antenna and landing gear are the
 * only parts that are not flight-critical.
 */
package net.vallavia.mhwarfare.modules.drones.damage;

import net.vallavia.mhwarfare.modules.drones.item.DroneComponentType;

public enum DroneSubsystem {
    STRUCTURE("structure", null, true),
    LEFT_WING("left_wing", null, true),
    RIGHT_WING("right_wing", null, true),
    MOTOR("motor", DroneComponentType.MOTOR, true),
    PROPELLER("propeller", DroneComponentType.PROPELLER, true),
    BATTERY("battery", DroneComponentType.BATTERY, true),
    CAMERA("camera", DroneComponentType.CAMERA, false),
    ANTENNA("antenna", DroneComponentType.ANTENNA, false),
    FLIGHT_CONTROLLER("flight_controller", DroneComponentType.FLIGHT_CONTROLLER, true),
    LANDING_GEAR("landing_gear", null, false);

    private final String serializedName;
    /**
     * Null for parts that have no matching component item, so callers must handle null.
     */
    private final DroneComponentType componentType;
    private final boolean flightCritical;

    DroneSubsystem(String serializedName, DroneComponentType componentType, boolean flightCritical) {
        this.serializedName = serializedName;
        this.componentType = componentType;
        this.flightCritical = flightCritical;
    }

    public String serializedName() {
        return serializedName;
    }

    public DroneComponentType componentType() {
        return componentType;
    }

    public boolean isFlightCritical() {
        return flightCritical;
    }
}
