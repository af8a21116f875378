/*
 * Server-side flight entity for a one-way attack drone: each tick it runs damage, holds on a
 * launch rail, applies water or flight physics, and sweeps a radio proximity fuse along the path
 * moved. Control input, arming, crash and embed flags, health, battery fraction, motor spool and
 * roll live in synced entity data so clients see them. Physics, payload and damage helpers read
 * and write that state through the public accessors, while arming delay, contact fuses and
 * detonation are decided here. The same save and load methods serve world storage and remote-view
 * snapshots, and the owner's interaction arms, disarms, unloads or recovers the drone.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.block.DroneLaunchRailBlock;
import net.vallavia.mhwarfare.modules.drones.camera.DroneVideoSensorState;
import net.vallavia.mhwarfare.modules.drones.combat.DroneBreakupEffects;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageCarrier;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.launch.DroneLaunchRailSupport;
import net.vallavia.mhwarfare.modules.drones.molniya.Molniya1Data;
import net.vallavia.mhwarfare.modules.drones.molniya.Molniya1PayloadDetonation;
import net.vallavia.mhwarfare.modules.drones.molniya.Molniya1PayloadType;
import net.vallavia.mhwarfare.modules.drones.molniya.Molniya1Payloads;
import net.vallavia.mhwarfare.modules.drones.molniya.Molniya1RadioProximityFuse;
import net.vallavia.mhwarfare.modules.drones.physics.DroneWaterInteraction;
import net.vallavia.mhwarfare.modules.drones.physics.Molniya1FlightPhysics;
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

public class Molniya1Entity extends Entity implements GeoEntity, RemoteViewSnapshotProvider, DronePhysicalDamageCarrier {
    public static final float MODEL_RENDER_SCALE = 0.92F;
    public static final double MODEL_ORIGIN_HEIGHT_BLOCKS = 0.16D;
    private static final double CAMERA_FORWARD_OFFSET = 1.1960000216960907D;
    private static final double CAMERA_UP_OFFSET = 0.023000000417232516D;
    private static final double ENTITY_CONTACT_MARGIN_BLOCKS = 0.04D;

    /**
     * Synced values shared with clients; the setters below clamp them, so readers can rely on the
     * stated ranges rather than re-checking.
     */
    private static final EntityDataAccessor<ItemStack> DATA_FRAME = SynchedEntityData.m_135353_(Molniya1Entity.class, EntityDataSerializers.f_135033_);
    private static final EntityDataAccessor<Boolean> DATA_ARMED = SynchedEntityData.m_135353_(Molniya1Entity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_CRASHED = SynchedEntityData.m_135353_(Molniya1Entity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_EMBEDDED = SynchedEntityData.m_135353_(Molniya1Entity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_LAUNCH_LOCKED = SynchedEntityData.m_135353_(Molniya1Entity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> DATA_THROTTLE = SynchedEntityData.m_135353_(Molniya1Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_PITCH = SynchedEntityData.m_135353_(Molniya1Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ROLL_INPUT = SynchedEntityData.m_135353_(Molniya1Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_YAW = SynchedEntityData.m_135353_(Molniya1Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ROLL = SynchedEntityData.m_135353_(Molniya1Entity.class, EntityDataSerializers.f_135029_);
    /**
     * Health is kept on a 0 to 100 scale; getHealthFraction divides it by 100.
     */
    private static final EntityDataAccessor<Float> DATA_HEALTH = SynchedEntityData.m_135353_(Molniya1Entity.class, EntityDataSerializers.f_135029_);
    /**
     * Only the 0 to 1 fraction is synced; the authoritative watt-hour value is the server field
     * batteryWattHours.
     */
    private static final EntityDataAccessor<Float> DATA_BATTERY = SynchedEntityData.m_135353_(Molniya1Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_MOTOR = SynchedEntityData.m_135353_(Molniya1Entity.class, EntityDataSerializers.f_135029_);
    /**
     * Bitmask of physical failures, exposed through the DronePhysicalDamageCarrier accessors.
     */
    private static final EntityDataAccessor<Integer> DATA_PHYSICAL_FAILURES = SynchedEntityData.m_135353_(Molniya1Entity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_VIDEO_SENSOR_MODE = SynchedEntityData.m_135353_(Molniya1Entity.class, EntityDataSerializers.f_135028_);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.molniya_1.idle");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("animation.molniya_1.fly");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Null means unowned; isOwnedBy then matches no player, so nobody can control, arm or recover
     * the drone.
     */
    private UUID ownerUUID;
    private double batteryWattHours = 720.0D;
    /**
     * Angular rates in radians per second, written by the physics code through setAngularRates and
     * zeroed whenever the drone is held or stopped.
     */
    private double angularPitch;
    private double angularYaw;
    private double angularRoll;
    private float previousRoll;
    /**
     * Counts server ticks spent armed; it resets on disarm and while held on a rail, and gates the
     * contact fuse against the payload's arming delay.
     */
    private int armedTicks;
    /**
     * Latched true once the drone leaves the ground with enough speed; only the launch rail clears
     * it.
     */
    private boolean airborne;
    /**
     * Set before detonation is delegated and never cleared in this class, so a second detonation,
     * damage or swept-contact call returns early.
     */
    private boolean detonating;
    /**
     * Highest accepted control packet sequence; -1 lets the first packet of a session, numbered 0
     * or higher, through.
     */
    private int lastControlSequence = -1;
    /**
     * Long.MIN_VALUE marks that no control input has arrived yet, which disables the stale-input
     * throttle decay.
     */
    private long lastControlGameTime = Long.MIN_VALUE;
    /**
     * Game time of the last server simulation, used to stop the normal tick and a forced
     * long-range tick from both running in one game tick.
     */
    private long lastServerSimulationGameTime = Long.MIN_VALUE;
    /**
     * The zero vector here means no previous position yet, so the fuse sweep falls back to the
     * position taken at the start of the tick.
     */
    private Vec3 previousServerPosition = Vec3.f_82478_;
    @Nullable
    private net.minecraft.core.BlockPos launchRailPos;
    private Direction launchRailFacing = Direction.NORTH;

    public Molniya1Entity(EntityType<? extends Molniya1Entity> type, Level level) {
        super(type, level);
        this.f_19850_ = true;
    }

    @Override
    protected void m_8097_() {
        // Defaults: full health and battery fraction, disarmed, zero inputs and spool, and an
        // empty frame stack, which keeps isFlightReady false until a frame is set.
        this.f_19804_.m_135372_(DATA_FRAME, ItemStack.f_41583_);
        this.f_19804_.m_135372_(DATA_ARMED, false);
        this.f_19804_.m_135372_(DATA_CRASHED, false);
        this.f_19804_.m_135372_(DATA_EMBEDDED, false);
        this.f_19804_.m_135372_(DATA_LAUNCH_LOCKED, false);
        this.f_19804_.m_135372_(DATA_THROTTLE, 0.0F);
        this.f_19804_.m_135372_(DATA_PITCH, 0.0F);
        this.f_19804_.m_135372_(DATA_ROLL_INPUT, 0.0F);
        this.f_19804_.m_135372_(DATA_YAW, 0.0F);
        this.f_19804_.m_135372_(DATA_ROLL, 0.0F);
        this.f_19804_.m_135372_(DATA_HEALTH, 100.0F);
        this.f_19804_.m_135372_(DATA_BATTERY, 1.0F);
        this.f_19804_.m_135372_(DATA_MOTOR, 0.0F);
        this.f_19804_.m_135372_(DATA_PHYSICAL_FAILURES, 0);
        this.f_19804_.m_135372_(DATA_VIDEO_SENSOR_MODE, 0);
    }

    @Override
    public void m_8119_() {
        // The long-range guard can veto simulation entirely; when it does, neither the base update
        // nor the drone logic runs this tick.
        if (!DroneLongRangeTickGuard.beginServerSimulation(this)) return;
        if (!this.m_9236_().f_46443_) {
            long gameTime = this.m_9236_().m_46467_();
            // A forced tick from forceLongRangeServerTickIfNeeded may already have run this game
            // time, so a second pass is skipped to avoid double physics.
            if (lastServerSimulationGameTime == gameTime) return;
            lastServerSimulationGameTime = gameTime;
        }
        // Captured before the update so getPreviousRollDegrees returns last tick's roll.
        previousRoll = getRollDegrees();
        // Position before the base update; it is the fuse sweep start when previousServerPosition
        // is still unset.
        Vec3 before = m_20182_();
        super.m_8119_();
        if (!this.m_9236_().f_46443_) {
            tickServerSimulation(before);
        } else if (isArmed() && getMotorSpool() > 0.2F && f_19796_.m_188501_() < 0.3F) {
            // Offset 0.75 blocks opposite the camera's forward direction, with only its X and Z
            // used, so the particle sits behind the drone.
            Vec3 tail = getCameraForwardVector().m_82490_(-0.75D);
            m_9236_().m_7106_(
                    ParticleTypes.f_123762_,
                    m_20185_() + tail.f_82479_,
                    m_20186_() + 0.18D,
                    m_20189_() + tail.f_82481_,
                    0.0D,
                    0.0D,
                    0.0D
            );
        }
    }

    /**
     * Order matters: damage runs first, then the rail hold (which can end the tick), arming count,
     * airborne latch, stale-input decay, water handling (which can also end the tick), flight
     * physics and finally the radio fuse over the path just flown.
     */
    private void tickServerSimulation(Vec3 before) {
        DroneDamageSystemV2.tick(this);
        if (isLaunchLocked()) {
            if (holdOnLaunchRail()) {
                armedTicks = 0;
                // Keeping previousServerPosition current while held stops the first fuse sweep
                // after release from stretching back to an old position.
                previousServerPosition = m_20182_();
                return;
            }
            // The rail block is gone or the position was never set, so the lock is dropped and
            // normal flight resumes in this same tick.
            clearLaunchRail();
        }
        if (isArmed()) {
            armedTicks++;
        } else {
            armedTicks = 0;
        }
        if (!airborne && !m_20096_() && m_20184_().m_82556_() > 0.16D) {
            airborne = true;
        }
        // If no control packet arrived for more than 12 game ticks, throttle decays by 1.5% per
        // tick and pitch, roll and yaw return to zero; for example 1.0 becomes 0.985, then about
        // 0.970.
        if (lastControlGameTime != Long.MIN_VALUE && m_9236_().m_46467_() - lastControlGameTime > 12L) {
            setControlInputs(getThrottleInput() * 0.985F, 0.0F, 0.0F, 0.0F);
        }
        // When the water interaction reports it has handled the tick, flight physics and the radio
        // fuse are both skipped.
        if (DroneWaterInteraction.tickMolniya(this)) {
            previousServerPosition = m_20182_();
            return;
        }
        Molniya1FlightPhysics.tick(this);
        Vec3 after = m_20182_();
        // The fuse is swept from the last server position to the new one, so a fast drone cannot
        // pass a target between two sampled points.
        if (!m_213877_() && Molniya1Payloads.hasRadioFuse(getPayloadStack())) {
            Molniya1RadioProximityFuse.tryDetonate(
                    this,
                    previousServerPosition.equals(Vec3.f_82478_) ? before : previousServerPosition,
                    after
            );
        }
        previousServerPosition = after;
    }

    /**
     * Runs the full tick on demand for distant drones; returns true only if this call actually
     * simulated the current game time, and false if it had already run or the guard refused.
     */
    public boolean forceLongRangeServerTickIfNeeded() {
        if (m_9236_().f_46443_ || m_213877_()) {
            return false;
        }
        long gameTime = m_9236_().m_46467_();
        if (lastServerSimulationGameTime == gameTime) {
            return false;
        }
        m_8119_();
        return lastServerSimulationGameTime == gameTime;
    }

    public long getLastServerSimulationGameTime() {
        return lastServerSimulationGameTime;
    }

    public ItemStack getFrameStack() {
        return f_19804_.m_135370_(DATA_FRAME);
    }

    /**
     * Stores a one-item copy so later edits to the caller's stack do not change the synced frame,
     * then re-checks the video sensor mode because a new frame may not allow the current mode.
     */
    public void setFrameStack(ItemStack stack) {
        ItemStack synced = stack.m_41777_();
        synced.m_41764_(1);
        f_19804_.m_135381_(DATA_FRAME, synced);
        f_19804_.m_135381_(
                DATA_VIDEO_SENSOR_MODE,
                DroneVideoSensorState.sanitizeForMolniya(synced, f_19804_.m_135370_(DATA_VIDEO_SENSOR_MODE))
        );
    }

    public int getVideoSensorMode() {
        // Sanitised again on every read, so a mode that the current frame does not allow is never
        // reported.
        return DroneVideoSensorState.sanitizeForMolniya(getFrameStack(), f_19804_.m_135370_(DATA_VIDEO_SENSOR_MODE));
    }

    public void setVideoSensorMode(int mode) {
        f_19804_.m_135381_(DATA_VIDEO_SENSOR_MODE, DroneVideoSensorState.sanitizeForMolniya(getFrameStack(), mode));
    }

    public ItemStack getPayloadStack() {
        return Molniya1Data.getPayload(getFrameStack());
    }

    public Molniya1PayloadType getPayloadType() {
        return Molniya1Payloads.type(getPayloadStack());
    }

    public boolean hasPayload() {
        // Only explosive payload types count; detonatePayload and the contact fuses refuse to fire
        // otherwise.
        return getPayloadType().isExplosive();
    }

    public boolean isFlightReady() {
        // Needs a frame, some battery charge and no crash; arming and the DISABLED flight state
        // both depend on this.
        return !getFrameStack().m_41619_() && getBatteryFraction() > 0.0F && !isCrashed();
    }

    @Nullable
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(@Nullable UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    public boolean isOwnedBy(Player player) {
        return player != null && ownerUUID != null && ownerUUID.equals(player.m_20148_());
    }

    public boolean isArmed() {
        return f_19804_.m_135370_(DATA_ARMED);
    }

    public void setArmed(boolean armed) {
        // Arming is silently refused while rail-locked, not flight-ready or embedded; disarming
        // always goes through and zeroes all control inputs.
        if (armed && (isLaunchLocked() || !isFlightReady() || isImpactEmbedded())) return;
        f_19804_.m_135381_(DATA_ARMED, armed);
        if (!armed) setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
    }

    public boolean isCrashed() {
        return f_19804_.m_135370_(DATA_CRASHED);
    }

    public void setCrashed(boolean crashed) {
        f_19804_.m_135381_(DATA_CRASHED, crashed);
        // Crashing always disarms, which in turn clears the inputs.
        if (crashed) setArmed(false);
    }

    public boolean isImpactEmbedded() {
        return f_19804_.m_135370_(DATA_EMBEDDED);
    }

    public boolean isLaunchLocked() {
        return f_19804_.m_135370_(DATA_LAUNCH_LOCKED);
    }

    @Nullable
    public BlockPos getLaunchRailPos() {
        return launchRailPos;
    }

    /**
     * Locking to a rail resets the drone to a cold state: disarmed, zero inputs, velocity, angular
     * rates and spool, and not airborne. A facing that fails the axis check falls back to NORTH.
     */
    public void setLaunchRail(BlockPos pos, Direction facing) {
        this.launchRailPos = pos.m_7949_();
        this.launchRailFacing = facing.m_122434_().m_122479_() ? facing : Direction.NORTH;
        f_19804_.m_135381_(DATA_LAUNCH_LOCKED, true);
        setArmed(false);
        setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
        m_20256_(Vec3.f_82478_);
        setAngularRates(0.0D, 0.0D, 0.0D);
        setMotorSpool(0.0F);
        airborne = false;
    }

    public void clearLaunchRail() {
        f_19804_.m_135381_(DATA_LAUNCH_LOCKED, false);
        launchRailPos = null;
    }

    /**
     * Returns false when there is no rail position or the block there is no longer a launch rail,
     * telling the caller to release the lock.
     */
    private boolean holdOnLaunchRail() {
        if (launchRailPos == null) return false;
        BlockState state = m_9236_().m_8055_(launchRailPos);
        if (!(state.m_60734_() instanceof DroneLaunchRailBlock)) return false;
        // Facing is re-read from the block state each tick, so a rail that changes facing moves
        // the drone with it.
        launchRailFacing = state.m_61143_(DroneLaunchRailBlock.FACING);
        Vec3 anchor = DroneLaunchRailBlock.loadedDronePosition(launchRailPos, launchRailFacing);
        m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        Molniya1FlightPhysics.alignToLaunchRail(this, launchRailFacing);
        m_20256_(Vec3.f_82478_);
        // Same 12-tick stale-input decay as in free flight, so a throttle set while loaded still
        // fades when the operator goes silent.
        if (lastControlGameTime != Long.MIN_VALUE && m_9236_().m_46467_() - lastControlGameTime > 12L) {
            setControlInputs(getThrottleInput() * 0.985F, 0.0F, 0.0F, 0.0F);
        }
        setAngularRates(0.0D, 0.0D, 0.0D);
        setMotorSpool(0.0F);
        if (isArmed()) setArmed(false);
        airborne = false;
        return true;
    }

    public Molniya1FlightState getFlightState() {
        // Checks run in priority order: crashed, then not flight-ready, then disarmed; only an
        // armed drone is split into FLYING or ARMED by the airborne latch.
        if (isCrashed()) return Molniya1FlightState.CRASHED;
        if (!isFlightReady()) return Molniya1FlightState.DISABLED;
        if (!isArmed()) return Molniya1FlightState.DISARMED;
        return airborne ? Molniya1FlightState.FLYING : Molniya1FlightState.ARMED;
    }

    /**
     * Throttle is clamped to 0 to 1 and the three axes to -1 to 1, so physics never sees
     * out-of-range inputs.
     */
    public void setControlInputs(float throttle, float pitch, float roll, float yaw) {
        f_19804_.m_135381_(DATA_THROTTLE, Mth.m_14036_(throttle, 0.0F, 1.0F));
        f_19804_.m_135381_(DATA_PITCH, Mth.m_14036_(pitch, -1.0F, 1.0F));
        f_19804_.m_135381_(DATA_ROLL_INPUT, Mth.m_14036_(roll, -1.0F, 1.0F));
        f_19804_.m_135381_(DATA_YAW, Mth.m_14036_(yaw, -1.0F, 1.0F));
    }

    public void beginControlSession(Player player) {
        // Resetting the sequence on the server lets a new session restart numbering at 0 without
        // being rejected as stale.
        if (!m_9236_().f_46443_ && isOwnedBy(player)) {
            lastControlSequence = -1;
        }
    }

    public void acceptControlInputs(Player player, float throttle, float pitch, float roll, float yaw, int sequence) {
        // Non-owners and repeated or out-of-order packets are dropped; with a last sequence of 41,
        // packet 41 is ignored and 42 is applied.
        if (!isOwnedBy(player) || sequence <= lastControlSequence) return;
        lastControlSequence = sequence;
        // Stamping the arrival time is what the 12-tick stale-input decay measures against.
        lastControlGameTime = m_9236_().m_46467_();
        setControlInputs(throttle, pitch, roll, yaw);
    }

    public float getThrottleInput() {
        return f_19804_.m_135370_(DATA_THROTTLE);
    }

    public float getPitchInput() {
        return f_19804_.m_135370_(DATA_PITCH);
    }

    public float getRollInput() {
        return f_19804_.m_135370_(DATA_ROLL_INPUT);
    }

    public float getYawInput() {
        return f_19804_.m_135370_(DATA_YAW);
    }

    public float getRollDegrees() {
        return f_19804_.m_135370_(DATA_ROLL);
    }

    public float getPreviousRollDegrees() {
        return previousRoll;
    }

    public void setRollDegrees(float roll) {
        // Roll is normalised through Mth before it is synced.
        f_19804_.m_135381_(DATA_ROLL, Mth.m_14177_(roll));
    }

    public float getMotorSpool() {
        return f_19804_.m_135370_(DATA_MOTOR);
    }

    public void setMotorSpool(float spool) {
        f_19804_.m_135381_(DATA_MOTOR, Mth.m_14036_(spool, 0.0F, 1.0F));
    }

    public float getHealthValue() {
        return f_19804_.m_135370_(DATA_HEALTH);
    }

    public float getHealthFraction() {
        return getHealthValue() / 100.0F;
    }

    public void setHealthValue(float health) {
        f_19804_.m_135381_(DATA_HEALTH, Mth.m_14036_(health, 0.0F, 100.0F));
    }

    @Override
    public int getPhysicalFailureMask() {
        return f_19804_.m_135370_(DATA_PHYSICAL_FAILURES);
    }

    @Override
    public void setPhysicalFailureMask(int mask) {
        f_19804_.m_135381_(DATA_PHYSICAL_FAILURES, mask);
    }

    public double getBatteryWattHours() {
        return batteryWattHours;
    }

    public void setBatteryWattHours(double wattHours) {
        // Clamped to 0 to 720 watt-hours and mirrored as a fraction, for example 360 Wh becomes
        // 0.5; reaching 0 disarms.
        batteryWattHours = Mth.m_14008_(wattHours, 0.0D, 720.0D);
        f_19804_.m_135381_(DATA_BATTERY, (float) (batteryWattHours / 720.0D));
        if (batteryWattHours <= 0.0D) setArmed(false);
    }

    public float getBatteryFraction() {
        return f_19804_.m_135370_(DATA_BATTERY);
    }

    public double getAngularPitchRadiansPerSecond() {
        return angularPitch;
    }

    public double getAngularYawRadiansPerSecond() {
        return angularYaw;
    }

    public double getAngularRollRadiansPerSecond() {
        return angularRoll;
    }

    public void setAngularRates(double pitch, double yaw, double roll) {
        angularPitch = pitch;
        angularYaw = yaw;
        angularRoll = roll;
    }

    public Vec3 getCameraForwardVector() {
        // Built from pitch and yaw, so the vector tilts with the nose.
        return Vec3.m_82498_(m_146909_(), m_146908_()).m_82541_();
    }

    /**
     * The first-person camera sits on the model's nose: slightly above the middle of the
     * bounding box and pushed forward along the view direction.
     */
    public Vec3 getCameraPosition() {
        return getCameraPosition(m_20182_(), m_146908_(), m_146909_());
    }

    /**
     * Takes an explicit base position and angles so callers can place the camera for a pose other
     * than the current one; the lift is 48% of the entity height plus CAMERA_UP_OFFSET.
     */
    public Vec3 getCameraPosition(Vec3 basePosition, float yaw, float pitch) {
        Vec3 forward = Vec3.m_82498_(pitch, yaw).m_82541_();
        return basePosition.m_82520_(0.0D, m_20206_() * 0.48D + CAMERA_UP_OFFSET, 0.0D)
                .m_82549_(forward.m_82490_(CAMERA_FORWARD_OFFSET));
    }

    public boolean isAirborne() {
        return airborne;
    }

    public void markAirborne() {
        airborne = true;
    }

    /**
     * The fuse goes live only once the drone is armed, has been airborne and has counted at least
     * the payload's arming delay in armed ticks; with a delay of 20, the twentieth armed server
     * tick is the first live one.
     */
    public boolean isContactFuseLive() {
        return isArmed()
                && airborne
                && armedTicks >= Molniya1Payloads.armingDelayTicks(getPayloadStack());
    }

    public boolean isRadioFuseLive() {
        return isContactFuseLive() && Molniya1Payloads.hasRadioFuse(getPayloadStack());
    }

    public boolean requestRemoteDetonation(Player player) {
        // Remote detonation requires the owner and a live contact fuse, and always uses the
        // airburst geometry.
        return isOwnedBy(player) && isContactFuseLive() && detonatePayload(OrdnanceBurstGeometry.AIRBURST);
    }

    public boolean detonatePayload(OrdnanceBurstGeometry geometry) {
        if (detonating || !hasPayload()) return false;
        // The flag is set before delegating, so any re-entrant call during the detonation returns
        // false instead of firing twice.
        detonating = true;
        return Molniya1PayloadDetonation.detonate(this, geometry);
    }

    /**
     * A single tick of movement can skip across an entity's box, so the swept path between
     * the previous and current bounds is tested against nearby entity boxes.
     */
    public boolean trySweptEntityContactDetonation(AABB previousBounds, AABB currentBounds, Vec3 movement) {
        // Runs only on the server with a live fuse and an explosive payload, and only when the
        // tick's movement is longer than 0.32 blocks; slower contact is left to onFlightImpact.
        if (m_9236_().f_46443_ || !(m_9236_() instanceof ServerLevel serverLevel)
                || m_213877_() || detonating || isImpactEmbedded()
                || !hasPayload() || !isContactFuseLive()
                || movement.m_82553_() <= 0.32D) {
            return false;
        }

        double margin = ENTITY_CONTACT_MARGIN_BLOCKS;
        // The union of both boxes, grown by the margin, is a coarse query region covering
        // everything the drone could have touched this tick.
        AABB sweptBounds = new AABB(
                Math.min(previousBounds.f_82288_, currentBounds.f_82288_),
                Math.min(previousBounds.f_82289_, currentBounds.f_82289_),
                Math.min(previousBounds.f_82290_, currentBounds.f_82290_),
                Math.max(previousBounds.f_82291_, currentBounds.f_82291_),
                Math.max(previousBounds.f_82292_, currentBounds.f_82292_),
                Math.max(previousBounds.f_82293_, currentBounds.f_82293_)
        ).m_82400_(margin);
        Vec3 previousCenter = previousBounds.m_82399_();
        Vec3 currentCenter = currentBounds.m_82399_();
        // Each target box is grown by half the drone's larger extent plus the margin, so the drone
        // can be tested as its center point; a drone 0.6 wide gives deltaX 0.3 + 0.04 = 0.34.
        double deltaX = Math.max(previousBounds.m_82362_(), currentBounds.m_82362_()) * 0.5D + margin;
        double deltaY = Math.max(previousBounds.m_82376_(), currentBounds.m_82376_()) * 0.5D + margin;
        double deltaZ = Math.max(previousBounds.m_82385_(), currentBounds.m_82385_()) * 0.5D + margin;

        for (Entity candidate : serverLevel.m_6249_(this, sweptBounds, this::isValidEntityContactTarget)) {
            AABB expandedTarget = candidate.m_20191_().m_82377_(deltaX, deltaY, deltaZ);
            // A hit means either the previous center already lay inside the grown box or the
            // segment from previous to current center crosses it.
            if (expandedTarget.m_82390_(previousCenter)
                    || expandedTarget.m_82371_(previousCenter, currentCenter).isPresent()) {
                return detonatePayload(OrdnanceBurstGeometry.SURFACE_IMPACT);
            }
        }
        return false;
    }

    private boolean isValidEntityContactTarget(Entity target) {
        // Null, self and entities failing the liveness check are never contact targets.
        if (target == null || target == this || !target.m_6084_()) {
            return false;
        }
        // The payload must not fire merely because it is flying near its own operator.
        if (target instanceof Player player && ownerUUID != null && ownerUUID.equals(player.m_20148_())) {
            return false;
        }
        // Only living entities and controllable drones qualify, so items and other non-living
        // entities cannot trigger the payload.
        return target instanceof LivingEntity || DroneEntityResolver.isControllableDrone(target);
    }

    /**
     * Handles an impact reported by the physics code; the impact vector's length is treated as the
     * speed.
     */
    public void onFlightImpact(Vec3 impact) {
        if (m_9236_().f_46443_ || m_213877_() || isImpactEmbedded()) return;
        double speed = impact.m_82553_();
        // Structural damage is applied before any detonation decision, whatever the outcome.
        DronePhysicalDamageSystem.applyImpactDamage(this, speed, this.f_19863_ || this.m_20096_());
        // With a live fuse, impacts faster than 0.32 detonate; if detonation fails, the crash
        // handling below still runs.
        if (isContactFuseLive() && speed > 0.32D
                && detonatePayload(OrdnanceBurstGeometry.SURFACE_IMPACT)) return;
        // A drone that never became airborne and hits slower than 0.30 is just stopped, so bumps
        // while taxiing do nothing else.
        if (!airborne && speed < 0.30D) {
            m_20256_(Vec3.f_82478_);
            return;
        }
        // Above 0.48 the drone crashes, and above 1.15 it also breaks apart and skips embedding;
        // for example 0.6 crashes and embeds, 0.4 only embeds.
        if (speed > 0.48D) {
            setCrashed(true);
            if (speed > 1.15D) {
                DroneBreakupEffects.breakApart(this);
                return;
            }
        }
        // An embedded drone is frozen: no velocity, rotation or spool, and it can no longer be
        // armed or take further impacts.
        f_19804_.m_135381_(DATA_EMBEDDED, true);
        this.f_19794_ = false;
        m_20256_(Vec3.f_82478_);
        setAngularRates(0.0D, 0.0D, 0.0D);
        setMotorSpool(0.0F);
    }

    /**
     * Recovery is allowed on a rail, or when the drone is embedded, grounded, touching something,
     * or has a collision within 0.15 blocks below; in those cases it must also be nearly still,
     * with a motion measure under 0.12.
     */
    private boolean canRecover() {
        if (isLaunchLocked()) return true;
        // The probe is shifted 0.15 down and shrunk by 0.03 on X and Z so side walls alone do not
        // count as support.
        AABB probe = m_20191_().m_82386_(0.0D, -0.15D, 0.0D).m_165897_(0.03D, 0.0D, 0.03D);
        return (isImpactEmbedded()
                || m_20096_()
                || f_19863_
                || m_9236_().m_186434_(this, probe).iterator().hasNext())
                && m_20184_().m_82556_() < 0.12D;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // The client only acknowledges; all effects are decided on the server.
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (!isOwnedBy(player)) {
            player.m_5661_(
                    Component.m_237115_("message.mhwarfare.molniya_1.not_owner").m_130940_(ChatFormatting.RED),
                    true
            );
            return InteractionResult.CONSUME;
        }
        if (player.m_6144_()) {
            // A rail-loaded drone is unloaded through the rail support code instead of being
            // picked up directly.
            if (isLaunchLocked() && launchRailPos != null && m_9236_() instanceof ServerLevel serverLevel) {
                return DroneLaunchRailSupport.tryUnloadLoadedDrone(serverLevel, launchRailPos, player)
                        ? InteractionResult.CONSUME : InteractionResult.FAIL;
            }
            if (!canRecover()) {
                player.m_5661_(
                        Component.m_237115_("message.mhwarfare.molniya_1.recovery_unavailable")
                                .m_130940_(ChatFormatting.RED),
                        true
                );
                return InteractionResult.CONSUME;
            }
            ItemStack stack = getFrameStack().m_41777_();
            // A copy of the frame goes to the inventory, or is dropped at the player if it does
            // not fit, before the entity is removed.
            if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
            m_146870_();
            return InteractionResult.CONSUME;
        }
        // The message reads isArmed after the toggle, so a refused arming request correctly
        // reports disarmed.
        setArmed(!isArmed());
        player.m_5661_(
                Component.m_237115_(isArmed()
                        ? "message.mhwarfare.molniya_1.armed"
                        : "message.mhwarfare.molniya_1.disarmed"),
                true
        );
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Non-positive damage and damage to a removed or detonating drone is ignored and reported
        // as not applied.
        if (amount <= 0.0F || m_213877_() || detonating) return false;
        float clamped = Math.max(0.0F, amount);
        // Health falls by three times the damage, so a 10-point hit removes 30 of 100 health.
        setHealthValue(getHealthValue() - clamped * 3.0F);
        DroneDamageSystemV2.applyExternalDamage(this, source, clamped);
        m_5834_();
        if (!m_9236_().f_46443_ && getHealthValue() <= 0.0F) {
            // At zero health a live explosive payload has a 35% chance to detonate; otherwise the
            // drone breaks apart.
            if (hasPayload() && isContactFuseLive() && f_19796_.m_188501_() < 0.35F) {
                detonatePayload(OrdnanceBurstGeometry.SURFACE_IMPACT);
            } else {
                DroneBreakupEffects.breakApart(this);
            }
        }
        return true;
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // The frame is restored first because arming readiness and the video sensor mode both
        // depend on it.
        if (tag.m_128441_("FrameStack")) setFrameStack(ItemStack.m_41712_(tag.m_128469_("FrameStack")));
        ownerUUID = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        // A missing battery entry means a full 720 Wh battery.
        batteryWattHours = tag.m_128441_("BatteryWh")
                ? tag.m_128459_("BatteryWh")
                : 720.0D;
        setHealthValue(tag.m_128441_("Health") ? tag.m_128457_("Health") : 100.0F);
        setRollDegrees(tag.m_128457_("Roll"));
        setArmed(tag.m_128471_("Armed"));
        setCrashed(tag.m_128471_("Crashed"));
        loadPhysicalFailureMask(tag);
        setVideoSensorMode(tag.m_128441_("VideoSensorMode") ? tag.m_128451_("VideoSensorMode") : 0);
        f_19804_.m_135381_(DATA_EMBEDDED, tag.m_128471_("ImpactEmbedded"));
        airborne = tag.m_128471_("Airborne");
        armedTicks = tag.m_128451_("ArmedTicks");
        angularPitch = tag.m_128459_("AngularPitch");
        angularYaw = tag.m_128459_("AngularYaw");
        angularRoll = tag.m_128459_("AngularRoll");
        // The rail lock is restored only when both the flag and a position were saved; anything
        // else clears it.
        if (tag.m_128471_("LaunchLocked") && tag.m_128441_("LaunchRailPos")) {
            this.launchRailPos = net.minecraft.core.BlockPos.m_122022_(tag.m_128454_("LaunchRailPos"));
            this.launchRailFacing = Direction.m_122407_(tag.m_128451_("LaunchRailFacing"));
            f_19804_.m_135381_(DATA_LAUNCH_LOCKED, true);
        } else {
            clearLaunchRail();
        }
        // Runs last so the synced battery fraction matches the loaded watt-hours and an empty
        // battery disarms the drone.
        setBatteryWattHours(batteryWattHours);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        ItemStack frame = getFrameStack();
        // An empty frame is not written, so loading keeps whatever frame the entity already holds.
        if (!frame.m_41619_()) {
            CompoundTag stackTag = new CompoundTag();
            frame.m_41739_(stackTag);
            tag.m_128365_("FrameStack", stackTag);
        }
        if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID);
        tag.m_128347_("BatteryWh", batteryWattHours);
        tag.m_128350_("Health", getHealthValue());
        tag.m_128350_("Roll", getRollDegrees());
        tag.m_128379_("Armed", isArmed());
        tag.m_128379_("Crashed", isCrashed());
        tag.m_128379_("ImpactEmbedded", isImpactEmbedded());
        tag.m_128379_("Airborne", airborne);
        tag.m_128405_("ArmedTicks", armedTicks);
        tag.m_128347_("AngularPitch", angularPitch);
        tag.m_128347_("AngularYaw", angularYaw);
        tag.m_128347_("AngularRoll", angularRoll);
        tag.m_128405_("VideoSensorMode", getVideoSensorMode());
        savePhysicalFailureMask(tag);
        tag.m_128379_("LaunchLocked", isLaunchLocked());
        // The rail position and facing are written whenever a position exists, but on load they
        // are used only with the LaunchLocked flag.
        if (launchRailPos != null) {
            tag.m_128356_("LaunchRailPos", launchRailPos.m_121878_());
            tag.m_128405_("LaunchRailFacing", launchRailFacing.m_122416_());
        }
    }

    @Override
    public CompoundTag createRemoteViewSnapshot() {
        CompoundTag tag = new CompoundTag();
        m_7380_(tag);
        return tag;
    }

    @Override
    public void applyRemoteViewSnapshot(CompoundTag tag) {
        // A null tag is ignored; any other tag goes through the normal load path.
        if (tag != null && !tag.m_128456_()) m_7378_(tag);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Switches to the looping fly animation once spool exceeds 0.12, with a 2-tick transition
        // between the two animations.
        controllers.add(new AnimationController<>(this, "flight_controller", 2, state ->
                state.setAndContinue(getMotorSpool() > 0.12F ? FLY : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses Forge's spawning packet so the client creates this entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
