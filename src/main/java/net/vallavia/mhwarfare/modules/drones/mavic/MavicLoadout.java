/*
 * Derives flight figures for a frame from the parts MavicData stores. Each slot's specification is
 * looked up, with empty or invalid slots reading as the empty specification, and the values are
 * then summed, averaged or read from a single slot. canLift needs the flight-ready check and a
 * thrust-to-weight ratio of at least 1.08; the other getters expose battery, signal, latency,
 * sensor and camera figures.
 */
package net.vallavia.mhwarfare.modules.drones.mavic;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class MavicLoadout {
    public static final double MINIMUM_THRUST_TO_WEIGHT = 1.08D;
    private static final double FRAME_MASS_GRAMS = 382.0D;
    private static final MavicComponentSlot[] MOTOR_SLOTS = {
            MavicComponentSlot.MOTOR_FRONT_LEFT,
            MavicComponentSlot.MOTOR_FRONT_RIGHT,
            MavicComponentSlot.MOTOR_REAR_LEFT,
            MavicComponentSlot.MOTOR_REAR_RIGHT
    };
    private static final MavicComponentSlot[] PROPELLER_SLOTS = {
            MavicComponentSlot.PROPELLER_FRONT_LEFT,
            MavicComponentSlot.PROPELLER_FRONT_RIGHT,
            MavicComponentSlot.PROPELLER_REAR_LEFT,
            MavicComponentSlot.PROPELLER_REAR_RIGHT
    };

    private MavicLoadout() {
    }

    public static MavicComponentSpecification specification(ItemStack frame, MavicComponentSlot slot) {
        ItemStack stack = MavicData.getComponent(frame, slot);
        return stack.m_41720_() instanceof MavicComponentItem item
                ? item.getSpecification()
                : MavicComponentSpecification.empty();
    }

    /**
     * Adds the bare frame's 382 g to the mass of every slot, with empty slots counting as 0.
     */
    public static double totalMassGrams(ItemStack frame) {
        double mass = FRAME_MASS_GRAMS;
        for (MavicComponentSlot slot : MavicComponentSlot.values()) {
            mass += specification(frame, slot).massGrams();
        }
        return Math.max(1.0D, mass);
    }

    /**
     * Four tier-3 motors give 4 × 570 = 2280 g, and four tier-3 propellers average 0.90, for 2052
     * g in total. The propeller factor is held between 0.5 and 1.05, so with no propellers the
     * average of 0 still leaves half the motor thrust.
     */
    public static double totalThrustGrams(ItemStack frame) {
        double motorThrust = 0.0D;
        for (MavicComponentSlot slot : MOTOR_SLOTS) {
            motorThrust += specification(frame, slot).totalThrustGrams();
        }
        double propellerEfficiency = averageResponse(frame, PROPELLER_SLOTS);
        return motorThrust * Mth.m_14008_(propellerEfficiency, 0.5D, 1.05D);
    }

    public static double thrustToWeight(ItemStack frame) {
        return totalThrustGrams(frame) / totalMassGrams(frame);
    }

    /**
     * With 2052 g of thrust, the whole drone may weigh at most 2052 / 1.08 = 1900 g.
     */
    public static boolean canLift(ItemStack frame) {
        return MavicData.isFlightReady(frame) && thrustToWeight(frame) >= MINIMUM_THRUST_TO_WEIGHT;
    }

    /**
     * Weights the motor average, the propeller average and the controller factor equally and holds
     * the result to 0.55..1.10. Tier-3 parts give (0.88 + 0.90 + 0.92) / 3 = 0.90, while a missing
     * controller counts as 0.
     */
    public static double flightResponse(ItemStack frame) {
        double motors = averageResponse(frame, MOTOR_SLOTS);
        double props = averageResponse(frame, PROPELLER_SLOTS);
        double controller = specification(frame, MavicComponentSlot.FLIGHT_CONTROLLER).responseFactor();
        return Mth.m_14008_((motors + props + controller) / 3.0D, 0.55D, 1.10D);
    }

    public static double batteryCapacityWh(ItemStack frame) {
        return specification(frame, MavicComponentSlot.BATTERY).batteryCapacityWattHours();
    }

    public static double nominalVoltage(ItemStack frame) {
        return specification(frame, MavicComponentSlot.BATTERY).nominalVoltage();
    }

    public static double signalRangeBlocks(ItemStack frame) {
        return specification(frame, MavicComponentSlot.CONTROL_MODULE).signalRangeBlocks();
    }

    /**
     * Camera and control module delays add up; tier 3 of each gives 27 + 20 = 47 ms.
     */
    public static double videoLatencyMs(ItemStack frame) {
        return specification(frame, MavicComponentSlot.CAMERA).videoLatencyMilliseconds()
                + specification(frame, MavicComponentSlot.CONTROL_MODULE).videoLatencyMilliseconds();
    }

    public static double obstacleRangeBlocks(ItemStack frame) {
        return specification(frame, MavicComponentSlot.OBSTACLE_SENSOR).obstacleRangeBlocks();
    }

    public static double maximumZoom(ItemStack frame) {
        return specification(frame, MavicComponentSlot.CAMERA).maximumZoom();
    }

    public static MavicCameraModule cameraModule(ItemStack frame) {
        return specification(frame, MavicComponentSlot.CAMERA).cameraModule();
    }

    public static boolean hasDoubleRelease(ItemStack frame) {
        return MavicData.hasDoubleRelease(frame);
    }

    /**
     * Only slots whose specification has mass or thrust are counted, so empty slots do not pull
     * the average down; with none filled the result is 0.
     */
    private static double averageResponse(ItemStack frame, MavicComponentSlot[] slots) {
        double total = 0.0D;
        int count = 0;
        for (MavicComponentSlot slot : slots) {
            MavicComponentSpecification spec = specification(frame, slot);
            if (spec.massGrams() > 0.0D || spec.totalThrustGrams() > 0.0D) {
                total += spec.responseFactor();
                count++;
            }
        }
        return count == 0 ? 0.0D : total / count;
    }
}
