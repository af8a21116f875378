/*
 * Derives flight statistics for a frame ItemStack from the parts stored in its slots by
 * WildHornetsData: mass, thrust, electrical power, control and video range, camera, latency, top
 * speed and control response. Every per-slot read goes through specification(), which falls back
 * to WildHornetsComponentSpecification.empty() for any slot whose item is not a
 * WildHornetsComponentItem. Fiber frames, detected by FiberSpoolData.isFiberFrame, multiply thrust
 * and power by 1.8, take both ranges from the spool length and use a fixed top speed. All methods
 * are static reads of the stack and can be called in any order.
 */
package net.vallavia.mhwarfare.modules.drones.wildhornets;

import net.vallavia.mhwarfare.modules.drones.camera.FpvCameraUpgradeModule;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberSpoolData;
import net.minecraft.world.item.ItemStack;

public final class WildHornetsLoadout {
    private WildHornetsLoadout() {
    }

    public static WildHornetsComponentSpecification specification(ItemStack frame, WildHornetsComponentSlot slot) {
        ItemStack stack = WildHornetsData.getComponent(frame, slot);
        return stack.m_41720_() instanceof WildHornetsComponentItem item
                ? item.getSpecification()
                : WildHornetsComponentSpecification.empty();
    }

    public static WildHornetsFrameMaterial frameMaterial(ItemStack frame) {
        // A stack whose item is not a WildHornetsFrameItem is treated as aluminium.
        return frame.m_41720_() instanceof WildHornetsFrameItem item
                ? item.getMaterial()
                : WildHornetsFrameMaterial.ALUMINUM;
    }

    /**
     * Adds the frame, every slot (the warhead through WildHornetsPayloads, so payload items carry
     * their own mass), the camera upgrade and the fiber spool. The 1-gram floor keeps
     * thrustToWeight from dividing by zero or a negative total.
     */
    public static double totalMassGrams(ItemStack frame) {
        double result = frameMaterial(frame).massGrams();
        for (WildHornetsComponentSlot slot : WildHornetsComponentSlot.values()) {
            if (slot == WildHornetsComponentSlot.WARHEAD) {
                result += WildHornetsPayloads.massGrams(WildHornetsData.getComponent(frame, slot));
            } else {
                result += specification(frame, slot).massGrams();
            }
        }
        result += FpvCameraUpgradeModule.massGrams(WildHornetsData.getCameraUpgrade(frame));
        return Math.max(1.0, result + FiberSpoolData.massGrams(frame));
    }

    public static double motorMaximumThrustGrams(
            ItemStack frame,
            WildHornetsComponentSlot motorSlot,
            WildHornetsComponentSlot propellerSlot
    ) {
        WildHornetsComponentSpecification motor = specification(frame, motorSlot);
        WildHornetsComponentSpecification propeller = specification(frame, propellerSlot);
        WildHornetsComponentSpecification esc = specification(frame, WildHornetsComponentSlot.ESC);
        // ESC efficiency is clamped to 0.55–1.05 and propeller efficiency to 0.45–1.05. For
        // example, a 1000 g motor with a 0.9 propeller and a 1.0 ESC gives 900 g, or 1620 g on a
        // fiber frame.
        double escFactor = clamp(esc.efficiency(), 0.55, 1.05);
        return motor.maximumThrustGrams() * clamp(propeller.efficiency(), 0.45, 1.05) * escFactor
                * (FiberSpoolData.isFiberFrame(frame) ? 1.8 : 1.0);
    }

    public static double totalMaximumThrustGrams(ItemStack frame) {
        // The four motor/propeller pairs are summed, and all four share the single ESC slot's
        // efficiency.
        return motorMaximumThrustGrams(frame, WildHornetsComponentSlot.MOTOR_FRONT_LEFT, WildHornetsComponentSlot.PROPELLER_FRONT_LEFT)
                + motorMaximumThrustGrams(frame, WildHornetsComponentSlot.MOTOR_FRONT_RIGHT, WildHornetsComponentSlot.PROPELLER_FRONT_RIGHT)
                + motorMaximumThrustGrams(frame, WildHornetsComponentSlot.MOTOR_REAR_LEFT, WildHornetsComponentSlot.PROPELLER_REAR_LEFT)
                + motorMaximumThrustGrams(frame, WildHornetsComponentSlot.MOTOR_REAR_RIGHT, WildHornetsComponentSlot.PROPELLER_REAR_RIGHT);
    }

    public static double thrustToWeight(ItemStack frame) {
        return totalMaximumThrustGrams(frame) / totalMassGrams(frame);
    }

    public static double batteryCapacityWh(ItemStack frame) {
        return specification(frame, WildHornetsComponentSlot.BATTERY).batteryCapacityWattHours();
    }

    public static double nominalVoltage(ItemStack frame) {
        return specification(frame, WildHornetsComponentSlot.BATTERY).nominalVoltage();
    }

    public static double maximumElectricalPowerWatts(ItemStack frame) {
        double motorPower = 0.0;
        motorPower += specification(frame, WildHornetsComponentSlot.MOTOR_FRONT_LEFT).maximumPowerWatts();
        motorPower += specification(frame, WildHornetsComponentSlot.MOTOR_FRONT_RIGHT).maximumPowerWatts();
        motorPower += specification(frame, WildHornetsComponentSlot.MOTOR_REAR_LEFT).maximumPowerWatts();
        motorPower += specification(frame, WildHornetsComponentSlot.MOTOR_REAR_RIGHT).maximumPowerWatts();
        double escLimit = specification(frame, WildHornetsComponentSlot.ESC).maximumPowerWatts();
        // An ESC limit of zero or less means no cap. For example, four 600 W motors (2400 W) under
        // a 2000 W ESC give 2000 W, or 3600 W on a fiber frame.
        return (escLimit > 0.0 ? Math.min(motorPower, escLimit) : motorPower) * (FiberSpoolData.isFiberFrame(frame) ? 1.8 : 1.0);
    }

    public static double controlRangeBlocks(ItemStack frame) {
        // A fiber frame's range is spool kilometres times 1000, so 10 km gives 10000 blocks.
        // Otherwise the weaker of receiver and antenna sets the range, and either one missing or
        // at 0 makes it 0.
        if (FiberSpoolData.isFiberFrame(frame)) {
            return FiberSpoolData.kilometers(frame) * 1000.0;
        }
        double receiver = specification(frame, WildHornetsComponentSlot.CONTROL_RECEIVER).signalRangeBlocks();
        double antenna = specification(frame, WildHornetsComponentSlot.ANTENNA).signalRangeBlocks();
        return receiver <= 0.0 || antenna <= 0.0 ? 0.0 : Math.min(receiver, antenna);
    }

    public static double videoRangeBlocks(ItemStack frame) {
        // Same rule as controlRangeBlocks, with the video transmitter in place of the receiver.
        if (FiberSpoolData.isFiberFrame(frame)) {
            return FiberSpoolData.kilometers(frame) * 1000.0;
        }
        double transmitter = specification(frame, WildHornetsComponentSlot.VIDEO_TRANSMITTER).signalRangeBlocks();
        double antenna = specification(frame, WildHornetsComponentSlot.ANTENNA).signalRangeBlocks();
        return transmitter <= 0.0 || antenna <= 0.0 ? 0.0 : Math.min(transmitter, antenna);
    }

    public static boolean hasNightVisionUpgrade(ItemStack frame) {
        return WildHornetsData.hasNightVisionUpgrade(frame);
    }

    public static WildHornetsCameraModule visualCameraModule(ItemStack frame) {
        WildHornetsCameraModule base = specification(frame, WildHornetsComponentSlot.CAMERA).cameraModule();
        // The night-vision upgrade changes only a DAY camera. Any other module is returned
        // unchanged.
        if (base == WildHornetsCameraModule.DAY && hasNightVisionUpgrade(frame)) {
            return WildHornetsCameraModule.NIGHT_VISION;
        }
        return base;
    }

    /**
     * Camera and transmitter delays add, so both slots contribute to total latency.
     */
    public static double videoLatencyMilliseconds(ItemStack frame) {
        return specification(frame, WildHornetsComponentSlot.CAMERA).videoLatencyMilliseconds()
                + specification(frame, WildHornetsComponentSlot.VIDEO_TRANSMITTER).videoLatencyMilliseconds();
    }

    public static double maximumHorizontalSpeedMetersPerSecond(ItemStack frame) {
        if (FiberSpoolData.isFiberFrame(frame)) {
            // Fiber frames ignore every component here and return a fixed 85 km/h, about 23.6 m/s.
            return 85.0 / 3.6;
        }
        double propulsionTier = averagePropulsionTier(frame);
        double[] designKilometersPerHour = frameMaterial(frame) == WildHornetsFrameMaterial.CARBON
                ? new double[] {104.0, 116.0, 127.0, 138.0, 145.0}
                : new double[] {90.0, 100.0, 110.0, 120.0, 128.0};
        double designSpeed = interpolateTier(propulsionTier, designKilometersPerHour);
        double referencePower = interpolateTier(propulsionTier, new double[] {1850.0, 2187.5, 2525.0, 2862.5, 3040.0});
        // The power ratio is clamped to 0.55–1.08 before the cube root, so powerFactor stays
        // between about 0.82 and 1.03.
        double powerRatio = referencePower <= 0.0 ? 0.0 : clamp(maximumElectricalPowerWatts(frame) / referencePower, 0.55, 1.08);
        double powerFactor = Math.cbrt(powerRatio);
        double thrustToWeight = thrustToWeight(frame);
        // sqrt(1−1/T²) is the sine of the steepest tilt at which vertical thrust still equals
        // weight. T=2 gives 0.866, and dividing by 0.90 gives 0.962. T≤1 gives 0, which the clamp
        // lifts to 0.72.
        double horizontalReserve = thrustToWeight <= 1.0
                ? 0.0
                : Math.sqrt(Math.max(0.0, 1.0 - 1.0 / (thrustToWeight * thrustToWeight)));
        double reserveFactor = clamp(horizontalReserve / 0.90, 0.72, 1.04);
        double resultKilometersPerHour = designSpeed * powerFactor * reserveFactor;
        // The result is capped at the design speed and floored at 72% of it. Example: tier 3
        // aluminium has design 110 km/h and reference 2525 W; 2525 W and T=2 give
        // 110·1·0.962≈105.8 km/h, about 29.4 m/s.
        resultKilometersPerHour = clamp(resultKilometersPerHour, designSpeed * 0.72, designSpeed);
        return resultKilometersPerHour / 3.6;
    }

    /**
     * Motors are averaged and weighted 0.72, propellers averaged and weighted 0.28, and the blend
     * is clamped to 1–5 to match the five-entry tables.
     */
    public static double averagePropulsionTier(ItemStack frame) {
        double motorTier = 0.0;
        motorTier += specification(frame, WildHornetsComponentSlot.MOTOR_FRONT_LEFT).tier();
        motorTier += specification(frame, WildHornetsComponentSlot.MOTOR_FRONT_RIGHT).tier();
        motorTier += specification(frame, WildHornetsComponentSlot.MOTOR_REAR_LEFT).tier();
        motorTier += specification(frame, WildHornetsComponentSlot.MOTOR_REAR_RIGHT).tier();
        motorTier *= 0.25;
        double propellerTier = 0.0;
        propellerTier += specification(frame, WildHornetsComponentSlot.PROPELLER_FRONT_LEFT).tier();
        propellerTier += specification(frame, WildHornetsComponentSlot.PROPELLER_FRONT_RIGHT).tier();
        propellerTier += specification(frame, WildHornetsComponentSlot.PROPELLER_REAR_LEFT).tier();
        propellerTier += specification(frame, WildHornetsComponentSlot.PROPELLER_REAR_RIGHT).tier();
        propellerTier *= 0.25;
        return clamp(motorTier * 0.72 + propellerTier * 0.28, 1.0, 5.0);
    }

    /**
     * Tier t maps to array index t−1 with linear blending between entries. Tier 2.5 gives the
     * midpoint of values[1] and values[2]. Tier 5 clamps upper to the last index, so amount 0
     * returns values[4].
     */
    private static double interpolateTier(double tier, double[] values) {
        double clampedTier = clamp(tier, 1.0, values.length);
        int lower = (int) Math.floor(clampedTier) - 1;
        int upper = Math.min(values.length - 1, lower + 1);
        double amount = clampedTier - Math.floor(clampedTier);
        return values[lower] + (values[upper] - values[lower]) * amount;
    }

    public static double motorResponsePerTick(ItemStack frame) {
        int controllerTier = specification(frame, WildHornetsComponentSlot.FLIGHT_CONTROLLER).tier();
        int escTier = specification(frame, WildHornetsComponentSlot.ESC).tier();
        // For example, controller tier 3 and ESC tier 2 give 0.055+5·0.008=0.095.
        return 0.055 + (controllerTier + escTier) * 0.008;
    }

    public static double angularRateLimitDegreesPerTick(ItemStack frame) {
        int tier = specification(frame, WildHornetsComponentSlot.FLIGHT_CONTROLLER).tier();
        // For example, flight-controller tier 5 gives 4.0+4.0=8.0 degrees per tick.
        return 4.0 + tier * 0.8;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
