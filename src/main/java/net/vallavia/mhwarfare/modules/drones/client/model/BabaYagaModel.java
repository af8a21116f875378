/*
 * Drives the per-frame look of the six-rotor Baba Yaga drone. For each rotor index it works out
 * arm, motor and propeller visibility from three things: installed components in the frame stack,
 * rotor condition and physical detachment. It then sets the propeller spin from a
 * PropellerVisualRuntime sample plus a wobble that grows with damage. After the rotor loop it
 * shows or hides batteries, sensor gimbal, antenna, landing gear, payload rack and payload mounts
 * using the same kinds of checks, and also hides the gimbal during FPV viewing. When the geometry
 * has a root bone, it finally applies auxiliary poses through DroneModelPoseAdapter.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaComponentSlot;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaDamageSystem;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaData;
import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.propeller.DronePropellerVisualProfiles;
import net.vallavia.mhwarfare.modules.drones.client.propeller.PropellerVisualRuntime;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class BabaYagaModel extends GeoModel<BabaYagaEntity> {
    private static final ResourceLocation MODEL =
            new ResourceLocation("mhwarfare", "geo/baba_yaga.geo.json");
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("mhwarfare", "textures/entity/baba_yaga.png");
    private static final ResourceLocation ANIMATION =
            new ResourceLocation("mhwarfare", "animations/baba_yaga.animation.json");
    /**
     * The three bone-name arrays and the slot, direction and part arrays are parallel: index i in
     * each must describe the same rotor, so reordering one alone pairs bones with the wrong damage
     * state. For example, index 1 pairs bone motor_front with MOTOR_MIDDLE_LEFT, and index 4 pairs
     * motor_back with MOTOR_MIDDLE_RIGHT.
     */
    private static final String[] MOTORS = {
            "motor_front_left",
            "motor_front",
            "motor_back_left",
            "motor_front_right",
            "motor_back",
            "motor_back_right"
    };
    private static final String[] ARMS = {
            "arm_front_left",
            "arm_front",
            "arm_back_left",
            "arm_front_right",
            "arm_back",
            "arm_back_right"
    };
    private static final String[] PROPELLERS = {
            "propeller_front_left",
            "propeller_front",
            "propeller_back_left",
            "propeller_front_right",
            "propeller_back",
            "propeller_back_right"
    };
    private static final BabaYagaComponentSlot[] MOTOR_SLOTS = {
            BabaYagaComponentSlot.MOTOR_FRONT_LEFT,
            BabaYagaComponentSlot.MOTOR_MIDDLE_LEFT,
            BabaYagaComponentSlot.MOTOR_REAR_LEFT,
            BabaYagaComponentSlot.MOTOR_FRONT_RIGHT,
            BabaYagaComponentSlot.MOTOR_MIDDLE_RIGHT,
            BabaYagaComponentSlot.MOTOR_REAR_RIGHT
    };
    private static final BabaYagaComponentSlot[] PROPELLER_SLOTS = {
            BabaYagaComponentSlot.PROPELLER_FRONT_LEFT,
            BabaYagaComponentSlot.PROPELLER_MIDDLE_LEFT,
            BabaYagaComponentSlot.PROPELLER_REAR_LEFT,
            BabaYagaComponentSlot.PROPELLER_FRONT_RIGHT,
            BabaYagaComponentSlot.PROPELLER_MIDDLE_RIGHT,
            BabaYagaComponentSlot.PROPELLER_REAR_RIGHT
    };
    /**
     * Spin sign per rotor index, passed to PropellerVisualRuntime.sample: left front, left rear
     * and right middle get +1, while left middle, right front and right rear get -1.
     */
    private static final int[] ROTOR_DIRECTION = {1, -1, 1, -1, 1, -1};
    private static final DronePhysicalPart[] ARM_PARTS = {
            DronePhysicalPart.ARM_FRONT_LEFT,
            DronePhysicalPart.ARM_MIDDLE_LEFT,
            DronePhysicalPart.ARM_REAR_LEFT,
            DronePhysicalPart.ARM_FRONT_RIGHT,
            DronePhysicalPart.ARM_MIDDLE_RIGHT,
            DronePhysicalPart.ARM_REAR_RIGHT
    };
    private static final DronePhysicalPart[] MOTOR_PARTS = {
            DronePhysicalPart.MOTOR_FRONT_LEFT,
            DronePhysicalPart.MOTOR_MIDDLE_LEFT,
            DronePhysicalPart.MOTOR_REAR_LEFT,
            DronePhysicalPart.MOTOR_FRONT_RIGHT,
            DronePhysicalPart.MOTOR_MIDDLE_RIGHT,
            DronePhysicalPart.MOTOR_REAR_RIGHT
    };
    private static final DronePhysicalPart[] PROPELLER_PARTS = {
            DronePhysicalPart.PROPELLER_FRONT_LEFT,
            DronePhysicalPart.PROPELLER_MIDDLE_LEFT,
            DronePhysicalPart.PROPELLER_REAR_LEFT,
            DronePhysicalPart.PROPELLER_FRONT_RIGHT,
            DronePhysicalPart.PROPELLER_MIDDLE_RIGHT,
            DronePhysicalPart.PROPELLER_REAR_RIGHT
    };

    @Override
    public ResourceLocation getModelResource(BabaYagaEntity animatable) { return MODEL; }
    @Override
    public ResourceLocation getTextureResource(BabaYagaEntity animatable) { return TEXTURE; }
    @Override
    public ResourceLocation getAnimationResource(BabaYagaEntity animatable) { return ANIMATION; }

    @Override
    public void setCustomAnimations(BabaYagaEntity entity, long instanceId,
                                    AnimationState<BabaYagaEntity> state) {
        super.setCustomAnimations(entity, instanceId, state);
        // pt is this frame's partial tick and is passed to the propeller sampler and the auxiliary
        // pose; now, which is entity.f_19797_ plus pt, feeds only the wobble sine.
        float pt = state.getPartialTick();
        float now = entity.f_19797_ + pt;
        // The bound of 6 is the shared length of every parallel array above.
        for (int i = 0; i < 6; i++) {
            boolean motorInstalled = installed(entity, MOTOR_SLOTS[i]);
            boolean propellerInstalled = installed(entity, PROPELLER_SLOTS[i]);
            // A rotor counts as alive only when its condition is strictly above 0.035; at 0.035 or
            // below, both its motor and its propeller are hidden.
            boolean motorAlive = entity.getRotorCondition(i) > 0.035F;
            boolean armVisible = !detached(entity, ARM_PARTS[i]);
            // Visibility cascades: a motor needs its arm visible, and a propeller needs its motor
            // visible. Detaching an arm therefore hides all three bones for that index, even when
            // the motor and propeller parts are intact.
            boolean motorVisible = armVisible
                                           && motorInstalled
                                           && motorAlive
                                           && !detached(entity, MOTOR_PARTS[i]);
            boolean propellerVisible = motorVisible
                                               && propellerInstalled
                                               && !detached(entity, PROPELLER_PARTS[i]);
            setVisible(ARMS[i], armVisible);
            setVisible(MOTORS[i], motorVisible);
            // Spool is read only for a visible propeller, and hidden propellers get no sample, so
            // sample is null exactly when propellerVisible is false.
            float rotor = propellerVisible ? entity.getRotorSpool(i) : 0.0F;
            PropellerVisualRuntime.Sample sample = propellerVisible
                                                           ? PropellerVisualRuntime.sample(
                    entity,
                    i,
                    rotor,
                    DronePropellerVisualProfiles.BABA_YAGA,
                    pt,
                    ROTOR_DIRECTION[i]
            )
                                                           : null;
            // A visible propeller still hides its solid blades when the sample reports
            // solidBladesVisible() as false.
            setVisible(PROPELLERS[i], propellerVisible
                                              && sample != null
                                              && sample.solidBladesVisible());
            // Damaged rotors wobble around their spin phase.
            float roughness = (float) BabaYagaDamageSystem.rotorRoughness(entity);
            // Each index gets its own frequency, 0.41 + 0.031 * i, and its own offset, 1.7 * i, so
            // the rotors wobble out of step. The amplitude is roughness times 0.14 radians: at
            // roughness 0.5 the wobble stays within ±0.07, and at roughness 0 it vanishes.
            float wobble = (float) Math.sin(now * (0.41F + i * 0.031F) + i * 1.7F)
                                   * roughness * 0.14F;
            // A hidden propeller gets phase 0 but still has the wobble added to its Y rotation;
            // its bone is hidden, so nothing shows.
            float phase = sample == null ? 0.0F : sample.phaseRadians();
            setRotorRotation(PROPELLERS[i], phase + wobble);
        }

        // Both battery bones also test the single shared BATTERY physical part, so detaching it
        // hides left and right together. Each side's subsystem value must exceed 0.025 on its own.
        boolean leftVisible = installed(entity, BabaYagaComponentSlot.BATTERY_LEFT)
                                      && BabaYagaDamageSystem.get(entity, BabaYagaDamageSystem.Subsystem.BATTERY_LEFT) > 0.025
                                      && !detached(entity, DronePhysicalPart.BATTERY);
        boolean rightVisible = installed(entity, BabaYagaComponentSlot.BATTERY_RIGHT)
                                       && BabaYagaDamageSystem.get(entity, BabaYagaDamageSystem.Subsystem.BATTERY_RIGHT) > 0.025
                                       && !detached(entity, DronePhysicalPart.BATTERY);
        setVisible("battery_left", leftVisible);
        setVisible("battery_right", rightVisible);
        // The gimbal uses BabaYagaDamageSystem.canUseCamera instead of the 0.025 threshold the
        // other subsystems use.
        setVisible("sensor_gimbal", installed(entity, BabaYagaComponentSlot.CAMERA)
                                            && BabaYagaDamageSystem.canUseCamera(entity)
                                            && !detached(entity, DronePhysicalPart.CAMERA)
                                            && !ClientDroneFpvManager.isViewing(entity));
        setVisible("antenna", installed(entity, BabaYagaComponentSlot.ANTENNA)
                                      && BabaYagaDamageSystem.get(entity, BabaYagaDamageSystem.Subsystem.ANTENNA) > 0.025
                                      && !detached(entity, DronePhysicalPart.ANTENNA));
        setVisible("landing_gear", installed(entity, BabaYagaComponentSlot.LANDING_GEAR)
                                           && BabaYagaDamageSystem.get(entity, BabaYagaDamageSystem.Subsystem.LANDING_GEAR) > 0.025
                                           && !detached(entity, DronePhysicalPart.LANDING_GEAR));
        boolean rackVisible = installed(entity, BabaYagaComponentSlot.PAYLOAD_RACK)
                                      && BabaYagaDamageSystem.get(
                entity,
                BabaYagaDamageSystem.Subsystem.PAYLOAD_RACK
        ) > 0.025
                                      && !detached(entity, DronePhysicalPart.PAYLOAD_MOUNT);
        // A TM-62B load can show only on a visible rack, and this one flag drives warhead_tm62b,
        // root2 and warhead2 together.
        boolean tm62bLoaded = rackVisible && entity.hasTm62bPayload();
        setVisible("payload_rack", rackVisible);
        setVisible("warhead_tm62b", tm62bLoaded);
        setVisible("root2", tm62bLoaded);
        setVisible("warhead2", tm62bLoaded);
        // Indices 0-3 map to bones payload_mount_1 to payload_mount_4. A mount shows only when the
        // rack is visible, that index holds a payload, and hasTm62bPayload(i) is false.
        for (int i = 0; i < 4; i++) {
            boolean visible = rackVisible && entity.hasPayload(i)
                                      && !entity.hasTm62bPayload(i);
            setVisible("payload_mount_" + (i + 1), visible);
        }
        // Auxiliary poses are applied only when the geometry has a bone named root; otherwise the
        // call is skipped.
        if (getAnimationProcessor().getBone("root") != null) {
            DroneModelPoseAdapter.applyAuxiliary(this, entity, pt);
        }
    }

    /**
     * Checks only whether BabaYagaData finds the slot's component in the entity's frame stack;
     * damage is tested separately by the callers.
     */
    private static boolean installed(BabaYagaEntity entity, BabaYagaComponentSlot slot) {
        return BabaYagaData.hasComponent(entity.getFrameStack(), slot);
    }

    private static boolean detached(BabaYagaEntity entity, DronePhysicalPart part) {
        return DronePhysicalDamageSystem.isDetached(entity, part);
    }

    /**
     * Propeller spin is applied as Y rotation only; a bone missing from the geometry is ignored.
     */
    private void setRotorRotation(String name, float radians) {
        CoreGeoBone bone = getAnimationProcessor().getBone(name);
        if (bone != null) bone.setRotY(radians);
    }

    private void setVisible(String name, boolean visible) {
        CoreGeoBone bone = getAnimationProcessor().getBone(name);
        if (bone != null) bone.setHidden(!visible);
    }
}
