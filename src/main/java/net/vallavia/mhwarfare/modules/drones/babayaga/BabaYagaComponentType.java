/*
 * Kinds of component that slots accept and items carry; propellers are split by spin direction so
 * that each slot demands one rotation.
 */
package net.vallavia.mhwarfare.modules.drones.babayaga;

public enum BabaYagaComponentType {
    MOTOR,
    PROPELLER_CW,
    PROPELLER_CCW,
    BATTERY,
    MULTISENSOR_CAMERA,
    FLIGHT_CONTROLLER,
    CONTROL_LINK,
    ANTENNA,
    LANDING_GEAR,
    PAYLOAD_RACK,
    PAYLOAD
}
