/*
 * Fills the empty component slots of a drone frame ItemStack with stock parts, picking a fill
 * routine by which frame item class the result of m_41720_ belongs to. ensureForFrame is the entry
 * point; each ensure routine checks its own frame class again, then goes slot by slot and writes a
 * part only where that family's data helper reports none, so parts already installed are kept.
 * Most defaults are tier-3 items. Wild Hornets filling also moves a night-vision camera out of the
 * camera slot. wildDayCameraForTier and wildPropellerForTier map a tier, clamped to 1..5, to a day
 * camera or propeller.
 */
package net.vallavia.mhwarfare.modules.drones.assembly;

import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaComponentSlot;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaData;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaFrameItem;
import net.vallavia.mhwarfare.modules.drones.data.DroneData;
import net.vallavia.mhwarfare.modules.drones.item.DroneComponentType;
import net.vallavia.mhwarfare.modules.drones.item.DroneFrameItem;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicComponentSlot;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicData;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicFrameItem;
import net.vallavia.mhwarfare.modules.drones.registry.ModItems;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsCameraModule;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsComponentItem;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsComponentSlot;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsData;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsFrameItem;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsPropellerDirection;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only static methods and cannot be instantiated.
 */
public final class SimplifiedDroneAssemblyDefaults {

    private SimplifiedDroneAssemblyDefaults() {
    }

    /**
     * A null stack, or one for which m_41619_ is true, returns at once. A frame of any class not
     * listed here falls through every branch untouched.
     */
    public static void ensureForFrame(ItemStack frame) {
        if (frame == null || frame.m_41619_()) return;
        if (frame.m_41720_() instanceof DroneFrameItem) {
            ensureSych1(frame);
        } else if (frame.m_41720_() instanceof WildHornetsFrameItem) {
            ensureWildHornetsInternal(frame);
        } else if (frame.m_41720_() instanceof MavicFrameItem) {
            ensureMavicInternal(frame);
        } else if (frame.m_41720_() instanceof BabaYagaFrameItem) {
            ensureBabaYagaInternal(frame);
        }
    }

    /**
     * Public and guarded by its own class check, so it can be called directly with any stack;
     * unlike ensureForFrame it has no null check, so a null frame throws on the m_41720_ call.
     */
    public static void ensureSych1(ItemStack frame) {
        if (!(frame.m_41720_() instanceof DroneFrameItem)) return;
        installSychIfMissing(frame, DroneComponentType.BATTERY, ModItems.BATTERY_TIER_3.get().m_7968_());
        installSychIfMissing(frame, DroneComponentType.CAMERA, ModItems.CAMERA_TIER_3.get().m_7968_());
        installSychIfMissing(frame, DroneComponentType.MOTOR, ModItems.MOTOR_SET_TIER_3.get().m_7968_());
        installSychIfMissing(frame, DroneComponentType.PROPELLER, ModItems.PROPELLER_SET_TIER_3.get().m_7968_());
        installSychIfMissing(frame, DroneComponentType.ANTENNA, ModItems.ANTENNA_TIER_3.get().m_7968_());
        installSychIfMissing(frame, DroneComponentType.FLIGHT_CONTROLLER, ModItems.FLIGHT_CONTROLLER_TIER_3.get().m_7968_());
    }

    /**
     * The component stack is built by the caller even when the slot is filled and it goes unused.
     * An existing part of any tier stays in place.
     */
    private static void installSychIfMissing(ItemStack frame, DroneComponentType type, ItemStack component) {
        if (!DroneData.hasComponent(frame, type)) DroneData.setComponent(frame, type, component);
    }

    public static void ensureWildHornetsInternal(ItemStack frame) {
        if (!(frame.m_41720_() instanceof WildHornetsFrameItem)) return;

        // The camera default goes in before the migration step: an empty camera slot gets a tier-3
        // day camera, which the migration then leaves alone, while a slot holding a night camera
        // is skipped here and converted next.
        setWildIfMissing(frame, WildHornetsComponentSlot.BATTERY, ModItems.WILD_HORNETS_BATTERY_TIER_3.get().m_7968_());
        setWildIfMissing(frame, WildHornetsComponentSlot.CAMERA, ModItems.WILD_HORNETS_DAY_CAMERA_TIER_3.get().m_7968_());
        migrateLegacyWildNightCamera(frame);
        setWildIfMissing(frame, WildHornetsComponentSlot.FLIGHT_CONTROLLER, ModItems.WILD_HORNETS_FLIGHT_CONTROLLER_TIER_3.get().m_7968_());
        setWildIfMissing(frame, WildHornetsComponentSlot.ESC, ModItems.WILD_HORNETS_ESC_TIER_3.get().m_7968_());
        setWildIfMissing(frame, WildHornetsComponentSlot.VIDEO_TRANSMITTER, ModItems.WILD_HORNETS_VIDEO_TRANSMITTER_TIER_3.get().m_7968_());
        setWildIfMissing(frame, WildHornetsComponentSlot.CONTROL_RECEIVER, ModItems.WILD_HORNETS_CONTROL_RECEIVER_TIER_3.get().m_7968_());
        setWildIfMissing(frame, WildHornetsComponentSlot.ANTENNA, ModItems.WILD_HORNETS_ANTENNA_TIER_3.get().m_7968_());
    }

    /**
     * Writes only when hasComponent is false for this slot.
     */
    private static void setWildIfMissing(ItemStack frame, WildHornetsComponentSlot slot, ItemStack component) {
        if (!WildHornetsData.hasComponent(frame, slot)) WildHornetsData.setComponent(frame, slot, component);
    }

    /** Night-vision camera item in CAMERA → camera upgrade (if none yet) + day camera at same tier. */
    private static void migrateLegacyWildNightCamera(ItemStack frame) {
        // Reads whatever the camera slot holds; the pattern match below binds it as a component
        // item so its specification can be read, and stacks of any other item class are left
        // unchanged.
        ItemStack camera = WildHornetsData.getComponent(frame, WildHornetsComponentSlot.CAMERA);
        if (camera.m_41720_() instanceof WildHornetsComponentItem component
                && component.getSpecification().cameraModule() == WildHornetsCameraModule.NIGHT_VISION)
        {
            // The night camera stack becomes the camera upgrade only if the frame has no
            // night-vision upgrade yet; if one exists, the old upgrade is kept and the night
            // camera is simply overwritten by the next step.
            if (!WildHornetsData.hasNightVisionUpgrade(frame)) WildHornetsData.setCameraUpgrade(frame, camera);
            // The replacement keeps the night camera's tier, for example a tier-4 night camera
            // becomes a tier-4 day camera; out-of-range tiers are clamped by wildDayCameraForTier.
            WildHornetsData.setComponent(frame, WildHornetsComponentSlot.CAMERA,
                    wildDayCameraForTier(component.getSpecification().tier()));
        }
    }

    public static ItemStack wildDayCameraForTier(int tier) {
        // Clamps into 1..5: tier 9 gives min(5, 9) = 5 and then max(1, 5) = 5, while tier 0 or
        // below gives 1. After clamping, the default branch can only be reached by 5.
        int t = Math.max(1, Math.min(5, tier));
        return switch (t) {
            case 1 -> ModItems.WILD_HORNETS_DAY_CAMERA_TIER_1.get().m_7968_();
            case 2 -> ModItems.WILD_HORNETS_DAY_CAMERA_TIER_2.get().m_7968_();
            case 3 -> ModItems.WILD_HORNETS_DAY_CAMERA_TIER_3.get().m_7968_();
            case 4 -> ModItems.WILD_HORNETS_DAY_CAMERA_TIER_4.get().m_7968_();
            default -> ModItems.WILD_HORNETS_DAY_CAMERA_TIER_5.get().m_7968_();
        };
    }

    /**
     * Any direction that is not CW, including null, takes the CCW table. The tier is clamped the
     * same way as the day camera, so tier -2 with CW yields the CW tier-1 propeller.
     */
    public static ItemStack wildPropellerForTier(int tier, WildHornetsPropellerDirection direction) {
        int t = Math.max(1, Math.min(5, tier));
        if (direction == WildHornetsPropellerDirection.CW) {
            return switch (t) {
                case 1 -> ModItems.WILD_HORNETS_PROPELLER_CW_TIER_1.get().m_7968_();
                case 2 -> ModItems.WILD_HORNETS_PROPELLER_CW_TIER_2.get().m_7968_();
                case 3 -> ModItems.WILD_HORNETS_PROPELLER_CW_TIER_3.get().m_7968_();
                case 4 -> ModItems.WILD_HORNETS_PROPELLER_CW_TIER_4.get().m_7968_();
                default -> ModItems.WILD_HORNETS_PROPELLER_CW_TIER_5.get().m_7968_();
            };
        }
        return switch (t) {
            case 1 -> ModItems.WILD_HORNETS_PROPELLER_CCW_TIER_1.get().m_7968_();
            case 2 -> ModItems.WILD_HORNETS_PROPELLER_CCW_TIER_2.get().m_7968_();
            case 3 -> ModItems.WILD_HORNETS_PROPELLER_CCW_TIER_3.get().m_7968_();
            case 4 -> ModItems.WILD_HORNETS_PROPELLER_CCW_TIER_4.get().m_7968_();
            default -> ModItems.WILD_HORNETS_PROPELLER_CCW_TIER_5.get().m_7968_();
        };
    }

    public static void ensureMavicInternal(ItemStack frame) {
        if (!(frame.m_41720_() instanceof MavicFrameItem)) return;

        // The motor and propeller stacks are built once and passed to all four matching slots,
        // instead of building a new stack for each call as the other parts do.
        ItemStack motor = ModItems.MAVIC_MOTOR_TIER_3.get().m_7968_();
        ItemStack propeller = ModItems.MAVIC_PROPELLER_TIER_3.get().m_7968_();

        setMavicIfMissing(frame, MavicComponentSlot.MOTOR_FRONT_LEFT, motor);
        setMavicIfMissing(frame, MavicComponentSlot.MOTOR_FRONT_RIGHT, motor);
        setMavicIfMissing(frame, MavicComponentSlot.MOTOR_REAR_LEFT, motor);
        setMavicIfMissing(frame, MavicComponentSlot.MOTOR_REAR_RIGHT, motor);
        setMavicIfMissing(frame, MavicComponentSlot.PROPELLER_FRONT_LEFT, propeller);
        setMavicIfMissing(frame, MavicComponentSlot.PROPELLER_FRONT_RIGHT, propeller);
        setMavicIfMissing(frame, MavicComponentSlot.PROPELLER_REAR_LEFT, propeller);
        setMavicIfMissing(frame, MavicComponentSlot.PROPELLER_REAR_RIGHT, propeller);
        setMavicIfMissing(frame, MavicComponentSlot.BATTERY, ModItems.MAVIC_BATTERY_TIER_3.get().m_7968_());
        setMavicIfMissing(frame, MavicComponentSlot.CAMERA, ModItems.MAVIC_MULTISENSOR_CAMERA_TIER_3.get().m_7968_());
        setMavicIfMissing(frame, MavicComponentSlot.FLIGHT_CONTROLLER, ModItems.MAVIC_FLIGHT_CONTROLLER_TIER_3.get().m_7968_());
        setMavicIfMissing(frame, MavicComponentSlot.CONTROL_MODULE, ModItems.MAVIC_CONTROL_MODULE_TIER_3.get().m_7968_());
        setMavicIfMissing(frame, MavicComponentSlot.OBSTACLE_SENSOR, ModItems.MAVIC_OBSTACLE_SENSOR_TIER_3.get().m_7968_());
        // The payload release default is the only one here whose registry name carries no tier.
        setMavicIfMissing(frame, MavicComponentSlot.PAYLOAD_RELEASE, ModItems.MAVIC_DOUBLE_PAYLOAD_RELEASE.get().m_7968_());
    }

    /**
     * Writes only when hasComponent is false for this slot.
     */
    private static void setMavicIfMissing(ItemStack frame, MavicComponentSlot slot, ItemStack component) {
        if (!MavicData.hasComponent(frame, slot)) MavicData.setComponent(frame, slot, component);
    }

    public static void ensureBabaYagaInternal(ItemStack frame) {
        if (!(frame.m_41720_() instanceof BabaYagaFrameItem)) return;

        // All six motor slots reuse one motor stack, both battery slots reuse one battery stack,
        // and the two propeller stacks are shared by the three slots each they fill.
        ItemStack motor = ModItems.BABA_YAGA_HEAVY_MOTOR.get().m_7968_();
        ItemStack cw = ModItems.BABA_YAGA_PROPELLER_CW.get().m_7968_();
        ItemStack ccw = ModItems.BABA_YAGA_PROPELLER_CCW.get().m_7968_();
        ItemStack battery = ModItems.BABA_YAGA_BATTERY.get().m_7968_();

        setBabaIfMissing(frame, BabaYagaComponentSlot.MOTOR_FRONT_LEFT, motor);
        setBabaIfMissing(frame, BabaYagaComponentSlot.MOTOR_MIDDLE_LEFT, motor);
        setBabaIfMissing(frame, BabaYagaComponentSlot.MOTOR_REAR_LEFT, motor);
        setBabaIfMissing(frame, BabaYagaComponentSlot.MOTOR_FRONT_RIGHT, motor);
        setBabaIfMissing(frame, BabaYagaComponentSlot.MOTOR_MIDDLE_RIGHT, motor);
        setBabaIfMissing(frame, BabaYagaComponentSlot.MOTOR_REAR_RIGHT, motor);
        // Propeller directions alternate: the left side runs CCW, CW, CCW from front to rear and
        // the right side runs CW, CCW, CW, so each left propeller turns opposite to the right
        // propeller at the same position, and neighbours on one side also differ.
        setBabaIfMissing(frame, BabaYagaComponentSlot.PROPELLER_FRONT_LEFT, ccw);
        setBabaIfMissing(frame, BabaYagaComponentSlot.PROPELLER_MIDDLE_LEFT, cw);
        setBabaIfMissing(frame, BabaYagaComponentSlot.PROPELLER_REAR_LEFT, ccw);
        setBabaIfMissing(frame, BabaYagaComponentSlot.PROPELLER_FRONT_RIGHT, cw);
        setBabaIfMissing(frame, BabaYagaComponentSlot.PROPELLER_MIDDLE_RIGHT, ccw);
        setBabaIfMissing(frame, BabaYagaComponentSlot.PROPELLER_REAR_RIGHT, cw);
        setBabaIfMissing(frame, BabaYagaComponentSlot.BATTERY_LEFT, battery);
        setBabaIfMissing(frame, BabaYagaComponentSlot.BATTERY_RIGHT, battery);
        setBabaIfMissing(frame, BabaYagaComponentSlot.CAMERA, ModItems.BABA_YAGA_MULTISENSOR_CAMERA.get().m_7968_());
        setBabaIfMissing(frame, BabaYagaComponentSlot.FLIGHT_CONTROLLER, ModItems.BABA_YAGA_FLIGHT_CONTROLLER.get().m_7968_());
        setBabaIfMissing(frame, BabaYagaComponentSlot.CONTROL_LINK, ModItems.BABA_YAGA_CONTROL_LINK.get().m_7968_());
        setBabaIfMissing(frame, BabaYagaComponentSlot.ANTENNA, ModItems.BABA_YAGA_ANTENNA.get().m_7968_());
        setBabaIfMissing(frame, BabaYagaComponentSlot.LANDING_GEAR, ModItems.BABA_YAGA_LANDING_GEAR.get().m_7968_());
        setBabaIfMissing(frame, BabaYagaComponentSlot.PAYLOAD_RACK, ModItems.BABA_YAGA_PAYLOAD_RACK.get().m_7968_());
    }

    /**
     * Writes only when hasComponent is false for this slot.
     */
    private static void setBabaIfMissing(ItemStack frame, BabaYagaComponentSlot slot, ItemStack component) {
        if (!BabaYagaData.hasComponent(frame, slot)) BabaYagaData.setComponent(frame, slot, component);
    }
}
