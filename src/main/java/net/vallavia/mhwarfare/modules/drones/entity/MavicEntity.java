/*
 * Models a remotely flown quadcopter whose state lives mostly in synced entity data: the frame
 * stack, the armed, crashed and battery-fire flags, health on a 0–100 scale, clamped stick inputs,
 * roll, motor spool, battery fraction, return mode and a failure bitmask. The update override runs
 * a long-range guard, the damage system, an input timeout, battery fire, water interaction and
 * flight physics in that order, and the water step can skip physics. Control packets arrive
 * through acceptControlInputs, the interaction override picks the drone up or toggles arming, and
 * damage can ignite the battery, destroy the airframe or force a crash. Return modes become a
 * target position through resolveReturnTarget, and one NBT write/read pair backs both saving and
 * remote-view snapshots.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

import java.util.UUID;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.drones.combat.DroneBreakupEffects;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneLocalizedHit;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageCarrier;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicBatteryFailure;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicComponentSlot;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicDamageModel;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicData;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicLoadout;
import net.vallavia.mhwarfare.modules.drones.physics.DroneBalance;
import net.vallavia.mhwarfare.modules.drones.physics.DroneWaterInteraction;
import net.vallavia.mhwarfare.modules.drones.physics.MavicFlightPhysics;
import net.vallavia.mhwarfare.modules.drones.registry.ModBlocks;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.vallavia.mhwarfare.modules.drones.remoteview.api.RemoteViewSnapshotProvider;
import net.vallavia.mhwarfare.modules.drones.world.DroneLongRangeTickGuard;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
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
 * Implements GeoEntity for its GeckoLib animation, RemoteViewSnapshotProvider through the snapshot
 * pair near the end, and DronePhysicalDamageCarrier through the failure-mask getter and setter.
 */
public class MavicEntity extends Entity implements GeoEntity, RemoteViewSnapshotProvider, DronePhysicalDamageCarrier {
    /**
     * NBT keys. Armed, Crashed and HoldX/Y/Z are written as inline literals in both the save and
     * load methods, so both sides must change together.
     */
    private static final String FRAME_TAG = "FrameStack";
    private static final String OWNER_TAG = "Owner";
    private static final String BATTERY_TAG = "BatteryWh";
    private static final String RETURN_MODE_TAG = "ReturnMode";
    private static final String RETURN_CONTROLLER_TAG = "ReturnController";
    private static final String HOME_STATION_TAG = "HomeStation";
    private static final String HOME_STATION_DIMENSION_TAG = "HomeStationDimension";
    private static final String HEALTH_TAG = "Health";
    private static final String BATTERY_FIRE_TAG = "BatteryFire";
    private static final String BATTERY_FIRE_TICKS_TAG = "BatteryFireTicks";

    /**
     * Synced data keys for this class. Each one must get a default in the data-definition override
     * below before any getter reads it.
     */
    private static final EntityDataAccessor<ItemStack> DATA_FRAME = SynchedEntityData.m_135353_(MavicEntity.class, EntityDataSerializers.f_135033_);
    private static final EntityDataAccessor<Boolean> DATA_ARMED = SynchedEntityData.m_135353_(MavicEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_CRASHED = SynchedEntityData.m_135353_(MavicEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_BATTERY_FIRE = SynchedEntityData.m_135353_(MavicEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> DATA_HEALTH = SynchedEntityData.m_135353_(MavicEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Stick axes. setControlInputs clamps each one to [-1, 1].
     */
    private static final EntityDataAccessor<Float> DATA_VERTICAL = SynchedEntityData.m_135353_(MavicEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_FORWARD = SynchedEntityData.m_135353_(MavicEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_STRAFE = SynchedEntityData.m_135353_(MavicEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_YAW = SynchedEntityData.m_135353_(MavicEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Roll lives in synced data and is wrapped by setVisualAttitude. Pitch goes to the entity's
     * own rotation instead.
     */
    private static final EntityDataAccessor<Float> DATA_ROLL = SynchedEntityData.m_135353_(MavicEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Charge shown as a fraction from 0 to 1, recomputed from batteryWattHours. The watt-hours
     * value itself is not a synced key.
     */
    private static final EntityDataAccessor<Float> DATA_BATTERY = SynchedEntityData.m_135353_(MavicEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Motor spool from 0 to 1. Above 0.16 the animation controller switches from IDLE to FLY.
     */
    private static final EntityDataAccessor<Float> DATA_MOTOR_SPOOL = SynchedEntityData.m_135353_(MavicEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Holds the MavicReturnMode ordinal and is clamped back into range when read, so reordering
     * the enum changes what saved values mean.
     */
    private static final EntityDataAccessor<Integer> DATA_RETURN_MODE = SynchedEntityData.m_135353_(MavicEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Bitmask exposed through DronePhysicalDamageCarrier and persisted by savePhysicalFailureMask
     * and loadPhysicalFailureMask.
     */
    private static final EntityDataAccessor<Integer> DATA_PHYSICAL_FAILURES = SynchedEntityData.m_135353_(MavicEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Looping animations chosen by the single controller added in registerControllers.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.mavic.idle");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("animation.mavic.fly");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private UUID ownerUUID;
    /**
     * Authoritative charge. Every setter that changes it calls updateBatteryFraction so
     * DATA_BATTERY follows.
     */
    private double batteryWattHours;
    /**
     * Position the flight code holds. It is set lazily by ensureHoldTarget, moved to the current
     * position on arming, and persisted as HoldX/Y/Z.
     */
    private Vec3 holdTarget;
    /**
     * Game time of the last control packet. Long.MIN_VALUE means none yet, which keeps the input
     * timeout off until arming or a packet sets it.
     */
    private long lastControlGameTime = Long.MIN_VALUE;
    private int lastControlSequence = -1;
    /**
     * Player whose position is the CONTROLLER return target. It is cleared whenever a return is
     * cancelled or a ground-station return begins.
     */
    private UUID returnControllerUUID;
    /**
     * Station position plus the dimension id string it was set in. hasHomeStation counts it only
     * while the drone is in that same dimension.
     */
    private BlockPos homeStationPos;
    private String homeStationDimension = "";
    /**
     * Updates since the battery fire started. It drives the particle switch at 30 and the burst
     * thresholds at 4 and 45.
     */
    private int batteryFireTicks;
    /**
     * Latch set once detonation or breakup begins, so neither runs twice and later damage is
     * ignored.
     */
    private boolean destructionTriggered;

    public MavicEntity(EntityType<? extends MavicEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true);
    }

    /**
     * Registers every synced key with its default: empty frame, health 100, battery fraction 1,
     * zeroed inputs and spool, return mode NONE and no failures.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_FRAME, ItemStack.f_41583_);
        this.f_19804_.m_135372_(DATA_ARMED, false);
        this.f_19804_.m_135372_(DATA_CRASHED, false);
        this.f_19804_.m_135372_(DATA_BATTERY_FIRE, false);
        this.f_19804_.m_135372_(DATA_HEALTH, 100.0F);
        this.f_19804_.m_135372_(DATA_VERTICAL, 0.0F);
        this.f_19804_.m_135372_(DATA_FORWARD, 0.0F);
        this.f_19804_.m_135372_(DATA_STRAFE, 0.0F);
        this.f_19804_.m_135372_(DATA_YAW, 0.0F);
        this.f_19804_.m_135372_(DATA_ROLL, 0.0F);
        this.f_19804_.m_135372_(DATA_BATTERY, 1.0F);
        this.f_19804_.m_135372_(DATA_MOTOR_SPOOL, 0.0F);
        this.f_19804_.m_135372_(DATA_RETURN_MODE, MavicReturnMode.NONE.ordinal());
        this.f_19804_.m_135372_(DATA_PHYSICAL_FAILURES, 0);
    }

    /**
     * The whole update is skipped, including the base entity update, when
     * DroneLongRangeTickGuard.beginServerSimulation returns false.
     */
    @Override
    public void m_8119_() {
        if (!DroneLongRangeTickGuard.beginServerSimulation(this)) return;
        super.m_8119_();
        // Runs regardless of the f_46443_ flag, unlike the steps that follow.
        DroneDamageSystemV2.tick(this);
        if (!this.m_9236_().f_46443_) {
            // Zero the sticks when the controller has stopped sending input for too long
            if (this.isArmed() && this.lastControlGameTime != Long.MIN_VALUE
                    && this.m_9236_().m_46467_() - this.lastControlGameTime > MHWarfareConfig.SERVER.controlInputTimeoutTicks.get()) {
                // Example: with a 20-tick timeout, a packet at time 1000 keeps its inputs through
                // 1020. At 1021 the gap is 21 and the sticks are zeroed, while the drone stays
                // armed.
                this.setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
            }
            // Battery fire runs before water and physics, so a burning drone is already disarmed
            // with zeroed sticks when physics sees it.
            this.tickBatteryFire();
            // A true result from the water step ends this update and skips flight physics.
            if (DroneWaterInteraction.tickMavic(this)) return;
            MavicFlightPhysics.tick(this);
        }
    }

    public ItemStack getFrameStack() {
        return this.f_19804_.m_135370_(DATA_FRAME);
    }

    /**
     * A null or empty frame clears the slot and drains the battery to zero. Otherwise the battery
     * is filled to the frame's capacity only when it was empty, so existing charge carries over
     * unchanged even if it exceeds the new capacity.
     */
    public void setFrameStack(ItemStack frame) {
        if (frame == null || frame.m_41619_()) {
            this.f_19804_.m_135381_(DATA_FRAME, ItemStack.f_41583_);
            this.batteryWattHours = 0.0D;
            this.updateBatteryFraction();
            return;
        }
        ItemStack stored = frame.m_41777_();
        stored.m_41764_(1);
        this.f_19804_.m_135381_(DATA_FRAME, stored);
        // Example: 20 Wh left in a 30 Wh frame stays at 20 Wh, while 0 Wh refills to 30.
        if (this.batteryWattHours <= 0.0D) this.batteryWattHours = MavicLoadout.batteryCapacityWh(stored);
        this.updateBatteryFraction();
    }

    public UUID getOwnerUUID() {
        return this.ownerUUID;
    }

    public void setOwnerUUID(UUID owner) {
        this.ownerUUID = owner;
    }

    /**
     * Returns false when either the owner or the player is missing, so an ownerless drone rejects
     * everyone.
     */
    public boolean isOwnedBy(Player player) {
        return this.ownerUUID != null && player != null && this.ownerUUID.equals(player.m_20148_());
    }

    /**
     * Needs a frame that passes MavicLoadout.canLift and no crash or battery fire. setArmed checks
     * this again on every arm.
     */
    public boolean isFlightReady() {
        return MavicLoadout.canLift(this.getFrameStack()) && !this.isCrashed() && !this.isBatteryBurning();
    }

    public boolean isArmed() {
        return this.f_19804_.m_135370_(DATA_ARMED);
    }

    /**
     * Arming succeeds only when the drone is flight-ready and the battery fraction is above zero.
     * Every call zeroes the sticks and a disarm cancels any return. A successful arm, even a
     * repeated one, resets the hold target to the current position and restarts the input-timeout
     * clock.
     */
    public void setArmed(boolean armed) {
        boolean next = armed && this.isFlightReady() && !this.isBatteryBurning() && this.getBatteryFraction() > 0.0F;
        this.f_19804_.m_135381_(DATA_ARMED, next);
        this.setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
        if (!next) this.cancelReturn();
        if (next) {
            this.holdTarget = this.m_20182_();
            this.lastControlGameTime = this.m_9236_().m_46467_();
        }
    }

    public boolean isCrashed() {
        return this.f_19804_.m_135370_(DATA_CRASHED);
    }

    /**
     * Crashing also disarms, and setArmed cancels the return as well. Clearing the flag does not
     * re-arm.
     */
    public void setCrashed(boolean crashed) {
        this.f_19804_.m_135381_(DATA_CRASHED, crashed);
        if (crashed) {
            this.cancelReturn();
            this.setArmed(false);
        }
    }

    public boolean isBatteryBurning() {
        return this.f_19804_.m_135370_(DATA_BATTERY_FIRE);
    }

    public int getBatteryFireTicks() {
        return this.batteryFireTicks;
    }

    public float getHealthValue() {
        return this.f_19804_.m_135370_(DATA_HEALTH);
    }

    /**
     * Health is on a 0–100 scale, so 45 gives 0.45.
     */
    public float getHealthFraction() {
        return this.getHealthValue() / 100.0F;
    }

    public void setHealthValue(float health) {
        this.f_19804_.m_135381_(DATA_HEALTH, Mth.m_14036_(health, 0.0F, 100.0F));
    }

    @Override
    public int getPhysicalFailureMask() {
        return this.f_19804_.m_135370_(DATA_PHYSICAL_FAILURES);
    }

    @Override
    public void setPhysicalFailureMask(int mask) {
        this.f_19804_.m_135381_(DATA_PHYSICAL_FAILURES, mask);
    }

    /**
     * Starts a fire only when f_46443_ is false, no fire or destruction is already under way, and
     * the frame carries a BATTERY component. It resets the fire counter, zeroes the sticks and
     * crashes the drone, which disarms it.
     */
    public void igniteBattery() {
        if (this.m_9236_().f_46443_ || this.isBatteryBurning() || this.destructionTriggered ||
                !MavicData.hasComponent(this.getFrameStack(), MavicComponentSlot.BATTERY)) return;
        this.f_19804_.m_135381_(DATA_BATTERY_FIRE, true);
        this.batteryFireTicks = 0;
        this.setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
        this.setCrashed(true);
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            // Pitch varies randomly between 0.82 and 0.96.
            serverLevel.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_11874_, SoundSource.BLOCKS, 1.0F,
                    0.82F + serverLevel.f_46441_.m_188501_() * 0.14F);
        }
    }

    /**
     * Runs only while burning in a ServerLevel. Each call disarms the drone again and drains both
     * charge and health.
     */
    private void tickBatteryFire() {
        if (!this.isBatteryBurning() || !(this.m_9236_() instanceof ServerLevel serverLevel)) return;
        this.batteryFireTicks++;
        this.setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
        this.setArmed(false);

        // Drains one 110th of capacity per call, with capacity floored at 0.1 Wh. Example: a 22 Wh
        // pack loses 0.2 Wh per update and is empty after 110 updates, while health falls 0.12 per
        // update.
        double capacity = Math.max(0.1D, MavicLoadout.batteryCapacityWh(this.getFrameStack()));
        this.setBatteryWattHours(this.getBatteryWattHours() - capacity / 110.0D);
        this.setHealthValue(this.getHealthValue() - 0.12F);

        // Particles start from a point jittered up to ±0.14 horizontally and 0.48 of m_20206_()
        // up. The second particle type switches once the fire reaches 30 updates.
        double jx = this.m_20185_() + (serverLevel.f_46441_.m_188500_() - 0.5D) * 0.28D;
        double jy = this.m_20186_() + this.m_20206_() * 0.48D;
        double jz = this.m_20189_() + (serverLevel.f_46441_.m_188500_() - 0.5D) * 0.28D;
        serverLevel.m_8767_(ParticleTypes.f_123744_, jx, jy, jz, 2, 0.1D, 0.08D, 0.1D, 0.015D);
        serverLevel.m_8767_(this.batteryFireTicks < 30 ? ParticleTypes.f_123755_ : ParticleTypes.f_123777_,
                jx, jy + 0.04D, jz, 2, 0.15D, 0.1D, 0.15D, 0.01D);
    }

    // A burning battery bursts on a hard enough impact, or after lying on the ground long enough
    public boolean tryBatteryImpactBurst(double impactSpeed) {
        // Nothing bursts during the first 4 fire updates, after destruction has begun, or once
        // m_213877_ holds.
        if (!this.isBatteryBurning() || this.destructionTriggered || this.batteryFireTicks < 4 || this.m_213877_()) return false;
        boolean touchedSurface = this.f_19862_ || this.f_19863_ || this.m_20096_();
        boolean delayedGroundBurst = this.m_20096_() && this.batteryFireTicks >= 45;
        // One of the three contact flags must be set. Then a speed of 0.18 or more bursts, or a
        // drone with m_20096_ true bursts at any speed from fire update 45. Example: speed 0.1 at
        // update 50 on the ground bursts, but at update 20 it does not.
        if (!touchedSurface || (impactSpeed < 0.18D && !delayedGroundBurst)) return false;
        // Latched before detonating, so later calls here and destroyAirframe return without
        // acting.
        this.destructionTriggered = true;
        MavicBatteryFailure.detonate(this);
        return true;
    }

    /**
     * Runs breakup effects at most once, never while f_46443_ is true or once m_213877_ holds. It
     * shares the destructionTriggered latch with the battery burst.
     */
    public void destroyAirframe() {
        if (this.destructionTriggered || this.m_9236_().f_46443_ || this.m_213877_()) return;
        this.destructionTriggered = true;
        DroneBreakupEffects.breakApart(this);
    }

    /**
     * CRASHED is checked first because crashing also disarms. An armed drone reports POSITION_HOLD
     * when m_20096_ is true and FLYING otherwise.
     */
    public MavicFlightMode getFlightMode() {
        if (this.isCrashed()) return MavicFlightMode.CRASHED;
        if (!this.isArmed()) return MavicFlightMode.DISARMED;
        return this.m_20096_() ? MavicFlightMode.POSITION_HOLD : MavicFlightMode.FLYING;
    }

    /**
     * Clamps each axis to [-1, 1]. It is used both for real input and for zeroing the sticks.
     */
    public void setControlInputs(float vertical, float forward, float strafe, float yaw) {
        this.f_19804_.m_135381_(DATA_VERTICAL, Mth.m_14036_(vertical, -1.0F, 1.0F));
        this.f_19804_.m_135381_(DATA_FORWARD, Mth.m_14036_(forward, -1.0F, 1.0F));
        this.f_19804_.m_135381_(DATA_STRAFE, Mth.m_14036_(strafe, -1.0F, 1.0F));
        this.f_19804_.m_135381_(DATA_YAW, Mth.m_14036_(yaw, -1.0F, 1.0F));
    }

    /**
     * Records the packet time even when disarmed, which restarts the timeout clock. Any axis above
     * 0.055 in magnitude cancels a return, so yaw 0.05 keeps a return running while 0.06 ends it.
     * A disarmed drone gets zeroed inputs instead of the packet's values.
     */
    public void acceptControlInputs(float vertical, float forward, float strafe, float yaw, int sequence) {
        this.lastControlSequence = sequence;
        this.lastControlGameTime = this.m_9236_().m_46467_();
        if (this.isReturning() && (Math.abs(vertical) > 0.055F || Math.abs(forward) > 0.055F
                || Math.abs(strafe) > 0.055F || Math.abs(yaw) > 0.055F)) this.cancelReturn();
        if (!this.isArmed()) {
            this.setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
            return;
        }
        this.setControlInputs(vertical, forward, strafe, yaw);
    }

    public float getVerticalInput() {
        return this.f_19804_.m_135370_(DATA_VERTICAL);
    }

    public float getForwardInput() {
        return this.f_19804_.m_135370_(DATA_FORWARD);
    }

    public float getStrafeInput() {
        return this.f_19804_.m_135370_(DATA_STRAFE);
    }

    public float getYawInput() {
        return this.f_19804_.m_135370_(DATA_YAW);
    }

    public float getRollDegrees() {
        return this.f_19804_.m_135370_(DATA_ROLL);
    }

    public void setVisualAttitude(float pitch, float roll) {
        this.m_146926_(Mth.m_14177_(pitch));
        this.f_19804_.m_135381_(DATA_ROLL, Mth.m_14177_(roll));
    }

    public float getMotorSpool() {
        return this.f_19804_.m_135370_(DATA_MOTOR_SPOOL);
    }

    /**
     * Clamped to 0–1. The animation controller compares this against 0.16.
     */
    public void setMotorSpool(float spool) {
        this.f_19804_.m_135381_(DATA_MOTOR_SPOOL, Mth.m_14036_(spool, 0.0F, 1.0F));
    }

    public double getBatteryWattHours() {
        return this.batteryWattHours;
    }

    /**
     * Negative values clamp to zero. An empty battery disarms the drone, which also cancels any
     * return.
     */
    public void setBatteryWattHours(double batteryWattHours) {
        this.batteryWattHours = Math.max(0.0D, batteryWattHours);
        this.updateBatteryFraction();
        if (this.batteryWattHours <= 0.0D) this.setArmed(false);
    }

    public float getBatteryFraction() {
        return this.f_19804_.m_135370_(DATA_BATTERY);
    }

    /**
     * A frame with no capacity shows 0. Otherwise the ratio is clamped to 0–1, so 15 of 30 Wh
     * gives 0.5 and 40 of 30 Wh gives 1.
     */
    private void updateBatteryFraction() {
        double capacity = MavicLoadout.batteryCapacityWh(this.getFrameStack());
        this.f_19804_.m_135381_(DATA_BATTERY, capacity <= 0.0D ? 0.0F
                : (float) Mth.m_14008_(this.batteryWattHours / capacity, 0.0D, 1.0D));
    }

    /**
     * Lazily fills the hold target. The getter and both capture methods call this first, so they
     * never read null.
     */
    public void ensureHoldTarget() {
        if (this.holdTarget == null) this.holdTarget = this.m_20182_();
    }

    public Vec3 getHoldTarget() {
        this.ensureHoldTarget();
        return this.holdTarget;
    }

    /**
     * Moves only X and Z to the current position and keeps the held altitude.
     * captureVerticalHoldTarget does the reverse.
     */
    public void captureHorizontalHoldTarget() {
        this.ensureHoldTarget();
        this.holdTarget = new Vec3(this.m_20185_(), this.holdTarget.f_82480_, this.m_20189_());
    }

    public void captureVerticalHoldTarget() {
        this.ensureHoldTarget();
        this.holdTarget = new Vec3(this.holdTarget.f_82479_, this.m_20186_(), this.holdTarget.f_82481_);
    }

    /**
     * A null target is ignored, leaving the previous one in place.
     */
    public void setHoldTarget(Vec3 target) {
        if (target != null) this.holdTarget = target;
    }

    /**
     * Clamps the synced ordinal into the enum range, so a bad value reads as the nearest valid
     * mode instead of throwing.
     */
    public MavicReturnMode getReturnMode() {
        MavicReturnMode[] values = MavicReturnMode.values();
        return values[Mth.m_14045_(this.f_19804_.m_135370_(DATA_RETURN_MODE), 0, values.length - 1)];
    }

    public boolean isReturning() {
        return this.getReturnMode() != MavicReturnMode.NONE;
    }

    /**
     * Needs an armed, uncrashed drone owned by the operator. It stores the operator as the target
     * and zeroes the sticks before switching mode.
     */
    public boolean beginReturnToController(Player operator) {
        if (operator == null || !this.isOwnedBy(operator) || !this.isArmed() || this.isCrashed()) return false;
        this.returnControllerUUID = operator.m_20148_();
        this.setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
        this.f_19804_.m_135381_(DATA_RETURN_MODE, MavicReturnMode.CONTROLLER.ordinal());
        return true;
    }

    /**
     * A given station position replaces the stored one. With null, a station stored earlier in
     * this dimension is used, and with neither the call fails. The controller UUID is cleared so
     * only the station is tracked.
     */
    public boolean beginReturnToGroundStation(Player operator, BlockPos stationPos) {
        if (operator == null || !this.isOwnedBy(operator) || !this.isArmed() || this.isCrashed()) return false;
        if (stationPos != null) this.setHomeStation(stationPos);
        if (!this.hasHomeStation()) return false;
        this.returnControllerUUID = null;
        this.setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
        this.f_19804_.m_135381_(DATA_RETURN_MODE, MavicReturnMode.GROUND_STATION.ordinal());
        return true;
    }

    public void cancelReturn() {
        this.f_19804_.m_135381_(DATA_RETURN_MODE, MavicReturnMode.NONE.ordinal());
        this.returnControllerUUID = null;
    }

    /**
     * Records the station together with the current level's dimension id string, which
     * hasHomeStation compares against.
     */
    public void setHomeStation(BlockPos station) {
        if (station == null) return;
        this.homeStationPos = station.m_7949_();
        this.homeStationDimension = this.m_9236_().m_46472_().m_135782_().toString();
    }

    public boolean hasHomeStation() {
        return this.homeStationPos != null && this.homeStationDimension.equals(this.m_9236_().m_46472_().m_135782_().toString());
    }

    public BlockPos getHomeStationPos() {
        return this.homeStationPos;
    }

    /**
     * Gives the controller player's position if that player is found in the same level, or a point
     * one block above the station if that block is still a GROUND_STATION. It returns null outside
     * a ServerLevel, when no return is active, when the player is missing or elsewhere, or when
     * the station block is gone, and callers must handle that null.
     */
    public Vec3 resolveReturnTarget() {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) return null;
        if (this.getReturnMode() == MavicReturnMode.CONTROLLER) {
            if (this.returnControllerUUID == null) return null;
            Player controller = serverLevel.m_46003_(this.returnControllerUUID);
            return controller != null && controller.m_9236_() == this.m_9236_() ? controller.m_20182_() : null;
        }
        if (this.getReturnMode() == MavicReturnMode.GROUND_STATION && this.hasHomeStation()) {
            return serverLevel.m_8055_(this.homeStationPos).m_60713_(ModBlocks.GROUND_STATION.get())
                    ? Vec3.m_82539_(this.homeStationPos).m_82520_(0.0D, 1.0D, 0.0D) : null;
        }
        return null;
    }

    /**
     * Index 0 maps to PAYLOAD_1 and any other index to PAYLOAD_2. A payload counts only when the
     * frame has the double-release component.
     */
    public boolean hasPayload(int index) {
        MavicComponentSlot slot = index == 0 ? MavicComponentSlot.PAYLOAD_1 : MavicComponentSlot.PAYLOAD_2;
        return MavicData.hasDoubleRelease(this.getFrameStack()) && MavicData.hasComponent(this.getFrameStack(), slot);
    }

    /**
     * Needs an owner, an armed drone and the double-release component. It returns false when the
     * slot yields an empty stack or the payload entity cannot be created, and both checks come
     * before the frame is replaced.
     */
    public boolean releasePayload(Player operator, int index) {
        if (this.m_9236_().f_46443_ || !this.isOwnedBy(operator) || !this.isArmed()
                || !MavicData.hasDoubleRelease(this.getFrameStack())) return false;

        MavicComponentSlot slot = index == 0 ? MavicComponentSlot.PAYLOAD_1 : MavicComponentSlot.PAYLOAD_2;
        ItemStack frame = this.getFrameStack().m_41777_();
        ItemStack payload = MavicData.removeComponent(frame, slot);
        if (payload.m_41619_()) return false;

        MavicMiniPayloadEntity drop = ModEntities.MAVIC_MINI_PAYLOAD.get().m_20615_(this.m_9236_());
        if (drop == null) return false;
        // Keeps the current charge, capped at the new frame's capacity.
        this.setFrameStackPreserveBattery(frame);

        // Index 0 drops from the -0.18 side and the other index from +0.18, 0.24 below centre. The
        // offset is turned by the negated m_146908_() angle in radians.
        Vec3 offset = new Vec3(index == 0 ? -0.18D : 0.18D, -0.24D, 0.0D)
                .m_82524_((float) Math.toRadians(-this.m_146908_()));
        drop.m_6034_(this.m_20185_() + offset.f_82479_, this.m_20186_() + offset.f_82480_,
                this.m_20189_() + offset.f_82481_);
        drop.m_20256_(this.m_20184_().m_82520_(0.0D, -0.08D, 0.0D));
        drop.setOwnerUUID(this.ownerUUID);
        drop.m_146922_(this.m_146908_());
        this.m_9236_().m_7967_(drop);

        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12012_, SoundSource.BLOCKS, 0.75F, 1.35F);
        }
        return true;
    }

    /**
     * setFrameStack keeps existing charge unchanged and refills an empty battery, so this caps the
     * charge afterwards. For example, 25 Wh moved onto a 20 Wh frame becomes 20 Wh, and an empty
     * battery stays at 0 instead of being refilled.
     */
    private void setFrameStackPreserveBattery(ItemStack frame) {
        double battery = this.batteryWattHours;
        this.setFrameStack(frame);
        this.batteryWattHours = Math.min(battery, MavicLoadout.batteryCapacityWh(frame));
        this.updateBatteryFraction();
    }

    /**
     * Returns SUCCESS at once when f_46443_ is set, and non-owners get a red not_owner message.
     * The owner takes the frame back and the entity is removed only when the drone is disarmed
     * with m_6144_ and m_20096_ true. Any other owner click toggles arming, which stays off when
     * setArmed's readiness checks fail.
     */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (this.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (!this.isOwnedBy(player)) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.mavic.not_owner").m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }
        if (player.m_6144_() && !this.isArmed() && this.m_20096_()) {
            ItemStack frame = this.getFrameStack().m_41777_();
            if (!player.m_150109_().m_36054_(frame)) player.m_36176_(frame, false);
            this.m_146870_();
            return InteractionResult.CONSUME;
        }
        this.setArmed(!this.isArmed());
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Rejects sources that m_6673_ refuses, non-positive amounts, and any damage after
        // destruction has begun.
        if (this.m_6673_(source) || this.destructionTriggered || this.m_213877_() || amount <= 0.0F) return false;
        if (this.m_9236_().f_46443_) return true;

        // Scales the damage by DroneBalance.damageTakenMultiplier and again by 4.5 on the 0–100
        // health scale. For example, 10 damage at multiplier 1 costs 45 health.
        float scaledAmount = (float) (Math.max(0.0F, amount) * DroneBalance.damageTakenMultiplier());
        this.setHealthValue(this.getHealthValue() - scaledAmount * 4.5F);
        this.m_5834_();
        // The damage system receives the scaled amount, not the 4.5-times health loss.
        DroneDamageSystemV2.applyExternalDamage(this, source, scaledAmount);

        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            boolean directHit = source.m_7640_() != null;
            String part = DroneLocalizedHit.part(this, source);
            // Measured after this hit's health loss, so both chance calculations see the post-hit
            // state.
            float remainingHealth = this.getHealthFraction();
            // Ignition is rolled before death. At zero health the chance is at least 0.62, so a
            // killing blow can end in a battery fire instead of breakup. A localized hit can
            // ignite only when it lands on the battery or has no part.
            if (MavicData.hasComponent(this.getFrameStack(), MavicComponentSlot.BATTERY) && !this.isBatteryBurning()) {
                float chance = MavicDamageModel.batteryIgnitionChance(scaledAmount, directHit, remainingHealth);
                if (this.getHealthValue() <= 0.0F) chance = Math.max(chance, 0.62F);
                if ((part == null || "battery".equals(part)) && serverLevel.f_46441_.m_188501_() < chance) {
                    this.igniteBattery();
                    // Ignition returns early and skips both destruction and the control-failure
                    // roll. igniteBattery has already crashed the drone.
                    return true;
                }
            }
            if (this.getHealthValue() <= 0.0F) {
                this.destroyAirframe();
                return true;
            }
            // A surviving hit on the flight controller, or with no localized part, may crash the
            // drone with the chance from MavicDamageModel.controlFailureChance.
            float failureChance = MavicDamageModel.controlFailureChance(scaledAmount, directHit, remainingHealth);
            if ((part == null || "flight_controller".equals(part)) && !this.isCrashed()
                    && serverLevel.f_46441_.m_188501_() < failureChance) this.setCrashed(true);
        }
        return true;
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Reads back what the save method writes. The frame loads first because setFrameStack
        // refills an empty battery, and the saved watt-hours then overwrite that value.
        if (tag.m_128441_(FRAME_TAG)) this.setFrameStack(ItemStack.m_41712_(tag.m_128469_(FRAME_TAG)));
        this.ownerUUID = tag.m_128403_(OWNER_TAG) ? tag.m_128342_(OWNER_TAG) : null;
        this.batteryWattHours = tag.m_128459_(BATTERY_TAG);
        this.f_19804_.m_135381_(DATA_CRASHED, tag.m_128471_("Crashed"));
        this.f_19804_.m_135381_(DATA_BATTERY_FIRE, tag.m_128471_(BATTERY_FIRE_TAG));
        this.batteryFireTicks = Math.max(0, tag.m_128451_(BATTERY_FIRE_TICKS_TAG));
        this.loadPhysicalFailureMask(tag);
        this.setHealthValue(tag.m_128441_(HEALTH_TAG) ? tag.m_128457_(HEALTH_TAG) : 100.0F);
        // A saved Armed flag counts only if the loaded drone is neither crashed nor burning. It
        // bypasses setArmed, so the hold target and input clock are not reset.
        this.f_19804_.m_135381_(DATA_ARMED, tag.m_128471_("Armed") && !this.isCrashed() && !this.isBatteryBurning());
        MavicReturnMode[] returnModes = MavicReturnMode.values();
        int returnModeIndex = Mth.m_14045_(tag.m_128451_(RETURN_MODE_TAG), 0, returnModes.length - 1);
        this.f_19804_.m_135381_(DATA_RETURN_MODE, returnModeIndex);
        this.returnControllerUUID = tag.m_128403_(RETURN_CONTROLLER_TAG) ? tag.m_128342_(RETURN_CONTROLLER_TAG) : null;
        // Without saved station or hold keys, the existing fields are left unchanged. This matters
        // when applyRemoteViewSnapshot loads into a live entity, whereas owner and return
        // controller are reset to null when absent.
        if (tag.m_128441_(HOME_STATION_TAG)) {
            this.homeStationPos = BlockPos.m_122022_(tag.m_128454_(HOME_STATION_TAG));
            this.homeStationDimension = tag.m_128461_(HOME_STATION_DIMENSION_TAG);
        }
        if (tag.m_128441_("HoldX")) {
            this.holdTarget = new Vec3(tag.m_128459_("HoldX"), tag.m_128459_("HoldY"), tag.m_128459_("HoldZ"));
        }
        // Recomputed last, once both the frame and the saved watt-hours are in place.
        this.updateBatteryFraction();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // A missing frame, owner, return controller, station or hold target is omitted, and the
        // load method treats each absence differently.
        ItemStack frame = this.getFrameStack();
        if (!frame.m_41619_()) {
            CompoundTag frameTag = new CompoundTag();
            frame.m_41739_(frameTag);
            tag.m_128365_(FRAME_TAG, frameTag);
        }
        if (this.ownerUUID != null) tag.m_128362_(OWNER_TAG, this.ownerUUID);
        tag.m_128347_(BATTERY_TAG, this.batteryWattHours);
        tag.m_128379_("Armed", this.isArmed());
        tag.m_128379_("Crashed", this.isCrashed());
        tag.m_128379_(BATTERY_FIRE_TAG, this.isBatteryBurning());
        tag.m_128405_(BATTERY_FIRE_TICKS_TAG, this.batteryFireTicks);
        tag.m_128350_(HEALTH_TAG, this.getHealthValue());
        this.savePhysicalFailureMask(tag);
        tag.m_128405_(RETURN_MODE_TAG, this.getReturnMode().ordinal());
        if (this.returnControllerUUID != null) tag.m_128362_(RETURN_CONTROLLER_TAG, this.returnControllerUUID);
        if (this.homeStationPos != null) {
            tag.m_128356_(HOME_STATION_TAG, this.homeStationPos.m_121878_());
            tag.m_128359_(HOME_STATION_DIMENSION_TAG, this.homeStationDimension);
        }
        if (this.holdTarget != null) {
            tag.m_128347_("HoldX", this.holdTarget.f_82479_);
            tag.m_128347_("HoldY", this.holdTarget.f_82480_);
            tag.m_128347_("HoldZ", this.holdTarget.f_82481_);
        }
    }

    /**
     * Snapshots reuse the save format, so any field added to saving also travels in remote-view
     * snapshots.
     */
    @Override
    public CompoundTag createRemoteViewSnapshot() {
        CompoundTag snapshot = new CompoundTag();
        this.m_7380_(snapshot);
        return snapshot;
    }

    @Override
    public void applyRemoteViewSnapshot(CompoundTag snapshot) {
        // Null or empty snapshots are ignored, and anything else is loaded as if read from disk.
        if (snapshot != null && !snapshot.m_128456_()) this.m_7378_(snapshot);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller with a 2-tick transition plays FLY while motor spool exceeds 0.16
        // and IDLE otherwise.
        controllers.add(new AnimationController<>(this, "flight_controller", 2,
                state -> state.setAndContinue(this.getMotorSpool() > 0.16F ? FLY : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
