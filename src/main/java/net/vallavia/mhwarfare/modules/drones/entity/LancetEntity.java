/*
 * A flying drone entity with an optional explosive payload, simulated on the server and mirrored
 * to clients through synced entity data. Each server tick runs the damage systems and then either
 * holds the drone on a launch rail or steps water handling and flight physics; a terminal-attack
 * flag is then recomputed. The owner drives it through sequenced control packets, and inputs decay
 * once packets stop arriving. Collision code can call onFlightImpact and
 * trySweptEntityContactDetonation, which decide between detonation, crash, breakup and embedding.
 * The same save format serves world persistence and remote-view snapshots, and the client side
 * only spawns exhaust particles and picks an animation.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.block.DroneLaunchRailBlock;
import net.vallavia.mhwarfare.modules.drones.combat.DroneBreakupEffects;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartSnapshot;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartSyncCarrier;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartsRuntime;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.lancet.LancetDamageController;
import net.vallavia.mhwarfare.modules.drones.lancet.LancetPayloadDetonation;
import net.vallavia.mhwarfare.modules.drones.lancet.LancetPayloadType;
import net.vallavia.mhwarfare.modules.drones.lancet.LancetTerminalAttackMath;
import net.vallavia.mhwarfare.modules.drones.launch.DroneLaunchRailSupport;
import net.vallavia.mhwarfare.modules.drones.physics.DroneWaterInteraction;
import net.vallavia.mhwarfare.modules.drones.physics.LancetCameraMountMath;
import net.vallavia.mhwarfare.modules.drones.physics.LancetFlightPhysics;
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
 * State is split in two. Values clients need (flags, inputs, attitude, health, battery fraction,
 * part mask) live in synced entity data, while rates, counters and rail data are server fields
 * that persist only through save data.
 */
public class LancetEntity extends Entity implements GeoEntity, RemoteViewSnapshotProvider, DroneBreakablePartSyncCarrier {
    public static final float MODEL_RENDER_SCALE = 1.0F;
    public static final float ENTITY_WIDTH_BLOCKS = 2.1F;
    public static final float ENTITY_HEIGHT_BLOCKS = 0.72F;
    public static final double MODEL_ORIGIN_HEIGHT_BLOCKS = 0.1D;
    /**
     * Padding added on every side when sweeping for entity contacts, so a near miss of 0.04 blocks
     * still counts as a hit.
     */
    private static final double ENTITY_CONTACT_MARGIN_BLOCKS = 0.04D;

    /**
     * The frame item stack; an empty stack makes isFlightReady false and the payload type NONE.
     */
    private static final EntityDataAccessor<ItemStack> DATA_FRAME = SynchedEntityData.m_135353_(
            LancetEntity.class,
            EntityDataSerializers.f_135033_
    );
    private static final EntityDataAccessor<Boolean> DATA_ARMED = SynchedEntityData.m_135353_(
            LancetEntity.class,
            EntityDataSerializers.f_135035_
    );
    private static final EntityDataAccessor<Boolean> DATA_CRASHED = SynchedEntityData.m_135353_(
            LancetEntity.class,
            EntityDataSerializers.f_135035_
    );
    private static final EntityDataAccessor<Boolean> DATA_EMBEDDED = SynchedEntityData.m_135353_(
            LancetEntity.class,
            EntityDataSerializers.f_135035_
    );
    private static final EntityDataAccessor<Boolean> DATA_TERMINAL = SynchedEntityData.m_135353_(
            LancetEntity.class,
            EntityDataSerializers.f_135035_
    );
    private static final EntityDataAccessor<Float> DATA_THROTTLE = SynchedEntityData.m_135353_(
            LancetEntity.class,
            EntityDataSerializers.f_135029_
    );
    private static final EntityDataAccessor<Float> DATA_PITCH = SynchedEntityData.m_135353_(
            LancetEntity.class,
            EntityDataSerializers.f_135029_
    );
    private static final EntityDataAccessor<Float> DATA_ROLL_INPUT = SynchedEntityData.m_135353_(
            LancetEntity.class,
            EntityDataSerializers.f_135029_
    );
    private static final EntityDataAccessor<Float> DATA_YAW = SynchedEntityData.m_135353_(
            LancetEntity.class,
            EntityDataSerializers.f_135029_
    );
    private static final EntityDataAccessor<Float> DATA_ROLL = SynchedEntityData.m_135353_(
            LancetEntity.class,
            EntityDataSerializers.f_135029_
    );
    /**
     * Health on a 0 to 100 scale, clamped by setHealthValue.
     */
    private static final EntityDataAccessor<Float> DATA_HEALTH = SynchedEntityData.m_135353_(
            LancetEntity.class,
            EntityDataSerializers.f_135029_
    );
    /**
     * Battery as a 0 to 1 fraction, written only by setBatteryWattHours from the watt-hour field.
     */
    private static final EntityDataAccessor<Float> DATA_BATTERY = SynchedEntityData.m_135353_(
            LancetEntity.class,
            EntityDataSerializers.f_135029_
    );
    private static final EntityDataAccessor<Float> DATA_MOTOR = SynchedEntityData.m_135353_(
            LancetEntity.class,
            EntityDataSerializers.f_135029_
    );
    /**
     * Detached-part bitmask built from lancetPartBit values.
     */
    private static final EntityDataAccessor<Integer> DATA_BREAKABLE_PARTS = SynchedEntityData.m_135353_(
            LancetEntity.class,
            EntityDataSerializers.f_135028_
    );
    private static final EntityDataAccessor<Boolean> DATA_LAUNCH_LOCKED = SynchedEntityData.m_135353_(
            LancetEntity.class,
            EntityDataSerializers.f_135035_
    );

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.lancet.idle");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("animation.lancet.fly");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private UUID ownerUUID;
    /**
     * Charge in watt-hours, capped at 300; the synced DATA_BATTERY fraction is derived from it.
     */
    private double batteryWattHours = 300.0D;
    private double angularPitch;
    private double angularYaw;
    private double angularRoll;
    private float previousRoll;
    /**
     * Ticks spent armed; reset to 0 while disarmed or held on a rail, and the contact fuse needs
     * at least 12.
     */
    private int armedTicks;
    private boolean airborne;
    private boolean detonating;
    private boolean railMotorRequested;
    /**
     * Highest accepted control sequence; -1 lets a first packet numbered 0 through.
     */
    private int lastControlSequence = -1;
    /**
     * Long.MIN_VALUE means no control packet has been accepted yet, which disables the
     * input-timeout decay.
     */
    private long lastControlGameTime = Long.MIN_VALUE;
    /**
     * Game time of the last server simulation, used to run at most one simulation per game tick.
     */
    private long lastServerSimulationGameTime = Long.MIN_VALUE;
    private Vec3 previousServerPosition = Vec3.f_82478_;
    @Nullable
    private BlockPos launchRailPos;
    private Direction launchRailFacing = Direction.NORTH;

    public LancetEntity(EntityType<? extends LancetEntity> type, Level level) {
        super(type, level);
        f_19850_ = true;
    }

    /**
     * Registers every synced accessor with its default: full health of 100, a battery fraction of
     * 1.0, and every flag and input off or zero.
     */
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_FRAME, ItemStack.f_41583_);
        f_19804_.m_135372_(DATA_ARMED, false);
        f_19804_.m_135372_(DATA_CRASHED, false);
        f_19804_.m_135372_(DATA_EMBEDDED, false);
        f_19804_.m_135372_(DATA_TERMINAL, false);
        f_19804_.m_135372_(DATA_THROTTLE, 0.0F);
        f_19804_.m_135372_(DATA_PITCH, 0.0F);
        f_19804_.m_135372_(DATA_ROLL_INPUT, 0.0F);
        f_19804_.m_135372_(DATA_YAW, 0.0F);
        f_19804_.m_135372_(DATA_ROLL, 0.0F);
        f_19804_.m_135372_(DATA_HEALTH, 100.0F);
        f_19804_.m_135372_(DATA_BATTERY, 1.0F);
        f_19804_.m_135372_(DATA_MOTOR, 0.0F);
        f_19804_.m_135372_(DATA_BREAKABLE_PARTS, 0);
        f_19804_.m_135372_(DATA_LAUNCH_LOCKED, false);
    }

    @Override
    public void m_8119_() {
        // When the long-range guard declines, the whole tick is skipped, including the superclass
        // update.
        if (!DroneLongRangeTickGuard.beginServerSimulation(this)) {
            return;
        }
        // The server simulation runs at most once per game tick, even when forced from long range.
        if (!m_9236_().f_46443_) {
            long gameTime = m_9236_().m_46467_();
            if (lastServerSimulationGameTime == gameTime) {
                return;
            }
            lastServerSimulationGameTime = gameTime;
        }
        // Captured before this tick's simulation, so getPreviousRollDegrees reports the roll from
        // the end of the last tick.
        previousRoll = getRollDegrees();
        Vec3 before = m_20182_();
        super.m_8119_();
        if (!m_9236_().f_46443_) {
            tickServerSimulation(before);
        } else if (isArmed() && getMotorSpool() > 0.2F && f_19796_.m_188501_() < 0.3F) {
            Vec3 exhaust = getCameraForwardVector().m_82490_(-0.75D);
            m_9236_().m_7106_(
                    ParticleTypes.f_123762_,
                    m_20185_() + exhaust.f_82479_,
                    m_20186_() + 0.18D,
                    m_20189_() + exhaust.f_82481_,
                    0.0D,
                    0.0D,
                    0.0D
            );
        }
    }

    /**
     * Order matters here: damage upkeep, then the rail hold, the armed counter, the airborne
     * latch, the input timeout, water handling, flight physics and finally the terminal flag.
     */
    private void tickServerSimulation(Vec3 before) {
        DroneDamageSystemV2.tick(this);
        LancetDamageController.initialize(this);
        // If the rail block is still present the drone is pinned and the tick ends. If the rail
        // has gone, the lock is released and free simulation continues in this same tick.
        if (isLaunchLocked()) {
            if (holdOnLaunchRail()) {
                armedTicks = 0;
                previousServerPosition = m_20182_();
                return;
            }
            clearLaunchRail();
        }
        if (isArmed()) {
            armedTicks++;
        } else {
            armedTicks = 0;
        }
        // Latches airborne once the drone is off the ground and its squared speed exceeds 0.16,
        // meaning a speed above 0.4. Only setLaunchRail, holdOnLaunchRail and loading clear it
        // again.
        if (!airborne && !m_20096_() && m_20184_().m_82556_() > 0.16D) {
            airborne = true;
        }
        // After more than 12 ticks without an accepted packet, pitch, roll and yaw are zeroed and
        // throttle shrinks by 1.5 percent per tick. For example, a full throttle falls to about
        // 0.74 after 20 timed-out ticks.
        if (
                lastControlGameTime != Long.MIN_VALUE &&
                        m_9236_().m_46467_() - lastControlGameTime > 12L
        ) {
            setControlInputs(getThrottleInput() * 0.985F, 0.0F, 0.0F, 0.0F);
        }
        // When water handling consumes the tick, flight physics and the terminal-flag update are
        // skipped.
        if (DroneWaterInteraction.tickLancet(this)) {
            previousServerPosition = m_20182_();
            return;
        }
        LancetFlightPhysics.tick(this);
        // Computed after physics, so the flag reflects the post-move pitch and velocity.
        f_19804_.m_135381_(DATA_TERMINAL, calculateTerminalAttackState());
        previousServerPosition = m_20182_();
    }

    /**
     * Runs a full tick for a drone that would otherwise not be simulated this game tick. It
     * returns true only if that tick actually stamped the current game time, so it reports false
     * when the long-range guard declined.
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
     * Stores a copy with its count forced to 1, leaving the caller's stack unchanged.
     */
    public void setFrameStack(ItemStack stack) {
        ItemStack copy = stack.m_41777_();
        copy.m_41764_(1);
        f_19804_.m_135381_(DATA_FRAME, copy);
    }

    /**
     * The payload type depends only on whether a frame is present; any frame counts as carrying
     * the strike charge.
     */
    public LancetPayloadType getPayloadType() {
        return getFrameStack().m_41619_()
                ? LancetPayloadType.NONE
                : LancetPayloadType.GAMEPLAY_STRIKE_CHARGE;
    }

    /**
     * The payload is also lost once the payload_mount part has been detached.
     */
    public boolean hasPayload() {
        return getPayloadType().isExplosive()
                && !DroneBreakablePartsRuntime.isDetached(this, "payload_mount");
    }

    public boolean isFlightReady() {
        return !getFrameStack().m_41619_()
                && getBatteryFraction() > 0.0F
                && !isCrashed();
    }

    @Nullable
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(@Nullable UUID owner) {
        ownerUUID = owner;
    }

    /**
     * Returns false for a null player or a drone with no owner.
     */
    public boolean isOwnedBy(Player player) {
        return player != null && ownerUUID != null && ownerUUID.equals(player.m_20148_());
    }

    public boolean isArmed() {
        return f_19804_.m_135370_(DATA_ARMED);
    }

    /**
     * Arming is refused silently unless the drone is airborne, off the rail, flight-ready and not
     * embedded. Disarming always applies and zeroes all inputs.
     */
    public void setArmed(boolean value) {
        if (
                value &&
                        (!isAirborne() || isLaunchLocked() || !isFlightReady() || isImpactEmbedded())
        ) {
            return;
        }
        f_19804_.m_135381_(DATA_ARMED, value);
        if (!value) {
            setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
        }
    }

    public boolean isCrashed() {
        return f_19804_.m_135370_(DATA_CRASHED);
    }

    /**
     * Crashing always disarms through setArmed(false).
     */
    public void setCrashed(boolean value) {
        f_19804_.m_135381_(DATA_CRASHED, value);
        if (value) {
            setArmed(false);
        }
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
     * Loading onto a rail stores an immutable position and falls back to NORTH for vertical
     * facings. It then resets motion, angular rates, motor spool, inputs and the airborne flag,
     * and disarms the drone.
     */
    public void setLaunchRail(BlockPos pos, Direction facing) {
        launchRailPos = pos.m_7949_();
        launchRailFacing = facing.m_122434_().m_122479_() ? facing : Direction.NORTH;
        f_19804_.m_135381_(DATA_LAUNCH_LOCKED, true);
        railMotorRequested = false;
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
        railMotorRequested = false;
    }

    /**
     * Returns false when the drone is not rail-locked. Enabling also requires flight readiness,
     * while disabling is always accepted on a rail.
     */
    public boolean requestRailMotor(boolean enabled) {
        if (!isLaunchLocked()) {
            return false;
        }
        if (enabled && !isFlightReady()) {
            return false;
        }
        railMotorRequested = enabled;
        return true;
    }

    public boolean isRailMotorRequested() {
        return railMotorRequested;
    }

    /**
     * The motor counts as ready for launch once the spool reaches 0.68 while it is requested and
     * the drone is locked.
     */
    public boolean isRailMotorReady() {
        return isLaunchLocked()
                && railMotorRequested
                && getMotorSpool() >= 0.68F;
    }

    /**
     * Returns false when no rail is stored or the block is no longer a launch rail. Otherwise it
     * re-reads the facing from the block state, snaps the drone to the loaded anchor and zeroes
     * its velocity and angular rates. It applies the same input timeout decay and spools the motor
     * only as requested. It also forces the drone disarmed and not airborne.
     */
    private boolean holdOnLaunchRail() {
        if (launchRailPos == null) {
            return false;
        }
        BlockState state = m_9236_().m_8055_(launchRailPos);
        if (!(state.m_60734_() instanceof DroneLaunchRailBlock)) {
            return false;
        }
        launchRailFacing = state.m_61143_(DroneLaunchRailBlock.FACING);
        Vec3 anchor = DroneLaunchRailBlock.loadedLancetPosition(launchRailPos, launchRailFacing);
        m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        LancetFlightPhysics.alignToLaunchRail(this, launchRailFacing);
        m_20256_(Vec3.f_82478_);
        if (
                lastControlGameTime != Long.MIN_VALUE &&
                        m_9236_().m_46467_() - lastControlGameTime > 12L
        ) {
            setControlInputs(getThrottleInput() * 0.985F, 0.0F, 0.0F, 0.0F);
        }
        setAngularRates(0.0D, 0.0D, 0.0D);
        LancetFlightPhysics.tickMountedMotor(this, railMotorRequested);
        if (isArmed()) {
            setArmed(false);
        }
        airborne = false;
        return true;
    }

    /**
     * Precedence runs crashed, then disabled, then disarmed. Only an armed drone is split into
     * FLYING or ARMED, by the airborne latch.
     */
    public LancetFlightState getFlightState() {
        if (isCrashed()) {
            return LancetFlightState.CRASHED;
        }
        if (!isFlightReady()) {
            return LancetFlightState.DISABLED;
        }
        if (!isArmed()) {
            return LancetFlightState.DISARMED;
        }
        return airborne ? LancetFlightState.FLYING : LancetFlightState.ARMED;
    }

    /**
     * Clamps throttle to 0 to 1 and each axis to -1 to 1; a throttle of 1.4, for example, is
     * stored as 1.0.
     */
    public void setControlInputs(float throttle, float pitch, float roll, float yaw) {
        f_19804_.m_135381_(DATA_THROTTLE, Mth.m_14036_(throttle, 0.0F, 1.0F));
        f_19804_.m_135381_(DATA_PITCH, Mth.m_14036_(pitch, -1.0F, 1.0F));
        f_19804_.m_135381_(DATA_ROLL_INPUT, Mth.m_14036_(roll, -1.0F, 1.0F));
        f_19804_.m_135381_(DATA_YAW, Mth.m_14036_(yaw, -1.0F, 1.0F));
    }

    /**
     * Lets a new control session restart its counter at 0. It acts only on the server and only for
     * the owner.
     */
    public void beginControlSession(Player player) {
        if (!m_9236_().f_46443_ && isOwnedBy(player)) {
            lastControlSequence = -1;
        }
    }

    /**
     * Drops packets from non-owners and any sequence at or below the last accepted one. After 7,
     * packets 7 and 5 are ignored, while 8 is applied and restarts the timeout clock.
     */
    public void acceptControlInputs(Player player, float throttle, float pitch, float roll, float yaw, int sequence) {
        if (!isOwnedBy(player) || sequence <= lastControlSequence) {
            return;
        }
        lastControlSequence = sequence;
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

    /**
     * Wraps the angle into the -180 to 180 range; 190, for example, becomes -170.
     */
    public void setRollDegrees(float value) {
        f_19804_.m_135381_(DATA_ROLL, Mth.m_14177_(value));
    }

    public float getMotorSpool() {
        return f_19804_.m_135370_(DATA_MOTOR);
    }

    public void setMotorSpool(float value) {
        f_19804_.m_135381_(DATA_MOTOR, Mth.m_14036_(value, 0.0F, 1.0F));
    }

    public float getHealthValue() {
        return f_19804_.m_135370_(DATA_HEALTH);
    }

    /**
     * For example, a health value of 45 gives 0.45.
     */
    public float getHealthFraction() {
        return getHealthValue() / 100.0F;
    }

    public void setHealthValue(float value) {
        f_19804_.m_135381_(DATA_HEALTH, Mth.m_14036_(value, 0.0F, 100.0F));
    }

    public int getBreakablePartMask() {
        return f_19804_.m_135370_(DATA_BREAKABLE_PARTS);
    }

    /**
     * Unknown ids map to bit 0, so they always read as attached.
     */
    public boolean isLancetPartDetached(String partId) {
        int bit = lancetPartBit(partId);
        return bit != 0 && (getBreakablePartMask() & bit) != 0;
    }

    /**
     * Rebuilds the whole mask from the snapshot's detached ids, and ids outside the table add
     * nothing. Detached camera and motor give 256 | 512 = 768. The synced value is written only
     * when the mask changes.
     */
    @Override
    public void syncBreakablePartSnapshot(DroneBreakablePartSnapshot snapshot) {
        int mask = 0;
        for (String partId : snapshot.detachedPartIds()) {
            mask |= lancetPartBit(partId);
        }
        if (getBreakablePartMask() != mask) {
            f_19804_.m_135381_(DATA_BREAKABLE_PARTS, mask);
        }
    }

    public double getBatteryWattHours() {
        return batteryWattHours;
    }

    /**
     * Clamps to 0 to 300 and syncs the fraction, so 150 Wh gives 0.5. A value of zero or less
     * disarms the drone.
     */
    public void setBatteryWattHours(double value) {
        batteryWattHours = Mth.m_14008_(
                value,
                0.0D,
                300.0D
        );
        f_19804_.m_135381_(
                DATA_BATTERY,
                (float) (batteryWattHours / 300.0D)
        );
        if (batteryWattHours <= 0.0D) {
            setArmed(false);
        }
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

    /**
     * Built from pitch and yaw only; roll does not change this vector.
     */
    public Vec3 getCameraForwardVector() {
        return Vec3.m_82498_(m_146909_(), m_146908_()).m_82541_();
    }

    /**
     * Starts 0.1 blocks above the entity position at the model origin, then lets the mount math
     * place the camera using yaw, pitch and roll.
     */
    public Vec3 getCameraPosition() {
        Vec3 modelOrigin = m_20182_().m_82520_(
                0.0D,
                MODEL_ORIGIN_HEIGHT_BLOCKS,
                0.0D
        );
        return LancetCameraMountMath.worldPosition(
                modelOrigin,
                m_146908_(),
                m_146909_(),
                getRollDegrees()
        );
    }

    public boolean isAirborne() {
        return airborne;
    }

    public void markAirborne() {
        airborne = true;
    }

    /**
     * The contact fuse goes live only after 12 armed ticks in flight with an intact payload, so a
     * drone armed at tick N is live from tick N + 12.
     */
    public boolean isContactFuseLive() {
        return isArmed()
                && airborne
                && hasPayload()
                && armedTicks >= 12;
    }

    public boolean isTerminalAttack() {
        return f_19804_.m_135370_(DATA_TERMINAL);
    }

    /**
     * Feeds the fuse state, pitch, vertical velocity and squared speed to the commitment rule.
     */
    private boolean calculateTerminalAttackState() {
        return LancetTerminalAttackMath.isCommitted(
                isContactFuseLive(),
                m_146909_(),
                m_20184_().f_82480_,
                m_20184_().m_82556_()
        );
    }

    /**
     * An owner can detonate remotely only while the contact fuse is live; that detonation uses the
     * airburst geometry.
     */
    public boolean requestRemoteDetonation(Player player) {
        return isOwnedBy(player)
                && isContactFuseLive()
                && detonatePayload(OrdnanceBurstGeometry.AIRBURST);
    }

    /**
     * The detonating latch is set before the call, so any later detonation, hit or contact check
     * returns early. The latch stays set even when detonate reports failure.
     */
    public boolean detonatePayload(OrdnanceBurstGeometry geometry) {
        if (detonating || !hasPayload()) {
            return false;
        }
        detonating = true;
        return LancetPayloadDetonation.detonate(this, geometry);
    }

    /**
     * Approximates a swept-box test for one movement step. The union of the start and end boxes
     * gives a coarse entity search. Each candidate's box is then grown by half the drone's size
     * plus the margin, and the line between the two drone centers is tested against it. For a 2.1
     * by 0.72 drone, halfX is 1.09 and halfY is 0.40.
     */
    public boolean trySweptEntityContactDetonation(
            AABB startBounds,
            AABB endBounds,
            Vec3 impactVelocity
    ) {
        // Contact checks run only server-side for a live, unembedded drone whose impact speed
        // exceeds 0.32.
        if (m_9236_().f_46443_
                || !(m_9236_() instanceof ServerLevel serverLevel)
                || m_213877_()
                || detonating
                || isImpactEmbedded()
                || !hasPayload()
                || !isContactFuseLive()
                || impactVelocity.m_82553_() <= 0.32D) {
            return false;
        }
        double margin = ENTITY_CONTACT_MARGIN_BLOCKS;
        AABB searchBounds = new AABB(
                Math.min(startBounds.f_82288_, endBounds.f_82288_),
                Math.min(startBounds.f_82289_, endBounds.f_82289_),
                Math.min(startBounds.f_82290_, endBounds.f_82290_),
                Math.max(startBounds.f_82291_, endBounds.f_82291_),
                Math.max(startBounds.f_82292_, endBounds.f_82292_),
                Math.max(startBounds.f_82293_, endBounds.f_82293_)
        ).m_82400_(margin);
        Vec3 startCenter = startBounds.m_82399_();
        Vec3 endCenter = endBounds.m_82399_();
        double halfX = Math.max(startBounds.m_82362_(), endBounds.m_82362_()) * 0.5D + margin;
        double halfY = Math.max(startBounds.m_82376_(), endBounds.m_82376_()) * 0.5D + margin;
        double halfZ = Math.max(startBounds.m_82385_(), endBounds.m_82385_()) * 0.5D + margin;
        for (Entity target : serverLevel.m_6249_(this, searchBounds, this::isValidEntityContactTarget)) {
            AABB expandedTarget = target.m_20191_().m_82377_(halfX, halfY, halfZ);
            // A target counts as hit if the start center is already inside its grown box or the
            // center path crosses it. The first hit decides the result through a surface-impact
            // detonation.
            if (
                    !expandedTarget.m_82390_(startCenter)
                            && expandedTarget.m_82371_(startCenter, endCenter).isEmpty()
            ) {
                continue;
            }
            return detonatePayload(OrdnanceBurstGeometry.SURFACE_IMPACT);
        }
        return false;
    }

    /**
     * Skips itself, dead entities and the owning player. Only living entities and controllable
     * drones can set off the fuse.
     */
    private boolean isValidEntityContactTarget(Entity target) {
        if (target == null || target == this || !target.m_6084_()) {
            return false;
        }
        if (
                target instanceof Player player
                        && ownerUUID != null
                        && ownerUUID.equals(player.m_20148_())
        ) {
            return false;
        }
        return target instanceof LivingEntity
                || DroneEntityResolver.isControllableDrone(target);
    }

    /**
     * Impact damage is applied first. A live fuse above speed 0.32 detonates, and a grounded drone
     * below 0.3 just stops. Above 0.48 the drone crashes, and above 1.15 it breaks apart. Every
     * other case embeds and stops the drone. For example, an unfused airborne hit at 0.6 crashes
     * and embeds, while one at 0.4 only embeds.
     */
    public void onFlightImpact(Vec3 impactVelocity) {
        if (m_9236_().f_46443_ || m_213877_() || isImpactEmbedded()) {
            return;
        }
        double speed = impactVelocity.m_82553_();
        LancetDamageController.applyImpactDamage(this, speed, f_19863_ || m_20096_());
        if (
                isContactFuseLive()
                        && speed > 0.32D
                        && detonatePayload(OrdnanceBurstGeometry.SURFACE_IMPACT)
        ) {
            return;
        }
        if (
                !airborne &&
                        speed < 0.3D
        ) {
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
        // Once embedded, the drone ignores further impacts and contact checks, and it can no
        // longer be armed.
        f_19804_.m_135381_(DATA_EMBEDDED, true);
        f_19794_ = false;
        m_20256_(Vec3.f_82478_);
        setAngularRates(0.0D, 0.0D, 0.0D);
        setMotorSpool(0.0F);
    }

    /**
     * A rail-locked drone can always be recovered. Otherwise the drone must be resting: embedded,
     * on the ground, in vertical collision, or touching blocks in a probe 0.15 below its box,
     * narrowed by 0.03 on each horizontal side. Its squared speed must also be below 0.12.
     */
    private boolean canRecover() {
        if (isLaunchLocked()) {
            return true;
        }
        AABB probe = m_20191_()
                .m_82386_(0.0D, -0.15D, 0.0D)
                .m_165897_(0.03D, 0.0D, 0.03D);
        return (isImpactEmbedded() || m_20096_() || f_19863_ || m_9236_().m_186434_(this, probe).iterator().hasNext())
                && m_20184_().m_82556_() < 0.12D;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!isOwnedBy(player)) {
            player.m_5661_(
                    Component.m_237115_("message.mhwarfare.lancet.not_owner")
                            .m_130940_(ChatFormatting.RED),
                    true
            );
            return InteractionResult.CONSUME;
        }
        if (player.m_6144_()) {
            if (isLaunchLocked() && launchRailPos != null && m_9236_() instanceof ServerLevel serverLevel) {
                return DroneLaunchRailSupport.tryUnloadLoadedDrone(serverLevel, launchRailPos, player)
                        ? InteractionResult.CONSUME
                        : InteractionResult.FAIL;
            }
            if (!canRecover()) {
                player.m_5661_(
                        Component.m_237115_("message.mhwarfare.lancet.recovery_unavailable")
                                .m_130940_(ChatFormatting.RED),
                        true
                );
                return InteractionResult.CONSUME;
            }
            // The frame goes to the inventory, or is dropped when the inventory cannot take it,
            // before the entity is discarded.
            ItemStack stack = getFrameStack().m_41777_();
            if (!player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false);
            }
            m_146870_();
            return InteractionResult.CONSUME;
        }
        if (isLaunchLocked() && launchRailPos != null && m_9236_() instanceof ServerLevel serverLevel) {
            return DroneLaunchRailSupport.tryLaunchLoadedDrone(
                    serverLevel,
                    launchRailPos,
                    serverLevel.m_8055_(launchRailPos),
                    player
            )
                    ? InteractionResult.CONSUME
                    : InteractionResult.FAIL;
        }
        if (!isAirborne()) {
            player.m_5661_(
                    Component.m_237115_("message.mhwarfare.lancet.launcher_required")
                            .m_130940_(ChatFormatting.RED),
                    true
            );
            return InteractionResult.CONSUME;
        }
        // The message reads the state after the toggle, so a refused arming attempt reports the
        // drone as disarmed.
        setArmed(!isArmed());
        player.m_5661_(
                Component.m_237115_(
                        isArmed() ? "message.mhwarfare.lancet.armed" : "message.mhwarfare.lancet.disarmed"
                ),
                true
        );
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (amount <= 0.0F || m_213877_() || detonating) {
            return false;
        }
        float damage = Math.max(0.0F, amount);
        setHealthValue(getHealthValue() - damage * 3.0F);
        DroneDamageSystemV2.applyExternalDamage(this, source, damage);
        LancetDamageController.applyExternalDamage(this, source, damage);
        m_5834_();
        if (!m_9236_().f_46443_ && getHealthValue() <= 0.0F) {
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

    /**
     * Missing battery or health entries default to full. Crashed state is restored before arming,
     * and the saved armed flag is applied last through setArmed. That way its checks see the
     * restored frame, battery, airborne, embedded and rail state, and a state that does not allow
     * arming stays disarmed.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("FrameStack")) {
            setFrameStack(ItemStack.m_41712_(tag.m_128469_("FrameStack")));
        }
        ownerUUID = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        batteryWattHours = tag.m_128441_("BatteryWh")
                ? tag.m_128459_("BatteryWh")
                : 300.0D;
        boolean savedArmed = tag.m_128471_("Armed");
        setHealthValue(tag.m_128441_("Health") ? tag.m_128457_("Health") : 100.0F);
        setRollDegrees(tag.m_128457_("Roll"));
        setCrashed(tag.m_128471_("Crashed"));
        f_19804_.m_135381_(DATA_BREAKABLE_PARTS, tag.m_128451_("LancetBreakablePartMask"));
        f_19804_.m_135381_(DATA_EMBEDDED, tag.m_128471_("ImpactEmbedded"));
        airborne = tag.m_128471_("Airborne");
        armedTicks = tag.m_128451_("ArmedTicks");
        angularPitch = tag.m_128459_("AngularPitch");
        angularYaw = tag.m_128459_("AngularYaw");
        angularRoll = tag.m_128459_("AngularRoll");
        // The rail is restored only when both the lock flag and the position were saved; otherwise
        // the lock is cleared.
        if (tag.m_128471_("LaunchLocked") && tag.m_128441_("LaunchRailPos")) {
            launchRailPos = BlockPos.m_122022_(tag.m_128454_("LaunchRailPos"));
            launchRailFacing = Direction.m_122407_(tag.m_128451_("LaunchRailFacing"));
            f_19804_.m_135381_(DATA_LAUNCH_LOCKED, true);
            railMotorRequested = tag.m_128471_("RailMotorRequested");
        } else {
            clearLaunchRail();
        }
        // Re-applying the battery clamps the loaded value and syncs the fraction clients read.
        setBatteryWattHours(batteryWattHours);
        setArmed(savedArmed);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        ItemStack frame = getFrameStack();
        if (!frame.m_41619_()) {
            CompoundTag frameTag = new CompoundTag();
            frame.m_41739_(frameTag);
            tag.m_128365_("FrameStack", frameTag);
        }
        if (ownerUUID != null) {
            tag.m_128362_("Owner", ownerUUID);
        }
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
        tag.m_128405_("LancetBreakablePartMask", getBreakablePartMask());
        tag.m_128379_("LaunchLocked", isLaunchLocked());
        tag.m_128379_("RailMotorRequested", railMotorRequested);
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
        if (tag != null && !tag.m_128456_()) {
            m_7378_(tag);
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(
                new AnimationController<>(
                        this,
                        "flight_controller",
                        2,
                        state -> state.setAndContinue(getMotorSpool() > 0.12F ? FLY : IDLE)
                )
        );
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Assigns each of 15 part ids its own bit from 0 to 14, and null or unknown ids give 0. These
     * bits are saved as LancetBreakablePartMask, so changing an assignment alters how existing
     * saves are read.
     */
    private static int lancetPartBit(String partId) {
        if (partId == null) {
            return 0;
        }
        return switch (partId) {
            case "front_wing_upper_left" -> 1;
            case "front_wing_upper_right" -> 1 << 1;
            case "front_wing_lower_left" -> 1 << 2;
            case "front_wing_lower_right" -> 1 << 3;
            case "rear_stabilizer_upper_left" -> 1 << 4;
            case "rear_stabilizer_upper_right" -> 1 << 5;
            case "rear_stabilizer_lower_left" -> 1 << 6;
            case "rear_stabilizer_lower_right" -> 1 << 7;
            case "camera" -> 1 << 8;
            case "motor" -> 1 << 9;
            case "propeller" -> 1 << 10;
            case "antenna" -> 1 << 11;
            case "battery" -> 1 << 12;
            case "flight_controller" -> 1 << 13;
            case "payload_mount" -> 1 << 14;
            default -> 0;
        };
    }
}
