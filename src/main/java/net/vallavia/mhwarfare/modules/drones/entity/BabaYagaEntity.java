/*
 * Runs a server-simulated drone entity that keeps its whole build in one frame item stack. It
 * mirrors armed state, battery fraction, health, motor spool, roll, sensor mode and fifteen
 * per-subsystem conditions through synchronized entity data, so clients can render and animate it.
 * Each update first passes the long-range tick guard and runs the damage systems. It then drops
 * stale pilot input and hands flight to BabaYagaFlightPhysics, unless the water handler claims the
 * tick. Pilot input comes in through acceptControlInputs and is read back by the physics through
 * the control getters. Frame, battery watt-hours, owner, health and hover target persist in the
 * entity tag, while remote viewing uses a separate versioned snapshot built only from synced
 * state.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

import java.util.UUID;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaComponentSlot;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaDamageSystem;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaData;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaLoadout;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaPayloadRules;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaSensorMode;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageCarrier;
import net.vallavia.mhwarfare.modules.drones.physics.BabaYagaCameraMountMath;
import net.vallavia.mhwarfare.modules.drones.physics.BabaYagaFlightPhysics;
import net.vallavia.mhwarfare.modules.drones.physics.DroneBalance;
import net.vallavia.mhwarfare.modules.drones.physics.DroneWaterInteraction;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.vallavia.mhwarfare.modules.drones.registry.ModSounds;
import net.vallavia.mhwarfare.modules.drones.remoteview.api.RemoteViewSnapshotProvider;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlAccess;
import net.vallavia.mhwarfare.modules.drones.world.DroneLongRangeTickGuard;
import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The DronePhysicalDamageCarrier side is the physical failure mask pair, which is stored in synced
 * data so that DroneDamageSystemV2, the tag save/load and the remote-view snapshot all see the
 * same int.
 */
public final class BabaYagaEntity extends Entity implements GeoEntity, RemoteViewSnapshotProvider,
        DronePhysicalDamageCarrier {
    /**
     * Upper bound for every health clamp here and the denominator of getHealthFraction, so a
     * stored health of 40 reads as a fraction of 0.4.
     */
    public static final float MAX_HEALTH = 100.0F;

    /**
     * Keys for the persistent entity tag. Armed, Crashed and SensorMode are written with inline
     * literals instead. The three hover keys are written together, but loading only checks for
     * HoverX.
     */
    private static final String FRAME_TAG = "FrameStack";
    private static final String OWNER_TAG = "Owner";
    private static final String BATTERY_TAG = "BatteryWh";
    private static final String HEALTH_TAG = "Health";
    private static final String HOVER_X_TAG = "HoverX";
    private static final String HOVER_Y_TAG = "HoverY";
    private static final String HOVER_Z_TAG = "HoverZ";

    /**
     * Holds a single-count copy of the frame; setFrameStack always copies and sets the count to 1,
     * so the caller's stack is never shared.
     */
    private static final EntityDataAccessor<ItemStack> DATA_FRAME =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135033_);
    private static final EntityDataAccessor<Boolean> DATA_ARMED =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_CRASHED =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> DATA_HEALTH =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135029_);
    /**
     * A 0..1 fraction derived from batteryWattHours by updateBatteryFraction; the watt-hours
     * themselves are not synced.
     */
    private static final EntityDataAccessor<Float> DATA_BATTERY =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_MOTOR_SPOOL =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ROLL =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Stored as the enum ordinal; every reader clamps it into the enum's range before indexing.
     */
    private static final EntityDataAccessor<Integer> DATA_SENSOR_MODE =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135028_);

    /**
     * One 0..1 condition per BabaYagaDamageSystem.Subsystem constant, mapped in
     * getSubsystemCondition and setSubsystemCondition. A new subsystem needs an accessor here, a
     * default in the synced-data setup and a case in both switches.
     */
    private static final EntityDataAccessor<Float> DATA_STRUCTURE_CONDITION =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ROTOR_0_CONDITION =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ROTOR_1_CONDITION =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ROTOR_2_CONDITION =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ROTOR_3_CONDITION =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ROTOR_4_CONDITION =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ROTOR_5_CONDITION =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_BATTERY_LEFT_CONDITION =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_BATTERY_RIGHT_CONDITION =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_CAMERA_CONDITION =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_CONTROLLER_CONDITION =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_CONTROL_LINK_CONDITION =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ANTENNA_CONDITION =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GEAR_CONDITION =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_RACK_CONDITION =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Only the low two bits are ever stored, because both the setter and the snapshot loader mask
     * with 0b11.
     */
    private static final EntityDataAccessor<Integer> DATA_BATTERY_FIRE_MASK =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_EMERGENCY_DESCENT =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_PHYSICAL_FAILURES =
            SynchedEntityData.m_135353_(BabaYagaEntity.class, EntityDataSerializers.f_135028_);

    /**
     * The start clip plays once and then fly loops; the stop/idle pair mirrors it. The controller
     * in registerControllers picks between the two.
     */
    private static final RawAnimation START_AND_FLY = RawAnimation.begin()
            .thenPlay("animation.baba_yaga.start")
            .thenLoop("animation.baba_yaga.fly");
    private static final RawAnimation STOP_AND_IDLE = RawAnimation.begin()
            .thenPlay("animation.baba_yaga.stop")
            .thenLoop("animation.baba_yaga.idle");

    /**
     * Per-entity animation state handed to GeckoLib through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * When null, isOwnedBy is false for every player, so no one can release payloads, recover the
     * frame or open control.
     */
    private UUID ownerUUID;
    /**
     * Remaining energy in watt-hours, kept between 0 and the frame's battery capacity by
     * setBatteryWattHours and setFrameStack.
     */
    private double batteryWattHours;
    /**
     * Position the flight physics holds when idle; it is captured lazily by getHoverTarget when
     * null and cleared on a disarm transition.
     */
    private Vec3 hoverTarget;

    /**
     * Pilot axes, each clamped to -1..1 on input and zeroed on timeout or disarm.
     */
    private float controlVertical;
    private float controlForward;
    private float controlStrafe;
    private float controlYaw;
    /**
     * MIN_VALUE marks that no input has arrived yet. For lastControlTick, the tick counter minus
     * MIN_VALUE wraps negative, so the timeout check does not fire before the first input; the
     * axes are already zero then.
     */
    private int lastControlSequence = Integer.MIN_VALUE;
    private int lastControlTick = Integer.MIN_VALUE;
    private int lastImpactTick = Integer.MIN_VALUE;
    /**
     * Server-side counter used by the damage systems; its accessors keep it non-negative.
     */
    private int batteryFireTicks;

    /**
     * Sets the no-gravity flag so vertical motion comes from the drone's own flight code.
     */
    public BabaYagaEntity(EntityType<? extends BabaYagaEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    /**
     * Defaults: empty frame, full health, every subsystem at 1.0 and DAY sensor mode. The battery
     * fraction starts at 1.0 even with no frame and is only recalculated once setFrameStack or a
     * tag load runs.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_FRAME, ItemStack.f_41583_);
        this.f_19804_.m_135372_(DATA_ARMED, false);
        this.f_19804_.m_135372_(DATA_CRASHED, false);
        this.f_19804_.m_135372_(DATA_HEALTH, MAX_HEALTH);
        this.f_19804_.m_135372_(DATA_BATTERY, 1.0F);
        this.f_19804_.m_135372_(DATA_MOTOR_SPOOL, 0.0F);
        this.f_19804_.m_135372_(DATA_ROLL, 0.0F);
        this.f_19804_.m_135372_(DATA_SENSOR_MODE, BabaYagaSensorMode.DAY.ordinal());
        this.f_19804_.m_135372_(DATA_STRUCTURE_CONDITION, 1.0F);
        this.f_19804_.m_135372_(DATA_ROTOR_0_CONDITION, 1.0F);
        this.f_19804_.m_135372_(DATA_ROTOR_1_CONDITION, 1.0F);
        this.f_19804_.m_135372_(DATA_ROTOR_2_CONDITION, 1.0F);
        this.f_19804_.m_135372_(DATA_ROTOR_3_CONDITION, 1.0F);
        this.f_19804_.m_135372_(DATA_ROTOR_4_CONDITION, 1.0F);
        this.f_19804_.m_135372_(DATA_ROTOR_5_CONDITION, 1.0F);
        this.f_19804_.m_135372_(DATA_BATTERY_LEFT_CONDITION, 1.0F);
        this.f_19804_.m_135372_(DATA_BATTERY_RIGHT_CONDITION, 1.0F);
        this.f_19804_.m_135372_(DATA_CAMERA_CONDITION, 1.0F);
        this.f_19804_.m_135372_(DATA_CONTROLLER_CONDITION, 1.0F);
        this.f_19804_.m_135372_(DATA_CONTROL_LINK_CONDITION, 1.0F);
        this.f_19804_.m_135372_(DATA_ANTENNA_CONDITION, 1.0F);
        this.f_19804_.m_135372_(DATA_GEAR_CONDITION, 1.0F);
        this.f_19804_.m_135372_(DATA_RACK_CONDITION, 1.0F);
        this.f_19804_.m_135372_(DATA_BATTERY_FIRE_MASK, 0);
        this.f_19804_.m_135372_(DATA_EMERGENCY_DESCENT, false);
        this.f_19804_.m_135372_(DATA_PHYSICAL_FAILURES, 0);
    }

    /**
     * Order matters here. The guard can skip the whole update, including the superclass step.
     * DroneDamageSystemV2 runs on both sides, and only the server goes on to input timeout,
     * subsystem damage, water handling and flight.
     */
    @Override
    public void m_8119_() {
        if (!DroneLongRangeTickGuard.beginServerSimulation(this)) {
            return;
        }
        super.m_8119_();
        DroneDamageSystemV2.tick(this);
        // Zeroed on every update so nothing accumulates in this field between updates.
        this.f_19789_ = 0.0F;
        // Clients stop here and rely on the synced data written by the server.
        if (this.m_9236_().f_46443_) {
            return;
        }

        // With a configured timeout of 10 and the last input at tick 100, tick 111 gives a
        // difference of 11, which exceeds 10, so the axes drop to zero and the drone stops acting
        // on a lost link.
        if (this.f_19797_ - this.lastControlTick > MHWarfareConfig.SERVER.controlInputTimeoutTicks.get()) {
            clearControlInputs();
        }
        BabaYagaDamageSystem.tick(this);
        // A true result means the water handler took over this tick, so the normal flight physics
        // is skipped.
        if (DroneWaterInteraction.tickBabaYaga(this)) {
            return;
        }

        BabaYagaFlightPhysics.tick(this);
    }

    public ItemStack getFrameStack() {
        return this.f_19804_.m_135370_(DATA_FRAME);
    }

    /**
     * An empty or null frame also empties the battery, since capacity comes from the frame.
     */
    public void setFrameStack(ItemStack frame) {
        if (frame == null || frame.m_41619_()) {
            this.f_19804_.m_135381_(DATA_FRAME, ItemStack.f_41583_);
            this.batteryWattHours = 0.0;
            updateBatteryFraction();
            return;
        }
        // The frame is written to synced data before the battery math because
        // updateBatteryFraction reads capacity back from DATA_FRAME. Damage is loaded from the
        // same stored copy.
        ItemStack stored = frame.m_41777_();
        stored.m_41764_(1);
        this.f_19804_.m_135381_(DATA_FRAME, stored);
        BabaYagaDamageSystem.loadFromFrame(this, stored);
        double capacity = BabaYagaLoadout.batteryCapacityWh(stored);
        // Stored energy is clamped to the frame's capacity, so 120 Wh on a 100 Wh frame becomes
        // 100.
        this.batteryWattHours = Mth.m_14008_(BabaYagaData.storedEnergyWh(stored, capacity), 0.0, capacity);
        updateBatteryFraction();
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    public boolean isOwnedBy(Player player) {
        return ownerUUID != null && player != null && ownerUUID.equals(player.m_20148_());
    }

    public boolean isArmed() {
        return this.f_19804_.m_135370_(DATA_ARMED);
    }

    /**
     * The request is gated: asking to arm yields false when the drone is crashed, has an empty
     * battery, cannot hover with this frame or fails the damage check. Calling with true while
     * already armed recaptures the hover target.
     */
    public void setArmed(boolean armed) {
        boolean next = armed
                && !isCrashed()
                && getBatteryFraction() > 0.0F
                && BabaYagaLoadout.canHover(getFrameStack())
                && BabaYagaDamageSystem.canArm(this);
        boolean changed = next != isArmed();
        this.f_19804_.m_135381_(DATA_ARMED, next);
        if (next) {
            // From the ground the hover point is set 2.6 blocks above the current position so the
            // drone lifts off; in the air it holds where it is.
            captureHoverTarget(m_20096_() ? 2.6 : 0.0);
        } else {
            // Inputs are cleared on every disarm call, but the hover target is dropped only on a
            // real armed-to-disarmed change.
            clearControlInputs();
            if (changed) {
                this.hoverTarget = null;
            }
        }
    }

    public boolean isCrashed() {
        return this.f_19804_.m_135370_(DATA_CRASHED);
    }

    /**
     * A crash always forces a disarm through setArmed, while clearing the crash flag does not
     * re-arm.
     */
    public void setCrashed(boolean crashed) {
        this.f_19804_.m_135381_(DATA_CRASHED, crashed);
        if (crashed) {
            setArmed(false);
        }
    }

    public boolean isBatteryBurning() { return this.getBatteryFireMask() != 0; }

    public float getHealthValue() { return this.f_19804_.m_135370_(DATA_HEALTH); }
    /**
     * Clamped so that any out-of-range stored value still yields 0..1.
     */
    public float getHealthFraction() { return Mth.m_14036_(getHealthValue() / MAX_HEALTH, 0.0F, 1.0F); }
    public void setHealthValue(float value) { this.f_19804_.m_135381_(DATA_HEALTH, Mth.m_14036_(value, 0.0F, MAX_HEALTH)); }
    @Override public int getPhysicalFailureMask() { return this.f_19804_.m_135370_(DATA_PHYSICAL_FAILURES); }
    @Override public void setPhysicalFailureMask(int mask) { this.f_19804_.m_135381_(DATA_PHYSICAL_FAILURES, mask); }
    public void markDamageAnimation() { m_5834_(); }

    /**
     * Version 1 layout. The frame is included only when non-empty, and applyRemoteViewSnapshot
     * reads a missing Frame key as an empty frame. The damage sub-tag stores one float per
     * subsystem under its key().
     */
    @Override
    public CompoundTag createRemoteViewSnapshot() {
        CompoundTag snapshot = new CompoundTag();
        snapshot.m_128405_("Version", 1);
        ItemStack frame = getFrameStack();
        if (!frame.m_41619_()) {
            CompoundTag frameTag = new CompoundTag();
            frame.m_41739_(frameTag);
            snapshot.m_128365_("Frame", frameTag);
        }
        snapshot.m_128379_("Armed", isArmed());
        snapshot.m_128379_("Crashed", isCrashed());
        snapshot.m_128379_("EmergencyDescent", isEmergencyDescent());
        snapshot.m_128350_("Health", getHealthValue());
        snapshot.m_128350_("Battery", getBatteryFraction());
        snapshot.m_128350_("MotorSpool", getMotorSpool());
        snapshot.m_128350_("Roll", getRollDegrees());
        snapshot.m_128405_("SensorMode", getSensorMode().ordinal());
        snapshot.m_128405_("BatteryFireMask", getBatteryFireMask());
        savePhysicalFailureMask(snapshot);

        CompoundTag damage = new CompoundTag();
        for (BabaYagaDamageSystem.Subsystem subsystem : BabaYagaDamageSystem.Subsystem.values()) {
            damage.m_128350_(subsystem.key(), getSubsystemCondition(subsystem));
        }
        snapshot.m_128365_("Damage", damage);
        return snapshot;
    }

    /**
     * Null or empty snapshots are ignored, leaving the current state untouched.
     */
    @Override
    public void applyRemoteViewSnapshot(CompoundTag snapshot) {
        if (snapshot == null || snapshot.m_128456_()) {
            return;
        }
        // setFrameStack runs first, and it may load conditions from the frame and recompute the
        // battery. The battery fraction and damage entries written below then overwrite those
        // values with the snapshot's own.
        if (snapshot.m_128441_("Frame")) {
            setFrameStack(ItemStack.m_41712_(snapshot.m_128469_("Frame")));
        } else {
            setFrameStack(ItemStack.f_41583_);
        }
        // Armed and crashed are written straight to synced data, bypassing setArmed's gates, so
        // the copy shows exactly the source drone's state.
        this.f_19804_.m_135381_(DATA_ARMED, snapshot.m_128471_("Armed"));
        this.f_19804_.m_135381_(DATA_CRASHED, snapshot.m_128471_("Crashed"));
        this.f_19804_.m_135381_(DATA_EMERGENCY_DESCENT, snapshot.m_128471_("EmergencyDescent"));
        this.f_19804_.m_135381_(DATA_HEALTH, Mth.m_14036_(snapshot.m_128457_("Health"), 0.0F, MAX_HEALTH));
        this.f_19804_.m_135381_(DATA_BATTERY, Mth.m_14036_(snapshot.m_128457_("Battery"), 0.0F, 1.0F));
        this.f_19804_.m_135381_(DATA_MOTOR_SPOOL, Mth.m_14036_(snapshot.m_128457_("MotorSpool"), 0.0F, 1.0F));
        this.f_19804_.m_135381_(DATA_ROLL, Mth.m_14177_(snapshot.m_128457_("Roll")));
        this.f_19804_.m_135381_(DATA_SENSOR_MODE,
                Mth.m_14045_(snapshot.m_128451_("SensorMode"), 0, BabaYagaSensorMode.values().length - 1));
        // Same range rules as the live setters: health 0..MAX_HEALTH, fractions 0..1, roll wrapped
        // to degrees, sensor ordinal clamped and fire mask cut to two bits.
        this.f_19804_.m_135381_(DATA_BATTERY_FIRE_MASK, snapshot.m_128451_("BatteryFireMask") & 0b11);
        loadPhysicalFailureMask(snapshot);
        if (snapshot.m_128441_("Damage")) {
            CompoundTag damage = snapshot.m_128469_("Damage");
            for (BabaYagaDamageSystem.Subsystem subsystem : BabaYagaDamageSystem.Subsystem.values()) {
                // Only keys present in the damage tag are applied, so subsystems missing from an
                // older snapshot keep the values loaded from the frame.
                if (damage.m_128441_(subsystem.key())) {
                    setSubsystemCondition(subsystem, damage.m_128457_(subsystem.key()));
                }
            }
        }
    }

    /**
     * A null subsystem reads as 0. The switch expression has no default, so it covers every enum
     * constant, and adding a constant breaks compilation until a case is added.
     */
    public float getSubsystemCondition(BabaYagaDamageSystem.Subsystem subsystem) {
        if (subsystem == null) {
            return 0.0F;
        }
        return switch (subsystem) {
            case STRUCTURE -> this.f_19804_.m_135370_(DATA_STRUCTURE_CONDITION);
            case ROTOR_FRONT_LEFT -> this.f_19804_.m_135370_(DATA_ROTOR_0_CONDITION);
            case ROTOR_MIDDLE_LEFT -> this.f_19804_.m_135370_(DATA_ROTOR_1_CONDITION);
            case ROTOR_REAR_LEFT -> this.f_19804_.m_135370_(DATA_ROTOR_2_CONDITION);
            case ROTOR_FRONT_RIGHT -> this.f_19804_.m_135370_(DATA_ROTOR_3_CONDITION);
            case ROTOR_MIDDLE_RIGHT -> this.f_19804_.m_135370_(DATA_ROTOR_4_CONDITION);
            case ROTOR_REAR_RIGHT -> this.f_19804_.m_135370_(DATA_ROTOR_5_CONDITION);
            case BATTERY_LEFT -> this.f_19804_.m_135370_(DATA_BATTERY_LEFT_CONDITION);
            case BATTERY_RIGHT -> this.f_19804_.m_135370_(DATA_BATTERY_RIGHT_CONDITION);
            case CAMERA -> this.f_19804_.m_135370_(DATA_CAMERA_CONDITION);
            case FLIGHT_CONTROLLER -> this.f_19804_.m_135370_(DATA_CONTROLLER_CONDITION);
            case CONTROL_LINK -> this.f_19804_.m_135370_(DATA_CONTROL_LINK_CONDITION);
            case ANTENNA -> this.f_19804_.m_135370_(DATA_ANTENNA_CONDITION);
            case LANDING_GEAR -> this.f_19804_.m_135370_(DATA_GEAR_CONDITION);
            case PAYLOAD_RACK -> this.f_19804_.m_135370_(DATA_RACK_CONDITION);
        };
    }

    public void setSubsystemCondition(BabaYagaDamageSystem.Subsystem subsystem, float value) {
        if (subsystem == null) {
            return;
        }
        // Inputs are clamped before storing, so 1.3 becomes 1.0 and -0.2 becomes 0.0.
        float condition = Mth.m_14036_(value, 0.0F, 1.0F);
        switch (subsystem) {
            case STRUCTURE -> this.f_19804_.m_135381_(DATA_STRUCTURE_CONDITION, condition);
            case ROTOR_FRONT_LEFT -> this.f_19804_.m_135381_(DATA_ROTOR_0_CONDITION, condition);
            case ROTOR_MIDDLE_LEFT -> this.f_19804_.m_135381_(DATA_ROTOR_1_CONDITION, condition);
            case ROTOR_REAR_LEFT -> this.f_19804_.m_135381_(DATA_ROTOR_2_CONDITION, condition);
            case ROTOR_FRONT_RIGHT -> this.f_19804_.m_135381_(DATA_ROTOR_3_CONDITION, condition);
            case ROTOR_MIDDLE_RIGHT -> this.f_19804_.m_135381_(DATA_ROTOR_4_CONDITION, condition);
            case ROTOR_REAR_RIGHT -> this.f_19804_.m_135381_(DATA_ROTOR_5_CONDITION, condition);
            case BATTERY_LEFT -> this.f_19804_.m_135381_(DATA_BATTERY_LEFT_CONDITION, condition);
            case BATTERY_RIGHT -> this.f_19804_.m_135381_(DATA_BATTERY_RIGHT_CONDITION, condition);
            case CAMERA -> this.f_19804_.m_135381_(DATA_CAMERA_CONDITION, condition);
            case FLIGHT_CONTROLLER -> this.f_19804_.m_135381_(DATA_CONTROLLER_CONDITION, condition);
            case CONTROL_LINK -> this.f_19804_.m_135381_(DATA_CONTROL_LINK_CONDITION, condition);
            case ANTENNA -> this.f_19804_.m_135381_(DATA_ANTENNA_CONDITION, condition);
            case LANDING_GEAR -> this.f_19804_.m_135381_(DATA_GEAR_CONDITION, condition);
            case PAYLOAD_RACK -> this.f_19804_.m_135381_(DATA_RACK_CONDITION, condition);
        }
    }

    /**
     * Maps a rotor index to its Subsystem through Subsystem.rotor and reads that condition; if
     * that mapping yields null, the result is 0.
     */
    public float getRotorCondition(int index) {
        return getSubsystemCondition(BabaYagaDamageSystem.Subsystem.rotor(index));
    }

    /**
     * Per-rotor spool is the shared motor spool scaled by that station's authority from the damage
     * system, so a spool of 0.8 at authority 0.5 gives 0.4.
     */
    public float getRotorSpool(int index) {
        return getMotorSpool() * (float) BabaYagaDamageSystem.liftStationAuthority(this, index);
    }

    public int getBatteryFireMask() {
        return this.f_19804_.m_135370_(DATA_BATTERY_FIRE_MASK);
    }

    public void setBatteryFireMask(int mask) {
        this.f_19804_.m_135381_(DATA_BATTERY_FIRE_MASK, mask & 0b11);
    }

    public int getBatteryFireTicks() {
        return Math.max(0, batteryFireTicks);
    }

    public void setBatteryFireTicks(int ticks) {
        batteryFireTicks = Math.max(0, ticks);
    }

    public boolean isEmergencyDescent() {
        return this.f_19804_.m_135370_(DATA_EMERGENCY_DESCENT);
    }

    public void setEmergencyDescent(boolean emergency) {
        this.f_19804_.m_135381_(DATA_EMERGENCY_DESCENT, emergency);
    }

    public int getLastImpactTick() {
        return lastImpactTick;
    }

    public void setLastImpactTick(int tick) {
        lastImpactTick = tick;
    }

    public double getBatteryWattHours() {
        return batteryWattHours;
    }

    /**
     * The value is clamped to the frame's capacity, with a negative capacity treated as 0. With a
     * capacity of 100, setting 130 stores 100, while setting -5 stores 0 and disarms the drone.
     */
    public void setBatteryWattHours(double value) {
        double capacity = BabaYagaLoadout.batteryCapacityWh(getFrameStack());
        this.batteryWattHours = Mth.m_14008_(value, 0.0, Math.max(0.0, capacity));
        updateBatteryFraction();
        if (this.batteryWattHours <= 0.0) {
            setArmed(false);
        }
    }

    public float getBatteryFraction() {
        return this.f_19804_.m_135370_(DATA_BATTERY);
    }

    /**
     * A capacity of zero or less yields a fraction of 0 rather than dividing by it. Otherwise 25
     * Wh of 100 gives 0.25, clamped to 0..1.
     */
    private void updateBatteryFraction() {
        double capacity = BabaYagaLoadout.batteryCapacityWh(getFrameStack());
        float fraction = capacity <= 0.0
                ? 0.0F
                : (float) Mth.m_14008_(batteryWattHours / capacity, 0.0, 1.0);
        this.f_19804_.m_135381_(DATA_BATTERY, fraction);
    }

    public float getMotorSpool() {
        return this.f_19804_.m_135370_(DATA_MOTOR_SPOOL);
    }

    public void setMotorSpool(float spool) {
        this.f_19804_.m_135381_(DATA_MOTOR_SPOOL, Mth.m_14036_(spool, 0.0F, 1.0F));
    }

    public float getRollDegrees() {
        return this.f_19804_.m_135370_(DATA_ROLL);
    }

    /**
     * Pitch goes into the entity's own rotation, while roll is stored in DATA_ROLL for the
     * renderer and the camera math. Both are wrapped to degrees, so 190 becomes -170.
     */
    public void setVisualAttitude(float pitchDegrees, float rollDegrees) {
        m_146926_(Mth.m_14177_(pitchDegrees));
        this.f_19804_.m_135381_(DATA_ROLL, Mth.m_14177_(rollDegrees));
    }

    /**
     * Clamping the synced ordinal means a stale or out-of-range int can never index outside the
     * enum array.
     */
    public BabaYagaSensorMode getSensorMode() {
        BabaYagaSensorMode[] modes = BabaYagaSensorMode.values();
        return modes[Mth.m_14045_(this.f_19804_.m_135370_(DATA_SENSOR_MODE), 0, modes.length - 1)];
    }

    /**
     * The call is silently ignored when the mode is null, the camera subsystem is unusable or the
     * frame does not support the mode.
     */
    public void setSensorMode(BabaYagaSensorMode mode) {
        if (mode == null
                || !BabaYagaDamageSystem.canUseCamera(this)
                || !BabaYagaLoadout.supportsSensorMode(getFrameStack(), mode)) {
            return;
        }
        this.f_19804_.m_135381_(DATA_SENSOR_MODE, mode.ordinal());
    }

    /**
     * Steps through at most values().length candidates, so the last candidate tried is the current
     * mode itself. It returns the mode actually stored, which stays unchanged when setSensorMode
     * refuses, for example with a damaged camera.
     */
    public BabaYagaSensorMode cycleSensorMode() {
        BabaYagaSensorMode candidate = getSensorMode();
        for (int i = 0; i < BabaYagaSensorMode.values().length; i++) {
            candidate = candidate.next();
            if (BabaYagaLoadout.supportsSensorMode(getFrameStack(), candidate)) {
                setSensorMode(candidate);
                return getSensorMode();
            }
        }
        return getSensorMode();
    }

    /**
     * Lazily captures the current position with no offset, so callers never receive null.
     */
    public Vec3 getHoverTarget() {
        if (hoverTarget == null) {
            captureHoverTarget(0.0);
        }
        return hoverTarget;
    }

    /**
     * Null is ignored; use captureHoverTarget to reset the target to the current position.
     */
    public void setHoverTarget(Vec3 target) {
        if (target != null) {
            this.hoverTarget = target;
        }
    }

    /**
     * Negative offsets are clamped to 0, so the target is never placed below the drone.
     */
    public void captureHoverTarget(double altitudeOffset) {
        hoverTarget = m_20182_().m_82520_(0.0, Math.max(0.0, altitudeOffset), 0.0);
    }

    /**
     * Stamps the current tick for the timeout check in the update step and clamps each axis to
     * -1..1.
     */
    public void acceptControlInputs(float vertical, float forward, float strafe, float yaw, int sequence) {
        lastControlSequence = sequence;
        lastControlTick = f_19797_;
        controlVertical = Mth.m_14036_(vertical, -1.0F, 1.0F);
        controlForward = Mth.m_14036_(forward, -1.0F, 1.0F);
        controlStrafe = Mth.m_14036_(strafe, -1.0F, 1.0F);
        controlYaw = Mth.m_14036_(yaw, -1.0F, 1.0F);
    }

    public void clearControlInputs() {
        controlVertical = controlForward = controlStrafe = controlYaw = 0.0F;
    }

    public float getControlVertical() { return controlVertical; }
    public float getControlForward() { return controlForward; }
    public float getControlStrafe() { return controlStrafe; }
    public float getControlYaw() { return controlYaw; }
    /**
     * Returns the largest absolute axis, so forward 0.3 with yaw -0.7 gives 0.7.
     */
    public float getControlMagnitude() {
        return Math.max(Math.max(Math.abs(controlVertical), Math.abs(controlYaw)),
                Math.max(Math.abs(controlForward), Math.abs(controlStrafe)));
    }

    /**
     * Payload slots are numbered 0..3; any other index reports no payload.
     */
    public boolean hasPayload(int index) {
        return index >= 0
                && index < 4
                && BabaYagaData.hasComponent(getFrameStack(), BabaYagaComponentSlot.payloadSlot(index));
    }

    public boolean hasTm62bPayload(int index) {
        return index >= 0
                && index < 4
                && BabaYagaPayloadRules.isTm62b(
                BabaYagaData.getComponent(getFrameStack(), BabaYagaComponentSlot.payloadSlot(index)));
    }

    public boolean hasTm62bPayload() {
        return BabaYagaPayloadRules.hasTm62b(getFrameStack());
    }

    public int getTm62bPayloadSlot() {
        return BabaYagaPayloadRules.tm62bSlot(getFrameStack());
    }

    /**
     * Release requires the server side, the owner, the armed state, a working rack per the damage
     * system, a valid index and a loaded slot. Any failed check returns false without changing the
     * frame.
     */
    public boolean releasePayload(Player player, int index) {
        if (m_9236_().f_46443_
                || !isOwnedBy(player)
                || !isArmed()
                || !BabaYagaDamageSystem.canReleasePayload(this)
                || index < 0
                || index >= 4
                || !hasPayload(index)) {
            return false;
        }

        // Works on a copy of the frame, so the synced frame only changes once the component has
        // actually been removed.
        ItemStack frame = getFrameStack().m_41777_();
        BabaYagaComponentSlot slot = BabaYagaComponentSlot.payloadSlot(index);
        ItemStack loaded = BabaYagaData.getComponent(frame, slot);
        if (loaded.m_41619_()) {
            return false;
        }
        boolean tm62b = BabaYagaPayloadRules.isTm62b(loaded);
        BabaYagaPayloadEntity payload = ModEntities.BABA_YAGA_PAYLOAD.get().m_20615_(m_9236_());
        if (payload == null) {
            return false;
        }

        ItemStack removed = BabaYagaData.removeComponent(frame, slot);
        if (removed.m_41619_()) {
            return false;
        }
        payload.setPayloadStack(removed);
        // The emptied frame is published before spawning; if the spawn fails below, the component
        // is put back and the frame is written again, so the payload is never lost or duplicated.
        this.f_19804_.m_135381_(DATA_FRAME, frame);

        // Per-slot mount offsets relative to the drone's heading; a TM-62B hangs on the centreline.
        double lateral = tm62b ? 0.0 : switch (index) {
            case 0 -> -0.72;
            case 1 -> 0.72;
            case 2 -> 0.24;
            default -> -0.24;
        };
        double longitudinal = tm62b ? 0.0 : index < 2 ? 0.10 : -0.34;
        // The offset is rotated by yaw. At yaw 0, slot 0 (lateral -0.72, longitudinal 0.10) gives
        // x -0.72 and z 0.10. At yaw 90 the same slot gives x -0.10 and z -0.72.
        double yaw = Math.toRadians(m_146908_());
        double xOffset = -Math.sin(yaw) * longitudinal + Math.cos(yaw) * lateral;
        double zOffset = Math.cos(yaw) * longitudinal + Math.sin(yaw) * lateral;
        // The payload spawns below the body, 0.5 blocks down for a TM-62B and 0.42 for the others.
        payload.m_6034_(m_20185_() + xOffset, m_20186_() - (tm62b ? 0.5 : 0.42), m_20189_() + zOffset);
        payload.m_146922_(m_146908_());
        payload.setOwnerUUID(ownerUUID);
        payload.setSourceDroneUUID(m_20148_());
        // The payload inherits the drone's velocity plus a small downward push, so it separates
        // cleanly instead of hanging in place.
        payload.m_20256_(m_20184_().m_82520_(0.0, -0.08, 0.0));

        if (!m_9236_().m_7967_(payload)) {
            BabaYagaData.setComponent(frame, slot, removed);
            this.f_19804_.m_135381_(DATA_FRAME, frame);
            return false;
        }

        // Pitch rises slightly per slot, from 0.96 for slot 0 to 1.035 for slot 3.
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), ModSounds.BABA_YAGA_PAYLOAD_RELEASE.get(),
                SoundSource.NEUTRAL, 1.0F, 0.96F + index * 0.025F);
        return true;
    }

    /**
     * Combines position, yaw, pitch and the synced roll, so the camera follows the same attitude
     * the renderer shows.
     */
    public Vec3 getCameraPosition() {
        return BabaYagaCameraMountMath.worldPosition(m_20182_(), m_146908_(), m_146909_(), getRollDegrees());
    }

    /**
     * Writes the current energy and damage into a copy of the frame, so redeploying it through
     * setFrameStack restores both.
     */
    public ItemStack createRecoveredFrame() {
        ItemStack recovered = getFrameStack().m_41777_();
        BabaYagaData.setStoredEnergyWh(recovered, getBatteryWattHours());
        BabaYagaDamageSystem.saveToFrame(this, recovered);
        return recovered;
    }

    /**
     * The checks run in order: client side, ownership, recovery, sensor cycle, then control
     * access. The client returns SUCCESS without acting, and non-owners only get a red message.
     */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!isOwnedBy(player)) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.baba_yaga.not_owner")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }
        // Recovery requires the owner's m_6144_ state, a disarmed drone, no battery fire and
        // ground contact. The frame goes to the inventory, or is dropped if the inventory refuses
        // it, before the entity is removed.
        if (player.m_6144_() && !isArmed() && !isBatteryBurning() && m_20096_()) {
            ItemStack recovered = createRecoveredFrame();
            if (!player.m_150109_().m_36054_(recovered)) {
                player.m_36176_(recovered, false);
            }
            m_146870_();
            player.m_5661_(Component.m_237115_("message.mhwarfare.baba_yaga.recovered")
                    .m_130940_(ChatFormatting.GREEN), true);
            return InteractionResult.CONSUME;
        }

        // With an empty hand and the player's m_20142_ state, the interaction cycles the sensor
        // mode instead of opening control.
        if (player.m_21120_(hand).m_41619_() && player.m_20142_()) {
            BabaYagaSensorMode mode = cycleSensorMode();
            player.m_5661_(Component.m_237110_("message.mhwarfare.baba_yaga.sensor_mode",
                            Component.m_237115_(mode.translationKey()))
                    .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
            return InteractionResult.CONSUME;
        }

        // Only server players can be handed the control link.
        if (player instanceof ServerPlayer serverPlayer) {
            DroneControlAccess.open(serverPlayer, this);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Ignored sources, removed entities and non-positive amounts return false. The client returns
     * true without applying anything.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || m_213877_() || amount <= 0.0F) {
            return false;
        }
        if (this.m_9236_().f_46443_) {
            return true;
        }

        boolean wasCrashed = isCrashed();
        // Both damage systems receive the same scaled amount, so 10 incoming damage with a
        // multiplier of 1.5 gives each 15. The state is refreshed afterwards to settle crash and
        // arming.
        float incomingDamage = (float) (amount * DroneBalance.damageTakenMultiplier());
        BabaYagaDamageSystem.applyExternalDamage(this, source, incomingDamage);
        DroneDamageSystemV2.applyExternalDamage(this, source, incomingDamage);
        BabaYagaDamageSystem.refreshDamageState(this);
        // Comparing against the flag read before damage plays the crash sound only on the hit that
        // actually caused the crash.
        if (!wasCrashed && isCrashed()) {
            m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11668_,
                    SoundSource.NEUTRAL, 1.0F, 0.65F);
        }
        return true;
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    /**
     * The frame is read first because the default battery and updateBatteryFraction depend on its
     * capacity. A missing battery key means a full battery, and a missing health key means full
     * health.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_(FRAME_TAG)) {
            setFrameStack(ItemStack.m_41712_(tag.m_128469_(FRAME_TAG)));
        }
        this.ownerUUID = tag.m_128403_(OWNER_TAG) ? tag.m_128342_(OWNER_TAG) : null;
        this.batteryWattHours = tag.m_128441_(BATTERY_TAG)
                ? tag.m_128459_(BATTERY_TAG)
                : BabaYagaLoadout.batteryCapacityWh(getFrameStack());
        setHealthValue(tag.m_128441_(HEALTH_TAG) ? tag.m_128457_(HEALTH_TAG) : MAX_HEALTH);
        loadPhysicalFailureMask(tag);
        BabaYagaDamageSystem.loadFromEntityTag(this, tag);
        // Crash is restored before armed so that a saved crashed drone is never loaded armed. Both
        // are written directly, bypassing setArmed's gates.
        this.f_19804_.m_135381_(DATA_CRASHED, tag.m_128471_("Crashed"));
        this.f_19804_.m_135381_(DATA_ARMED, tag.m_128471_("Armed") && !isCrashed());
        BabaYagaSensorMode[] modes = BabaYagaSensorMode.values();
        this.f_19804_.m_135381_(DATA_SENSOR_MODE, Mth.m_14045_(tag.m_128451_("SensorMode"), 0, modes.length - 1));
        // The hover target is restored only when HoverX exists; otherwise it stays null and is
        // captured on first use.
        if (tag.m_128441_(HOVER_X_TAG)) {
            this.hoverTarget = new Vec3(tag.m_128459_(HOVER_X_TAG),
                    tag.m_128459_(HOVER_Y_TAG),
                    tag.m_128459_(HOVER_Z_TAG));
        }
        // Recomputed last, once both frame capacity and watt-hours are final.
        updateBatteryFraction();
    }

    /**
     * Mirrors the loader. Empty frames, null owners and null hover targets are left out, and the
     * loader treats each absence as its default.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        ItemStack frame = getFrameStack();
        if (!frame.m_41619_()) {
            CompoundTag frameTag = new CompoundTag();
            frame.m_41739_(frameTag);
            tag.m_128365_(FRAME_TAG, frameTag);
        }
        if (ownerUUID != null) {
            tag.m_128362_(OWNER_TAG, ownerUUID);
        }
        tag.m_128347_(BATTERY_TAG, batteryWattHours);
        tag.m_128350_(HEALTH_TAG, getHealthValue());
        tag.m_128379_("Armed", isArmed());
        tag.m_128379_("Crashed", isCrashed());
        tag.m_128405_("SensorMode", getSensorMode().ordinal());
        savePhysicalFailureMask(tag);
        BabaYagaDamageSystem.saveToEntityTag(this, tag);
        if (hoverTarget != null) {
            tag.m_128347_(HOVER_X_TAG, hoverTarget.f_82479_);
            tag.m_128347_(HOVER_Y_TAG, hoverTarget.f_82480_);
            tag.m_128347_(HOVER_Z_TAG, hoverTarget.f_82481_);
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 3 ticks. The drone stays on the fly loop while armed or while spool is above
        // 0.08, so rotors keep spinning as they spool down after a disarm.
        controllers.add(new AnimationController<>(this, "baba_yaga_flight", 3,
                state -> state.setAndContinue(isArmed() || getMotorSpool() > 0.08F
                        ? START_AND_FLY : STOP_AND_IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return animationCache; }

    /**
     * Clients create this entity from Forge's NetworkHooks spawning packet.
     */
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
