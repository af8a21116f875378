/*
 * Names the seventeen drone components whose condition the V2 damage system tracks, each paired
 * with a lowercase key for storing and reading that condition.
 */
package net.vallavia.mhwarfare.modules.drones.damage.v2;

/**
 * key() is the tag name inside the Conditions compound, so changing a key leaves any condition
 * saved under the old name unread.
 */
public enum DroneComponentV2 { STRUCTURE("structure"), LEFT_LIFT_SURFACE("left_lift_surface"), RIGHT_LIFT_SURFACE("right_lift_surface"), TAIL("tail"), PROPULSION_LEFT("propulsion_left"), PROPULSION_RIGHT("propulsion_right"), PROPULSION_AUX("propulsion_aux"), BATTERY("battery"), POWER_BUS("power_bus"), FLIGHT_CONTROLLER("flight_controller"), CONTROL_LINK("control_link"), ANTENNA("antenna"), CAMERA("camera"), GIMBAL("gimbal"), PAYLOAD_MOUNT("payload_mount"), WARHEAD("warhead"), LANDING_SYSTEM("landing_system"); private final String key; DroneComponentV2(String key){this.key=key;} public String key(){return key;} }
