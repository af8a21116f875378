/*
 * Lists the seven drone component kinds, each carrying a key string and a flag read through
 * isRequiredForSychFlight.
 */
package net.vallavia.mhwarfare.modules.drones.item;

public enum DroneComponentType {
    BATTERY("battery", true),
    CAMERA("camera", true),
    MOTOR("motor", true),
    PROPELLER("propeller", true),
    ANTENNA("antenna", true),
    FLIGHT_CONTROLLER("flight_controller", true),
    /**
     * The only constant whose flag is false.
     */
    RELAY_MODULE("relay_module", false);

    private final String nbtKey;
    private final boolean requiredForSychFlight;

    DroneComponentType(String nbtKey, boolean requiredForSychFlight) {
        this.nbtKey = nbtKey;
        this.requiredForSychFlight = requiredForSychFlight;
    }

    public String getNbtKey() { return this.nbtKey; }
    public boolean isRequiredForSychFlight() { return this.requiredForSychFlight; }
}
