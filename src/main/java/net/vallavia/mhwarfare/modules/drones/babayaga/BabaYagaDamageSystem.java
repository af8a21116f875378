/*
 * Tracks how damaged each part of a six-rotor drone is, as conditions from 0 to 1 kept on the
 * entity, and turns hits, explosions, hard landings and battery fires into losses on those parts.
 * Incoming damage goes through applyExternalDamage, applyFpvWarheadBlast or applyImpact, which
 * lower conditions through damage() and then call refreshDamageState. That call works out the
 * flight response and rewrites the entity's numeric health from the conditions. tick runs any
 * battery fire, which can end in a detonation, and then spawns smoke and sparks. Conditions are
 * also copied to and from a frame item and the entity's saved tag.
 */
package net.vallavia.mhwarfare.modules.drones.babayaga;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePointDamageSource;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.physics.DroneBalance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side damage model for the Baba Yaga.
 *
 * The numeric entity health is kept as an aggregate derived from the
 * component conditions:
 *
 * <ul>
 *   <li>six independent rotors with a non-zero failure threshold,</li>
 *   <li>two battery packs that can ignite independently,</li>
 *   <li>structural, camera, link, antenna, landing-gear and payload damage.</li>
 * </ul>
 */
public final class BabaYagaDamageSystem {
    /**
     * Key of the sub-tag on a frame item that holds the per-subsystem conditions written by
     * saveToFrame and repairFrameSlot.
     */
    public static final String FRAME_DAMAGE_TAG = "BabaYagaDamageV1";
    /**
     * Key of the sub-tag in the entity's saved data; unlike the frame tag it also stores the
     * battery fire mask and fire ticks.
     */
    public static final String ENTITY_DAMAGE_TAG = "BabaYagaDamage";

    /**
     * Condition at or below which a rotor gives no authority in effectiveness(), and the cut-off
     * used when counting failed rotors and lift stations.
     */
    private static final double ROTOR_FAILURE = 0.075;
    /**
     * A lift station needs at least this authority to count as startable in canArm, and a frame
     * rotor needs this condition in isFrameFlightworthy.
     */
    private static final double MINIMUM_START_ROTOR = 0.22;
    /**
     * Failure threshold for the flight controller in controlFactor.
     */
    private static final double COMPONENT_FAILURE = 0.08;

    /**
     * Horizontal [x, z] hub positions in the drone's local frame. The index order matches the
     * rotor Subsystem constants and the arm, motor and propeller tables below, so all of them must
     * be reordered together.
     */
    private static final double[][] ROTOR_POINTS = {
            {-1.065, 0.493},
            {0.0, 1.053},
            {-1.066, -0.490},
            {1.082, 0.493},
            {0.0, -1.050},
            {1.077, -0.496}
    };

    /**
     * Largest horizontal distance from a hub at which a localized hit still counts as a rotor hit.
     */
    private static final double ROTOR_HIT_RADIUS = 0.38;

    /**
     * Physical arm part for each rotor index, aligned with ROTOR_MOTORS and ROTOR_PROPELLERS so
     * liftStationAuthority can pass all three parts of one station together.
     */
    private static final DronePhysicalPart[] ROTOR_ARMS = {
            DronePhysicalPart.ARM_FRONT_LEFT, DronePhysicalPart.ARM_MIDDLE_LEFT,
            DronePhysicalPart.ARM_REAR_LEFT, DronePhysicalPart.ARM_FRONT_RIGHT,
            DronePhysicalPart.ARM_MIDDLE_RIGHT, DronePhysicalPart.ARM_REAR_RIGHT
    };

    private static final DronePhysicalPart[] ROTOR_MOTORS = {
            DronePhysicalPart.MOTOR_FRONT_LEFT, DronePhysicalPart.MOTOR_MIDDLE_LEFT,
            DronePhysicalPart.MOTOR_REAR_LEFT, DronePhysicalPart.MOTOR_FRONT_RIGHT,
            DronePhysicalPart.MOTOR_MIDDLE_RIGHT, DronePhysicalPart.MOTOR_REAR_RIGHT
    };

    private static final DronePhysicalPart[] ROTOR_PROPELLERS = {
            DronePhysicalPart.PROPELLER_FRONT_LEFT,
            DronePhysicalPart.PROPELLER_MIDDLE_LEFT,
            DronePhysicalPart.PROPELLER_REAR_LEFT,
            DronePhysicalPart.PROPELLER_FRONT_RIGHT,
            DronePhysicalPart.PROPELLER_MIDDLE_RIGHT,
            DronePhysicalPart.PROPELLER_REAR_RIGHT
    };

    /**
     * Local-frame centres of the hit spheres that applyLocalizedHit tests; y is height above the
     * entity position.
     */
    private static final Vec3 BATTERY_LEFT_POINT = new Vec3(-0.398, 0.405, 0.000);
    private static final Vec3 BATTERY_RIGHT_POINT = new Vec3(0.398, 0.405, 0.000);
    private static final Vec3 CAMERA_POINT = new Vec3(0.0, 0.405, 0.2295);

    /**
     * The fifteen tracked components; each key is the NBT key for that component's condition in
     * both the frame tag and the entity tag.
     */
    public enum Subsystem {
        STRUCTURE("structure"),
        ROTOR_FRONT_LEFT("rotor_front_left"),
        ROTOR_MIDDLE_LEFT("rotor_middle_left"),
        ROTOR_REAR_LEFT("rotor_rear_left"),
        ROTOR_FRONT_RIGHT("rotor_front_right"),
        ROTOR_MIDDLE_RIGHT("rotor_middle_right"),
        ROTOR_REAR_RIGHT("rotor_rear_right"),
        BATTERY_LEFT("battery_left"),
        BATTERY_RIGHT("battery_right"),
        CAMERA("camera"),
        FLIGHT_CONTROLLER("flight_controller"),
        CONTROL_LINK("control_link"),
        ANTENNA("antenna"),
        LANDING_GEAR("landing_gear"),
        PAYLOAD_RACK("payload_rack");

        private final String key;

        Subsystem(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }

        /**
         * Relies on the six rotor constants staying contiguous in declaration order; inserting
         * another constant between them would change isRotor and rotorIndex.
         */
        public boolean isRotor() {
            return ordinal() >= ROTOR_FRONT_LEFT.ordinal() && ordinal() <= ROTOR_REAR_RIGHT.ordinal();
        }

        /**
         * Gives 0 to 5 in ROTOR_POINTS order for rotors and -1 for any other subsystem.
         */
        public int rotorIndex() {
            return isRotor() ? ordinal() - ROTOR_FRONT_LEFT.ordinal() : -1;
        }

        /**
         * The index is clamped first, so out-of-range values fall onto the ends: -3 gives
         * ROTOR_FRONT_LEFT and 9 gives ROTOR_REAR_RIGHT.
         */
        public static Subsystem rotor(int index) {
            return switch (Mth.m_14045_(index, 0, 5)) {
                case 0 -> ROTOR_FRONT_LEFT;
                case 1 -> ROTOR_MIDDLE_LEFT;
                case 2 -> ROTOR_REAR_LEFT;
                case 3 -> ROTOR_FRONT_RIGHT;
                case 4 -> ROTOR_MIDDLE_RIGHT;
                default -> ROTOR_REAR_RIGHT;
            };
        }
    }

    private BabaYagaDamageSystem() {
    }

    /**
     * Sets every subsystem to full condition, clears any battery fire and emergency descent, then
     * derives health from the new conditions.
     */
    public static void initializeFresh(BabaYagaEntity drone) {
        if (drone == null) {
            return;
        }

        for (Subsystem subsystem : Subsystem.values()) {
            drone.setSubsystemCondition(subsystem, 1.0F);
        }

        drone.setBatteryFireMask(0);
        drone.setBatteryFireTicks(0);
        drone.setEmergencyDescent(false);
        synchronizeLegacyHealth(drone);
    }

    /**
     * Runs only on the server side. The battery fire goes first; if it detonates, the damage
     * effects and the refresh are skipped.
     */
    public static void tick(BabaYagaEntity drone) {
        if (drone == null || drone.m_9236_().f_46443_) {
            return;
        }

        if (tickBatteryFire(drone)) {
            return;
        }

        tickDamagedEffects(drone);
        refreshDamageState(drone);
    }

    /**
     * Picks one damage model per source, then triggers the damage animation and recomputes flight
     * state and health.
     */
    public static void applyExternalDamage(BabaYagaEntity drone, DamageSource source, float amount) {
        if (drone == null || source == null || amount <= 0.0F) {
            return;
        }

        // Area damage is decided by the balance helper from the first tag check, whether the
        // source has a direct entity and a causing entity, and the amount; it spreads loss over
        // every component.
        double severity = BabaYagaDamageBalance.severity(amount);
        boolean areaDamage = BabaYagaDamageBalance.usesAreaDamageResponse(
                source.m_269533_(DamageTypeTags.f_268415_),
                source.m_7640_() != null,
                source.m_7639_() != null,
                amount);

        if (areaDamage) {
            applyExplosion(drone, severity);
        } else if (source.m_269533_(DamageTypeTags.f_268745_)) {
            // Sources in the second checked tag mostly hit one randomly chosen battery pack and
            // roll for ignition.
            damage(drone, Subsystem.STRUCTURE, severity * 0.20);
            Subsystem battery = drone.m_9236_().f_46441_.m_188499_()
                    ? Subsystem.BATTERY_LEFT
                    : Subsystem.BATTERY_RIGHT;
            damage(drone, battery, severity * 0.86);
            tryIgniteBattery(drone, battery, severity, true);
        } else if (source.m_269533_(DamageTypeTags.f_268549_)) {
            // Sources in the third checked tag become a downward movement fed to applyImpact. For
            // example, severity 0.5 gives y = -0.5, which applyImpact reads as 10 m/s. Its 6-tick
            // cooldown can drop this damage completely.
            applyImpact(drone, new Vec3(0.0, -Math.max(0.10, severity), 0.0));
        } else {
            applyLocalizedHit(drone, source, severity);
        }

        drone.markDamageAnimation();
        refreshDamageState(drone);
    }

    /**
     * Applies an FPV warhead blast. A direct contact additionally wrecks the
     * two nearest rotors and the core avionics and forces an emergency descent.
     */
    public static void applyFpvWarheadBlast(
            BabaYagaEntity drone, Vec3 explosionOrigin, float rawDamage, boolean directContact) {
        // Only runs on the server side and only for positive damage.
        if (drone == null || drone.m_9236_().f_46443_ || rawDamage <= 0.0F) {
            return;
        }

        // Severity is the scaled damage over 46, clamped to 0.18..1.35; for example, a balanced
        // damage of 23 gives 0.5.
        double balancedDamage = rawDamage
                * DroneBalance.damageTakenMultiplier()
                * DroneBalance.fpvImpactDamageMultiplier();
        double severity = Mth.m_14008_(balancedDamage / 46.0, 0.18, 1.35);
        applyExplosion(drone, severity);

        if (directContact) {
            // With no origin the blast point is the drone itself, so local is (0, 0, 0) and the
            // nearest hub is chosen from that point.
            Vec3 origin = explosionOrigin == null ? drone.m_20182_() : explosionOrigin;
            Vec3 local = worldToLocal(drone, origin.m_82546_(drone.m_20182_()));
            int primaryRotor = nearestRotor(local.f_82479_, local.f_82481_);
            int secondaryRotor = nearestAdjacentRotor(primaryRotor);
            damageRotor(drone, primaryRotor, 1.25);
            damageRotor(drone, secondaryRotor, 1.05);
            damage(drone, Subsystem.STRUCTURE, 0.46 + severity * 0.20);
            damage(drone, Subsystem.FLIGHT_CONTROLLER, 0.48 + severity * 0.18);
            damage(drone, Subsystem.CONTROL_LINK, 0.28 + severity * 0.12);
            damage(drone, Subsystem.PAYLOAD_RACK, 0.34 + severity * 0.12);
            // The pack on the same side as the blast along local x is damaged and rolls for
            // ignition.
            Subsystem nearBattery = local.f_82479_ < 0.0 ? Subsystem.BATTERY_LEFT : Subsystem.BATTERY_RIGHT;
            damage(drone, nearBattery, 0.44 + severity * 0.18);
            tryIgniteBattery(drone, nearBattery, severity, true);
            drone.setEmergencyDescent(true);
            drone.setArmed(false);
            // A direct hit on a drone that is already on the ground marks it crashed at once
            // instead of waiting for a descent.
            if (drone.m_20096_()) {
                drone.setCrashed(true);
            }
        }

        drone.markDamageAnimation();
        refreshDamageState(drone);
    }

    /**
     * Spreads an explosion over every subsystem: fixed fractions of severity for the fixed
     * components, a random 0.50 to 0.82 share for each rotor and 0.38 to 0.66 for each battery.
     * Both batteries then roll for ignition.
     */
    private static void applyExplosion(BabaYagaEntity drone, double severity) {
        damage(drone, Subsystem.STRUCTURE, severity * 0.78);
        damage(drone, Subsystem.FLIGHT_CONTROLLER, severity * 0.34);
        damage(drone, Subsystem.CONTROL_LINK, severity * 0.30);
        damage(drone, Subsystem.CAMERA, severity * 0.30);
        damage(drone, Subsystem.ANTENNA, severity * 0.42);
        damage(drone, Subsystem.LANDING_GEAR, severity * 0.48);
        damage(drone, Subsystem.PAYLOAD_RACK, severity * 0.44);

        for (int i = 0; i < 6; i++) {
            double spread = 0.50 + drone.m_9236_().f_46441_.m_188500_() * 0.32;
            damageRotor(drone, i, severity * spread);
        }

        damage(drone, Subsystem.BATTERY_LEFT,
                severity * (0.38 + drone.m_9236_().f_46441_.m_188500_() * 0.28));
        damage(drone, Subsystem.BATTERY_RIGHT,
                severity * (0.38 + drone.m_9236_().f_46441_.m_188500_() * 0.28));
        tryIgniteBattery(drone, Subsystem.BATTERY_LEFT, severity, true);
        tryIgniteBattery(drone, Subsystem.BATTERY_RIGHT, severity, true);
    }

    /**
     * Finds the part nearest to the hit point and damages it. The tests run in a fixed order and
     * the first match wins, so a point inside both a rotor disc and the camera sphere only damages
     * the rotor.
     */
    private static void applyLocalizedHit(BabaYagaEntity drone, DamageSource source, double severity) {
        Entity direct = source.m_7640_();
        // The hit point is the point damage source's impact position, else the direct entity's
        // position, else the drone's own position. That last case gives local (0, 0, 0), which
        // misses every sphere and lands in the low centre branch, so the payload rack is hit.
        Vec3 hitWorld = source instanceof DronePointDamageSource point
                ? point.droneImpactPosition()
                : direct != null
                ? direct.m_20182_()
                : drone.m_20182_();

        Vec3 local = worldToLocal(drone, hitWorld.m_82546_(drone.m_20182_()));
        int rotorIndex = nearestRotor(local.f_82479_, local.f_82481_);
        double rotorDistance = distance2D(local.f_82479_, local.f_82481_,
                ROTOR_POINTS[rotorIndex][0], ROTOR_POINTS[rotorIndex][1]);

        // Every localized hit also takes a small share from the structure, whichever branch is
        // chosen after this.
        damage(drone, Subsystem.STRUCTURE, severity * 0.18);

        // A rotor hit needs the point within the hub radius horizontally and local y between 0.19
        // and 0.99. Severity above 0.62 also damages the closest neighbouring hub lightly.
        if (rotorDistance <= ROTOR_HIT_RADIUS && Math.abs(local.f_82480_ - 0.59) <= 0.40) {
            damageRotor(drone, rotorIndex, severity * 0.94);
            if (severity > 0.62) {
                int adjacent = nearestAdjacentRotor(rotorIndex);
                damageRotor(drone, adjacent, severity * 0.16);
            }
            return;
        }

        if (local.m_82554_(CAMERA_POINT) <= 0.27) {
            damage(drone, Subsystem.CAMERA, severity * 0.94);
            return;
        }

        if (local.m_82554_(BATTERY_LEFT_POINT) <= 0.30) {
            damage(drone, Subsystem.BATTERY_LEFT, severity * 0.96);
            tryIgniteBattery(drone, Subsystem.BATTERY_LEFT, severity, true);
            return;
        }

        if (local.m_82554_(BATTERY_RIGHT_POINT) <= 0.30) {
            damage(drone, Subsystem.BATTERY_RIGHT, severity * 0.96);
            tryIgniteBattery(drone, Subsystem.BATTERY_RIGHT, severity, true);
            return;
        }

        // Points at or below 0.20 local height hit the landing gear when more than 0.28 off the
        // centreline, and otherwise the payload rack.
        if (local.f_82480_ <= 0.20) {
            Subsystem lower = Math.abs(local.f_82479_) > 0.28
                    ? Subsystem.LANDING_GEAR
                    : Subsystem.PAYLOAD_RACK;
            damage(drone, lower, severity * 0.88);
            return;
        }

        if (local.f_82480_ >= 0.58 && Math.abs(local.f_82479_) < 0.28) {
            damage(drone, Subsystem.ANTENNA, severity * 0.84);
            damage(drone, Subsystem.CONTROL_LINK, severity * 0.22);
            return;
        }

        // Points left in the body band are split by local z: above 0.10 the flight controller,
        // below -0.12 the control link and antenna, and the centre between them the structure.
        if (local.f_82481_ > 0.10) {
            damage(drone, Subsystem.FLIGHT_CONTROLLER, severity * 0.84);
        } else if (local.f_82481_ < -0.12) {
            damage(drone, Subsystem.CONTROL_LINK, severity * 0.80);
            damage(drone, Subsystem.ANTENNA, severity * 0.28);
        } else {
            damage(drone, Subsystem.STRUCTURE, severity * 0.76);
        }
    }

    /**
     * Turns the movement just before a collision, in blocks per tick, into an impact speed in m/s.
     * Impacts less than 6 ticks after the last one are ignored.
     */
    public static void applyImpact(BabaYagaEntity drone, Vec3 movementBeforeImpact) {
        if (drone == null || movementBeforeImpact == null) {
            return;
        }

        if (drone.f_19797_ - drone.getLastImpactTick() < 6) {
            return;
        }

        drone.setLastImpactTick(drone.f_19797_);
        // Only downward motion counts as vertical; horizontal speed is weighted by 0.72. A working
        // landing gear raises the speed the drone can absorb from 3.2 up to 5.5 m/s.
        double verticalMps = Math.abs(Math.min(0.0, movementBeforeImpact.f_82480_) * 20.0);
        double horizontalMps = movementBeforeImpact.m_165924_() * 20.0;
        double impactMps = Math.max(verticalMps, horizontalMps * 0.72);
        double gear = effectiveness(get(drone, Subsystem.LANDING_GEAR), 0.04);
        double safeSpeed = 3.2 + gear * 2.3;

        if (impactMps <= safeSpeed) {
            return;
        }

        // Example with full gear (safe 5.5, catastrophic 13): vertical movement of -0.5 gives 10
        // m/s and severity (10 - 5.5) / 12 = 0.375. That passes the 0.34 test below, so one random
        // rotor takes 0.105, and the lighter sound plays.
        double severity = Mth.m_14008_((impactMps - safeSpeed) / 12.0, 0.0, 1.0);
        damage(drone, Subsystem.LANDING_GEAR, severity * 0.95);
        damage(drone, Subsystem.STRUCTURE, severity * (0.38 + (1.0 - gear) * 0.38));
        damage(drone, Subsystem.PAYLOAD_RACK, severity * 0.30);

        double catastrophicSpeed = 11.0 + gear * 2.0;
        if (impactMps >= catastrophicSpeed) {
            // Catastrophic impact: airframe, avionics and three rotors are
            // wrecked and the drone is marked as crashed.
            damage(drone, Subsystem.LANDING_GEAR, 1.25);
            damage(drone, Subsystem.STRUCTURE, 1.15);
            damage(drone, Subsystem.FLIGHT_CONTROLLER, 0.72);
            damage(drone, Subsystem.PAYLOAD_RACK, 0.78);
            // The three wrecked rotors are two indices apart, wrapping at 6; a first rotor of 5
            // wrecks 5, 1 and 3.
            int firstRotor = drone.m_9236_().f_46441_.m_188503_(6);
            damageRotor(drone, firstRotor, 1.10);
            damageRotor(drone, (firstRotor + 2) % 6, 0.95);
            damageRotor(drone, (firstRotor + 4) % 6, 0.72);
            drone.setEmergencyDescent(false);
            drone.setCrashed(true);
            // This branch returns early, so it syncs health and marks the animation itself instead
            // of relying on the tail of the method.
            synchronizeLegacyHealth(drone);
            drone.markDamageAnimation();
            drone.m_9236_().m_5594_(null, drone.m_20183_(),
                    SoundEvents.f_11668_, SoundSource.NEUTRAL,
                    1.35F, 0.46F);
            if (drone.m_9236_() instanceof ServerLevel server) {
                server.m_8767_(ParticleTypes.f_123755_,
                        drone.m_20185_(), drone.m_20186_() + 0.20, drone.m_20189_(),
                        12, 0.75, 0.24, 0.75, 0.025);
                server.m_8767_(ParticleTypes.f_175830_,
                        drone.m_20185_(), drone.m_20186_() + 0.18, drone.m_20189_(),
                        10, 0.62, 0.20, 0.62, 0.12);
            }
            return;
        }
        if (severity > 0.34) {
            damageRotor(drone, drone.m_9236_().f_46441_.m_188503_(6),
                    severity * 0.28);
        }
        if (severity > 0.72) {
            damageRotor(drone, drone.m_9236_().f_46441_.m_188503_(6),
                    severity * 0.48);
            drone.m_9236_().m_5594_(null, drone.m_20183_(),
                    SoundEvents.f_11668_, SoundSource.NEUTRAL, 1.15F, 0.58F);
        } else {
            drone.m_9236_().m_5594_(null, drone.m_20183_(),
                    SoundEvents.f_12058_, SoundSource.NEUTRAL, 0.80F, 0.72F);
        }

        synchronizeLegacyHealth(drone);
        drone.markDamageAnimation();
    }

    /**
     * Arming needs no crash or fire, enough structure, controller, batteries and physical control
     * and battery authority, and at least 5 of the 6 lift stations startable, so one dead station
     * is tolerated.
     */
    public static boolean canArm(BabaYagaEntity drone) {
        if (drone == null || drone.isCrashed() || drone.isBatteryBurning()) {
            return false;
        }
        if (get(drone, Subsystem.STRUCTURE) < 0.38
                || get(drone, Subsystem.FLIGHT_CONTROLLER) < 0.28
                || batteryFactor(drone) < 0.18
                || DronePhysicalDamageSystem.controlAuthority(drone) < 0.30
                || DronePhysicalDamageSystem.authority(
                drone, DronePhysicalPart.BATTERY) < 0.16) {
            return false;
        }

        int startable = 0;
        for (int i = 0; i < 6; i++) {
            if (liftStationAuthority(drone, i) >= MINIMUM_START_ROTOR) {
                startable++;
            }
        }
        return startable >= 5;
    }

    public static boolean canUseCamera(BabaYagaEntity drone) {
        // Both values must stay above small thresholds and the physical camera part must still be
        // attached.
        return drone != null
                && get(drone, Subsystem.CAMERA) > 0.08
                && batteryFactor(drone) > 0.08
                && !DronePhysicalDamageSystem.isDetached(
                drone, DronePhysicalPart.CAMERA);
    }

    public static boolean canReleasePayload(BabaYagaEntity drone) {
        return drone != null
                && get(drone, Subsystem.PAYLOAD_RACK) > 0.14
                && controlFactor(drone) > 0.12
                && !DronePhysicalDamageSystem.isDetached(
                drone, DronePhysicalPart.PAYLOAD_MOUNT);
    }

    /**
     * Returns 0 for a null drone or subsystem; stored conditions are clamped to 0..1 on read, so
     * out-of-range values from loaded tags never leak out.
     */
    public static double get(BabaYagaEntity drone, Subsystem subsystem) {
        if (drone == null || subsystem == null) {
            return 0.0;
        }
        return Mth.m_14036_(drone.getSubsystemCondition(subsystem), 0.0F, 1.0F);
    }

    public static double getRotorCondition(BabaYagaEntity drone, int rotorIndex) {
        return get(drone, Subsystem.rotor(rotorIndex));
    }

    /**
     * Example: condition 0.5 gives (0.5 - 0.075) / 0.925 = 0.459, then 0.24 + 0.459 * 0.76 = 0.589
     * authority.
     */
    public static double rotorAuthority(BabaYagaEntity drone, int rotorIndex) {
        return effectiveness(getRotorCondition(drone, rotorIndex), ROTOR_FAILURE);
    }

    public static double averageRotorAuthority(BabaYagaEntity drone) {
        double sum = 0.0;
        for (int i = 0; i < 6; i++) {
            sum += rotorAuthority(drone, i);
        }
        return sum / 6.0;
    }

    /**
     * Combines the stored rotor condition with the authority of the physical arm, motor and
     * propeller parts at the same index; the product is clamped to 0..1.
     */
    public static double liftStationAuthority(BabaYagaEntity drone, int rotorIndex) {
        int index = Mth.m_14045_(rotorIndex, 0, 5);
        double physical = DronePhysicalDamageSystem.rotorAuthority(
                drone, ROTOR_ARMS[index], ROTOR_MOTORS[index],
                ROTOR_PROPELLERS[index]);
        return Mth.m_14008_(rotorAuthority(drone, index) * physical, 0.0, 1.0);
    }

    public static double averageLiftStationAuthority(BabaYagaEntity drone) {
        double sum = 0.0;
        for (int index = 0; index < 6; index++) {
            sum += liftStationAuthority(drone, index);
        }
        return sum / 6.0;
    }

    /**
     * Counts stations whose combined authority is at or below ROTOR_FAILURE, so a rotor in good
     * condition still counts as failed when its physical parts give almost no authority.
     */
    public static int failedLiftStationCount(BabaYagaEntity drone) {
        int failed = 0;
        for (int index = 0; index < 6; index++) {
            if (liftStationAuthority(drone, index) <= ROTOR_FAILURE) {
                failed++;
            }
        }
        return failed;
    }

    /**
     * Unlike failedLiftStationCount, this checks only the stored rotor condition and ignores the
     * physical parts.
     */
    public static int failedRotorCount(BabaYagaEntity drone) {
        int failed = 0;
        for (int i = 0; i < 6; i++) {
            if (getRotorCondition(drone, i) <= ROTOR_FAILURE) {
                failed++;
            }
        }
        return failed;
    }

    /**
     * Converts component condition into the flight state. A crashed drone is
     * kept disarmed and out of emergency descent.
     */
    public static void updateFlightResponse(BabaYagaEntity drone) {
        if (drone == null || drone.m_9236_().f_46443_) {
            return;
        }

        // The response is computed before the crash check, but a crashed drone discards it and
        // stays disarmed and out of emergency descent.
        double physicalControl = DronePhysicalDamageSystem.controlAuthority(drone);
        double physicalBattery = DronePhysicalDamageSystem.authority(
                drone, DronePhysicalPart.BATTERY);
        BabaYagaDamageBalance.FlightResponse response =
                BabaYagaDamageBalance.flightResponse(
                        get(drone, Subsystem.STRUCTURE),
                        averageLiftStationAuthority(drone),
                        failedLiftStationCount(drone),
                        controlFactor(drone) * physicalControl,
                        batteryFactor(drone) * physicalBattery);

        if (drone.isCrashed()) {
            drone.setEmergencyDescent(false);
            drone.setArmed(false);
            return;
        }

        // Any response other than STABLE puts the drone into emergency descent.
        drone.setEmergencyDescent(
                response != BabaYagaDamageBalance.FlightResponse.STABLE);

        // Uncontrolled loss disarms the drone; once it is also on the ground it becomes crashed
        // and the descent flag is cleared.
        if (response == BabaYagaDamageBalance.FlightResponse.UNCONTROLLED_LOSS) {
            drone.setArmed(false);
            if (drone.m_20096_()) {
                drone.setCrashed(true);
                drone.setEmergencyDescent(false);
            }
        }
    }

    /**
     * Both damage entry points end here; the flight response is updated first, then health is
     * derived from the same conditions.
     */
    public static void refreshDamageState(BabaYagaEntity drone) {
        if (drone == null || drone.m_9236_().f_46443_) {
            return;
        }
        updateFlightResponse(drone);
        synchronizeLegacyHealth(drone);
    }

    /**
     * Controller effectiveness is scaled by 0.72 with no structure up to 1.0 with full structure.
     */
    public static double controlFactor(BabaYagaEntity drone) {
        double controller = effectiveness(get(drone, Subsystem.FLIGHT_CONTROLLER), COMPONENT_FAILURE);
        return controller * (0.72 + get(drone, Subsystem.STRUCTURE) * 0.28);
    }

    /**
     * Geometric mean of link and antenna effectiveness, so either one at or below its failure
     * threshold drops the signal to 0.
     */
    public static double signalFactor(BabaYagaEntity drone) {
        double link = effectiveness(get(drone, Subsystem.CONTROL_LINK), 0.06);
        double antenna = effectiveness(get(drone, Subsystem.ANTENNA), 0.04);
        return Math.sqrt(link * antenna);
    }

    /**
     * The average of the two packs, so one dead pack and one full pack give 0.5.
     */
    public static double batteryFactor(BabaYagaEntity drone) {
        double left = effectiveness(get(drone, Subsystem.BATTERY_LEFT), 0.04);
        double right = effectiveness(get(drone, Subsystem.BATTERY_RIGHT), 0.04);
        return (left + right) * 0.5;
    }

    /**
     * Weighted mean of all conditions. Structure weighs 2.20, each rotor 1.35, the flight
     * controller 1.45 and the other seven parts 1.0 each, for a total weight of 18.75.
     */
    public static double overallCondition(BabaYagaEntity drone) {
        if (drone == null) {
            return 0.0;
        }
        double weighted = get(drone, Subsystem.STRUCTURE) * 2.20;
        double weights = 2.20;
        for (int i = 0; i < 6; i++) {
            weighted += getRotorCondition(drone, i) * 1.35;
            weights += 1.35;
        }
        for (Subsystem subsystem : new Subsystem[] {
                Subsystem.BATTERY_LEFT, Subsystem.BATTERY_RIGHT,
                Subsystem.CAMERA, Subsystem.FLIGHT_CONTROLLER,
                Subsystem.CONTROL_LINK, Subsystem.ANTENNA,
                Subsystem.LANDING_GEAR, Subsystem.PAYLOAD_RACK
        }) {
            double weight = subsystem == Subsystem.FLIGHT_CONTROLLER ? 1.45 : 1.0;
            weighted += get(drone, subsystem) * weight;
            weights += weight;
        }
        return weights <= 0.0 ? 0.0 : weighted / weights;
    }

    /**
     * Spread of the lift-station authorities plus a penalty per failed
     * station, clamped to [0, 1].
     */
    public static double rotorRoughness(BabaYagaEntity drone) {
        // Example: one station at 0 and five at 1 give a mean of 0.833 and a standard deviation of
        // 0.373. Times 1.65 that is 0.615, plus 0.22 for the failed station, gives 0.835, which is
        // above the 0.38 spark threshold in tickDamagedEffects.
        double mean = averageLiftStationAuthority(drone);
        double variance = 0.0;
        for (int i = 0; i < 6; i++) {
            double difference = liftStationAuthority(drone, i) - mean;
            variance += difference * difference;
        }
        variance /= 6.0;
        double failedPenalty = failedLiftStationCount(drone) * 0.22;
        return Mth.m_14008_(Math.sqrt(variance) * 1.65 + failedPenalty, 0.0, 1.0);
    }

    /**
     * X = side torque needed, Y = pitch torque needed, Z = yaw torque needed.
     */
    public static Vec3 asymmetryBias(BabaYagaEntity drone) {
        // Each station's lost authority is weighted by its hub x for roll and hub z for pitch. For
        // yaw, indices 0, 4 and 5 add and 1, 2 and 3 subtract. A fully dead station 3 alone gives
        // roll 1.082 / 6 = 0.180.
        double roll = 0.0;
        double pitch = 0.0;
        double yaw = 0.0;
        for (int i = 0; i < 6; i++) {
            double deficit = 1.0 - liftStationAuthority(drone, i);
            roll += deficit * ROTOR_POINTS[i][0];
            pitch += deficit * ROTOR_POINTS[i][1];
            yaw += deficit * (i == 0 || i == 4 || i == 5 ? 1.0 : -1.0);
        }
        return new Vec3(
                Mth.m_14008_(roll / 6.0, -1.0, 1.0),
                Mth.m_14008_(pitch / 6.0, -1.0, 1.0),
                Mth.m_14008_(yaw / 6.0, -1.0, 1.0));
    }

    /**
     * An empty or missing stack gives 0, while a frame with no damage tag or no key for the
     * subsystem counts as fully intact at 1.0.
     */
    public static double frameCondition(ItemStack frame, Subsystem subsystem) {
        if (frame == null || frame.m_41619_() || subsystem == null) {
            return 0.0;
        }
        CompoundTag root = frame.m_41783_();
        if (root == null || !root.m_128441_(FRAME_DAMAGE_TAG)) {
            return 1.0;
        }
        CompoundTag damage = root.m_128469_(FRAME_DAMAGE_TAG);
        return damage.m_128441_(subsystem.key())
                ? Mth.m_14036_(damage.m_128457_(subsystem.key()), 0.0F, 1.0F)
                : 1.0;
    }

    /**
     * Plain average over all fifteen subsystems with equal weight, unlike the weighted
     * overallCondition.
     */
    public static double frameOverallCondition(ItemStack frame) {
        if (frame == null || frame.m_41619_()) {
            return 0.0;
        }
        double total = 0.0;
        for (Subsystem subsystem : Subsystem.values()) {
            total += frameCondition(frame, subsystem);
        }
        return total / Subsystem.values().length;
    }

    /**
     * Mirrors the arming thresholds using stored frame conditions only. Here one battery at 0.18
     * is enough, whereas canArm tests the average effectiveness of both packs.
     */
    public static boolean isFrameFlightworthy(ItemStack frame) {
        if (frame == null || frame.m_41619_()) {
            return false;
        }
        int usableRotors = 0;
        for (int i = 0; i < 6; i++) {
            if (frameCondition(frame, Subsystem.rotor(i)) >= MINIMUM_START_ROTOR) {
                usableRotors++;
            }
        }
        return frameCondition(frame, Subsystem.STRUCTURE) >= 0.38
                && frameCondition(frame, Subsystem.FLIGHT_CONTROLLER) >= 0.28
                && (frameCondition(frame, Subsystem.BATTERY_LEFT) >= 0.18
                || frameCondition(frame, Subsystem.BATTERY_RIGHT) >= 0.18)
                && usableRotors >= 5;
    }

    /**
     * Restores the stored frame condition of the subsystem behind a component
     * slot to full. Payload slots have no subsystem and are ignored.
     */
    public static void repairFrameSlot(ItemStack frame, BabaYagaComponentSlot slot) {
        if (frame == null || frame.m_41619_() || slot == null) {
            return;
        }
        // A switch expression over the slot enum without a default, so every slot needs a case
        // here.
        Subsystem target = switch (slot) {
            case MOTOR_FRONT_LEFT, PROPELLER_FRONT_LEFT ->
                    Subsystem.ROTOR_FRONT_LEFT;
            case MOTOR_MIDDLE_LEFT, PROPELLER_MIDDLE_LEFT ->
                    Subsystem.ROTOR_MIDDLE_LEFT;
            case MOTOR_REAR_LEFT, PROPELLER_REAR_LEFT ->
                    Subsystem.ROTOR_REAR_LEFT;
            case MOTOR_FRONT_RIGHT, PROPELLER_FRONT_RIGHT ->
                    Subsystem.ROTOR_FRONT_RIGHT;
            case MOTOR_MIDDLE_RIGHT, PROPELLER_MIDDLE_RIGHT ->
                    Subsystem.ROTOR_MIDDLE_RIGHT;
            case MOTOR_REAR_RIGHT, PROPELLER_REAR_RIGHT ->
                    Subsystem.ROTOR_REAR_RIGHT;
            case BATTERY_LEFT -> Subsystem.BATTERY_LEFT;
            case BATTERY_RIGHT -> Subsystem.BATTERY_RIGHT;
            case CAMERA -> Subsystem.CAMERA;
            case FLIGHT_CONTROLLER -> Subsystem.FLIGHT_CONTROLLER;
            case CONTROL_LINK -> Subsystem.CONTROL_LINK;
            case ANTENNA -> Subsystem.ANTENNA;
            case LANDING_GEAR -> Subsystem.LANDING_GEAR;
            case PAYLOAD_RACK -> Subsystem.PAYLOAD_RACK;
            case PAYLOAD_1, PAYLOAD_2, PAYLOAD_3, PAYLOAD_4 -> null;
        };
        if (target == null) {
            return;
        }
        // Only the repaired subsystem's key is written; the other stored conditions stay as they
        // were.
        CompoundTag damage = frame.m_41698_(FRAME_DAMAGE_TAG);
        damage.m_128405_("Version", 1);
        damage.m_128350_(target.key(), 1.0F);
    }

    /**
     * Replaces the frame's damage sub-tag with the current conditions; the battery fire state is
     * not stored on the frame.
     */
    public static void saveToFrame(BabaYagaEntity drone, ItemStack frame) {
        if (drone == null || frame == null || frame.m_41619_()) {
            return;
        }
        CompoundTag damage = new CompoundTag();
        writeConditions(drone, damage);
        frame.m_41784_().m_128365_(FRAME_DAMAGE_TAG, damage);
    }

    /**
     * A frame with no damage tag leaves the entity's conditions unchanged. A loaded frame always
     * starts with no battery fire.
     */
    public static void loadFromFrame(BabaYagaEntity drone, ItemStack frame) {
        if (drone == null || frame == null || frame.m_41619_()) {
            return;
        }
        CompoundTag root = frame.m_41783_();
        if (root == null || !root.m_128441_(FRAME_DAMAGE_TAG)) {
            return;
        }
        readConditions(drone, root.m_128469_(FRAME_DAMAGE_TAG));
        drone.setBatteryFireMask(0);
        drone.setBatteryFireTicks(0);
        synchronizeLegacyHealth(drone);
    }

    public static void saveToEntityTag(BabaYagaEntity drone, CompoundTag root) {
        if (drone == null || root == null) {
            return;
        }
        CompoundTag damage = new CompoundTag();
        writeConditions(drone, damage);
        damage.m_128405_("BatteryFireMask", drone.getBatteryFireMask());
        damage.m_128405_("BatteryFireTicks", drone.getBatteryFireTicks());
        root.m_128365_(ENTITY_DAMAGE_TAG, damage);
    }

    /**
     * Restores the conditions and the fire state, then rebuilds health so it matches the loaded
     * conditions.
     */
    public static void loadFromEntityTag(BabaYagaEntity drone, CompoundTag root) {
        if (drone == null || root == null || !root.m_128441_(ENTITY_DAMAGE_TAG)) {
            return;
        }
        CompoundTag damage = root.m_128469_(ENTITY_DAMAGE_TAG);
        readConditions(drone, damage);
        drone.setBatteryFireMask(damage.m_128451_("BatteryFireMask"));
        drone.setBatteryFireTicks(damage.m_128451_("BatteryFireTicks"));
        synchronizeLegacyHealth(drone);
    }

    /**
     * Writes raw conditions as stored, without clamping; get() clamps them when they are read
     * back.
     */
    private static void writeConditions(BabaYagaEntity drone, CompoundTag tag) {
        tag.m_128405_("Version", 1);
        for (Subsystem subsystem : Subsystem.values()) {
            tag.m_128350_(subsystem.key(), drone.getSubsystemCondition(subsystem));
        }
    }

    /**
     * Any subsystem key missing from the tag loads as 1.0, so tags without a key read as
     * undamaged.
     */
    private static void readConditions(BabaYagaEntity drone, CompoundTag tag) {
        for (Subsystem subsystem : Subsystem.values()) {
            float value = tag.m_128441_(subsystem.key()) ? tag.m_128457_(subsystem.key()) : 1.0F;
            drone.setSubsystemCondition(subsystem, value);
        }
    }

    /**
     * Bit 1 of the mask is the left pack and bit 2 the right pack. Returns true only when the
     * drone detonated this tick, which tells tick to stop.
     */
    private static boolean tickBatteryFire(BabaYagaEntity drone) {
        int mask = drone.getBatteryFireMask();
        if (mask == 0) {
            drone.setBatteryFireTicks(0);
            return false;
        }

        // In water the fire timer runs back down by 3 per tick, and once a second there is a 28%
        // chance to put out one pack; the fire does not spread or detonate here.
        if (drone.m_20069_()) {
            drone.setBatteryFireTicks(Math.max(0, drone.getBatteryFireTicks() - 3));
            if (drone.f_19797_ % 20 == 0 && drone.m_9236_().f_46441_.m_188501_() < 0.28F) {
                int nextMask = mask & (mask - 1); // extinguishes the lowest burning pack only
                drone.setBatteryFireMask(nextMask);
                if (nextMask == 0) {
                    drone.setBatteryFireTicks(0);
                }
            }
            return false;
        }

        int fireTicks = drone.getBatteryFireTicks() + 1;
        drone.setBatteryFireTicks(fireTicks);
        int burningPacks = Integer.bitCount(mask);
        // Every burning tick drains 12 Wh plus 7 per burning pack; with both packs burning that is
        // 26 Wh per tick.
        drone.setBatteryWattHours(drone.getBatteryWattHours() - (12.0 + burningPacks * 7.0));

        // Every 10 ticks the structure and each burning pack lose a little condition.
        if (drone.f_19797_ % 10 == 0) {
            damage(drone, Subsystem.STRUCTURE, 0.004 * burningPacks);
            if ((mask & 1) != 0) {
                damage(drone, Subsystem.BATTERY_LEFT, 0.010);
            }
            if ((mask & 2) != 0) {
                damage(drone, Subsystem.BATTERY_RIGHT, 0.010);
            }
        }

        // Once a second there is a 5.5% chance a single-pack fire spreads to the other pack. The
        // pack count is refreshed so the detonation delay below uses the new count.
        if (drone.f_19797_ % 20 == 0 && drone.m_9236_().f_46441_.m_188501_() < 0.055F) {
            if ((mask & 1) != 0 && (mask & 2) == 0) {
                mask |= 2;
            } else if ((mask & 2) != 0 && (mask & 1) == 0) {
                mask |= 1;
            }
            drone.setBatteryFireMask(mask);
            burningPacks = Integer.bitCount(mask);
        }

        if (drone.m_9236_() instanceof ServerLevel server && drone.f_19797_ % 2 == 0) {
            // Flames appear over the burning side, or on the centreline when both packs burn.
            double side = (mask & 1) != 0 && (mask & 2) == 0
                    ? -0.36
                    : (mask & 2) != 0 && (mask & 1) == 0 ? 0.36 : 0.0;
            Vec3 fire = localToWorld(drone, new Vec3(side, 0.16, 0.02));
            server.m_8767_(ParticleTypes.f_123744_, fire.f_82479_, fire.f_82480_, fire.f_82481_,
                    2, 0.16, 0.10, 0.16, 0.015);
            server.m_8767_(ParticleTypes.f_123755_, fire.f_82479_, fire.f_82480_ + 0.08, fire.f_82481_,
                    2, 0.20, 0.18, 0.20, 0.012);
        }

        // Example: one pack burning, not crashed, gives a 185-tick delay; warnings fire when 40,
        // 30, 20 and 10 ticks remain (fireTicks 145 to 175), and detonation follows at 185.
        // Crashed with two packs gives 80; a nearly empty battery caps any delay at 80.
        int detonationDelay = burningPacks >= 2 ? 105 : 185;
        if (drone.isCrashed()) {
            detonationDelay -= burningPacks >= 2 ? 25 : 35;
        }
        if (drone.getBatteryFraction() <= 0.015F) {
            detonationDelay = Math.min(detonationDelay, 80);
        }
        int remaining = detonationDelay - fireTicks;
        if (remaining <= 40 && remaining > 0 && remaining % 10 == 0
                && drone.m_9236_() instanceof ServerLevel server) {
            server.m_5594_(null, drone.m_20183_(),
                    SoundEvents.f_11874_, SoundSource.NEUTRAL,
                    0.65F, 0.52F + server.f_46441_.m_188501_() * 0.10F);
            server.m_8767_(ParticleTypes.f_175830_,
                    drone.m_20185_(), drone.m_20186_() + 0.22, drone.m_20189_(),
                    6, 0.48, 0.28, 0.48, 0.10);
        }
        if (fireTicks >= detonationDelay) {
            BabaYagaThermalRunaway.detonate(drone);
            return true;
        }
        return false;
    }

    /**
     * Only runs when the level is a ServerLevel, since particles are sent through it.
     */
    private static void tickDamagedEffects(BabaYagaEntity drone) {
        if (!(drone.m_9236_() instanceof ServerLevel server)) {
            return;
        }

        double condition = drone.getHealthFraction();
        // Below 0.62 health fraction smoke puffs every 7 ticks, and below 0.34 there are three
        // particles per puff instead of one.
        if (condition < 0.62 && drone.f_19797_ % 7 == 0) {
            server.m_8767_(ParticleTypes.f_123762_,
                    drone.m_20185_(), drone.m_20186_() + 0.20, drone.m_20189_(),
                    condition < 0.34 ? 3 : 1, 0.36, 0.18, 0.36, 0.008);
        }

        if (rotorRoughness(drone) > 0.38 && drone.f_19797_ % 5 == 0) {
            // Sparks come from the rotor with the lowest stored condition, even though the
            // threshold is based on lift station roughness.
            int rotor = worstRotor(drone);
            Vec3 spark = localToWorld(drone,
                    new Vec3(ROTOR_POINTS[rotor][0], 0.18, ROTOR_POINTS[rotor][1]));
            server.m_8767_(ParticleTypes.f_175830_,
                    spark.f_82479_, spark.f_82480_, spark.f_82481_,
                    2, 0.10, 0.08, 0.10, 0.03);
        }
    }

    /**
     * A pack already burning is skipped. Every call here passes direct as true.
     */
    private static void tryIgniteBattery(BabaYagaEntity drone, Subsystem battery, double severity,
                                         boolean direct) {
        int bit = battery == Subsystem.BATTERY_LEFT ? 1 : 2;
        if ((drone.getBatteryFireMask() & bit) != 0) {
            return;
        }
        double condition = get(drone, battery);
        // Example: severity 0.5, condition 0.6 and a direct hit give 0.015 + 0.12 + 0.12 + 0.055 =
        // 0.31. The chance is capped at 0.68, so ignition is never certain.
        double chance = 0.015 + severity * 0.24 + (1.0 - condition) * 0.30 + (direct ? 0.055 : 0.0);
        if (drone.m_9236_().f_46441_.m_188500_() < Mth.m_14008_(chance, 0.0, 0.68)) {
            drone.setBatteryFireMask(drone.getBatteryFireMask() | bit);
            drone.setArmed(false);
            drone.m_9236_().m_5594_(null, drone.m_20183_(),
                    SoundEvents.f_11874_, SoundSource.NEUTRAL,
                    1.0F, 0.72F);
        }
    }

    private static void damageRotor(BabaYagaEntity drone, int index, double amount) {
        damage(drone, Subsystem.rotor(index), amount);
    }

    /**
     * Zero or negative amounts are ignored, so damage can never raise a condition; the result is
     * clamped at 0.
     */
    private static void damage(BabaYagaEntity drone, Subsystem subsystem, double amount) {
        if (amount <= 0.0) {
            return;
        }
        float current = drone.getSubsystemCondition(subsystem);
        float next = (float) Mth.m_14008_(current - amount, 0.0, 1.0);
        drone.setSubsystemCondition(subsystem, next);
    }

    /**
     * At or below the failure threshold this returns 0; just above it, it jumps to 0.24 and rises
     * in a straight line to 1.0 at full condition.
     */
    private static double effectiveness(double condition, double failure) {
        if (condition <= failure) {
            return 0.0;
        }
        double normalized = (condition - failure) / (1.0 - failure);
        return Mth.m_14008_(0.24 + normalized * 0.76, 0.0, 1.0);
    }

    /**
     * Health is the balance helper's integrity score times 100, built from structure, lift
     * stations, control and battery, each combined with the physical part authority.
     */
    private static void synchronizeLegacyHealth(BabaYagaEntity drone) {
        double physicalControl = DronePhysicalDamageSystem.controlAuthority(drone);
        double physicalBattery = DronePhysicalDamageSystem.authority(
                drone, DronePhysicalPart.BATTERY);
        double integrity = BabaYagaDamageBalance.effectiveIntegrity(
                get(drone, Subsystem.STRUCTURE),
                averageLiftStationAuthority(drone),
                controlFactor(drone) * physicalControl,
                batteryFactor(drone) * physicalBattery);
        drone.setHealthValue((float) (integrity * 100.0));
    }

    /**
     * Strict comparison means a tie keeps the lower index.
     */
    private static int nearestRotor(double localX, double localZ) {
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < ROTOR_POINTS.length; i++) {
            double distance = distance2D(localX, localZ, ROTOR_POINTS[i][0], ROTOR_POINTS[i][1]);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /**
     * Picks the closest other hub by hub distance. For rotor 0 at (-1.065, 0.493), rotor 2 is
     * 0.983 away and rotor 1 is 1.203 away, so 2 is chosen.
     */
    private static int nearestAdjacentRotor(int rotor) {
        int best = rotor == 0 ? 1 : 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < ROTOR_POINTS.length; i++) {
            if (i == rotor) {
                continue;
            }
            double distance = distance2D(ROTOR_POINTS[rotor][0], ROTOR_POINTS[rotor][1],
                    ROTOR_POINTS[i][0], ROTOR_POINTS[i][1]);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    private static int worstRotor(BabaYagaEntity drone) {
        int worst = 0;
        double minimum = Double.MAX_VALUE;
        for (int i = 0; i < 6; i++) {
            double condition = getRotorCondition(drone, i);
            if (condition < minimum) {
                minimum = condition;
                worst = i;
            }
        }
        return worst;
    }

    /**
     * Rotates an offset that is already relative to the drone by the drone's yaw; height is
     * unchanged.
     */
    private static Vec3 worldToLocal(BabaYagaEntity drone, Vec3 worldOffset) {
        double yaw = Math.toRadians(drone.m_146908_());
        double localX = worldOffset.f_82479_ * Math.cos(yaw) + worldOffset.f_82481_ * Math.sin(yaw);
        double localZ = -worldOffset.f_82479_ * Math.sin(yaw) + worldOffset.f_82481_ * Math.cos(yaw);
        return new Vec3(localX, worldOffset.f_82480_, localZ);
    }

    /**
     * Inverse of worldToLocal's rotation, then adds the drone position, so the result is an
     * absolute world point rather than an offset.
     */
    private static Vec3 localToWorld(BabaYagaEntity drone, Vec3 localOffset) {
        double yaw = Math.toRadians(drone.m_146908_());
        double worldX = localOffset.f_82479_ * Math.cos(yaw) - localOffset.f_82481_ * Math.sin(yaw);
        double worldZ = localOffset.f_82479_ * Math.sin(yaw) + localOffset.f_82481_ * Math.cos(yaw);
        return drone.m_20182_().m_82520_(worldX, localOffset.f_82480_, worldZ);
    }

    private static double distance2D(double ax, double az, double bx, double bz) {
        double dx = ax - bx;
        double dz = az - bz;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
