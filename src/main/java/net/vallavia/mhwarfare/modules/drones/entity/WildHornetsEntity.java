/*
 * A flyable drone entity whose state lives in a single-item frame stack plus synced accessors for
 * control inputs, motor spools, health, battery fraction, the armed, crashed and battery-fire
 * flags, and a video sensor mode. On each server tick, after a long-range guard admits it, it
 * times out stale control input, counts armed ticks and burns the battery if it is on fire. It
 * then hands motion to either the water interaction or the flight physics. Damage, contact impacts
 * and owner commands lead to payload detonation or battery failure, and the detonating latch makes
 * later attempts return early. The same NBT read and write methods also serve remote-view
 * snapshots.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

import java.util.UUID;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.drones.camera.DroneVideoSensorState;
import net.vallavia.mhwarfare.modules.drones.combat.DroneBreakupEffects;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneLocalizedHit;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageCarrier;
import net.vallavia.mhwarfare.modules.drones.physics.DroneBalance;
import net.vallavia.mhwarfare.modules.drones.physics.DroneSweptEntityContact;
import net.vallavia.mhwarfare.modules.drones.physics.DroneWaterInteraction;
import net.vallavia.mhwarfare.modules.drones.physics.WildHornetsFlightPhysics;
import net.vallavia.mhwarfare.modules.drones.remoteview.api.RemoteViewSnapshotProvider;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.RemoteViewUpstreamDiagnostics;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsBatteryFailure;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsComponentSlot;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsDamageModel;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsData;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsLoadout;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsPayloadDetonation;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsPayloads;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsWarheadType;
import net.vallavia.mhwarfare.modules.drones.world.DroneLongRangeTickGuard;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceBurstGeometry;
import net.minecraft.ChatFormatting;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Implements GeoEntity for the animation controller, RemoteViewSnapshotProvider so its full saved
 * tag can be exported and re-applied, and DronePhysicalDamageCarrier through the failure-mask
 * getter and setter.
 */
public class WildHornetsEntity extends Entity implements GeoEntity, RemoteViewSnapshotProvider,
        DronePhysicalDamageCarrier {
    /**
     * NBT keys. Armed and Crashed are written and read with inline string literals in the save and
     * load methods, so renaming either key means changing both places.
     */
    private static final String FRAME_STACK_TAG = "FrameStack";
    private static final String OWNER_TAG = "Owner";
    private static final String BATTERY_TAG = "BatteryWh";
    private static final String HEALTH_TAG = "Health";
    private static final String ANGULAR_X_TAG = "AngularPitch";
    private static final String ANGULAR_Y_TAG = "AngularYaw";
    private static final String ANGULAR_Z_TAG = "AngularRoll";
    private static final String BATTERY_FIRE_TAG = "BatteryFire";
    private static final String BATTERY_FIRE_TICKS_TAG = "BatteryFireTicks";
    private static final String BATTERY_FIRE_AIRBORNE_TAG = "BatteryFireAirborne";
    private static final String VIDEO_SENSOR_MODE_TAG = "VideoSensorMode";

    /**
     * Holds the frame as a one-count stack. Flight readiness, battery capacity, warhead type and
     * sensor limits are all derived from this stack rather than stored separately.
     */
    private static final EntityDataAccessor<ItemStack> DATA_FRAME_STACK =
        SynchedEntityData.m_135353_(
            WildHornetsEntity.class,
            EntityDataSerializers.f_135033_);
    private static final EntityDataAccessor<Boolean> DATA_ARMED =
        SynchedEntityData.m_135353_(
            WildHornetsEntity.class,
            EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_CRASHED =
        SynchedEntityData.m_135353_(
            WildHornetsEntity.class,
            EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_BATTERY_FIRE =
        SynchedEntityData.m_135353_(
            WildHornetsEntity.class,
            EntityDataSerializers.f_135035_);
    /**
     * Throttle is kept in 0..1 and the pitch, roll and yaw inputs in -1..1, because
     * setControlInputs clamps every write.
     */
    private static final EntityDataAccessor<Float> DATA_THROTTLE =
        SynchedEntityData.m_135353_(
            WildHornetsEntity.class,
            EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_PITCH_INPUT =
        SynchedEntityData.m_135353_(
            WildHornetsEntity.class,
            EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ROLL_INPUT =
        SynchedEntityData.m_135353_(
            WildHornetsEntity.class,
            EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_YAW_INPUT =
        SynchedEntityData.m_135353_(
            WildHornetsEntity.class,
            EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ROLL_DEGREES =
        SynchedEntityData.m_135353_(
            WildHornetsEntity.class,
            EntityDataSerializers.f_135029_);
    /**
     * Health runs from 0 to 100, and a write of zero or less marks the drone crashed.
     */
    private static final EntityDataAccessor<Float> DATA_HEALTH =
        SynchedEntityData.m_135353_(
            WildHornetsEntity.class,
            EntityDataSerializers.f_135029_);
    /**
     * Synced ratio of batteryWattHours to frame capacity. Only updateBatteryFraction writes it, so
     * anything that assigns the watt-hour field directly must call that method afterwards.
     */
    private static final EntityDataAccessor<Float> DATA_BATTERY_FRACTION =
        SynchedEntityData.m_135353_(
            WildHornetsEntity.class,
            EntityDataSerializers.f_135029_);
    /**
     * Per-motor spool in 0..1. The average of the four drives the animation choice in
     * registerControllers.
     */
    private static final EntityDataAccessor<Float> DATA_MOTOR_FL =
        SynchedEntityData.m_135353_(
            WildHornetsEntity.class,
            EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_MOTOR_FR =
        SynchedEntityData.m_135353_(
            WildHornetsEntity.class,
            EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_MOTOR_RL =
        SynchedEntityData.m_135353_(
            WildHornetsEntity.class,
            EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_MOTOR_RR =
        SynchedEntityData.m_135353_(
            WildHornetsEntity.class,
            EntityDataSerializers.f_135029_);
    /**
     * Raw integer failure mask. This class only stores and syncs it for the
     * DronePhysicalDamageCarrier interface and never interprets its bits.
     */
    private static final EntityDataAccessor<Integer> DATA_PHYSICAL_FAILURES =
        SynchedEntityData.m_135353_(
            WildHornetsEntity.class,
            EntityDataSerializers.f_135028_);
    /**
     * Every read and write of this value passes through
     * DroneVideoSensorState.sanitizeForWildHornets together with the current frame.
     */
    private static final EntityDataAccessor<Integer> DATA_VIDEO_SENSOR_MODE =
        SynchedEntityData.m_135353_(
            WildHornetsEntity.class,
            EntityDataSerializers.f_135028_);
    /**
     * Looping animations that registerControllers chooses from by average spool and by m_20096_().
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.wild_hornets.idle");
    private static final RawAnimation ARMED_IDLE = RawAnimation.begin().thenLoop("animation.wild_hornets.armed_idle");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("animation.wild_hornets.fly");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * A null owner makes isOwnedBy false for every player, and isValidContactTarget then excludes
     * no player.
     */
    private UUID ownerUUID;
    /**
     * Stored energy kept only as a plain field, so clients see only DATA_BATTERY_FRACTION. It is
     * clamped to zero or more by setBatteryWattHours.
     */
    private double batteryWattHours;
    /**
     * Angular velocity in degrees per tick. It is unclamped, not synced and saved to NBT, and
     * battery fire adds random jolts to it.
     */
    private double angularPitchDegreesPerTick;
    private double angularYawDegreesPerTick;
    private double angularRollDegreesPerTick;
    /**
     * Clamped to zero or more. A value above 0.12 counts as airborne when the battery ignites.
     */
    private double previousImpactSpeed;
    /**
     * Long.MIN_VALUE means no control input has arrived yet, and the tick's timeout check is
     * skipped until one does.
     */
    private long lastControlGameTime = Long.MIN_VALUE;
    private int lastControlSequence = -1;
    /**
     * Ticks spent armed on the server. Reset on every arm and disarm, and compared with the
     * payload's arming delay by the contact fuse.
     */
    private int armedTicks;
    /**
     * Set only by markAirborne while armed and cleared on every arm. It stays set through a disarm
     * while the battery burns.
     */
    private boolean hasBeenAirborne;
    /**
     * One-way latch set just before any detonation runs. It makes damage, ignition and further
     * detonation attempts return early, and it is not saved.
     */
    private boolean detonating;
    /**
     * Counts fire ticks from ignition. Below 4 it blocks impact detonation, and below 28 it
     * selects the first smoke particle type.
     */
    private int batteryFireTicks;
    private boolean batteryFireWasAirborne;

    public WildHornetsEntity(EntityType<? extends WildHornetsEntity> entityType, Level level) {
        super(entityType, level);
        m_20242_(true);
    }

    /**
     * Starting values for every synced accessor: health 100, battery fraction 1, an empty frame,
     * and zero or false for all the rest.
     */
    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_FRAME_STACK, ItemStack.f_41583_);
        f_19804_.m_135372_(DATA_ARMED, false);
        f_19804_.m_135372_(DATA_CRASHED, false);
        f_19804_.m_135372_(DATA_BATTERY_FIRE, false);
        f_19804_.m_135372_(DATA_THROTTLE, 0.0F);
        f_19804_.m_135372_(DATA_PITCH_INPUT, 0.0F);
        f_19804_.m_135372_(DATA_ROLL_INPUT, 0.0F);
        f_19804_.m_135372_(DATA_YAW_INPUT, 0.0F);
        f_19804_.m_135372_(DATA_ROLL_DEGREES, 0.0F);
        f_19804_.m_135372_(DATA_HEALTH, 100.0F);
        f_19804_.m_135372_(DATA_BATTERY_FRACTION, 1.0F);
        f_19804_.m_135372_(DATA_MOTOR_FL, 0.0F);
        f_19804_.m_135372_(DATA_MOTOR_FR, 0.0F);
        f_19804_.m_135372_(DATA_MOTOR_RL, 0.0F);
        f_19804_.m_135372_(DATA_MOTOR_RR, 0.0F);
        f_19804_.m_135372_(DATA_PHYSICAL_FAILURES, 0);
        f_19804_.m_135372_(DATA_VIDEO_SENSOR_MODE, 0);
    }

    @Override
    public void m_8119_() {
        // When the long-range guard refuses, the whole tick is skipped, including super, damage
        // ticking and diagnostics.
        if (!DroneLongRangeTickGuard.beginServerSimulation(this)) {
            return;
        }

        long diagnosticsStartedNanos = RemoteViewUpstreamDiagnostics.beginDroneEntityTick(this);
        // The finally block records diagnostics timing even if damage or physics code throws.
        try {
            super.m_8119_();
            DroneDamageSystemV2.tick(this);
            // Authoritative server-only section. Clients run only super and the damage system
            // tick.
            if (!m_9236_().f_46443_) {
                // Example: with a timeout of 20 and the last input at game time 1000, tick 1021
                // gives 21 > 20, so the inputs are zeroed while the drone stays armed. They are
                // zeroed again every tick until a new input arrives.
                if (isArmed()
                    && lastControlGameTime != Long.MIN_VALUE
                    && m_9236_().m_46467_() - lastControlGameTime > MHWarfareConfig.SERVER.controlInputTimeoutTicks.get()) {
                    setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
                }
                // Disarming resets the armed counter. The airborne flag is cleared too, unless the
                // battery is burning.
                if (isArmed()) {
                    armedTicks++;
                } else {
                    armedTicks = 0;
                    if (!isBatteryBurning()) {
                        hasBeenAirborne = false;
                    }
                }
                // The fire runs before physics, so the disarm and zeroed inputs it applies take
                // effect in the same tick's flight step.
                tickBatteryFire();
                // When the water interaction reports that it handled the drone, flight physics is
                // skipped for this tick.
                boolean waterHandled = DroneWaterInteraction.tickWildHornets(this);
                if (!waterHandled) {
                    WildHornetsFlightPhysics.tick(this);
                }
                // Subclass hook that runs only on the server, after physics has moved the drone
                // this tick.
                afterAuthoritativeServerTick();
            }
        } finally {
            RemoteViewUpstreamDiagnostics.recordDroneEntityTick(this, diagnosticsStartedNanos);
        }
    }

    protected void afterAuthoritativeServerTick() {}

    public ItemStack getFrameStack() {
        return f_19804_.m_135370_(DATA_FRAME_STACK);
    }

    /**
     * A null or empty frame clears the stack, zeroes stored energy and returns before the sensor
     * and fraction updates.
     */
    public void setFrameStack(ItemStack frameStack) {
        if (frameStack == null || frameStack.m_41619_()) {
            f_19804_.m_135381_(DATA_FRAME_STACK, ItemStack.f_41583_);
            batteryWattHours = 0.0;
            return;
        }
        ItemStack stored = frameStack.m_41777_();
        // Forces the stored stack to a count of one whatever the caller passed.
        stored.m_41764_(1);
        f_19804_.m_135381_(DATA_FRAME_STACK, stored);
        // The sensor mode is re-sanitized because the frame may change which modes are allowed.
        f_19804_.m_135381_(DATA_VIDEO_SENSOR_MODE,
            DroneVideoSensorState.sanitizeForWildHornets(
                stored,
                f_19804_.m_135370_(DATA_VIDEO_SENSOR_MODE)));
        // Energy is filled from capacity only when the drone has none. Swapping frames with 3 Wh
        // left keeps 3 Wh, and a drained drone starts full.
        if (batteryWattHours <= 0.0) {
            batteryWattHours = WildHornetsLoadout.batteryCapacityWh(stored);
        }
        updateBatteryFraction();
    }

    public int getVideoSensorMode() {
        // Re-sanitizes on read as well, so the value returned always matches the current frame
        // even if the synced mode was set against an older one.
        return DroneVideoSensorState.sanitizeForWildHornets(
            getFrameStack(),
            f_19804_.m_135370_(DATA_VIDEO_SENSOR_MODE));
    }

    public void setVideoSensorMode(int mode) {
        f_19804_.m_135381_(DATA_VIDEO_SENSOR_MODE,
            DroneVideoSensorState.sanitizeForWildHornets(getFrameStack(), mode));
    }

    public boolean hasComponent(WildHornetsComponentSlot slot) {
        return WildHornetsData.hasComponent(getFrameStack(), slot);
    }

    public boolean isFlightReady() {
        // Ready means the frame passes WildHornetsData's check and the drone is neither crashed
        // nor burning.
        return WildHornetsData.isFlightReady(getFrameStack()) && !isCrashed() && !isBatteryBurning();
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    public boolean isOwnedBy(Player player) {
        return ownerUUID != null && ownerUUID.equals(player.m_20148_());
    }

    public boolean isArmed() {
        return f_19804_.m_135370_(DATA_ARMED);
    }

    public void setArmed(boolean armed) {
        boolean wasArmed = isArmed();
        // A request to arm is accepted only if the drone is flight-ready, not burning and its
        // synced battery fraction is above zero. Otherwise the drone ends up disarmed.
        boolean nextArmed = armed
                && isFlightReady()
                && !isBatteryBurning()
                && getBatteryFraction() > 0.0F;
        f_19804_.m_135381_(DATA_ARMED, nextArmed);
        // Inputs are zeroed on every disarm and on each transition from disarmed to armed.
        // Re-arming an already armed drone keeps its current inputs.
        if (!nextArmed || !wasArmed) {
            setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
        }
        if (nextArmed) {
            // Arming restarts the timeout clock from now, so the control timeout cannot trip at
            // once. It also restarts the fuse delay and requires a fresh airborne mark.
            lastControlGameTime = m_9236_().m_46467_();
            armedTicks = 0;
            hasBeenAirborne = false;
        } else {
            armedTicks = 0;
            if (!isBatteryBurning()) {
                hasBeenAirborne = false;
            }
        }
    }

    public boolean isBatteryBurning() {
        return f_19804_.m_135370_(DATA_BATTERY_FIRE);
    }

    public int getBatteryFireTicks() {
        return batteryFireTicks;
    }

    public void igniteBattery() {
        // Runs only on the server, once per fire, never during detonation, and only when a battery
        // component is installed.
        if (m_9236_().f_46443_ || isBatteryBurning() || detonating || !hasComponent(WildHornetsComponentSlot.BATTERY)) {
            return;
        }
        f_19804_.m_135381_(DATA_BATTERY_FIRE, true);
        batteryFireTicks = 0;
        // The fire counts as airborne if the drone is not m_20096_(), was marked airborne, or last
        // hit something faster than 0.12. That later lets even a gentle landing set off
        // tryBatteryFireImpactDetonation.
        batteryFireWasAirborne = !m_20096_() || hasBeenAirborne || getPreviousImpactSpeed() > 0.12;
        hasBeenAirborne = hasBeenAirborne || batteryFireWasAirborne;
        setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
        // Disarming here keeps hasBeenAirborne, because isBatteryBurning is already true.
        setArmed(false);
        if (m_9236_() instanceof ServerLevel serverLevel) {
            // Random kicks of up to ±1.2 degrees per tick in pitch, ±0.8 in yaw and ±1.6 in roll
            // are added to the current spin.
            double pitchJolt = (serverLevel.f_46441_.m_188500_() - 0.5) * 2.4;
            double yawJolt = (serverLevel.f_46441_.m_188500_() - 0.5) * 1.6;
            double rollJolt = (serverLevel.f_46441_.m_188500_() - 0.5) * 3.2;
            setAngularVelocity(
                getAngularPitchDegreesPerTick() + pitchJolt,
                getAngularYawDegreesPerTick() + yawJolt,
                getAngularRollDegreesPerTick() + rollJolt
            );
            serverLevel.m_6263_(
                null,
                m_20185_(),
                m_20186_(),
                m_20189_(),
                SoundEvents.f_11874_,
                SoundSource.BLOCKS,
                1.1F,
                0.78F + serverLevel.f_46441_.m_188501_() * 0.16F
            );
        }
    }

    /**
     * Server-only burn step that runs every tick while the fire flag is set.
     */
    private void tickBatteryFire() {
        if (!isBatteryBurning() || !(m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        batteryFireTicks++;
        // Re-zeroing and disarming every tick means neither control packets nor arm toggles can
        // restore flight while the battery burns.
        setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
        setArmed(false);
        // The drain is capacity/95 per tick, so a full battery empties within 95 ticks. For
        // example, 19 Wh loses 0.2 Wh per tick. The 0.1 floor still drains a frame that reports
        // zero capacity.
        double capacity = Math.max(0.1, WildHornetsLoadout.batteryCapacityWh(getFrameStack()));
        setBatteryWattHours(getBatteryWattHours() - capacity / 95.0);
        // Loses 0.1 health per tick, so 100 health lasts 1000 ticks. Reaching zero marks the drone
        // crashed through setHealthValue.
        setHealthValue(getHealthValue() - 0.1F);
        // Particles spawn within ±0.17 blocks horizontally at 55% of m_20206_().
        double x = m_20185_() + (serverLevel.f_46441_.m_188500_() - 0.5) * 0.34;
        double y = m_20186_() + m_20206_() * 0.55;
        double z = m_20189_() + (serverLevel.f_46441_.m_188500_() - 0.5) * 0.34;
        serverLevel.m_8767_(ParticleTypes.f_123744_, x, y, z, 2, 0.12, 0.09, 0.12, 0.018);
        serverLevel.m_8767_(batteryFireTicks < 28 ? ParticleTypes.f_123755_ : ParticleTypes.f_123777_,
            x, y + 0.05, z, 2, 0.18, 0.12, 0.18, 0.012);
        // Every fourth fire tick adds a small spin jitter of up to ±0.14, ±0.09 and ±0.18 degrees
        // per tick.
        if (batteryFireTicks % 4 == 0) {
            setAngularVelocity(
                getAngularPitchDegreesPerTick() + (serverLevel.f_46441_.m_188500_() - 0.5) * 0.28,
                getAngularYawDegreesPerTick() + (serverLevel.f_46441_.m_188500_() - 0.5) * 0.18,
                getAngularRollDegreesPerTick() + (serverLevel.f_46441_.m_188500_() - 0.5) * 0.36
            );
        }
    }

    public boolean tryBatteryFireImpactDetonation(double impactSpeed) {
        // Returns true only when this call starts a detonation. Nothing happens unless the battery
        // is burning, no detonation is under way and at least 4 fire ticks have passed.
        if (!isBatteryBurning() || detonating || batteryFireTicks < 4) {
            return false;
        }
        boolean touchedSurface = f_19862_ || f_19863_ || m_20096_();
        // Example: a fire that started on the ground and lands at 0.10 does nothing, while a fire
        // that started airborne detonates on any surface contact.
        boolean meaningfulImpact = impactSpeed >= 0.20 || batteryFireWasAirborne;
        if (!touchedSurface || !meaningfulImpact) {
            return false;
        }
        // The latch is set here, so the payload is detonated directly. detonatePayload would see
        // the latch and return early.
        detonating = true;
        setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
        if (getWarheadType().isExplosive()) {
            WildHornetsPayloadDetonation.detonate(this, OrdnanceBurstGeometry.SURFACE_IMPACT);
        } else {
            WildHornetsBatteryFailure.detonate(this);
        }
        return true;
    }

    public boolean isCrashed() {
        return f_19804_.m_135370_(DATA_CRASHED);
    }

    public void setCrashed(boolean crashed) {
        // Crashing also disarms the drone, but clearing the crash flag does not re-arm it.
        f_19804_.m_135381_(DATA_CRASHED, crashed);
        if (crashed) {
            setArmed(false);
        }
    }

    public WildHornetsFlightState getFlightState() {
        // Checks run in priority order: crashed, then not flight-ready, then disarmed. An armed
        // drone is ARMED while m_20096_() and FLYING otherwise.
        if (isCrashed()) {
            return WildHornetsFlightState.CRASHED;
        }
        if (!isFlightReady()) {
            return WildHornetsFlightState.DISABLED;
        }
        if (!isArmed()) {
            return WildHornetsFlightState.DISARMED;
        }
        return m_20096_() ? WildHornetsFlightState.ARMED : WildHornetsFlightState.FLYING;
    }

    public void setControlInputs(float throttle, float pitch, float roll, float yaw) {
        // Example: throttle 1.4 is stored as 1 and pitch -2 as -1.
        f_19804_.m_135381_(DATA_THROTTLE, Mth.m_14036_(throttle, 0.0F, 1.0F));
        f_19804_.m_135381_(DATA_PITCH_INPUT, Mth.m_14036_(pitch, -1.0F, 1.0F));
        f_19804_.m_135381_(DATA_ROLL_INPUT, Mth.m_14036_(roll, -1.0F, 1.0F));
        f_19804_.m_135381_(DATA_YAW_INPUT, Mth.m_14036_(yaw, -1.0F, 1.0F));
    }

    public void acceptControlInputs(float throttle, float pitch, float roll, float yaw, int sequence) {
        // The time and sequence are recorded even when the drone is disarmed, so input from a
        // disarmed drone still restarts the timeout clock and is stored as zeros.
        lastControlSequence = sequence;
        lastControlGameTime = m_9236_().m_46467_();
        if (!isArmed()) {
            setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
            return;
        }
        setControlInputs(throttle, pitch, roll, yaw);
    }

    public float getThrottleInput() {
        return f_19804_.m_135370_(DATA_THROTTLE);
    }

    public float getPitchInput() {
        return f_19804_.m_135370_(DATA_PITCH_INPUT);
    }

    public float getRollInput() {
        return f_19804_.m_135370_(DATA_ROLL_INPUT);
    }

    public float getYawInput() {
        return f_19804_.m_135370_(DATA_YAW_INPUT);
    }

    public float getRollDegrees() {
        return f_19804_.m_135370_(DATA_ROLL_DEGREES);
    }

    public void setRollDegrees(float value) {
        f_19804_.m_135381_(DATA_ROLL_DEGREES, Mth.m_14177_(value));
    }

    public float getHealthValue() {
        return f_19804_.m_135370_(DATA_HEALTH);
    }

    public float getHealthFraction() {
        // Health 25 gives 0.25.
        return getHealthValue() / 100.0F;
    }

    public void setHealthValue(float health) {
        // Values above 100 are stored as 100. The crash check uses the unclamped argument, so any
        // value of zero or less crashes and disarms the drone.
        f_19804_.m_135381_(DATA_HEALTH, Mth.m_14036_(health, 0.0F, 100.0F));
        if (health <= 0.0F) {
            setCrashed(true);
        }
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

    public void setBatteryWattHours(double value) {
        // Negative values clamp to zero. The synced fraction is refreshed, and an empty battery
        // disarms the drone.
        batteryWattHours = Math.max(0.0, value);
        updateBatteryFraction();
        if (batteryWattHours <= 0.0) {
            setArmed(false);
        }
    }

    public float getBatteryFraction() {
        return f_19804_.m_135370_(DATA_BATTERY_FRACTION);
    }

    private void updateBatteryFraction() {
        // Example: 12 Wh of a 20 Wh capacity gives 0.6, and overfill clamps to 1. A frame with
        // zero capacity, including an empty frame, gives 0, which setArmed treats as unable to
        // arm.
        double capacity = WildHornetsLoadout.batteryCapacityWh(getFrameStack());
        f_19804_.m_135381_(DATA_BATTERY_FRACTION,
            capacity <= 0.0 ? 0.0F : (float) Mth.m_14008_(batteryWattHours / capacity, 0.0, 1.0));
    }

    public double getAngularPitchDegreesPerTick() {
        return angularPitchDegreesPerTick;
    }

    public double getAngularYawDegreesPerTick() {
        return angularYawDegreesPerTick;
    }

    public double getAngularRollDegreesPerTick() {
        return angularRollDegreesPerTick;
    }

    /**
     * Stores the values as given, with no clamping or syncing.
     */
    public void setAngularVelocity(double pitch, double yaw, double roll) {
        angularPitchDegreesPerTick = pitch;
        angularYawDegreesPerTick = yaw;
        angularRollDegreesPerTick = roll;
    }

    public float getMotorFrontLeft() {
        return f_19804_.m_135370_(DATA_MOTOR_FL);
    }

    public float getMotorFrontRight() {
        return f_19804_.m_135370_(DATA_MOTOR_FR);
    }

    public float getMotorRearLeft() {
        return f_19804_.m_135370_(DATA_MOTOR_RL);
    }

    public float getMotorRearRight() {
        return f_19804_.m_135370_(DATA_MOTOR_RR);
    }

    public void setMotorSpools(float fl, float fr, float rl, float rr) {
        // Each spool is clamped to 0..1.
        f_19804_.m_135381_(DATA_MOTOR_FL, Mth.m_14036_(fl, 0.0F, 1.0F));
        f_19804_.m_135381_(DATA_MOTOR_FR, Mth.m_14036_(fr, 0.0F, 1.0F));
        f_19804_.m_135381_(DATA_MOTOR_RL, Mth.m_14036_(rl, 0.0F, 1.0F));
        f_19804_.m_135381_(DATA_MOTOR_RR, Mth.m_14036_(rr, 0.0F, 1.0F));
    }

    public float getAverageMotorSpool() {
        // Example: spools 0.2, 0.2, 0.1 and 0.3 average 0.2, which is above the 0.18 animation
        // threshold.
        return (getMotorFrontLeft() + getMotorFrontRight() + getMotorRearLeft() + getMotorRearRight()) * 0.25F;
    }

    public double getPreviousImpactSpeed() {
        return previousImpactSpeed;
    }

    public void setPreviousImpactSpeed(double speed) {
        previousImpactSpeed = Math.max(0.0, speed);
    }

    public boolean hasWarheadModule() {
        return hasComponent(WildHornetsComponentSlot.WARHEAD);
    }

    public WildHornetsWarheadType getWarheadType() {
        return WildHornetsPayloads.type(WildHornetsData.getComponent(getFrameStack(), WildHornetsComponentSlot.WARHEAD));
    }

    public void markAirborne() {
        // Ignored unless armed. setArmed clears the flag on every arm, so a mark only counts if it
        // comes after arming.
        if (isArmed()) {
            hasBeenAirborne = true;
        }
    }

    public boolean isContactFuseLive() {
        ItemStack payload = WildHornetsData.getComponent(getFrameStack(), WildHornetsComponentSlot.WARHEAD);
        // Live only when armed, not detonating, carrying an explosive warhead, marked airborne
        // since arming, and armed for at least the payload's delay. With a 10-tick delay,
        // armedTicks must reach 10 in the tick loop first.
        return isArmed()
            && !detonating
            && getWarheadType().isExplosive()
            && hasBeenAirborne
            && armedTicks >= WildHornetsPayloads.armingDelayTicks(payload);
    }

    public boolean isRadioProximityFuseLive() {
        ItemStack payload = WildHornetsData.getComponent(getFrameStack(), WildHornetsComponentSlot.WARHEAD);
        // Requires every contact-fuse condition plus a payload that reports a radio proximity
        // fuse.
        return isContactFuseLive() && WildHornetsPayloads.hasRadioProximityFuse(payload);
    }

    public boolean tryContactDetonation(double impactSpeed, AABB startBounds, AABB endBounds) {
        // Impacts slower than 0.16 never fire the fuse.
        if (!isContactFuseLive() || impactSpeed < 0.16) {
            return false;
        }
        DroneSweptEntityContact.Contact entityContact = null;
        if (m_9236_() instanceof ServerLevel serverLevel) {
            // The entity sweep runs only on a ServerLevel. It spans the start and end bounds with
            // a 0.04 margin and uses isValidContactTarget as the filter.
            entityContact = DroneSweptEntityContact.findFirst(serverLevel, this, startBounds, endBounds, 0.04,
                this::isValidContactTarget);
        }
        // Either block-collision flag counts as contact. Without one of these and without an
        // entity hit, the call returns false.
        boolean blockContact = f_19862_ || f_19863_;
        if (!blockContact && entityContact == null) {
            return false;
        }
        if (entityContact != null) {
            // On an entity hit, the drone's center is moved to the contact point before the burst.
            DroneSweptEntityContact.placeCenterAt(this, entityContact.center());
        }
        detonatePayload(OrdnanceBurstGeometry.SURFACE_IMPACT);
        return true;
    }

    private boolean isValidContactTarget(Entity target) {
        // Excludes null targets, the drone itself and any target whose m_6084_() is false.
        if (target == null || target == this || !target.m_6084_()) {
            return false;
        }
        // The owner is never a contact target. Beyond that, only living entities and controllable
        // drones qualify.
        if (target instanceof Player player && ownerUUID != null && ownerUUID.equals(player.m_20148_())) {
            return false;
        }
        return target instanceof LivingEntity || DroneEntityResolver.isControllableDrone(target);
    }

    public boolean requestRemoteDetonation(Player operator) {
        // Only the owner may trigger this, and only while the drone is armed, in the FLYING state
        // and carrying an explosive warhead. The burst is then an airburst.
        if (operator == null
                || !isOwnedBy(operator)
                || !isArmed()
                || getFlightState() != WildHornetsFlightState.FLYING
                || !getWarheadType().isExplosive()) {
            return false;
        }
        detonatePayload(OrdnanceBurstGeometry.AIRBURST);
        return true;
    }

    public void detonatePayload(OrdnanceBurstGeometry geometry) {
        // Server-only and runs once. Warheads that are not explosive are ignored here.
        if (m_9236_().f_46443_ || detonating || !getWarheadType().isExplosive()) {
            return;
        }
        // The latch is set before the burst so that damage or detonation requests arriving during
        // WildHornetsPayloadDetonation.detonate return early.
        detonating = true;
        setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
        WildHornetsPayloadDetonation.detonate(this, geometry);
    }

    public void detonateHighExplosive() {
        detonatePayload(OrdnanceBurstGeometry.SURFACE_IMPACT);
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // The client reports success without changing anything, and the server decides the
        // outcome.
        if (m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // A non-owner gets a red status message, and the interaction is consumed without changing
        // any state.
        if (!isOwnedBy(player)) {
            player.m_5661_(
                Component.m_237115_("message.mhwarfare.wild_hornets.not_owner").m_130940_(ChatFormatting.RED),
                true);
            return InteractionResult.CONSUME;
        }
        // Recovery branch, taken only when the drone is disarmed and m_20096_(). A copy of the
        // frame goes to the inventory through m_36054_ and is passed to m_36176_ when that returns
        // false. Then m_146870_ is called.
        if (player.m_6144_() && !isArmed() && m_20096_()) {
            ItemStack recovered = getFrameStack().m_41777_();
            if (!player.m_150109_().m_36054_(recovered)) {
                player.m_36176_(recovered, false);
            }
            m_146870_();
            return InteractionResult.CONSUME;
        }
        // The message reads the resulting state, because setArmed may refuse. Clicking with a dead
        // battery toggles to disarmed and shows the green disarmed message.
        setArmed(!isArmed());
        player.m_5661_(
            Component.m_237115_(isArmed()
                    ? "message.mhwarfare.wild_hornets.armed"
                    : "message.mhwarfare.wild_hornets.disarmed")
                .m_130940_(isArmed() ? ChatFormatting.RED : ChatFormatting.GREEN),
            true);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage is refused when m_6673_ accepts the source or a detonation has started, and
        // amounts of zero or less are ignored.
        if (m_6673_(source) || detonating) {
            return false;
        }
        if (amount <= 0.0F) {
            return false;
        }
        // Example: an amount of 5 with a multiplier of 1 takes 20 health. DroneDamageSystemV2
        // receives the scaled amount without the ×4.
        float incomingDamage = (float) (Math.max(0.0F, amount) * DroneBalance.damageTakenMultiplier());
        setHealthValue(getHealthValue() - incomingDamage * 4.0F);
        m_5834_();
        DroneDamageSystemV2.applyExternalDamage(this, source, incomingDamage);
        if (!m_9236_().f_46443_
            && m_9236_() instanceof ServerLevel serverLevel) {
            // A hit counts as direct when the source has a non-null m_7640_(). The chances are
            // computed from health after this hit has been applied.
            boolean directHit = source.m_7640_() != null;
            String hitPart = DroneLocalizedHit.part(this, source);
            float healthFractionAfterHit = getHealthFraction();
            if (getWarheadType().isExplosive()) {
                float warheadChance = WildHornetsDamageModel.warheadDetonationChance(
                    incomingDamage,
                    directHit,
                    healthFractionAfterHit);
                // A hit with no localized part, or on payload_mount, may set off the warhead.
                // Returning early then skips the battery and breakup checks.
                if ((hitPart == null || "payload_mount".equals(hitPart))
                        && serverLevel.f_46441_.m_188501_() < warheadChance) {
                    detonateHighExplosive();
                    return true;
                }
            }
            if (hasComponent(WildHornetsComponentSlot.BATTERY) && !isBatteryBurning()) {
                float batteryChance = WildHornetsDamageModel.batteryIgnitionChance(
                    incomingDamage,
                    directHit,
                    healthFractionAfterHit);
                // A drone brought to zero health has at least a 0.48 chance of igniting its
                // battery.
                if (getHealthValue() <= 0.0F) {
                    batteryChance = Math.max(batteryChance, 0.48F);
                }
                if ((hitPart == null || "battery".equals(hitPart))
                        && serverLevel.f_46441_.m_188501_() < batteryChance) {
                    igniteBattery();
                }
            }
            // Breakup runs only for a dead drone that is neither burning, including a fire started
            // just above, nor detonating. A burning wreck is left to the fire path.
            if (getHealthValue() <= 0.0F && !isBatteryBurning() && !detonating) {
                DroneBreakupEffects.breakApart(this);
            }
        }
        // Any accepted positive damage returns true, even when no warhead, battery or breakup
        // effect followed.
        return true;
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Order matters here. setFrameStack may fill energy from capacity, and the saved
        // watt-hours then overwrite it directly.
        if (tag.m_128441_(FRAME_STACK_TAG)) {
            setFrameStack(ItemStack.m_41712_(tag.m_128469_(FRAME_STACK_TAG)));
        }
        ownerUUID = tag.m_128403_(OWNER_TAG) ? tag.m_128342_(OWNER_TAG) : null;
        batteryWattHours = tag.m_128459_(BATTERY_TAG);
        // A missing health key loads as 100. A saved 0 crashes and disarms the drone through
        // setHealthValue.
        setHealthValue(tag.m_128441_(HEALTH_TAG) ? tag.m_128457_(HEALTH_TAG) : 100.0F);
        angularPitchDegreesPerTick = tag.m_128459_(ANGULAR_X_TAG);
        angularYawDegreesPerTick = tag.m_128459_(ANGULAR_Y_TAG);
        angularRollDegreesPerTick = tag.m_128459_(ANGULAR_Z_TAG);
        // The fire flag is restored before setArmed, so a burning drone always loads disarmed.
        f_19804_.m_135381_(DATA_BATTERY_FIRE, tag.m_128471_(BATTERY_FIRE_TAG));
        batteryFireTicks = Math.max(0, tag.m_128451_(BATTERY_FIRE_TICKS_TAG));
        batteryFireWasAirborne = tag.m_128471_(BATTERY_FIRE_AIRBORNE_TAG);
        loadPhysicalFailureMask(tag);
        // A missing sensor mode falls back to the frame's default. Either way the value is
        // sanitized against the frame loaded above.
        setVideoSensorMode(tag.m_128441_(VIDEO_SENSOR_MODE_TAG)
            ? tag.m_128451_(VIDEO_SENSOR_MODE_TAG)
            : DroneVideoSensorState.defaultForWildHornets(getFrameStack()));
        // Arming on load also restarts the timeout clock and the fuse counters from the current
        // game time.
        setArmed(tag.m_128471_("Armed") && !isBatteryBurning());
        setCrashed(tag.m_128471_("Crashed"));
        // Last, because batteryWattHours was assigned without the setter, so the synced fraction
        // must be brought in line.
        updateBatteryFraction();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // The frame and owner are written only when present. Detonating, armedTicks,
        // hasBeenAirborne, previous impact speed and control timing are not part of the tag.
        ItemStack frame = getFrameStack();
        if (!frame.m_41619_()) {
            CompoundTag frameTag = new CompoundTag();
            frame.m_41739_(frameTag);
            tag.m_128365_(FRAME_STACK_TAG, frameTag);
        }
        if (ownerUUID != null) {
            tag.m_128362_(OWNER_TAG, ownerUUID);
        }
        tag.m_128347_(BATTERY_TAG, batteryWattHours);
        tag.m_128350_(HEALTH_TAG, getHealthValue());
        tag.m_128347_(ANGULAR_X_TAG, angularPitchDegreesPerTick);
        tag.m_128347_(ANGULAR_Y_TAG, angularYawDegreesPerTick);
        tag.m_128347_(ANGULAR_Z_TAG, angularRollDegreesPerTick);
        tag.m_128379_("Armed", isArmed());
        tag.m_128379_("Crashed", isCrashed());
        tag.m_128379_(BATTERY_FIRE_TAG, isBatteryBurning());
        tag.m_128405_(BATTERY_FIRE_TICKS_TAG, batteryFireTicks);
        tag.m_128379_(BATTERY_FIRE_AIRBORNE_TAG, batteryFireWasAirborne);
        tag.m_128405_(VIDEO_SENSOR_MODE_TAG, getVideoSensorMode());
        savePhysicalFailureMask(tag);
    }

    @Override
    public CompoundTag createRemoteViewSnapshot() {
        CompoundTag snapshot = new CompoundTag();
        // Uses exactly the save format, so a snapshot carries the same fields as a saved entity.
        m_7380_(snapshot);
        return snapshot;
    }

    @Override
    public void applyRemoteViewSnapshot(CompoundTag snapshot) {
        // Null or empty snapshots are skipped. Loading an empty tag would otherwise reset health
        // to 100 and clear the flags.
        if (snapshot != null && !snapshot.m_128456_()) {
            m_7378_(snapshot);
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(
            new AnimationController<>(this, "flight_controller", 2, state -> {
                // Above an average spool of 0.18 the drone plays ARMED_IDLE while m_20096_() and
                // FLY otherwise. At or below 0.18 it plays IDLE.
                if (getAverageMotorSpool() > 0.18F) {
                    return state.setAndContinue(m_20096_() ? ARMED_IDLE : FLY);
                }
                return state.setAndContinue(IDLE);
            })
        );
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

}
