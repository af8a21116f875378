/*
 * Holds the fixed stats of one component: tier, mass, thrust, battery capacity, continuous power,
 * signal range and camera capabilities. The compact constructor floors the values so no stat drops
 * below its minimum. The factory methods give tier-1 stats for each component kind. Parts that
 * have only mass, power and range go through utility, which zeroes thrust and capacity and turns
 * off every camera flag.
 */
package net.vallavia.mhwarfare.modules.drones.babayaga;

public record BabaYagaComponentSpecification(
        int tier,
        double massKilograms,
        double maximumThrustNewtons,
        double batteryCapacityWattHours,
        double continuousPowerWatts,
        double signalRangeBlocks,
        boolean dayCamera,
        boolean nightCamera,
        boolean thermalCamera
) {
    public BabaYagaComponentSpecification {
        // The tier floor is 1 and the numeric floors are 0.0, so tier -2 becomes 1 and a mass of
        // -3 becomes 0. Camera flags are stored as given.
        tier = Math.max(1, tier);
        massKilograms = Math.max(0.0, massKilograms);
        maximumThrustNewtons = Math.max(0.0, maximumThrustNewtons);
        batteryCapacityWattHours = Math.max(0.0, batteryCapacityWattHours);
        continuousPowerWatts = Math.max(0.0, continuousPowerWatts);
        signalRangeBlocks = Math.max(0.0, signalRangeBlocks);
    }

    /**
     * Among these factories, the motor is the only one with thrust above zero, so it alone gets
     * the thrust tooltip line.
     */
    public static BabaYagaComponentSpecification motor() {
        return new BabaYagaComponentSpecification(
                1,
                1.45,
                225.0,
                0.0,
                4600.0,
                0.0,
                false,
                false,
                false
        );
    }

    public static BabaYagaComponentSpecification propeller() {
        return new BabaYagaComponentSpecification(
                1,
                0.42,
                0.0,
                0.0,
                0.0,
                0.0,
                false,
                false,
                false
        );
    }

    /**
     * The battery is the only factory with capacity above zero. It pairs 2500 watt-hours with
     * 12000 watts of continuous power.
     */
    public static BabaYagaComponentSpecification battery() {
        return new BabaYagaComponentSpecification(
                1,
                8.2,
                0.0,
                2500.0,
                12000.0,
                0.0,
                false,
                false,
                false
        );
    }

    /**
     * All three camera flags are set here; every other factory leaves them false.
     */
    public static BabaYagaComponentSpecification multisensorCamera() {
        return new BabaYagaComponentSpecification(
                1,
                2.8,
                0.0,
                0.0,
                420.0,
                0.0,
                true,
                true,
                true
        );
    }

    public static BabaYagaComponentSpecification flightController() {
        return utility(1.1, 180.0, 0.0);
    }

    /**
     * The control link and the antenna share a 12000-block range. The control link also draws 320
     * watts, while the antenna draws none.
     */
    public static BabaYagaComponentSpecification controlLink() {
        return utility(1.4, 320.0, 12000.0);
    }

    public static BabaYagaComponentSpecification antenna() {
        return utility(0.7, 0.0, 12000.0);
    }

    public static BabaYagaComponentSpecification landingGear() {
        return utility(5.4, 0.0, 0.0);
    }

    public static BabaYagaComponentSpecification payloadRack() {
        return utility(4.6, 120.0, 0.0);
    }

    public static BabaYagaComponentSpecification payload() {
        return utility(4.0, 0.0, 0.0);
    }

    /**
     * Tier is 1 and thrust and capacity are 0 here, so these parts add only mass, power and range.
     */
    private static BabaYagaComponentSpecification utility(
            double massKilograms,
            double powerWatts,
            double rangeBlocks
    ) {
        return new BabaYagaComponentSpecification(
                1,
                massKilograms,
                0.0,
                0.0,
                powerWatts,
                rangeBlocks,
                false,
                false,
                false
        );
    }
}
