/*
 * Simulates a remote-controlled flying drone that may carry an explosive payload, with the server
 * deciding every outcome. State clients must see (arming, crash, embedding, control inputs, roll,
 * health, battery fraction, motor spool, failure mask, rail lock) lives in synced entity data.
 * Angular rates, exact battery energy, control sequencing and the launch-rail anchor are kept
 * server-side. Each server tick runs the damage system, then either pins the drone to its launch
 * rail or applies input decay, water handling and flight physics, and finally recomputes the
 * terminal-attack flag. Player use, flight impacts, swept contact checks and incoming damage can
 * crash, embed, break apart or detonate the drone. Save data doubles as the remote-view snapshot
 * format.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.block.DroneLaunchRailBlock;
import net.vallavia.mhwarfare.modules.drones.combat.DroneBreakupEffects;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageCarrier;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.hornet.HornetPayloadDetonation;
import net.vallavia.mhwarfare.modules.drones.hornet.HornetPayloadType;
import net.vallavia.mhwarfare.modules.drones.hornet.HornetTerminalAttackMath;
import net.vallavia.mhwarfare.modules.drones.launch.DroneLaunchRailSupport;
import net.vallavia.mhwarfare.modules.drones.physics.DroneWaterInteraction;
import net.vallavia.mhwarfare.modules.drones.physics.HornetCameraMountMath;
import net.vallavia.mhwarfare.modules.drones.physics.HornetFlightPhysics;
import net.vallavia.mhwarfare.modules.drones.remoteview.api.RemoteViewSnapshotProvider;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.vallavia.mhwarfare.modules.drones.world.DroneLongRangeTickGuard;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceBurstGeometry;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Plugs into GeckoLib for animation, exposes its save data as a remote-view snapshot, and carries
 * the physical-failure mask used by the drone damage system.
 */
public class HornetEntity extends Entity implements GeoEntity, RemoteViewSnapshotProvider, DronePhysicalDamageCarrier {
    public static final float MODEL_RENDER_SCALE = 1.15F;
    public static final float ENTITY_WIDTH_BLOCKS = 2.5874999F;
    public static final float ENTITY_HEIGHT_BLOCKS = 0.713F;
    /**
     * Height above the entity position that is treated as the model origin when placing the
     * camera.
     */
    public static final double MODEL_ORIGIN_HEIGHT_BLOCKS = 0.10D;

    /**
     * Padding added both to the broad search box and to each target's expanded box in the contact
     * sweep, so a pass within 0.04 blocks still counts as contact.
     */
    private static final double ENTITY_CONTACT_MARGIN_BLOCKS = 0.04D;

    /**
     * The frame stack decides payload presence and flight readiness: an empty stack means no
     * payload and no flight.
     */
    private static final EntityDataAccessor<ItemStack> DATA_FRAME = SynchedEntityData.m_135353_(HornetEntity.class, EntityDataSerializers.f_135033_);
    private static final EntityDataAccessor<Boolean> DATA_ARMED = SynchedEntityData.m_135353_(HornetEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_CRASHED = SynchedEntityData.m_135353_(HornetEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_EMBEDDED = SynchedEntityData.m_135353_(HornetEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_TERMINAL = SynchedEntityData.m_135353_(HornetEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> DATA_THROTTLE = SynchedEntityData.m_135353_(HornetEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_PITCH = SynchedEntityData.m_135353_(HornetEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ROLL_INPUT = SynchedEntityData.m_135353_(HornetEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_YAW = SynchedEntityData.m_135353_(HornetEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ROLL = SynchedEntityData.m_135353_(HornetEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Health runs on a 0..100 scale; getHealthFraction divides by 100.
     */
    private static final EntityDataAccessor<Float> DATA_HEALTH = SynchedEntityData.m_135353_(HornetEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Synced as a 0..1 fraction of 444 Wh, while the exact watt-hours stay in a server-side field.
     */
    private static final EntityDataAccessor<Float> DATA_BATTERY = SynchedEntityData.m_135353_(HornetEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_MOTOR = SynchedEntityData.m_135353_(HornetEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Bit mask of physical failures, read and written through the damage-carrier interface.
     */
    private static final EntityDataAccessor<Integer> DATA_PHYSICAL_FAILURES =
            SynchedEntityData.m_135353_(HornetEntity.class, EntityDataSerializers.f_135028_);
    /**
     * True while the drone is held on a launch rail; flight simulation is skipped for as long as
     * the rail hold succeeds.
     */
    private static final EntityDataAccessor<Boolean> DATA_LAUNCH_LOCKED = SynchedEntityData.m_135353_(HornetEntity.class, EntityDataSerializers.f_135035_);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.hornet.idle");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("animation.hornet.fly");

    /**
     * Per-entity GeckoLib animation state, returned by getAnimatableInstanceCache.
     */
    private final software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache cache =
            GeckoLibUtil.createInstanceCache(this);

    @Nullable
    private UUID ownerUUID;
    /**
     * Battery energy in watt-hours; 444 is the full value that setBatteryWattHours clamps to.
     */
    private double batteryWattHours = 444.0D;
    /**
     * Angular rates in radians per second; set through setAngularRates and zeroed whenever the
     * drone is locked to a rail, embedded or placed on a rail.
     */
    private double angularPitch;
    private double angularYaw;
    private double angularRoll;
    /**
     * Roll captured at the start of the current tick, before any physics update changes it.
     */
    private float previousRoll;
    /**
     * Consecutive server ticks spent armed; reset to 0 when disarmed or while held on a rail. The
     * contact fuse needs at least 12.
     */
    private int armedTicks;
    /**
     * Once set, stays true; only setLaunchRail, holdOnLaunchRail or loading saved data set it back
     * to false.
     */
    private boolean airborne;
    /**
     * One-shot guard: set before the first detonation attempt and never cleared, so
     * detonatePayload proceeds at most once per entity.
     */
    private boolean detonating;
    private boolean railMotorRequested;
    /**
     * Starts at -1 so the first packet of a session, sequence 0, is accepted; beginControlSession
     * resets it.
     */
    private int lastControlSequence = -1;
    /**
     * Long.MIN_VALUE means no control packet has ever arrived, which turns off input decay.
     */
    private long lastControlGameTime = Long.MIN_VALUE;
    /**
     * Game time of the last server simulation pass; used to run the simulation at most once per
     * game tick.
     */
    private long lastServerSimulationGameTime = Long.MIN_VALUE;
    /**
     * Position recorded at the end of each server simulation pass.
     */
    private Vec3 previousServerPosition = Vec3.f_82478_;
    @Nullable
    private BlockPos launchRailPos;
    private Direction launchRailFacing = Direction.NORTH;

    public HornetEntity(EntityType<? extends HornetEntity> type, Level level) {
        super(type, level);
        this.f_19850_ = true;
    }

    /**
     * Defaults: empty frame, disarmed, full health (100) and a full battery fraction (1.0).
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_FRAME, ItemStack.f_41583_);
        this.f_19804_.m_135372_(DATA_ARMED, false);
        this.f_19804_.m_135372_(DATA_CRASHED, false);
        this.f_19804_.m_135372_(DATA_EMBEDDED, false);
        this.f_19804_.m_135372_(DATA_TERMINAL, false);
        this.f_19804_.m_135372_(DATA_THROTTLE, 0.0F);
        this.f_19804_.m_135372_(DATA_PITCH, 0.0F);
        this.f_19804_.m_135372_(DATA_ROLL_INPUT, 0.0F);
        this.f_19804_.m_135372_(DATA_YAW, 0.0F);
        this.f_19804_.m_135372_(DATA_ROLL, 0.0F);
        this.f_19804_.m_135372_(DATA_HEALTH, 100.0F);
        this.f_19804_.m_135372_(DATA_BATTERY, 1.0F);
        this.f_19804_.m_135372_(DATA_MOTOR, 0.0F);
        this.f_19804_.m_135372_(DATA_PHYSICAL_FAILURES, 0);
        this.f_19804_.m_135372_(DATA_LAUNCH_LOCKED, false);
    }

    @Override
    public void m_8119_() {
        // Returns before any other work when the long-range guard declines this tick.
        if (!DroneLongRangeTickGuard.beginServerSimulation(this)) {
            return;
        }
        // Simulate at most once per game tick on the server, even when ticked from elsewhere.
        if (!this.m_9236_().f_46443_) {
            long gameTime = this.m_9236_().m_46467_();
            if (this.lastServerSimulationGameTime == gameTime) {
                return;
            }
            this.lastServerSimulationGameTime = gameTime;
        }
        // Saves the roll before this tick's physics so callers can read both the old and the new
        // value.
        this.previousRoll = getRollDegrees();
        Vec3 before = m_20182_();
        super.m_8119_();
        if (!this.m_9236_().f_46443_) {
            tickServerSimulation(before);
            return;
        }

        // Client only: while armed with spool above 0.20, there is a 30% chance each tick of an
        // exhaust particle 0.75 blocks behind the camera direction and 0.18 blocks up.
        if (isArmed() && getMotorSpool() > 0.20F && this.f_19796_.m_188501_() < 0.30F) {
            Vec3 exhaust = getCameraForwardVector().m_82490_(-0.75D);
            this.m_9236_().m_7106_(ParticleTypes.f_123762_, m_20185_() + exhaust.f_82479_, m_20186_() + 0.18D, m_20189_() + exhaust.f_82481_, 0, 0, 0);
        }
    }

    /**
     * Fixed order: damage tick, rail hold, armed counter, airborne latch, input decay, water
     * handling, flight physics, terminal flag. The water and rail branches end the pass early.
     */
    private void tickServerSimulation(Vec3 before) {
        DroneDamageSystemV2.tick(this);

        // A successful hold ends the pass. If the rail block is gone, the lock is cleared and the
        // normal simulation runs in the same tick.
        if (isLaunchLocked()) {
            if (holdOnLaunchRail()) {
                this.armedTicks = 0;
                this.previousServerPosition = m_20182_();
                return;
            }
            clearLaunchRail();
        }

        if (isArmed()) {
            this.armedTicks++;
        } else {
            this.armedTicks = 0;
        }
        // Latches airborne once off the ground with squared speed above 0.16, which means speed
        // above 0.4 blocks per tick.
        if (!this.airborne && !m_20096_() && m_20184_().m_82556_() > 0.16D) {
            this.airborne = true;
        }

        // Inputs decay when the controller stops sending updates.
        if (this.lastControlGameTime != Long.MIN_VALUE && this.m_9236_().m_46467_() - this.lastControlGameTime > 12L) {
            setControlInputs(getThrottleInput() * 0.985F, 0, 0, 0);
        }
        // A true result means water handling took over this tick, so flight physics and the
        // terminal flag are skipped.
        if (DroneWaterInteraction.tickHornet(this)) {
            this.previousServerPosition = m_20182_();
            return;
        }
        HornetFlightPhysics.tick(this);
        // Computed after physics so the flag reflects this tick's pitch and velocity.
        this.f_19804_.m_135381_(DATA_TERMINAL, calculateTerminalAttackState());
        this.previousServerPosition = m_20182_();
    }

    /**
     * Lets outside code force one simulation pass. Returns true only if the pass actually ran,
     * seen from the time stamp moving to the current tick; it stays false when the long-range
     * guard refused.
     */
    public boolean forceLongRangeServerTickIfNeeded() {
        if (this.m_9236_().f_46443_ || m_213877_()) {
            return false;
        }
        long gameTime = this.m_9236_().m_46467_();
        if (this.lastServerSimulationGameTime == gameTime) {
            return false;
        }
        m_8119_();
        return this.lastServerSimulationGameTime == gameTime;
    }

    public long getLastServerSimulationGameTime() {
        return this.lastServerSimulationGameTime;
    }

    public ItemStack getFrameStack() {
        return this.f_19804_.m_135370_(DATA_FRAME);
    }

    public void setFrameStack(ItemStack stack) {
        // Stores a one-item copy, so the caller's stack is left unchanged.
        ItemStack copy = stack.m_41777_();
        copy.m_41764_(1);
        this.f_19804_.m_135381_(DATA_FRAME, copy);
    }

    /**
     * Any non-empty frame counts as a strike charge; an empty frame means no payload.
     */
    public HornetPayloadType getPayloadType() {
        return getFrameStack().m_41619_()
                ? HornetPayloadType.NONE
                : HornetPayloadType.GAMEPLAY_STRIKE_CHARGE;
    }

    public boolean hasPayload() {
        // Needs an explosive payload type and an attached payload mount.
        return getPayloadType().isExplosive()
                && !DronePhysicalDamageSystem.isDetached(this, DronePhysicalPart.PAYLOAD_MOUNT);
    }

    /**
     * Needs a frame, some battery charge and no crash.
     */
    public boolean isFlightReady() {
        return !getFrameStack().m_41619_() && getBatteryFraction() > 0.0F && !isCrashed();
    }

    @Nullable
    public UUID getOwnerUUID() {
        return this.ownerUUID;
    }

    public void setOwnerUUID(@Nullable UUID owner) {
        this.ownerUUID = owner;
    }

    /**
     * Null-safe: a drone with no owner matches no player.
     */
    public boolean isOwnedBy(Player player) {
        return player != null && this.ownerUUID != null && this.ownerUUID.equals(player.m_20148_());
    }

    public boolean isArmed() {
        return this.f_19804_.m_135370_(DATA_ARMED);
    }

    public void setArmed(boolean value) {
        // Arming is refused silently while rail-locked, not flight-ready or embedded. Disarming
        // always applies and zeroes all control inputs.
        if (value && (isLaunchLocked() || !isFlightReady() || isImpactEmbedded())) {
            return;
        }
        this.f_19804_.m_135381_(DATA_ARMED, value);
        if (!value) {
            setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
        }
    }

    public boolean isCrashed() {
        return this.f_19804_.m_135370_(DATA_CRASHED);
    }

    public void setCrashed(boolean value) {
        // A crash always forces a disarm.
        this.f_19804_.m_135381_(DATA_CRASHED, value);
        if (value) {
            setArmed(false);
        }
    }

    public boolean isImpactEmbedded() {
        return this.f_19804_.m_135370_(DATA_EMBEDDED);
    }

    public boolean isLaunchLocked() {
        return this.f_19804_.m_135370_(DATA_LAUNCH_LOCKED);
    }

    @Nullable
    public BlockPos getLaunchRailPos() {
        return this.launchRailPos;
    }

    public void setLaunchRail(BlockPos pos, Direction facing) {
        // Stores an immutable copy of the position. Vertical facings fall back to NORTH.
        this.launchRailPos = pos.m_7949_();
        this.launchRailFacing = facing.m_122434_().m_122479_() ? facing : Direction.NORTH;
        this.f_19804_.m_135381_(DATA_LAUNCH_LOCKED, true);
        this.railMotorRequested = false;
        // Loading onto a rail clears arming, inputs, velocity, angular rates, spool and the
        // airborne latch, so the drone starts from rest.
        setArmed(false);
        setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
        m_20256_(Vec3.f_82478_);
        setAngularRates(0.0D, 0.0D, 0.0D);
        setMotorSpool(0.0F);
        this.airborne = false;
    }

    public void clearLaunchRail() {
        this.f_19804_.m_135381_(DATA_LAUNCH_LOCKED, false);
        this.launchRailPos = null;
        this.railMotorRequested = false;
    }

    /**
     * Returns whether the request was taken. Enabling needs a flight-ready drone; disabling is
     * allowed any time while locked.
     */
    public boolean requestRailMotor(boolean enabled) {
        if (!isLaunchLocked()) {
            return false;
        }
        if (enabled && !isFlightReady()) {
            return false;
        }
        this.railMotorRequested = enabled;
        return true;
    }

    public boolean isRailMotorRequested() {
        return this.railMotorRequested;
    }

    public boolean isRailMotorReady() {
        // The rail motor counts as ready only after the spool reaches 0.68 with a request still
        // active.
        return isLaunchLocked() && this.railMotorRequested && getMotorSpool() >= 0.68F;
    }

    /**
     * Returns false when there is no rail position or the block is no longer a launch rail, and
     * the caller then clears the lock. Otherwise it reads the facing from the block state each
     * tick, snaps the drone to the rail anchor, stops all motion, spools the mounted motor and
     * forces a disarm.
     */
    private boolean holdOnLaunchRail() {
        if (this.launchRailPos == null) {
            return false;
        }

        BlockState state = this.m_9236_().m_8055_(this.launchRailPos);
        if (!(state.m_60734_() instanceof DroneLaunchRailBlock)) {
            return false;
        }

        this.launchRailFacing = state.m_61143_(DroneLaunchRailBlock.FACING);
        Vec3 anchor = DroneLaunchRailBlock.loadedHornetPosition(this.launchRailPos, this.launchRailFacing);
        m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        HornetFlightPhysics.alignToLaunchRail(this, this.launchRailFacing);
        m_20256_(Vec3.f_82478_);
        setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
        setAngularRates(0.0D, 0.0D, 0.0D);
        HornetFlightPhysics.tickMountedMotor(this, this.railMotorRequested);
        if (isArmed()) {
            setArmed(false);
        }
        this.airborne = false;
        return true;
    }

    public boolean releaseForFlight() {
        // A direct release needs an armed, flight-ready, unlocked drone that is not yet airborne.
        // The starting direction comes from the current pitch and yaw.
        if (isLaunchLocked() || !isFlightReady() || !isArmed() || isAirborne()) {
            return false;
        }
        HornetFlightPhysics.prepareDirectRelease(this, Vec3.m_82498_(m_146909_(), m_146908_()));
        return true;
    }

    /**
     * Priority order: crashed, then disabled, then disarmed, then flying or merely armed depending
     * on the airborne latch.
     */
    public HornetFlightState getFlightState() {
        if (isCrashed()) {
            return HornetFlightState.CRASHED;
        }
        if (!isFlightReady()) {
            return HornetFlightState.DISABLED;
        }
        if (!isArmed()) {
            return HornetFlightState.DISARMED;
        }
        return this.airborne ? HornetFlightState.FLYING : HornetFlightState.ARMED;
    }

    /**
     * Clamps each input: throttle to 0..1 and the axes to -1..1. For example, a throttle of 1.4 is
     * stored as 1.0 and a pitch of -3 as -1.
     */
    public void setControlInputs(float throttle, float pitch, float roll, float yaw) {
        this.f_19804_.m_135381_(DATA_THROTTLE, Mth.m_14036_(throttle, 0.0F, 1.0F));
        this.f_19804_.m_135381_(DATA_PITCH, Mth.m_14036_(pitch, -1.0F, 1.0F));
        this.f_19804_.m_135381_(DATA_ROLL_INPUT, Mth.m_14036_(roll, -1.0F, 1.0F));
        this.f_19804_.m_135381_(DATA_YAW, Mth.m_14036_(yaw, -1.0F, 1.0F));
    }

    /**
     * Server side and owner only. Resets the sequence so a new client session that starts
     * numbering from 0 is not rejected.
     */
    public void beginControlSession(Player player) {
        if (!this.m_9236_().f_46443_ && isOwnedBy(player)) {
            this.lastControlSequence = -1;
        }
    }

    public void acceptControlInputs(Player player, float throttle, float pitch, float roll, float yaw, int sequence) {
        // Ignore stale or out-of-order control packets.
        if (!isOwnedBy(player) || sequence <= this.lastControlSequence) {
            return;
        }
        this.lastControlSequence = sequence;
        // Sets the time stamp that the input decay in tickServerSimulation measures against.
        this.lastControlGameTime = this.m_9236_().m_46467_();
        setControlInputs(throttle, pitch, roll, yaw);
    }

    public float getThrottleInput() { return this.f_19804_.m_135370_(DATA_THROTTLE); }
    public float getPitchInput() { return this.f_19804_.m_135370_(DATA_PITCH); }
    public float getRollInput() { return this.f_19804_.m_135370_(DATA_ROLL_INPUT); }
    public float getYawInput() { return this.f_19804_.m_135370_(DATA_YAW); }

    public float getRollDegrees() { return this.f_19804_.m_135370_(DATA_ROLL); }
    public float getPreviousRollDegrees() { return this.previousRoll; }
    /**
     * Wraps the angle into the -180..180 degree range before syncing.
     */
    public void setRollDegrees(float value) { this.f_19804_.m_135381_(DATA_ROLL, Mth.m_14177_(value)); }

    public float getMotorSpool() { return this.f_19804_.m_135370_(DATA_MOTOR); }
    public void setMotorSpool(float value) { this.f_19804_.m_135381_(DATA_MOTOR, Mth.m_14036_(value, 0.0F, 1.0F)); }

    public float getHealthValue() { return this.f_19804_.m_135370_(DATA_HEALTH); }
    public float getHealthFraction() { return getHealthValue() / 100.0F; }
    public void setHealthValue(float value) { this.f_19804_.m_135381_(DATA_HEALTH, Mth.m_14036_(value, 0.0F, 100.0F)); }

    @Override
    public int getPhysicalFailureMask() {
        return this.f_19804_.m_135370_(DATA_PHYSICAL_FAILURES);
    }

    @Override
    public void setPhysicalFailureMask(int mask) {
        this.f_19804_.m_135381_(DATA_PHYSICAL_FAILURES, mask);
    }

    public double getBatteryWattHours() { return this.batteryWattHours; }
    /**
     * Clamps to 0..444 and syncs the fraction; for example, 111 Wh syncs as 0.25. An empty battery
     * disarms.
     */
    public void setBatteryWattHours(double value) {
        this.batteryWattHours = Mth.m_14008_(value, 0.0D, 444.0D);
        this.f_19804_.m_135381_(DATA_BATTERY, (float) (this.batteryWattHours / 444.0D));
        if (this.batteryWattHours <= 0.0D) {
            setArmed(false);
        }
    }
    public float getBatteryFraction() { return this.f_19804_.m_135370_(DATA_BATTERY); }

    public double getAngularPitchRadiansPerSecond() { return this.angularPitch; }
    public double getAngularYawRadiansPerSecond() { return this.angularYaw; }
    public double getAngularRollRadiansPerSecond() { return this.angularRoll; }
    public void setAngularRates(double pitch, double yaw, double roll) {
        this.angularPitch = pitch;
        this.angularYaw = yaw;
        this.angularRoll = roll;
    }

    /**
     * Unit vector built from the entity's pitch and yaw; roll does not affect it.
     */
    public Vec3 getCameraForwardVector() {
        return Vec3.m_82498_(m_146909_(), m_146908_()).m_82541_();
    }

    /**
     * Raises the position to the model origin, then lets the mount math place the camera using
     * yaw, pitch and roll.
     */
    public Vec3 getCameraPosition() {
        Vec3 modelOrigin = m_20182_().m_82520_(0.0D, MODEL_ORIGIN_HEIGHT_BLOCKS, 0.0D);
        return HornetCameraMountMath.worldPosition(modelOrigin, m_146908_(), m_146909_(), getRollDegrees());
    }

    public boolean isAirborne() { return this.airborne; }
    public void markAirborne() { this.airborne = true; }

    /**
     * Needs armed, airborne, a payload and at least 12 armed ticks, which is 0.6 seconds at the
     * standard 20 ticks per second.
     */
    public boolean isContactFuseLive() {
        return isArmed()
                && this.airborne
                && hasPayload()
                && this.armedTicks >= 12;
    }

    public boolean isTerminalAttack() {
        return this.f_19804_.m_135370_(DATA_TERMINAL);
    }

    /**
     * Delegates using the live fuse, pitch, vertical velocity and squared speed.
     */
    private boolean calculateTerminalAttackState() {
        return HornetTerminalAttackMath.isCommitted(
                isContactFuseLive(), m_146909_(), m_20184_().f_82480_, m_20184_().m_82556_());
    }

    /**
     * Remote detonation is owner only, needs a live fuse and always uses the airburst geometry.
     */
    public boolean requestRemoteDetonation(Player player) {
        return isOwnedBy(player)
                && isContactFuseLive()
                && detonatePayload(OrdnanceBurstGeometry.AIRBURST);
    }

    /**
     * Sets the flag before the call, so damage or impacts triggered during detonation return
     * early. The flag stays set even if the detonation reports failure.
     */
    public boolean detonatePayload(OrdnanceBurstGeometry geometry) {
        if (this.detonating || !hasPayload()) {
            return false;
        }
        this.detonating = true;
        return HornetPayloadDetonation.detonate(this, geometry);
    }

    /**
     * Server only. Needs a live fuse, an attached payload, no embedding and an impact speed above
     * 0.32 blocks per tick.
     */
    public boolean trySweptEntityContactDetonation(AABB startBounds, AABB endBounds, Vec3 impactVelocity) {
        if (this.m_9236_().f_46443_ || !(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return false;
        }
        if (m_213877_() || this.detonating || isImpactEmbedded() || !hasPayload()
                || !isContactFuseLive() || impactVelocity.m_82553_() <= 0.32D) {
            return false;
        }

        // Sweep the hull between the two positions so fast flight cannot tunnel through a target.
        double margin = ENTITY_CONTACT_MARGIN_BLOCKS;
        // Broad query box: the union of the start and end hulls, grown by the margin.
        AABB searchBounds = new AABB(
                Math.min(startBounds.f_82288_, endBounds.f_82288_), Math.min(startBounds.f_82289_, endBounds.f_82289_),
                Math.min(startBounds.f_82290_, endBounds.f_82290_), Math.max(startBounds.f_82291_, endBounds.f_82291_),
                Math.max(startBounds.f_82292_, endBounds.f_82292_), Math.max(startBounds.f_82293_, endBounds.f_82293_)
        ).m_82400_(margin);
        Vec3 startCenter = startBounds.m_82399_();
        Vec3 endCenter = endBounds.m_82399_();
        // Grows each target by the hull's half size plus the margin. The hull test then becomes a
        // point and segment test: contact if the start center is inside, or if the center path
        // from start to end clips the grown box. The first hit detonates.
        double halfX = Math.max(startBounds.m_82362_(), endBounds.m_82362_()) * 0.5D + margin;
        double halfY = Math.max(startBounds.m_82376_(), endBounds.m_82376_()) * 0.5D + margin;
        double halfZ = Math.max(startBounds.m_82385_(), endBounds.m_82385_()) * 0.5D + margin;
        for (Entity target : serverLevel.m_6249_(this, searchBounds, this::isValidEntityContactTarget)) {
            AABB expandedTarget = target.m_20191_().m_82377_(halfX, halfY, halfZ);
            if (expandedTarget.m_82390_(startCenter) || expandedTarget.m_82371_(startCenter, endCenter).isPresent()) {
                return detonatePayload(OrdnanceBurstGeometry.SURFACE_IMPACT);
            }
        }
        return false;
    }

    /**
     * Skips self, dead entities and the owning player. Accepts living entities and controllable
     * drones.
     */
    private boolean isValidEntityContactTarget(Entity target) {
        if (target == null || target == this || !target.m_6084_()) {
            return false;
        }
        if (target instanceof Player player && this.ownerUUID != null && this.ownerUUID.equals(player.m_20148_())) {
            return false;
        }
        return target instanceof LivingEntity || DroneEntityResolver.isControllableDrone(target);
    }

    /**
     * Impact speed decides the outcome. A live fuse above 0.32 detonates. A grounded drone below
     * 0.30 just stops. Above 0.48 it crashes, and above 1.15 it breaks apart. Every other case
     * embeds. For example, an airborne hit at 0.4 without a live fuse embeds without a crash.
     */
    public void onFlightImpact(Vec3 impactVelocity) {
        if (this.m_9236_().f_46443_ || m_213877_() || isImpactEmbedded()) {
            return;
        }
        double speed = impactVelocity.m_82553_();
        // The damage system is told whether a collision flag or ground contact was set at impact.
        DronePhysicalDamageSystem.applyImpactDamage(this, speed, this.f_19863_ || m_20096_());
        if (isContactFuseLive() && speed > 0.32D && detonatePayload(OrdnanceBurstGeometry.SURFACE_IMPACT)) {
            return;
        }
        if (!this.airborne && speed < 0.30D) {
            m_20256_(Vec3.f_82478_);
            return;
        }
        if (speed > 0.48D) {
            setCrashed(true);
            if (speed > 1.15D) {
                DroneBreakupEffects.breakApart(this);
                return;
            }
        }
        // An embedded drone cannot be armed again and stops its contact sweep; its motion, rates
        // and spool are zeroed.
        this.f_19804_.m_135381_(DATA_EMBEDDED, true);
        this.f_19794_ = false;
        m_20256_(Vec3.f_82478_);
        setAngularRates(0.0D, 0.0D, 0.0D);
        setMotorSpool(0.0F);
    }

    /**
     * Recovery is always allowed on a rail. Otherwise the drone must be resting, meaning embedded,
     * on the ground, flagged for collision, or touching something in a probe 0.15 blocks below
     * that is narrowed by 0.03, and its squared speed must be below 0.12.
     */
    private boolean canRecover() {
        if (isLaunchLocked()) {
            return true;
        }
        AABB probe = m_20191_().m_82386_(0.0D, -0.15D, 0.0D).m_165897_(0.03D, 0.0D, 0.03D);
        return (isImpactEmbedded() || m_20096_() || this.f_19863_
                || this.m_9236_().m_186434_(this, probe).iterator().hasNext())
                && m_20184_().m_82556_() < 0.12D;
    }

    /**
     * Only the owner can use the drone. Sneaking unloads it from the rail or recovers the frame; a
     * normal use toggles arming.
     */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (this.m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!isOwnedBy(player)) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.hornet.not_owner")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }
        if (player.m_6144_()) {
            if (isLaunchLocked() && this.launchRailPos != null && this.m_9236_() instanceof ServerLevel serverLevel) {
                return DroneLaunchRailSupport.tryUnloadLoadedDrone(serverLevel, this.launchRailPos, player)
                        ? InteractionResult.CONSUME : InteractionResult.FAIL;
            }
            if (!canRecover()) {
                player.m_5661_(Component.m_237115_("message.mhwarfare.hornet.recovery_unavailable")
                        .m_130940_(ChatFormatting.RED), true);
                return InteractionResult.CONSUME;
            }
            // The frame goes back to the player, and is dropped in the world if the inventory
            // cannot take it.
            ItemStack stack = getFrameStack().m_41777_();
            if (!player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false);
            }
            m_146870_();
            return InteractionResult.CONSUME;
        }

        setArmed(!isArmed());
        // Reports the state read back after setArmed, since arming can be refused.
        player.m_5661_(Component.m_237115_(isArmed()
                ? "message.mhwarfare.hornet.armed"
                : "message.mhwarfare.hornet.disarmed"), true);
        return InteractionResult.CONSUME;
    }

    /**
     * Health drops by three times the amount, so 10 damage removes 30 points. Once health reaches
     * 0 on the server, a live fuse has a 35% chance to detonate; otherwise the drone breaks apart.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (amount <= 0.0F || m_213877_() || this.detonating) {
            return false;
        }
        float damage = Math.max(0.0F, amount);
        setHealthValue(getHealthValue() - damage * 3.0F);
        DroneDamageSystemV2.applyExternalDamage(this, source, damage);
        m_5834_();
        if (!this.m_9236_().f_46443_ && getHealthValue() <= 0.0F) {
            if (hasPayload() && isContactFuseLive() && this.f_19796_.m_188501_() < 0.35F) {
                detonatePayload(OrdnanceBurstGeometry.SURFACE_IMPACT);
            } else {
                DroneBreakupEffects.breakApart(this);
            }
        }
        return true;
    }

    @Override
    public boolean m_6087_() { return true; }

    /**
     * Missing keys fall back to a null owner, a full 444 Wh battery and 100 health.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("FrameStack")) {
            setFrameStack(ItemStack.m_41712_(tag.m_128469_("FrameStack")));
        }
        this.ownerUUID = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.batteryWattHours = tag.m_128441_("BatteryWh") ? tag.m_128459_("BatteryWh") : 444.0D;
        setHealthValue(tag.m_128441_("Health") ? tag.m_128457_("Health") : 100.0F);
        setRollDegrees(tag.m_128457_("Roll"));
        setArmed(tag.m_128471_("Armed"));
        setCrashed(tag.m_128471_("Crashed"));
        loadPhysicalFailureMask(tag);
        this.f_19804_.m_135381_(DATA_EMBEDDED, tag.m_128471_("ImpactEmbedded"));
        this.airborne = tag.m_128471_("Airborne");
        this.armedTicks = tag.m_128451_("ArmedTicks");
        this.angularPitch = tag.m_128459_("AngularPitch");
        this.angularYaw = tag.m_128459_("AngularYaw");
        this.angularRoll = tag.m_128459_("AngularRoll");
        // The rail is restored only when both the lock flag and the position are present;
        // otherwise the lock is cleared.
        if (tag.m_128471_("LaunchLocked") && tag.m_128441_("LaunchRailPos")) {
            this.launchRailPos = BlockPos.m_122022_(tag.m_128454_("LaunchRailPos"));
            this.launchRailFacing = Direction.m_122407_(tag.m_128451_("LaunchRailFacing"));
            this.f_19804_.m_135381_(DATA_LAUNCH_LOCKED, true);
            this.railMotorRequested = tag.m_128471_("RailMotorRequested");
        } else {
            clearLaunchRail();
        }
        // Re-applies the stored energy through the setter so the synced fraction matches it and an
        // empty battery disarms.
        setBatteryWattHours(this.batteryWattHours);
    }

    /**
     * Leaves out an empty frame and a missing owner. The rail position is stored as a packed long
     * and the facing by index.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        ItemStack frame = getFrameStack();
        if (!frame.m_41619_()) {
            CompoundTag frameTag = new CompoundTag();
            frame.m_41739_(frameTag);
            tag.m_128365_("FrameStack", frameTag);
        }
        if (this.ownerUUID != null) {
            tag.m_128362_("Owner", this.ownerUUID);
        }
        tag.m_128347_("BatteryWh", this.batteryWattHours);
        tag.m_128350_("Health", getHealthValue());
        tag.m_128350_("Roll", getRollDegrees());
        tag.m_128379_("Armed", isArmed());
        tag.m_128379_("Crashed", isCrashed());
        tag.m_128379_("ImpactEmbedded", isImpactEmbedded());
        tag.m_128379_("Airborne", this.airborne);
        tag.m_128405_("ArmedTicks", this.armedTicks);
        tag.m_128347_("AngularPitch", this.angularPitch);
        tag.m_128347_("AngularYaw", this.angularYaw);
        tag.m_128347_("AngularRoll", this.angularRoll);
        savePhysicalFailureMask(tag);
        tag.m_128379_("LaunchLocked", isLaunchLocked());
        tag.m_128379_("RailMotorRequested", this.railMotorRequested);
        if (this.launchRailPos != null) {
            tag.m_128356_("LaunchRailPos", this.launchRailPos.m_121878_());
            tag.m_128405_("LaunchRailFacing", this.launchRailFacing.m_122416_());
        }
    }

    /**
     * The snapshot is the full save data.
     */
    @Override
    public CompoundTag createRemoteViewSnapshot() {
        CompoundTag tag = new CompoundTag();
        m_7380_(tag);
        return tag;
    }

    /**
     * A null or empty snapshot is ignored, leaving the current state untouched.
     */
    @Override
    public void applyRemoteViewSnapshot(CompoundTag tag) {
        if (tag != null && !tag.m_128456_()) {
            m_7378_(tag);
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller with a 2-tick transition: it plays the fly loop once the spool passes
        // 0.12 and idles below that.
        controllers.add(new AnimationController<>(this, "flight_controller", 2, state ->
                state.setAndContinue(getMotorSpool() > 0.12F ? FLY : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses Forge's spawn packet helper to create the entity on clients.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
