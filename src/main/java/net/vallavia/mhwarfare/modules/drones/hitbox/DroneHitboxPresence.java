/*
 * Builds a map from model bone or part names to visibility flags for one drone entity, using its
 * installed components and its physical damage state. collect checks the entity against each drone
 * type in turn. The Mavic, Wild Hornets, Sych-1, Molniya-1 and Baba Yaga entities each get a
 * short-lived helper that keeps the caller's map and writes into it. The Khizhak-13, FP-1 and
 * P1-Sun entities are handled inline. Entries are only put, never removed, so keys from an earlier
 * call stay in the map unless the same name is written again. Within a helper a later write to the
 * same key replaces an earlier one, so the order of steps decides the final values.
 */
package net.vallavia.mhwarfare.modules.drones.hitbox;

import java.util.Map;

import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaComponentSlot;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaDamageSystem;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaData;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Khizhak13Entity;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberSpoolData;
import net.vallavia.mhwarfare.modules.drones.item.DroneComponentType;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicCameraModule;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicComponentSlot;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicData;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicLoadout;
import net.vallavia.mhwarfare.modules.drones.molniya.Molniya1Payloads;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsCameraModule;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsComponentSlot;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsData;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsLoadout;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsPayloads;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public final class DroneHitboxPresence {

    private DroneHitboxPresence() {
    }

    /**
     * The checks are separate ifs with no else, so an entity matching more than one type gets the
     * entries of each. out must be non-null and mutable, and it is not cleared here.
     */
    public static void collect(Entity e, Map<String, Boolean> out) {
        if (e instanceof MavicEntity m) {
            new Mavic(out).collect(m);
        }

        if (e instanceof WildHornetsEntity hornets) {
            new WildHornets(out).collect(hornets);
        }

        if (e instanceof Khizhak13Entity khizhak) {
            // Only the spool bone matching the installed spool length is present, and none once the antenna is detached.
            for (int km : new int[]{5, 10, 15, 20}) {
                // Example: a spool reporting 10 km with the antenna attached gives
                // fiber_spool_10km true and the 5, 15 and 20 km keys false. A kilometer value
                // outside the four listed leaves all four false.
                out.put("fiber_spool_" + km + "km", FiberSpoolData.kilometers(khizhak.getFrameStack()) == km && !DronePhysicalDamageSystem.isDetached(khizhak, DronePhysicalPart.ANTENNA));
            }
        }

        if (e instanceof Sych1Entity sych) {
            new Sych1(out).collect(sych);
        }

        if (e instanceof Molniya1Entity molniya) {
            new Molniya1(out).collect(molniya);
        }

        if (e instanceof BabaYagaEntity by) {
            new BabaYaga(out).collect(by);
        }

        if (e instanceof FP1Entity fp1) {
            // One flag drives all three booster-related bones, so they always appear and disappear
            // together.
            boolean booster = fp1.shouldRenderLaunchBoosterAttachment();

            out.put("root2", booster);
            out.put("accelerator nozzle", booster);
            out.put("booster", booster);
        }

        if (e instanceof P1SunEntity sun) {
            // Each motor bone is visible unless isMotorFailed returns true for the value passed
            // for that motor. The four bones use four distinct argument values.
            out.put("motor_left_up", !sun.isMotorFailed(1));
            out.put("motor_right_up", !sun.isMotorFailed(2));
            out.put("motor_left_down", !sun.isMotorFailed(4));
            out.put("motor_right_down", !sun.isMotorFailed(8));
        }
    }

    /**
     * Holds the caller's map; the collect steps must run in the order shown, because the last step
     * replaces entries the slot loop wrote.
     */
    private static final class Mavic {

        final Map<String, Boolean> out;

        Mavic(Map<String, Boolean> out) {
            this.out = out;
        }

        void collect(MavicEntity e) {
            for (MavicComponentSlot slot : MavicComponentSlot.values()) {
                // The camera and the two payload slots are skipped here because configureCamera
                // and configurePayloadBones set those bones with extra conditions.
                if (slot == MavicComponentSlot.CAMERA || slot == MavicComponentSlot.PAYLOAD_1 || slot == MavicComponentSlot.PAYLOAD_2) {
                    continue;
                }

                setBoneVisible(slot.boneName(), MavicData.hasComponent(e.getFrameStack(), slot));
            }

            // applyDetachedParts runs last so its damage-aware values replace the install-only
            // values the loop above wrote for the motor, propeller and battery slots.
            configureCamera(e);
            configurePayloadBones(e);
            applyDetachedParts(e);
        }

        private void setBoneVisible(String boneName, boolean visible) {
            out.put(boneName, visible);
        }

        private void setVisible(String partName, boolean visible) {
            out.put(partName, visible);
        }

        private void configurePayloadBones(MavicEntity e) {
            // The double release counts as installed only while the payload mount is attached.
            // Both payload bones below depend on it, so losing the mount hides the release and
            // both payloads together.
            boolean releaseInstalled = MavicData.hasDoubleRelease(e.getFrameStack()) && !detached(e, DronePhysicalPart.PAYLOAD_MOUNT);

            setBoneVisible("payload_release_double", releaseInstalled);
            boolean leftPayloadInstalled = MavicData.hasComponent(e.getFrameStack(), MavicComponentSlot.PAYLOAD_1);
            boolean rightPayloadInstalled = MavicData.hasComponent(e.getFrameStack(), MavicComponentSlot.PAYLOAD_2);

            // A payload bone shows only when the release is present and its payload slot is
            // filled. With no release, neither payload is visible, whatever the slots hold.
            setBoneVisible("payload_2", releaseInstalled && leftPayloadInstalled);
            setBoneVisible("payload_1", releaseInstalled && rightPayloadInstalled);
        }

        private void configureCamera(MavicEntity e) {
            boolean installed = MavicData.hasComponent(e.getFrameStack(), MavicComponentSlot.CAMERA) && !detached(e, DronePhysicalPart.CAMERA);

            // The gimbal stays visible even when the camera is missing or detached.
            setBoneVisible("gimbal", true);
            setBoneVisible("camera", installed);

            // All four variant bones are reset to false first, so at most one ends up true. With
            // no camera installed, all four stay false.
            setBoneVisible("camera_day", false);
            setBoneVisible("camera_night_vision", false);
            setBoneVisible("camera_thermal", false);
            setBoneVisible("camera_multisensor", false);

            if (!installed) {
                return;
            }

            // The switch below needs a non-null module, since a switch on a null enum throws
            // NullPointerException.
            MavicCameraModule module = MavicLoadout.cameraModule(e.getFrameStack());

            switch (module) {
                case DAY -> setBoneVisible("camera_day", true);
                case NIGHT_VISION -> setBoneVisible("camera_night_vision", true);
                case THERMAL -> setBoneVisible("camera_thermal", true);
                case MULTISENSOR -> setBoneVisible("camera_multisensor", true);
                // Any module value not matched above falls back to the day camera bone.
                default -> setBoneVisible("camera_day", true);
            }
        }

        private void applyDetachedParts(MavicEntity e) {
            // Each call covers one corner: the arm's bone name, the motor and propeller slots, and
            // the matching physical parts for arm, motor and propeller.
            applyRotorDamage(e, "arm_front_left", MavicComponentSlot.MOTOR_FRONT_LEFT, MavicComponentSlot.PROPELLER_FRONT_LEFT, DronePhysicalPart.ARM_FRONT_LEFT, DronePhysicalPart.MOTOR_FRONT_LEFT, DronePhysicalPart.PROPELLER_FRONT_LEFT);

            applyRotorDamage(e, "arm_front_right", MavicComponentSlot.MOTOR_FRONT_RIGHT, MavicComponentSlot.PROPELLER_FRONT_RIGHT, DronePhysicalPart.ARM_FRONT_RIGHT, DronePhysicalPart.MOTOR_FRONT_RIGHT, DronePhysicalPart.PROPELLER_FRONT_RIGHT);

            applyRotorDamage(e, "arm_rear_left", MavicComponentSlot.MOTOR_REAR_LEFT, MavicComponentSlot.PROPELLER_REAR_LEFT, DronePhysicalPart.ARM_REAR_LEFT, DronePhysicalPart.MOTOR_REAR_LEFT, DronePhysicalPart.PROPELLER_REAR_LEFT);

            applyRotorDamage(e, "arm_rear_right", MavicComponentSlot.MOTOR_REAR_RIGHT, MavicComponentSlot.PROPELLER_REAR_RIGHT, DronePhysicalPart.ARM_REAR_RIGHT, DronePhysicalPart.MOTOR_REAR_RIGHT, DronePhysicalPart.PROPELLER_REAR_RIGHT);

            // The battery needs both its slot filled and its physical part attached. This replaces
            // the install-only value the slot loop wrote.
            setBoneVisible(MavicComponentSlot.BATTERY.boneName(), MavicData.hasComponent(e.getFrameStack(), MavicComponentSlot.BATTERY) && !detached(e, DronePhysicalPart.BATTERY));
        }

        // A rotor part is only present if everything it is mounted on is still attached.
        private void applyRotorDamage(MavicEntity e, String arm, MavicComponentSlot motor, MavicComponentSlot propeller, DronePhysicalPart armPart, DronePhysicalPart motorPart, DronePhysicalPart propellerPart) {
            // Example: with the arm detached, arm, motor and propeller are all false even if the
            // motor is installed. With the arm attached, the motor installed and attached, but the
            // propeller detached, arm and motor are true and the propeller is false.
            boolean armPresent = !detached(e, armPart);
            boolean motorPresent = armPresent && !detached(e, motorPart) && MavicData.hasComponent(e.getFrameStack(), motor);

            boolean propellerPresent = motorPresent && !detached(e, propellerPart) && MavicData.hasComponent(e.getFrameStack(), propeller);

            setBoneVisible(arm, armPresent);
            setBoneVisible(motor.boneName(), motorPresent);
            setBoneVisible(propeller.boneName(), propellerPresent);
        }

        private static boolean detached(MavicEntity e, DronePhysicalPart part) {
            // Shared shortcut so every Mavic damage check goes through the same physical damage
            // lookup.
            return DronePhysicalDamageSystem.isDetached(e, part);
        }
    }

    /**
     * Same pattern as the Mavic helper. The initial slot pass records install state, and the later
     * steps replace it with variant-specific or damage-aware values.
     */
    private static final class WildHornets {

        final Map<String, Boolean> out;

        WildHornets(Map<String, Boolean> out) {
            this.out = out;
        }

        void collect(WildHornetsEntity e) {
            for (WildHornetsComponentSlot slot : WildHornetsComponentSlot.values()) {
                // Install state comes from the entity's hasComponent for every slot. The motors,
                // propellers, battery and antenna are then written again by applyDetachedParts.
                setBoneVisible(slot.boneName(), e.hasComponent(slot));
            }

            applyPayloadVariant(e);
            applyCameraVariant(e);
            applyDetachedParts(e);
        }

        private void setBoneVisible(String boneName, boolean visible) {
            out.put(boneName, visible);
        }

        private void setVisible(String partName, boolean visible) {
            out.put(partName, visible);
        }

        private void applyPayloadVariant(WildHornetsEntity e) {
            ItemStack warheadStack = WildHornetsData.getComponent(e.getFrameStack(), WildHornetsComponentSlot.WARHEAD);

            // The bone name is compared with equals on the literal, so a null or unknown name
            // leaves all four warhead bones false.
            String visibleBone = WildHornetsPayloads.visibleBone(warheadStack);
            if (DronePhysicalDamageSystem.isDetached(e, DronePhysicalPart.PAYLOAD_MOUNT)) {
                // A detached payload mount forces the name to null, which hides every warhead
                // variant whatever the warhead slot holds.
                visibleBone = null;
            }

            // Example: a warhead stack that maps to "warhead_o_832du" sets only that key true and
            // the other three false.
            setBoneVisible("warhead_legacy", "warhead_legacy".equals(visibleBone));
            setBoneVisible("warhead_o_832du", "warhead_o_832du".equals(visibleBone));
            setBoneVisible("warhead_3_o_12d", "warhead_3_o_12d".equals(visibleBone));
            setBoneVisible("warhead_3_o_12_radio", "warhead_3_o_12_radio".equals(visibleBone));
        }

        private void applyCameraVariant(WildHornetsEntity e) {
            WildHornetsCameraModule module = WildHornetsLoadout.visualCameraModule(e.getFrameStack());
            if (DronePhysicalDamageSystem.isDetached(e, DronePhysicalPart.CAMERA)) {
                // A detached camera is shown as NONE, so none of the four variant bones matches.
                module = WildHornetsCameraModule.NONE;
            }

            setBoneVisible("camera_day", module == WildHornetsCameraModule.DAY);
            setBoneVisible("camera_night_vision", module == WildHornetsCameraModule.NIGHT_VISION);
            setBoneVisible("camera_thermal", module == WildHornetsCameraModule.THERMAL);
            setBoneVisible("camera_multisensor", module == WildHornetsCameraModule.MULTISENSOR);
            // The camera bone itself is always set visible; only the variant bones above reflect
            // the module and its damage.
            setBoneVisible("camera", true);
        }

        private void applyDetachedParts(WildHornetsEntity e) {
            // Each call replaces the install-only value from the slot loop with one that also
            // requires the physical part to be attached.
            setDamageAwareComponent(e, WildHornetsComponentSlot.MOTOR_FRONT_LEFT, DronePhysicalPart.MOTOR_FRONT_LEFT);
            setDamageAwareComponent(e, WildHornetsComponentSlot.MOTOR_FRONT_RIGHT, DronePhysicalPart.MOTOR_FRONT_RIGHT);
            setDamageAwareComponent(e, WildHornetsComponentSlot.MOTOR_REAR_LEFT, DronePhysicalPart.MOTOR_REAR_LEFT);
            setDamageAwareComponent(e, WildHornetsComponentSlot.MOTOR_REAR_RIGHT, DronePhysicalPart.MOTOR_REAR_RIGHT);

            setDamageAwareComponent(e, WildHornetsComponentSlot.PROPELLER_FRONT_LEFT, DronePhysicalPart.PROPELLER_FRONT_LEFT);
            setDamageAwareComponent(e, WildHornetsComponentSlot.PROPELLER_FRONT_RIGHT, DronePhysicalPart.PROPELLER_FRONT_RIGHT);
            setDamageAwareComponent(e, WildHornetsComponentSlot.PROPELLER_REAR_LEFT, DronePhysicalPart.PROPELLER_REAR_LEFT);
            setDamageAwareComponent(e, WildHornetsComponentSlot.PROPELLER_REAR_RIGHT, DronePhysicalPart.PROPELLER_REAR_RIGHT);

            setDamageAwareComponent(e, WildHornetsComponentSlot.BATTERY, DronePhysicalPart.BATTERY);
            setDamageAwareComponent(e, WildHornetsComponentSlot.ANTENNA, DronePhysicalPart.ANTENNA);
        }

        private void setDamageAwareComponent(WildHornetsEntity e, WildHornetsComponentSlot slot, DronePhysicalPart part) {
            // Visible only when the slot is filled and the matching physical part is not detached.
            setBoneVisible(slot.boneName(), e.hasComponent(slot) && !DronePhysicalDamageSystem.isDetached(e, part));
        }
    }

    /**
     * Uses the entity's own damage flags and component checks rather than the physical part
     * system.
     */
    private static final class Sych1 {

        final Map<String, Boolean> out;

        Sych1(Map<String, Boolean> out) {
            this.out = out;
        }

        void collect(Sych1Entity e) {
            applyComponentVisibility(e);
        }

        private void setBoneVisible(String boneName, boolean visible) {
            out.put(boneName, visible);
        }

        private void setVisible(String partName, boolean visible) {
            out.put(partName, visible);
        }

        private void applyComponentVisibility(Sych1Entity e) {
            // Each wing and its elevon share one damage flag, so they disappear together.
            boolean leftWingPresent = !e.hasDamageFlag(1);
            boolean rightWingPresent = !e.hasDamageFlag(2);
            // One flag covers all six landing skid and wheel bones set at the end.
            boolean gearPresent = !e.hasDamageFlag(64);

            setBoneVisible("wing_left", leftWingPresent);
            setBoneVisible("elevon_left", leftWingPresent);
            setBoneVisible("wing_right", rightWingPresent);
            setBoneVisible("elevon_right", rightWingPresent);

            boolean batteryPresent = e.hasComponent(DroneComponentType.BATTERY);
            // The battery and flight controller bones depend only on installation, with no damage
            // flag. The battery value is written under both key spellings.
            setBoneVisible("batery", batteryPresent);
            setBoneVisible("battery", batteryPresent);

            // The camera, rear motor, propeller and antenna each need their component installed
            // and their own damage flag clear.
            boolean cameraInstalled = e.hasComponent(DroneComponentType.CAMERA) && !e.hasDamageFlag(32);
            setBoneVisible("camera", cameraInstalled);

            setBoneVisible("rear_motor", e.hasComponent(DroneComponentType.MOTOR) && !e.hasDamageFlag(8));

            setBoneVisible("propeller", e.hasComponent(DroneComponentType.PROPELLER) && !e.hasDamageFlag(4));

            setBoneVisible("antenna", e.hasComponent(DroneComponentType.ANTENNA) && !e.hasDamageFlag(16));

            setBoneVisible("flight_controller", e.hasComponent(DroneComponentType.FLIGHT_CONTROLLER));

            // The relay module and its antenna follow hasRelayModule alone, with no damage check.
            boolean relayInstalled = e.hasRelayModule();
            setBoneVisible("relay_module", relayInstalled);
            setBoneVisible("relay_antenna", relayInstalled);

            setBoneVisible("landing_skid_left", gearPresent);
            setBoneVisible("landing_skid_left_wheel", gearPresent);
            setBoneVisible("landing_skid_right", gearPresent);
            setBoneVisible("landing_skid_right_wheel", gearPresent);
            setBoneVisible("landing_skid_central", gearPresent);
            setBoneVisible("landing_skid_central_wheel", gearPresent);
        }
    }

    /**
     * Shows only the warhead bone chosen by the payload stack. No damage state is consulted.
     */
    private static final class Molniya1 {

        final Map<String, Boolean> out;

        Molniya1(Map<String, Boolean> out) {
            this.out = out;
        }

        void collect(Molniya1Entity e) {
            applyPayloadVisibility(e);
        }

        private void setBoneVisible(String boneName, boolean visible) {
            out.put(boneName, visible);
        }

        private void setVisible(String partName, boolean visible) {
            out.put(partName, visible);
        }

        private void applyPayloadVisibility(Molniya1Entity e) {
            // As in the Wild Hornets helper, equals on the literal means a null or unmatched name
            // hides all four warhead bones.
            String visible = Molniya1Payloads.visibleBone(e.getPayloadStack());

            setVisible("warhead_tm62b", "warhead_tm62b".equals(visible));
            setVisible("warhead_o_832du", "warhead_o_832du".equals(visible));
            setVisible("warhead_3_o_12d", "warhead_3_o_12d".equals(visible));
            setVisible("warhead_3_o_12_radio", "warhead_3_o_12_radio".equals(visible));
        }
    }

    /**
     * Handles a six-rotor frame. Per-rotor state comes from installed slots, rotor condition and
     * detached parts, and other parts also need a subsystem level above a threshold.
     */
    private static final class BabaYaga {

        final Map<String, Boolean> out;

        BabaYaga(Map<String, Boolean> out) {
            this.out = out;
        }

        /**
         * The six name, slot and part arrays are parallel. Index i in each describes the same
         * rotor position, and collect reads them all with the same i. Reordering one array without
         * the others pairs bones with the wrong slots or parts.
         */
        private static final String[] MOTORS = {"motor_front_left", "motor_front", "motor_back_left", "motor_front_right", "motor_back", "motor_back_right"};

        private static final String[] ARMS = {"arm_front_left", "arm_front", "arm_back_left", "arm_front_right", "arm_back", "arm_back_right"};

        private static final String[] PROPELLERS = {"propeller_front_left", "propeller_front", "propeller_back_left", "propeller_front_right", "propeller_back", "propeller_back_right"};

        private static final BabaYagaComponentSlot[] MOTOR_SLOTS = {BabaYagaComponentSlot.MOTOR_FRONT_LEFT, BabaYagaComponentSlot.MOTOR_MIDDLE_LEFT, BabaYagaComponentSlot.MOTOR_REAR_LEFT, BabaYagaComponentSlot.MOTOR_FRONT_RIGHT, BabaYagaComponentSlot.MOTOR_MIDDLE_RIGHT, BabaYagaComponentSlot.MOTOR_REAR_RIGHT};

        private static final BabaYagaComponentSlot[] PROPELLER_SLOTS = {BabaYagaComponentSlot.PROPELLER_FRONT_LEFT, BabaYagaComponentSlot.PROPELLER_MIDDLE_LEFT, BabaYagaComponentSlot.PROPELLER_REAR_LEFT, BabaYagaComponentSlot.PROPELLER_FRONT_RIGHT, BabaYagaComponentSlot.PROPELLER_MIDDLE_RIGHT, BabaYagaComponentSlot.PROPELLER_REAR_RIGHT};

        private static final DronePhysicalPart[] ARM_PARTS = {DronePhysicalPart.ARM_FRONT_LEFT, DronePhysicalPart.ARM_MIDDLE_LEFT, DronePhysicalPart.ARM_REAR_LEFT, DronePhysicalPart.ARM_FRONT_RIGHT, DronePhysicalPart.ARM_MIDDLE_RIGHT, DronePhysicalPart.ARM_REAR_RIGHT};

        private static final DronePhysicalPart[] MOTOR_PARTS = {DronePhysicalPart.MOTOR_FRONT_LEFT, DronePhysicalPart.MOTOR_MIDDLE_LEFT, DronePhysicalPart.MOTOR_REAR_LEFT, DronePhysicalPart.MOTOR_FRONT_RIGHT, DronePhysicalPart.MOTOR_MIDDLE_RIGHT, DronePhysicalPart.MOTOR_REAR_RIGHT};

        private static final DronePhysicalPart[] PROPELLER_PARTS = {DronePhysicalPart.PROPELLER_FRONT_LEFT, DronePhysicalPart.PROPELLER_MIDDLE_LEFT, DronePhysicalPart.PROPELLER_REAR_LEFT, DronePhysicalPart.PROPELLER_FRONT_RIGHT, DronePhysicalPart.PROPELLER_MIDDLE_RIGHT, DronePhysicalPart.PROPELLER_REAR_RIGHT};

        void collect(BabaYagaEntity e) {
            // The bound of 6 relies on every parallel array having at least six entries, and on
            // getRotorCondition accepting indices 0 to 5.
            for (int i = 0; i < 6; i++) {
                boolean motorInstalled = installed(e, MOTOR_SLOTS[i]);
                boolean propellerInstalled = installed(e, PROPELLER_SLOTS[i]);
                // Example: a rotor condition of 0.03 is not above 0.035, so that motor and its
                // propeller are hidden while the arm can still show.
                boolean rotorAlive = e.getRotorCondition(i) > 0.035F;

                boolean armPresent = !detached(e, ARM_PARTS[i]);
                // The chain runs arm, then motor, then propeller. A missing arm hides the motor,
                // and a missing motor hides the propeller.
                boolean motorPresent = armPresent && motorInstalled && rotorAlive && !detached(e, MOTOR_PARTS[i]);
                boolean propellerPresent = motorPresent && propellerInstalled && !detached(e, PROPELLER_PARTS[i]);

                setVisible(ARMS[i], armPresent);
                setVisible(MOTORS[i], motorPresent);
                setVisible(PROPELLERS[i], propellerPresent);
            }

            // Both batteries check the same BATTERY physical part, so detaching it hides both.
            // Each also needs its own subsystem value above 0.025.
            boolean batteryLeftInstalled = installed(e, BabaYagaComponentSlot.BATTERY_LEFT) && BabaYagaDamageSystem.get(e, BabaYagaDamageSystem.Subsystem.BATTERY_LEFT) > 0.025 && !detached(e, DronePhysicalPart.BATTERY);
            boolean batteryRightInstalled = installed(e, BabaYagaComponentSlot.BATTERY_RIGHT) && BabaYagaDamageSystem.get(e, BabaYagaDamageSystem.Subsystem.BATTERY_RIGHT) > 0.025 && !detached(e, DronePhysicalPart.BATTERY);

            setVisible("battery_left", batteryLeftInstalled);
            setVisible("battery_right", batteryRightInstalled);
            // The sensor gimbal uses canUseCamera instead of a numeric threshold, plus
            // installation and an attached camera part.
            setVisible("sensor_gimbal", installed(e, BabaYagaComponentSlot.CAMERA) && BabaYagaDamageSystem.canUseCamera(e) && !detached(e, DronePhysicalPart.CAMERA));
            setVisible("antenna", installed(e, BabaYagaComponentSlot.ANTENNA) && BabaYagaDamageSystem.get(e, BabaYagaDamageSystem.Subsystem.ANTENNA) > 0.025 && !detached(e, DronePhysicalPart.ANTENNA));
            setVisible("landing_gear", installed(e, BabaYagaComponentSlot.LANDING_GEAR) && BabaYagaDamageSystem.get(e, BabaYagaDamageSystem.Subsystem.LANDING_GEAR) > 0.025 && !detached(e, DronePhysicalPart.LANDING_GEAR));

            // The rack needs its slot filled, its subsystem above 0.025 and the payload mount
            // attached. Every payload bone below requires the rack.
            boolean payloadRackInstalled = installed(e, BabaYagaComponentSlot.PAYLOAD_RACK) && BabaYagaDamageSystem.get(e, BabaYagaDamageSystem.Subsystem.PAYLOAD_RACK) > 0.025 && !detached(e, DronePhysicalPart.PAYLOAD_MOUNT);
            // The TM-62B bones use the entity-wide hasTm62bPayload check, while the launcher loop
            // below uses the per-launcher overload.
            boolean tm62bLoaded = payloadRackInstalled && e.hasTm62bPayload();

            setVisible("payload_rack", payloadRackInstalled);
            setVisible("warhead_tm62b", tm62bLoaded);
            setVisible("root2", tm62bLoaded);
            setVisible("warhead2", tm62bLoaded);
            for (int launcher = 0; launcher < 4; launcher++) {
                // A launcher holding a TM-62B keeps its mount bone hidden, since that payload is
                // shown by the TM-62B bones above. Example: launcher 0 loaded with another payload
                // and the rack present sets payload_mount_1 true.
                boolean loaded = payloadRackInstalled && e.hasPayload(launcher) && !e.hasTm62bPayload(launcher);
                setVisible("payload_mount_" + (launcher + 1), loaded);
            }
        }

        private void setVisible(String partName, boolean visible) {
            out.put(partName, visible);
        }

        private static boolean installed(BabaYagaEntity e, BabaYagaComponentSlot slot) {
            // Installation is read from the frame stack, not from the entity's damage state.
            return BabaYagaData.hasComponent(e.getFrameStack(), slot);
        }

        private static boolean detached(BabaYagaEntity e, DronePhysicalPart part) {
            // Same physical damage lookup as the other helpers, keyed by the shared part enum.
            return DronePhysicalDamageSystem.isDetached(e, part);
        }
    }
}
