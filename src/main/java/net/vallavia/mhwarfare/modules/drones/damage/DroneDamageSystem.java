/*
 * Tracks a condition value from 0 to 1 for each drone subsystem, turns incoming damage and
 * collisions into condition losses, and derives performance factors and start or camera
 * permissions from those values. ensureState lazily seeds the entity-side state from the frame
 * item's snapshot, and every entity-side read and write goes through it; storeInFrame copies the
 * values back onto the item. The damage paths lower conditions through damage and then call
 * disableIfCritical or disable, which switch the drone to DISABLED and message the owner once.
 * repair raises a condition and can return a disabled drone to READY.
 */
package net.vallavia.mhwarfare.modules.drones.damage;

import net.vallavia.mhwarfare.modules.drones.autopilot.Sych1RouteAutopilot;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartProfiles;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneLocalizedHit;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1State;
import net.vallavia.mhwarfare.modules.drones.physics.DroneLoadoutSpecification;
import net.vallavia.mhwarfare.modules.drones.physics.Sych1FlightPhysics;
import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Damage state for one Sych I. State is kept in the entity's persistent data
 * and can be copied into the frame item.
 */
public final class DroneDamageSystem {
    /**
     * Entity-side state lives under RUNTIME_TAG in persistent data, and the copy carried by the
     * frame item lives under FRAME_TAG, so the two never overwrite each other.
     */
    private static final String RUNTIME_TAG = "MHDronesDamageSystem";
    private static final String FRAME_TAG = "MHDronesDamage";
    private static final String TAG_INITIALIZED = "Initialized";
    private static final String TAG_VERSION = "Version";
    private static final String TAG_DISABLED_REASON = "DisabledReason";
    /**
     * Holds the tick of the last accepted impact; applyImpact uses it to ignore collisions
     * reported again within two ticks, and storeInFrame does not copy it to the frame.
     */
    private static final String TAG_LAST_IMPACT_TICK = "LastImpactTick";
    private static final int DATA_VERSION = 1;
    /**
     * At or below 0.08 a subsystem counts as failed: isIntermittentlyOperational reports it down,
     * and for flight-critical subsystems disableIfCritical disables the drone.
     */
    private static final double FAILURE_CONDITION = 0.08;
    /**
     * This is the bar for starting, for frame flightworthiness and for leaving DISABLED after
     * repair; it sits well above the failure level, so a repaired part must recover past 0.42, not
     * just past 0.08.
     */
    private static final double MINIMUM_FLIGHT_CONDITION = 0.42;

    private DroneDamageSystem() {
    }

    /**
     * A null drone or subsystem reads as 0.0, which makes every derived factor and operational
     * check report failure.
     */
    public static double getCondition(Sych1Entity drone, DroneSubsystem subsystem) {
        if (drone == null || subsystem == null) return 0.0;
        return ensureState(drone).m_128459_(subsystem.serializedName());
    }

    /**
     * Weighted mean in which flight-critical subsystems count 1.5 and the others 1.0; a critical
     * subsystem at 0.0 pulls the mean down half again as much as a non-critical one at 0.0.
     */
    public static double getOverallCondition(Sych1Entity drone) {
        double weighted = 0.0;
        double weightSum = 0.0;
        for (DroneSubsystem subsystem : DroneSubsystem.values()) {
            double weight = subsystem.isFlightCritical() ? 1.5 : 1.0;
            weighted += getCondition(drone, subsystem) * weight;
            weightSum += weight;
        }
        return weightSum <= 0.0 ? 0.0 : weighted / weightSum;
    }

    public static boolean isDisabled(Sych1Entity drone) {
        return drone != null && drone.getDroneState() == Sych1State.DISABLED;
    }

    /**
     * The drone must not be DISABLED, and each of the seven listed subsystems must be at or above
     * 0.42; reading through ensureState means the first call may seed the values from the frame.
     */
    public static boolean canStart(Sych1Entity drone) {
        if (drone == null || isDisabled(drone)) return false;
        return getCondition(drone, DroneSubsystem.STRUCTURE) >= MINIMUM_FLIGHT_CONDITION
                && getCondition(drone, DroneSubsystem.LEFT_WING) >= MINIMUM_FLIGHT_CONDITION
                && getCondition(drone, DroneSubsystem.RIGHT_WING) >= MINIMUM_FLIGHT_CONDITION
                && getCondition(drone, DroneSubsystem.MOTOR) >= MINIMUM_FLIGHT_CONDITION
                && getCondition(drone, DroneSubsystem.PROPELLER) >= MINIMUM_FLIGHT_CONDITION
                && getCondition(drone, DroneSubsystem.BATTERY) >= MINIMUM_FLIGHT_CONDITION
                && getCondition(drone, DroneSubsystem.FLIGHT_CONTROLLER) >= MINIMUM_FLIGHT_CONDITION;
    }

    /**
     * Reads only the frame item, not a live entity. A frame with no damage tag counts as
     * undamaged, any stored disabled reason rejects it, and a missing flight-critical entry counts
     * as 1.0.
     */
    public static boolean isFrameFlightworthy(ItemStack frameStack) {
        if (frameStack == null || frameStack.m_41619_()) return false;
        var tag = frameStack.m_41737_(FRAME_TAG);
        if (tag == null) return true;
        if (!tag.m_128461_(TAG_DISABLED_REASON).isBlank()) return false;
        for (DroneSubsystem subsystem : DroneSubsystem.values()) {
            if (!subsystem.isFlightCritical()) continue;
            double condition = tag.m_128441_(subsystem.serializedName())
                    ? tag.m_128459_(subsystem.serializedName()) : 1.0;
            if (condition < MINIMUM_FLIGHT_CONDITION) return false;
        }
        return true;
    }

    /**
     * Unweighted mean over all subsystems, unlike getOverallCondition; absent entries count as 1.0
     * and stored values are clamped to 0–1 first. An empty stack gives 0.0, while an untagged one
     * gives 1.0.
     */
    public static double getFrameOverallCondition(ItemStack frameStack) {
        if (frameStack == null || frameStack.m_41619_()) return 0.0;
        var tag = frameStack.m_41737_(FRAME_TAG);
        if (tag == null) return 1.0;
        double total = 0.0;
        for (DroneSubsystem subsystem : DroneSubsystem.values()) {
            total += tag.m_128441_(subsystem.serializedName())
                    ? clamp(tag.m_128459_(subsystem.serializedName()), 0.0, 1.0) : 1.0;
        }
        return total / DroneSubsystem.values().length;
    }

    /**
     * A degraded camera flickers out during its dropout ticks, and a battery at or below the
     * failure level blocks the camera even when the camera itself is healthy.
     */
    public static boolean canUseCamera(Sych1Entity drone) {
        return isIntermittentlyOperational(drone, DroneSubsystem.CAMERA)
                && getCondition(drone, DroneSubsystem.BATTERY) > FAILURE_CONDITION;
    }

    public static boolean isOperational(Sych1Entity drone, DroneSubsystem subsystem) {
        return isIntermittentlyOperational(drone, subsystem);
    }

    /**
     * A motor that has failed or is in its dropout window gives zero thrust; otherwise motor and
     * propeller effectiveness multiply, so a motor at 0.59 with an undamaged propeller gives about
     * 0.81.
     */
    public static double propulsionFactor(Sych1Entity drone) {
        if (!isIntermittentlyOperational(drone, DroneSubsystem.MOTOR)) return 0.0;
        double motor = effectiveness(getCondition(drone, DroneSubsystem.MOTOR), 0.18);
        double propeller = effectiveness(getCondition(drone, DroneSubsystem.PROPELLER), 0.15);
        return motor * propeller;
    }

    public static double controlFactor(Sych1Entity drone) {
        return isIntermittentlyOperational(drone, DroneSubsystem.FLIGHT_CONTROLLER)
                ? effectiveness(getCondition(drone, DroneSubsystem.FLIGHT_CONTROLLER), 0.12) : 0.0;
    }

    public static double signalFactor(Sych1Entity drone) {
        return isIntermittentlyOperational(drone, DroneSubsystem.ANTENNA)
                ? effectiveness(getCondition(drone, DroneSubsystem.ANTENNA), 0.10) : 0.0;
    }

    /**
     * The battery and wing factors have no dropout gate; they fall to 0.0 only at their own
     * failure points (0.12 and 0.10) through effectiveness.
     */
    public static double batteryFactor(Sych1Entity drone) {
        return effectiveness(getCondition(drone, DroneSubsystem.BATTERY), 0.12);
    }

    public static double leftWingFactor(Sych1Entity drone) {
        return effectiveness(getCondition(drone, DroneSubsystem.LEFT_WING), 0.10);
    }

    public static double rightWingFactor(Sych1Entity drone) {
        return effectiveness(getCondition(drone, DroneSubsystem.RIGHT_WING), 0.10);
    }

    /**
     * Non-positive damage is ignored. finalDamage is divided by 40 and held within the 0.01 and
     * 1.0 bounds passed to Mth, so 20 damage gives 0.5 before the per-subsystem multipliers below.
     */
    public static void applyExternalDamage(Sych1Entity drone, DamageSource source, float finalDamage) {
        if (drone == null || finalDamage <= 0.0f) return;
        double normalized = Mth.m_14008_(finalDamage / 40.0, 0.01, 1.0);

        // When the localized hit names the part of one subsystem, only that subsystem takes the
        // full normalized damage and the tag-based spread below is skipped; a non-null id that
        // matches no subsystem falls through to the spread.
        String hit = DroneLocalizedHit.damagePart(drone, source);
        if (hit != null) {
            for (DroneSubsystem subsystem : DroneSubsystem.values()) {
                if (hit.equals(DroneBreakablePartProfiles.sychPartId(subsystem))) {
                    damage(drone, subsystem, normalized);
                    disableIfCritical(drone, "component_failure");
                    return;
                }
            }
        }

        // The three damage-type tags are checked in order and only the first match applies its
        // spread; 0.5 normalized under the first tag takes 0.40 off structure and 0.375 off each
        // wing.
        if (source.m_269533_(DamageTypeTags.f_268415_)) {
            damage(drone, DroneSubsystem.STRUCTURE, normalized * 0.80);
            damage(drone, DroneSubsystem.LEFT_WING, normalized * 0.75);
            damage(drone, DroneSubsystem.RIGHT_WING, normalized * 0.75);
            damage(drone, DroneSubsystem.BATTERY, normalized * 0.55);
            damage(drone, DroneSubsystem.CAMERA, normalized * 0.45);
            damage(drone, DroneSubsystem.ANTENNA, normalized * 0.65);
        } else if (source.m_269533_(DamageTypeTags.f_268745_)) {
            damage(drone, DroneSubsystem.BATTERY, normalized * 0.90);
            damage(drone, DroneSubsystem.MOTOR, normalized * 0.55);
            damage(drone, DroneSubsystem.STRUCTURE, normalized * 0.30);
        } else if (source.m_269533_(DamageTypeTags.f_268549_)) {
            damage(drone, DroneSubsystem.LANDING_GEAR, normalized * 0.85);
            damage(drone, DroneSubsystem.STRUCTURE, normalized * 0.65);
            damage(drone, DroneSubsystem.LEFT_WING, normalized * 0.35);
            damage(drone, DroneSubsystem.RIGHT_WING, normalized * 0.35);
        } else {
            // Damage with none of these tags always hits the structure, then one more subsystem
            // chosen from the drone's hash mixed with the current tick.
            damage(drone, DroneSubsystem.STRUCTURE, normalized * 0.45);
            // floorMod keeps the index in 0–6 even when the XOR result is negative; 6 falls to the
            // default branch, the flight controller.
            int localized = Math.floorMod(drone.m_20148_().hashCode() ^ (int) drone.m_9236_().m_46467_(), 7);
            DroneSubsystem localizedSubsystem = switch (localized) {
                case 0 -> DroneSubsystem.LEFT_WING;
                case 1 -> DroneSubsystem.RIGHT_WING;
                case 2 -> DroneSubsystem.MOTOR;
                case 3 -> DroneSubsystem.PROPELLER;
                case 4 -> DroneSubsystem.CAMERA;
                case 5 -> DroneSubsystem.ANTENNA;
                default -> DroneSubsystem.FLIGHT_CONTROLLER;
            };
            damage(drone, localizedSubsystem, normalized * 0.70);
        }
        // Runs after the spread, so a critical subsystem driven to 0.08 or below disables the
        // drone with reason component_failure.
        disableIfCritical(drone, "component_failure");
    }

    /**
     * Called with the movement from before the collision and the axes that collided. It returns
     * NONE when nothing collided, speed and energy with zero severity for a harmless bump, and
     * otherwise the full result, including whether the drone ended disabled.
     */
    public static ImpactResult applyImpact(Sych1Entity drone,
                                           DroneLoadoutSpecification loadout,
                                           Vec3 movementBeforeCollision,
                                           boolean horizontalCollision,
                                           boolean verticalCollision) {
        if (drone == null || loadout == null || movementBeforeCollision == null) {
            return ImpactResult.NONE;
        }
        if (!horizontalCollision && !verticalCollision) return ImpactResult.NONE;

        CompoundTag state = ensureState(drone);
        long now = drone.m_9236_().m_46467_();
        long lastImpactTick = state.m_128454_(TAG_LAST_IMPACT_TICK);
        // A collision within two ticks of the last accepted one returns NONE without refreshing
        // the stamp; the > 0 test skips this check while the stored tick is zero.
        if (lastImpactTick > 0L && now - lastImpactTick <= 2L) {
            return ImpactResult.NONE;
        }
        state.m_128356_(TAG_LAST_IMPACT_TICK, now);

        // Movement is per tick, so multiplying by 20 gives metres per second; each speed counts
        // only on an axis that actually collided, and the larger one is used.
        double verticalSpeed = verticalCollision ? Math.abs(movementBeforeCollision.f_82480_ * 20.0) : 0.0;
        double horizontalSpeed = horizontalCollision ? movementBeforeCollision.m_165924_() * 20.0 : 0.0;
        double speed = Math.max(verticalSpeed, horizontalSpeed);
        // Landing gear absorbs only a descending vertical hit, and only with the gear extended,
        // gear condition above 0.35, roll under 24° and pitch under 18°; it raises the harmless
        // speed in DroneImpactMath from 2.2 to 3.8 m/s.
        boolean landingGearEffective = verticalCollision
                && movementBeforeCollision.f_82480_ < 0.0
                && !drone.isGearRetracted()
                && getCondition(drone, DroneSubsystem.LANDING_GEAR) > 0.35
                && Math.abs(Sych1FlightPhysics.getRollDegrees(drone)) < 24.0
                && Math.abs(Sych1FlightPhysics.getPitchDegrees(drone)) < 18.0;

        double energy = DroneImpactMath.kineticEnergyJoules(loadout.totalMassKilograms(), speed);
        double severity = DroneImpactMath.severity(speed, energy, landingGearEffective);
        // Below the harmless speed nothing is damaged and no sound plays, but the speed and energy
        // are still reported.
        if (severity <= 0.0) return new ImpactResult(speed, energy, 0.0, false);

        // Severity of 0.72 or more picks the first sound. Volume rises from 0.55 to at most 1.4
        // and pitch falls from 1.25 to at least 0.65 as severity grows; severity 0.5 gives volume
        // 0.825 and pitch 1.075.
        drone.m_9236_().m_5594_(null, drone.m_20183_(),
                severity >= 0.72 ? SoundEvents.f_11668_ : SoundEvents.f_12058_,
                SoundSource.NEUTRAL,
                (float) clamp(0.55 + severity * 0.55, 0.55, 1.4),
                (float) clamp(1.25 - severity * 0.35, 0.65, 1.25));

        damage(drone, DroneSubsystem.STRUCTURE, severity * 0.42);
        // An effective gear takes a vertical hit itself. Otherwise the wing on the side given by
        // the roll sign takes it, the right wing for zero or positive roll, and the battery is
        // damaged too.
        if (verticalCollision) {
            if (landingGearEffective) {
                damage(drone, DroneSubsystem.LANDING_GEAR, severity * 0.70);
            } else {
                double bank = Sych1FlightPhysics.getRollDegrees(drone);
                damage(drone, bank >= 0.0 ? DroneSubsystem.RIGHT_WING : DroneSubsystem.LEFT_WING, severity * 0.62);
                damage(drone, DroneSubsystem.BATTERY, severity * 0.24);
            }
        }
        if (horizontalCollision) {
            double heading = Math.toRadians(drone.m_146908_());
            // The facing vector is built from the heading. A non-negative dot product with the
            // pre-collision movement means the drone was moving nose-first, which damages the
            // camera and flight controller; moving backwards into something damages the propeller
            // and motor.
            Vec3 forward = new Vec3(-Math.sin(heading), 0.0, Math.cos(heading));
            double forwardImpact = movementBeforeCollision.m_82526_(forward);
            if (forwardImpact >= 0.0) {
                damage(drone, DroneSubsystem.CAMERA, severity * 0.70);
                damage(drone, DroneSubsystem.FLIGHT_CONTROLLER, severity * 0.35);
            } else {
                damage(drone, DroneSubsystem.PROPELLER, severity * 0.85);
                damage(drone, DroneSubsystem.MOTOR, severity * 0.55);
            }
            // This is the y component of the cross product movement × forward; its sign picks
            // which wing takes the side damage, and zero goes to the right wing.
            double side = movementBeforeCollision.f_82481_ * forward.f_82479_
                    - movementBeforeCollision.f_82479_ * forward.f_82481_;
            damage(drone, side >= 0.0 ? DroneSubsystem.RIGHT_WING : DroneSubsystem.LEFT_WING, severity * 0.55);
        }

        // Crossing any threshold in disablesAircraft disables the drone with reason impact and
        // stops it; otherwise it is disabled only if a critical subsystem has fallen to the
        // failure level.
        boolean lethal = DroneImpactMath.disablesAircraft(speed, energy, severity);
        if (lethal) {
            disable(drone, "impact");
            drone.m_20256_(Vec3.f_82478_);
            drone.f_19812_ = true;
        } else {
            disableIfCritical(drone, "component_failure");
        }
        // The failure system is told about every impact with non-zero severity, lethal or not, and
        // the returned disabled flag reflects the state after that call.
        Sych1FailureSystem.afterImpact(drone, severity);
        return new ImpactResult(speed, energy, severity, isDisabled(drone));
    }

    /**
     * Subtracts from the stored condition and clamps the result to 0–1. It never disables the
     * drone itself, so callers follow it with disableIfCritical or disable.
     */
    public static void damage(Sych1Entity drone, DroneSubsystem subsystem, double amount) {
        if (drone == null || subsystem == null || amount <= 0.0) return;
        CompoundTag state = ensureState(drone);
        double current = state.m_128459_(subsystem.serializedName());
        state.m_128347_(subsystem.serializedName(), clamp(current - amount, 0.0, 1.0));
    }

    /**
     * Picks the lowest-scoring subsystem below 0.999, with a 0.20 head start for critical ones; a
     * critical part at 0.50 (score 0.30) comes before a non-critical one at 0.35. Ties keep enum
     * order, and null means every subsystem is essentially full.
     */
    public static RepairTarget nextRepairTarget(Sych1Entity drone) {
        if (drone == null) return null;
        DroneSubsystem best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (DroneSubsystem subsystem : DroneSubsystem.values()) {
            double condition = getCondition(drone, subsystem);
            if (condition >= 0.999) continue;
            double score = condition - (subsystem.isFlightCritical() ? 0.20 : 0.0);
            if (score < bestScore) {
                bestScore = score;
                best = subsystem;
            }
        }
        return best == null ? null
                : new RepairTarget(best, repairMaterial(best), getCondition(drone, best));
    }

    public static boolean repair(Sych1Entity drone, DroneSubsystem subsystem, double amount) {
        if (drone == null || subsystem == null || amount <= 0.0) return false;
        CompoundTag state = ensureState(drone);
        double before = state.m_128459_(subsystem.serializedName());
        double after = clamp(before + amount, 0.0, 1.0);
        // A raise of at most 1e-6, such as for a subsystem already at 1.0, returns false, and
        // nothing is written or refreshed.
        if (after <= before + 0.000001) return false;
        state.m_128347_(subsystem.serializedName(), after);
        Sych1FailureSystem.refreshDetachedParts(drone, false);

        // A disabled drone returns to READY only when its battery is not burning and every
        // flight-critical subsystem is back at 0.42 or more; the stored reason is cleared at that
        // point.
        if (isDisabled(drone) && !drone.isBatteryBurning() && allCriticalSystemsServiceable(drone)) {
            state.m_128473_(TAG_DISABLED_REASON);
            drone.setDroneState(Sych1State.READY);
            Sych1FlightPhysics.prepareGroundIdle(drone);
        }
        return true;
    }

    public static boolean allCriticalSystemsServiceable(Sych1Entity drone) {
        for (DroneSubsystem subsystem : DroneSubsystem.values()) {
            if (subsystem.isFlightCritical()
                    && getCondition(drone, subsystem) < MINIMUM_FLIGHT_CONDITION) {
                return false;
            }
        }
        return true;
    }

    public static void disable(Sych1Entity drone, String reason) {
        // Returns early when m_213877_ reports true. Otherwise it always overwrites the reason,
        // with null becoming "unknown", disengages the autopilot, turns off direct control and
        // extends the gear.
        if (drone == null || drone.m_213877_()) return;
        boolean alreadyDisabled = isDisabled(drone);
        CompoundTag state = ensureState(drone);
        state.m_128359_(TAG_DISABLED_REASON, reason == null ? "unknown" : reason);
        Sych1RouteAutopilot.disengage(drone);
        Sych1FlightPhysics.setDirectControlEnabled(drone, false);
        drone.setDroneState(Sych1State.DISABLED);
        drone.setGearRetracted(false);

        // Only the transition into DISABLED messages the owner, and only on a server level with
        // the owner found in the player list; the reason is appended to the failure message key,
        // so each reason string selects its own message.
        if (!alreadyDisabled && drone.m_9236_() instanceof ServerLevel level
                && drone.getOwnerUUID() != null) {
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(drone.getOwnerUUID());
            if (owner != null) {
                owner.m_5661_(Component.m_237110_(
                        "message.mhwarfare.drone_disabled",
                        Component.m_237115_("message.mhwarfare.failure."
                                + state.m_128461_(TAG_DISABLED_REASON))
                ).m_130940_(ChatFormatting.RED), false);
            }
        }
    }

    public static String getDisabledReason(Sych1Entity drone) {
        return ensureState(drone).m_128461_(TAG_DISABLED_REASON);
    }

    /**
     * Snapshots every subsystem's condition and any disabled reason into a fresh tag that replaces
     * the frame's existing one; the impact stamp and initialized flag stay on the entity.
     */
    public static void storeInFrame(Sych1Entity drone, ItemStack frameStack) {
        if (drone == null || frameStack == null || frameStack.m_41619_()) return;
        CompoundTag runtime = ensureState(drone);
        CompoundTag persisted = new CompoundTag();
        persisted.m_128405_(TAG_VERSION, DATA_VERSION);
        for (DroneSubsystem subsystem : DroneSubsystem.values()) {
            persisted.m_128347_(subsystem.serializedName(), runtime.m_128459_(subsystem.serializedName()));
        }
        String reason = runtime.m_128461_(TAG_DISABLED_REASON);
        if (!reason.isBlank()) persisted.m_128359_(TAG_DISABLED_REASON, reason);
        frameStack.m_41784_().m_128365_(FRAME_TAG, persisted);
    }

    public static RepairMaterial repairMaterial(DroneSubsystem subsystem) {
        // The switch expression has no default, so a new subsystem must be added to one of these
        // cases or the switch will not compile.
        return switch (subsystem) {
            case STRUCTURE, LEFT_WING, RIGHT_WING, LANDING_GEAR -> RepairMaterial.STRUCTURAL;
            case MOTOR, PROPELLER -> RepairMaterial.PROPULSION;
            case BATTERY, CAMERA, ANTENNA, FLIGHT_CONTROLLER -> RepairMaterial.ELECTRICAL;
        };
    }

    /**
     * Stops at the first flight-critical subsystem at or below 0.08; if the drone is already
     * disabled, disable sends no second owner message.
     */
    private static void disableIfCritical(Sych1Entity drone, String baseReason) {
        for (DroneSubsystem subsystem : DroneSubsystem.values()) {
            if (subsystem.isFlightCritical()
                    && getCondition(drone, subsystem) <= FAILURE_CONDITION) {
                disable(drone, baseReason);
                return;
            }
        }
    }

    /**
     * Above 0.35 a subsystem is always up and at or below 0.08 always down; in between it is down
     * for the first dropoutTicks of its shifted 80-tick cycle.
     */
    private static boolean isIntermittentlyOperational(Sych1Entity drone, DroneSubsystem subsystem) {
        double condition = getCondition(drone, subsystem);
        if (condition <= FAILURE_CONDITION) return false;
        if (condition >= 0.35) return true;
        // Degraded subsystems drop out for part of each 80-tick cycle, offset per drone and subsystem
        long subsystemPhase = drone.m_20148_().getLeastSignificantBits()
                ^ ((long) subsystem.ordinal() * -7046029254386353131L);
        long cycle = Math.floorMod(drone.m_9236_().m_46467_() + subsystemPhase, 80L);
        // Down time grows linearly from 0 ticks at 0.35 to 30 ticks at 0.08; condition 0.215 gives
        // round(0.5 × 30) = 15 down ticks out of every 80.
        long dropoutTicks = Math.round(((0.35 - condition) / 0.27) * 30.0);
        return cycle >= dropoutTicks;
    }

    private static CompoundTag ensureState(Sych1Entity drone) {
        CompoundTag root = drone.getPersistentData();
        CompoundTag state = root.m_128469_(RUNTIME_TAG);
        // Once the Initialized flag is set the existing state is returned, so the frame tag is
        // read only on first access; after that the entity's copy wins even if the frame changes.
        if (state.m_128471_(TAG_INITIALIZED)) return state;

        CompoundTag frame = drone.getFrameStack().m_41737_(FRAME_TAG);
        state = new CompoundTag();
        state.m_128405_(TAG_VERSION, DATA_VERSION);
        state.m_128379_(TAG_INITIALIZED, true);
        for (DroneSubsystem subsystem : DroneSubsystem.values()) {
            // Missing frame entries start at 1.0, and stored values are clamped to 0–1.
            double condition = frame != null && frame.m_128441_(subsystem.serializedName())
                    ? frame.m_128459_(subsystem.serializedName()) : 1.0;
            state.m_128347_(subsystem.serializedName(), clamp(condition, 0.0, 1.0));
        }
        if (frame != null) {
            String reason = frame.m_128461_(TAG_DISABLED_REASON);
            if (!reason.isBlank()) state.m_128359_(TAG_DISABLED_REASON, reason);
        }
        root.m_128365_(RUNTIME_TAG, state);
        return state;
    }

    /**
     * Returns 0.0 at or below failurePoint, then jumps to 0.35 and rises with the square root to
     * 1.0 at full condition; 0.59 with failure point 0.18 gives 0.41/0.82 = 0.5, √0.5 ≈ 0.707, and
     * 0.35 + 0.46 ≈ 0.81.
     */
    private static double effectiveness(double condition, double failurePoint) {
        double safeCondition = clamp(condition, 0.0, 1.0);
        if (safeCondition <= failurePoint) return 0.0;
        double normalized = (safeCondition - failurePoint) / (1.0 - failurePoint);
        return 0.35 + 0.65 * Math.sqrt(clamp(normalized, 0.0, 1.0));
    }

    private static double clamp(double value, double minimum, double maximum) {
        // Non-finite values, NaN included, collapse to the minimum, so such a stored value reads
        // as failed instead of spreading into later arithmetic.
        if (!Double.isFinite(value)) return minimum;
        return Math.max(minimum, Math.min(maximum, value));
    }

    public enum RepairMaterial {
        STRUCTURAL,
        PROPULSION,
        ELECTRICAL
    }

    public record RepairTarget(DroneSubsystem subsystem, RepairMaterial material, double conditionBefore) {
    }

    public record ImpactResult(double speedMetersPerSecond,
                               double energyJoules,
                               double severity,
                               boolean disabled) {
        /**
         * Returned when an input was null, when nothing collided, or when the impact fell within
         * the two-tick window.
         */
        public static final ImpactResult NONE = new ImpactResult(0, 0, 0, false);
    }
}
