/*
 * Derives flight figures for a frame stack from the parts that BabaYagaData reports as installed:
 * total and payload mass, summed motor thrust, battery capacity, signal range, camera modes and
 * thrust-to-weight ratio. Per-part figures come from each BabaYagaComponentItem's specification,
 * except for TM-62B stacks, whose mass comes from the ordnance definition. canHover combines these
 * into the deployment check. It requires flight readiness, thrust of at least 1.28 times weight,
 * some battery capacity and some signal range.
 */
package net.vallavia.mhwarfare.modules.drones.babayaga;

import net.vallavia.mhwarfare.modules.ordnance.reload.OrdnanceDefinitionManager;
import net.minecraft.world.item.ItemStack;

public final class BabaYagaLoadout {
    public static final double BASE_AIRFRAME_MASS_KG = 35.0D;

    /**
     * Standard gravity in m/s², used to turn kilograms into newtons of weight.
     */
    private static final double GRAVITY = 9.80665D;
    private static final double MINIMUM_THRUST_TO_WEIGHT = 1.28D;

    private BabaYagaLoadout() {
    }

    public static double totalMassKilograms(
            ItemStack frame
    ) {
        // Starts from the 35 kg airframe and adds every slot; empty slots and slots with invalid
        // entries add 0.
        double mass = BASE_AIRFRAME_MASS_KG;

        for (BabaYagaComponentSlot slot
                : BabaYagaComponentSlot.values()
        ) {
            mass += componentMassKilograms(frame, slot);
        }

        return mass;
    }

    public static double payloadMassKilograms(
            ItemStack frame
    ) {
        double mass = 0.0;

        // Sums the four payload slots returned by payloadSlot for indices 0 to 3.
        for (int index = 0; index < 4; index++) {
            mass += componentMassKilograms(
                    frame,
                    BabaYagaComponentSlot.payloadSlot(index)
            );
        }

        return mass;
    }

    public static double totalStaticThrustNewtons(
            ItemStack frame
    ) {
        double thrust = 0.0;

        for (BabaYagaComponentSlot slot
                : BabaYagaComponentSlot.values()
        ) {
            // Only slots that accept motors contribute, and only when they hold a part with a
            // specification.
            if (slot.acceptedType()
                    != BabaYagaComponentType.MOTOR) {
                continue;
            }

            BabaYagaComponentSpecification spec =
                    specification(frame, slot);

            if (spec != null) {
                thrust += spec.maximumThrustNewtons();
            }
        }

        return thrust;
    }

    public static double batteryCapacityWh(
            ItemStack frame
    ) {
        return capacity(
                frame,
                BabaYagaComponentSlot.BATTERY_LEFT
        ) + capacity(
                frame,
                BabaYagaComponentSlot.BATTERY_RIGHT
        );
    }

    public static double signalRangeBlocks(
            ItemStack frame
    ) {
        double range = 0.0;

        // The range is the larger of the two values, not their sum: a control link of 200 and an
        // antenna of 350 give 350.
        for (BabaYagaComponentSlot slot : new BabaYagaComponentSlot[]{
                BabaYagaComponentSlot.CONTROL_LINK,
                BabaYagaComponentSlot.ANTENNA
        }) {
            BabaYagaComponentSpecification spec =
                    specification(frame, slot);

            if (spec != null) {
                range = Math.max(
                        range,
                        spec.signalRangeBlocks()
                );
            }
        }

        return range;
    }

    public static boolean supportsSensorMode(
            ItemStack frame,
            BabaYagaSensorMode mode
    ) {
        BabaYagaComponentSpecification camera =
                specification(
                        frame,
                        BabaYagaComponentSlot.CAMERA
                );

        // An empty camera slot or a null mode supports nothing. Otherwise the switch maps each of
        // the three modes to the matching camera flag.
        if (camera == null || mode == null) {
            return false;
        }

        return switch (mode) {
            case DAY -> camera.dayCamera();
            case NIGHT_VISION -> camera.nightCamera();
            case THERMAL -> camera.thermalCamera();
        };
    }

    public static boolean canHover(
            ItemStack frame
    ) {
        if (!BabaYagaData.isFlightReady(frame)) {
            return false;
        }

        // Example: a 60 kg drone weighs 60 × 9.80665 = 588.4 N, so it needs at least 588.4 × 1.28
        // ≈ 753.2 N of total motor thrust to hover.
        double required =
                totalMassKilograms(frame)
                        * GRAVITY
                        * MINIMUM_THRUST_TO_WEIGHT;

        return totalStaticThrustNewtons(frame) >=
                required &&
                batteryCapacityWh(frame) > 0.0 &&
                signalRangeBlocks(frame) > 0.0;
    }

    public static double thrustToWeightRatio(
            ItemStack frame
    ) {
        double weight =
                totalMassKilograms(frame) * GRAVITY;

        // The guard returns 0 instead of dividing by a non-positive weight. Example: 800 N of
        // thrust over a 588.4 N weight gives about 1.36.
        return weight <= 0.0
                ? 0.0
                : totalStaticThrustNewtons(frame) / weight;
    }

    private static double capacity(
            ItemStack frame,
            BabaYagaComponentSlot slot
    ) {
        BabaYagaComponentSpecification spec =
                specification(frame, slot);

        return spec == null
                ? 0.0
                : spec.batteryCapacityWattHours();
    }

    /**
     * Returns null for an empty slot, an entry that fails validation, or any part that is not a
     * BabaYagaComponentItem.
     */
    private static BabaYagaComponentSpecification specification(
            ItemStack frame,
            BabaYagaComponentSlot slot
    ) {
        ItemStack component =
                BabaYagaData.getComponent(frame, slot);

        return component.m_41720_()
                instanceof BabaYagaComponentItem item
                ? item.specification()
                : null;
    }

    private static double componentMassKilograms(
            ItemStack frame,
            BabaYagaComponentSlot slot
    ) {
        ItemStack component =
                BabaYagaData.getComponent(frame, slot);

        // The TM-62B check comes first, so that mass always comes from the mhwarfare:tm_62b
        // ordnance definition, even if the stack is also a BabaYagaComponentItem.
        if (BabaYagaPayloadRules.isTm62b(component)) {
            return OrdnanceDefinitionManager
                    .getOrBuiltIn("mhwarfare:tm_62b")
                    .massKilograms();
        }

        return component.m_41720_()
                instanceof BabaYagaComponentItem item
                ? item.specification().massKilograms()
                : 0.0;
    }
}
