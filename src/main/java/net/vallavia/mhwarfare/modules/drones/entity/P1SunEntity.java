/*
 * Implements an armed quadcopter entity that carries a frame item, a battery, health and a warhead
 * tier. Most flight and fault state lives in synced entity data so clients can render it, while
 * the owner, target UUID, watt-hours and timers stay in plain fields on the server. On the server,
 * m_8119_ runs battery fire, control failure, water handling, input timeouts, optional guidance
 * and then P1SunFlightPhysics, and those classes read and write back through the getters and
 * setters here. Impacts go through tryContactDetonation, applyKineticImpactDamage,
 * tryBatteryImpactBurst and embedInSurface, and incoming damage in m_6469_ can detonate the
 * warhead, ignite the battery or fail motors and controls. State persists through the save-tag
 * methods, which the remote-view snapshot reuses.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

import java.util.UUID;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.drones.combat.DroneBreakupEffects;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneLocalizedHit;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageCarrier;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunBatteryFailure;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunDamageModel;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunData;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunExplosive;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunGuidanceSystem;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunHeavyDroneKillResolver;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunWarheadTier;
import net.vallavia.mhwarfare.modules.drones.physics.DroneBalance;
import net.vallavia.mhwarfare.modules.drones.physics.DroneSweptEntityContact;
import net.vallavia.mhwarfare.modules.drones.physics.DroneWaterInteraction;
import net.vallavia.mhwarfare.modules.drones.physics.P1SunFlightPhysics;
import net.vallavia.mhwarfare.modules.drones.remoteview.api.RemoteViewSnapshotProvider;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.vallavia.mhwarfare.modules.drones.world.DroneLongRangeTickGuard;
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
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class P1SunEntity extends Entity implements GeoEntity, RemoteViewSnapshotProvider, DronePhysicalDamageCarrier {
    /**
     * NBT keys shared by the reader m_7378_ and the writer m_7380_, which must use identical
     * strings; "Crashed", "MotorsArmed", "DetonationLocked" and the three angular keys are written
     * as literals in both methods instead.
     */
    private static final String FRAME_STACK_TAG = "FrameStack";
    private static final String OWNER_TAG = "Owner";
    private static final String BATTERY_TAG = "BatteryWh";
    private static final String HEALTH_TAG = "Health";
    private static final String TARGET_TAG = "SelectedTarget";
    private static final String BATTERY_FIRE_TAG = "BatteryFire";
    private static final String BATTERY_FIRE_TICKS_TAG = "BatteryFireTicks";
    private static final String CONTROL_FAILURE_TAG = "ControlFailure";
    private static final String MOTOR_FAILURE_MASK_TAG = "MotorFailureMask";
    private static final String IMPACT_EMBEDDED_TAG = "ImpactEmbedded";
    /**
     * One bit per motor, so a failure mask ranges over 0..15; m_7378_ clamps loaded masks to that
     * range, and failRandomMotor only ever ORs in one of these bits.
     */
    public static final int MOTOR_FRONT_LEFT = 1;
    public static final int MOTOR_FRONT_RIGHT = 2;
    public static final int MOTOR_REAR_LEFT = 4;
    public static final int MOTOR_REAR_RIGHT = 8;
    /**
     * getCameraPosition lifts the entity position by MODEL_ORIGIN_HEIGHT_BLOCKS before it adds the
     * forward and up camera offsets below.
     */
    public static final float MODEL_RENDER_SCALE = 1.38F;
    public static final double MODEL_ORIGIN_HEIGHT_BLOCKS = 0.62D;
    private static final double CAMERA_FORWARD_OFFSET_BLOCKS = 0.6296249978244305D;
    private static final double CAMERA_UP_OFFSET_BLOCKS = 0.11212499961256982D;
    private static final double KINETIC_CONTACT_INFLATE = 0.30D;
    /**
     * Kinetic strikes slower than this are ignored; applyKineticImpactDamage multiplies blocks per
     * tick by 20 to get metres per second, so 0.55 corresponds to 11 m/s.
     */
    private static final double MINIMUM_KINETIC_IMPACT_BLOCKS_PER_TICK = 0.55D;
    /**
     * Each accessor gets its default in m_8097_; values here are written on the server and read on
     * both sides, which is why flight inputs, spools, health and fault flags live here rather than
     * in plain fields.
     */
    private static final EntityDataAccessor<ItemStack> DATA_FRAME_STACK =
            SynchedEntityData.m_135353_(P1SunEntity.class, EntityDataSerializers.f_135033_);
    private static final EntityDataAccessor<Boolean> DATA_MOTORS_ARMED =
            SynchedEntityData.m_135353_(P1SunEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_CRASHED =
            SynchedEntityData.m_135353_(P1SunEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_BATTERY_FIRE =
            SynchedEntityData.m_135353_(P1SunEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_CONTROL_FAILURE =
            SynchedEntityData.m_135353_(P1SunEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_MOTOR_FAILURE_MASK =
            SynchedEntityData.m_135353_(P1SunEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_PHYSICAL_FAILURES =
            SynchedEntityData.m_135353_(P1SunEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_IMPACT_EMBEDDED =
            SynchedEntityData.m_135353_(P1SunEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_DETONATION_LOCKED =
            SynchedEntityData.m_135353_(P1SunEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_GUIDANCE_ACTIVE =
            SynchedEntityData.m_135353_(P1SunEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> DATA_THROTTLE =
            SynchedEntityData.m_135353_(P1SunEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_PITCH_INPUT =
            SynchedEntityData.m_135353_(P1SunEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ROLL_INPUT =
            SynchedEntityData.m_135353_(P1SunEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_YAW_INPUT =
            SynchedEntityData.m_135353_(P1SunEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ROLL_DEGREES =
            SynchedEntityData.m_135353_(P1SunEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_HEALTH =
            SynchedEntityData.m_135353_(P1SunEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_BATTERY_FRACTION =
            SynchedEntityData.m_135353_(P1SunEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_MOTOR_FL =
            SynchedEntityData.m_135353_(P1SunEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_MOTOR_FR =
            SynchedEntityData.m_135353_(P1SunEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_MOTOR_RL =
            SynchedEntityData.m_135353_(P1SunEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_MOTOR_RR =
            SynchedEntityData.m_135353_(P1SunEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_TARGET_ENTITY_ID =
            SynchedEntityData.m_135353_(P1SunEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Looping animations that registerControllers chooses from the average motor spool and from
     * ground contact.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.p1_sun.idle");
    private static final RawAnimation ARMED = RawAnimation.begin().thenLoop("animation.p1_sun.armed");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("animation.p1_sun.fly");
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * The only player accepted by acceptControlInputs, requestRemoteDetonation and the interaction
     * handler, and never counted as a contact target; null means no player passes isOwnedBy.
     */
    private UUID ownerUUID;
    /**
     * Server-side handle of the selected target; DATA_TARGET_ENTITY_ID carries the matching
     * numeric entity id to clients and is refreshed from this UUID in resolveSelectedTarget.
     */
    private UUID selectedTargetUUID;
    /**
     * Battery energy in watt-hours, kept within 0..520 by setBatteryWattHours;
     * DATA_BATTERY_FRACTION mirrors it as a 0..1 fraction.
     */
    private double batteryWattHours = 520.0D;
    private double angularPitchDegreesPerTick;
    private double angularYawDegreesPerTick;
    private double angularRollDegreesPerTick;
    private float previousRollDegrees;
    private double previousImpactSpeed;
    /**
     * Long.MIN_VALUE means no control input has arrived yet, which stops the input timeout in
     * m_8119_ from firing before the operator's first input.
     */
    private long lastControlGameTime = Long.MIN_VALUE;
    /**
     * Game time of the last input that arrived while guidance was active; the four override values
     * count only within 6 ticks of it.
     */
    private long lastOperatorOverrideGameTime = Long.MIN_VALUE;
    private float operatorOverrideThrottle;
    private float operatorOverridePitch;
    private float operatorOverrideRoll;
    private float operatorOverrideYaw;
    private int lastControlSequence = -1;
    /**
     * Ticks since the motors were last armed, reset to 0 on arming and while disarmed; the contact
     * fuse needs at least 2.
     */
    private int armedTicks;
    /**
     * Set by markAirborne only while armed, and cleared whenever the motors are disarmed;
     * isContactFuseLive requires it, so an armed drone that never left the ground has no live
     * contact fuse.
     */
    private boolean hasBeenAirborne;
    /**
     * Set by detonate and burstBattery and never cleared in this class; once true it stops further
     * detonation, battery bursts, battery ignition, embedding and damage handling in m_6469_.
     */
    private boolean detonating;
    /**
     * Starts at -100 so the 6-tick cooldown in applyKineticImpactDamage cannot block the first
     * strike, even at a tick count of 0.
     */
    private int lastKineticImpactTick = -100;
    private int batteryFireTicks;
    /**
     * Recorded when the battery ignites; when true, tryBatteryImpactBurst accepts impacts slower
     * than 0.20 blocks per tick.
     */
    private boolean batteryFireWasAirborne;

    /**
     * The -90 value is written both through m_146926_ and into f_19860_, so the current and
     * previous values agree from the first tick.
     */
    public P1SunEntity(final EntityType<? extends P1SunEntity> entityType, final Level level) {
        super(entityType, level);
        this.m_20242_(true);
        this.m_146926_(-90.0F);
        this.f_19860_ = -90.0F;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_FRAME_STACK, ItemStack.f_41583_);
        this.f_19804_.m_135372_(DATA_MOTORS_ARMED, false);
        this.f_19804_.m_135372_(DATA_CRASHED, false);
        this.f_19804_.m_135372_(DATA_BATTERY_FIRE, false);
        this.f_19804_.m_135372_(DATA_CONTROL_FAILURE, false);
        this.f_19804_.m_135372_(DATA_MOTOR_FAILURE_MASK, 0);
        this.f_19804_.m_135372_(DATA_PHYSICAL_FAILURES, 0);
        this.f_19804_.m_135372_(DATA_IMPACT_EMBEDDED, false);
        this.f_19804_.m_135372_(DATA_DETONATION_LOCKED, true);
        this.f_19804_.m_135372_(DATA_GUIDANCE_ACTIVE, false);
        this.f_19804_.m_135372_(DATA_THROTTLE, 0.0F);
        this.f_19804_.m_135372_(DATA_PITCH_INPUT, 0.0F);
        this.f_19804_.m_135372_(DATA_ROLL_INPUT, 0.0F);
        this.f_19804_.m_135372_(DATA_YAW_INPUT, 0.0F);
        this.f_19804_.m_135372_(DATA_ROLL_DEGREES, 0.0F);
        this.f_19804_.m_135372_(DATA_HEALTH, 100.0F);
        this.f_19804_.m_135372_(DATA_BATTERY_FRACTION, 1.0F);
        this.f_19804_.m_135372_(DATA_MOTOR_FL, 0.0F);
        this.f_19804_.m_135372_(DATA_MOTOR_FR, 0.0F);
        this.f_19804_.m_135372_(DATA_MOTOR_RL, 0.0F);
        this.f_19804_.m_135372_(DATA_MOTOR_RR, 0.0F);
        this.f_19804_.m_135372_(DATA_TARGET_ENTITY_ID, -1);
    }

    @Override
    public void m_8119_() {
        // The long-range guard can skip the whole update. Roll is captured before super and the
        // physics run, so getPreviousRollDegrees and getRollDegrees hold consecutive ticks'
        // values.
        if (!DroneLongRangeTickGuard.beginServerSimulation(this)) {
            return;
        }
        this.previousRollDegrees = this.getRollDegrees();
        super.m_8119_();
        DroneDamageSystemV2.tick(this);
        // The damage-system tick runs on both sides; on the client only particle effects follow,
        // and everything after this branch runs on the server.
        if (this.m_9236_().f_46443_) {
            this.tickClientDamageEffects();
            return;
        }
        // Fire and control failure are ticked before the water check, so a burning drone keeps
        // losing charge and health even in a tick that DroneWaterInteraction ends early.
        this.tickBatteryFire();
        this.tickControlFailure();

        if (DroneWaterInteraction.tickP1Sun(this)) {
            return;
        }

        // An embedded drone is pinned every tick: no velocity, spin or spool. If its battery is
        // alight it bursts once batteryFireTicks, just incremented by tickBatteryFire, reaches 6.
        if (this.isImpactEmbedded()) {
            this.m_20256_(Vec3.f_82478_);
            this.setAngularVelocity(0.0D, 0.0D, 0.0D);
            this.setMotorSpools(0.0F, 0.0F, 0.0F, 0.0F);
            if (this.isBatteryBurning() && this.batteryFireTicks >= 6) {
                this.burstBattery();
            }
            return;
        }
        // Input watchdog: once armed and after the first input, inputs drop to zero when none has
        // arrived within the configured timeout, unless guidance is active. Example: timeout 10,
        // last input at game time 100, zeroed at 111.
        if (this.isMotorsArmed()
                && this.lastControlGameTime != Long.MIN_VALUE
                && this.m_9236_().m_46467_() - this.lastControlGameTime > MHWarfareConfig.SERVER.controlInputTimeoutTicks.get()
                && !this.isGuidanceActive()) {
            this.setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
        }
        // An operator override made during guidance lapses after 6 ticks without input, the same
        // window hasOperatorGuidanceOverride reports.
        if (this.lastOperatorOverrideGameTime != Long.MIN_VALUE
                && this.m_9236_().m_46467_() - this.lastOperatorOverrideGameTime > 6L) {
            this.clearOperatorGuidanceOverride();
        }
        // Disarming also clears hasBeenAirborne, so the contact fuse needs a fresh flight after
        // every re-arm.
        if (this.isMotorsArmed()) {
            this.armedTicks++;
        } else {
            this.armedTicks = 0;
            this.hasBeenAirborne = false;
        }
        // Guidance is ticked before the flight physics within the same server tick.
        if (this.isGuidanceActive()) {
            P1SunGuidanceSystem.tick(this);
        }
        P1SunFlightPhysics.tick(this);
    }

    public ItemStack getFrameStack() {
        return this.f_19804_.m_135370_(DATA_FRAME_STACK);
    }

    public void setFrameStack(final ItemStack frameStack) {
        // A null or empty stack clears the frame. Otherwise a stack made with m_41777_ and forced
        // to count 1 is stored, and a drained battery is refilled to 520 Wh before the synced
        // fraction is refreshed.
        if (frameStack == null || frameStack.m_41619_()) {
            this.f_19804_.m_135381_(DATA_FRAME_STACK, ItemStack.f_41583_);
            return;
        }
        final ItemStack stored = frameStack.m_41777_();
        stored.m_41764_(1);
        this.f_19804_.m_135381_(DATA_FRAME_STACK, stored);
        if (this.batteryWattHours <= 0.0D) {
            this.batteryWattHours = 520.0D;
        }
        this.updateBatteryFraction();
    }

    public boolean isFlightReady() {
        // Flight needs a frame, no crash, no battery fire and some charge; setMotorsArmed refuses
        // to arm without all four.
        return !this.getFrameStack().m_41619_() && !this.isCrashed() && !this.isBatteryBurning() && this.getBatteryFraction() > 0.0F;
    }

    @Nullable
    public UUID getOwnerUUID() {
        return this.ownerUUID;
    }

    public void setOwnerUUID(@Nullable final UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    public boolean isOwnedBy(final Player player) {
        // False for a null player and for a drone without an owner.
        return player != null && this.ownerUUID != null && this.ownerUUID.equals(player.m_20148_());
    }

    public boolean isMotorsArmed() {
        return this.f_19804_.m_135370_(DATA_MOTORS_ARMED);
    }

    public void setMotorsArmed(final boolean armed) {
        // Arming is refused, and stored as false, unless the drone is flight-ready and not
        // burning. Inputs are zeroed on disarm and on a fresh false-to-true arm, but kept when
        // re-arming an armed drone. Arming stamps the control time so the input watchdog starts
        // counting now; disarming ends guidance and any override.
        final boolean next = armed && this.isFlightReady() && !this.isBatteryBurning();
        final boolean wasArmed = this.isMotorsArmed();
        this.f_19804_.m_135381_(DATA_MOTORS_ARMED, next);
        if (!next || !wasArmed) {
            this.setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
        }
        if (next) {
            this.lastControlGameTime = this.m_9236_().m_46467_();
            this.armedTicks = 0;
        } else {
            this.clearOperatorGuidanceOverride();
            this.setGuidanceActive(false);
        }
    }

    public boolean isCrashed() {
        return this.f_19804_.m_135370_(DATA_CRASHED);
    }

    public void setCrashed(final boolean crashed) {
        // Crashing disarms the motors, which also stops guidance. Clearing the crash flag releases
        // an embedded drone by clearing DATA_IMPACT_EMBEDDED and the f_19794_ flag that
        // embedInSurface sets.
        this.f_19804_.m_135381_(DATA_CRASHED, crashed);
        if (crashed) {
            this.clearOperatorGuidanceOverride();
            this.setMotorsArmed(false);
            this.setGuidanceActive(false);
            return;
        }
        if (this.isImpactEmbedded()) {
            this.f_19804_.m_135381_(DATA_IMPACT_EMBEDDED, false);
            this.f_19794_ = false;
        }
    }

    public boolean isBatteryBurning() {
        return this.f_19804_.m_135370_(DATA_BATTERY_FIRE);
    }

    public boolean isControlDamaged() {
        return this.f_19804_.m_135370_(DATA_CONTROL_FAILURE);
    }

    public void setControlDamaged(final boolean damaged) {
        // Damage also ends guidance and any operator override; clearing the flag does not turn
        // guidance back on.
        this.f_19804_.m_135381_(DATA_CONTROL_FAILURE, damaged);
        if (damaged) {
            this.clearOperatorGuidanceOverride();
            this.setGuidanceActive(false);
        }
    }

    public int getMotorFailureMask() {
        return this.f_19804_.m_135370_(DATA_MOTOR_FAILURE_MASK);
    }

    /**
     * Expects one MOTOR_* bit. Example: mask 5 (front-left and rear-left) reports MOTOR_REAR_LEFT
     * failed and MOTOR_FRONT_RIGHT working.
     */
    public boolean isMotorFailed(final int motorBit) {
        return (this.getMotorFailureMask() & motorBit) != 0;
    }

    @Override
    public int getPhysicalFailureMask() {
        return this.f_19804_.m_135370_(DATA_PHYSICAL_FAILURES);
    }

    @Override
    public void setPhysicalFailureMask(final int mask) {
        this.f_19804_.m_135381_(DATA_PHYSICAL_FAILURES, mask);
    }

    public boolean isImpactEmbedded() {
        return this.f_19804_.m_135370_(DATA_IMPACT_EMBEDDED);
    }

    public boolean isDetonationLocked() {
        return this.f_19804_.m_135370_(DATA_DETONATION_LOCKED);
    }

    public void setDetonationLocked(final boolean locked) {
        this.f_19804_.m_135381_(DATA_DETONATION_LOCKED, locked);
    }

    public boolean isGuidanceActive() {
        return this.f_19804_.m_135370_(DATA_GUIDANCE_ACTIVE);
    }

    public void setGuidanceActive(final boolean active) {
        // Guidance engages only while armed and when P1SunGuidanceSystem.canEngage agrees; any
        // refused or false request resets the guidance system's state for this drone.
        final boolean next = active && this.isMotorsArmed() && P1SunGuidanceSystem.canEngage(this);
        this.f_19804_.m_135381_(DATA_GUIDANCE_ACTIVE, next);
        if (!next) {
            P1SunGuidanceSystem.reset(this);
        }
    }

    public P1SunFlightState getFlightState() {
        // Checks run in priority order: a crash wins over guidance, guidance over disarmed, and
        // only an armed, unguided drone is split into ARMED on the ground or FLYING.
        if (this.isCrashed()) {
            return P1SunFlightState.CRASHED;
        }
        if (this.isGuidanceActive()) {
            return P1SunFlightState.GUIDANCE;
        }
        if (!this.isMotorsArmed()) {
            return P1SunFlightState.DISARMED;
        }
        return this.m_20096_() ? P1SunFlightState.ARMED : P1SunFlightState.FLYING;
    }

    public void setControlInputs(final float throttle, final float pitch, final float roll, final float yaw) {
        // Throttle is clamped to 0..1 and the three attitude axes to -1..1 before syncing, so
        // callers may pass raw stick values.
        this.f_19804_.m_135381_(DATA_THROTTLE, Mth.m_14036_(throttle, 0.0F, 1.0F));
        this.f_19804_.m_135381_(DATA_PITCH_INPUT, Mth.m_14036_(pitch, -1.0F, 1.0F));
        this.f_19804_.m_135381_(DATA_ROLL_INPUT, Mth.m_14036_(roll, -1.0F, 1.0F));
        this.f_19804_.m_135381_(DATA_YAW_INPUT, Mth.m_14036_(yaw, -1.0F, 1.0F));
    }

    public void acceptControlInputs(final Player operator,
                                    final float throttle,
                                    final float pitch,
                                    final float roll,
                                    final float yaw,
                                    final int sequence) {
        // Inputs from anyone but the owner are dropped without touching the control timestamp.
        // While guidance is active, inputs become a short-lived override instead of replacing the
        // synced inputs.
        if (!this.isOwnedBy(operator)) {
            return;
        }
        this.lastControlSequence = sequence;
        this.lastControlGameTime = this.m_9236_().m_46467_();
        if (this.isGuidanceActive()) {
            this.setOperatorGuidanceOverride(throttle, pitch, roll, yaw);
            return;
        }
        this.clearOperatorGuidanceOverride();
        this.setControlInputs(throttle, pitch, roll, yaw);
    }

    public float getThrottleInput() {
        return this.f_19804_.m_135370_(DATA_THROTTLE);
    }

    public float getPitchInput() {
        return this.f_19804_.m_135370_(DATA_PITCH_INPUT);
    }

    public float getRollInput() {
        return this.f_19804_.m_135370_(DATA_ROLL_INPUT);
    }

    public float getYawInput() {
        return this.f_19804_.m_135370_(DATA_YAW_INPUT);
    }

    public boolean hasOperatorGuidanceOverride() {
        // Example: last override input at game time 1000 stays valid through 1006; from 1007 it is
        // false, and m_8119_ clears the stored values.
        return this.lastOperatorOverrideGameTime != Long.MIN_VALUE
                && this.m_9236_().m_46467_() - this.lastOperatorOverrideGameTime <= 6L;
    }

    public float getOperatorOverrideThrottle() {
        return this.operatorOverrideThrottle;
    }

    public float getOperatorOverridePitch() {
        return this.operatorOverridePitch;
    }

    public float getOperatorOverrideRoll() {
        return this.operatorOverrideRoll;
    }

    public float getOperatorOverrideYaw() {
        return this.operatorOverrideYaw;
    }

    private void setOperatorGuidanceOverride(final float throttle, final float pitch, final float roll, final float yaw) {
        // Same clamping ranges as setControlInputs, but kept in plain fields on the server instead
        // of synced data.
        this.operatorOverrideThrottle = Mth.m_14036_(throttle, 0.0F, 1.0F);
        this.operatorOverridePitch = Mth.m_14036_(pitch, -1.0F, 1.0F);
        this.operatorOverrideRoll = Mth.m_14036_(roll, -1.0F, 1.0F);
        this.operatorOverrideYaw = Mth.m_14036_(yaw, -1.0F, 1.0F);
        this.lastOperatorOverrideGameTime = this.m_9236_().m_46467_();
    }

    private void clearOperatorGuidanceOverride() {
        // Long.MIN_VALUE marks no override, which both hasOperatorGuidanceOverride and the expiry
        // check in m_8119_ test for.
        this.operatorOverrideThrottle = 0.0F;
        this.operatorOverridePitch = 0.0F;
        this.operatorOverrideRoll = 0.0F;
        this.operatorOverrideYaw = 0.0F;
        this.lastOperatorOverrideGameTime = Long.MIN_VALUE;
    }

    public float getRollDegrees() {
        return this.f_19804_.m_135370_(DATA_ROLL_DEGREES);
    }

    public float getPreviousRollDegrees() {
        return this.previousRollDegrees;
    }

    public void setRollDegrees(final float value) {
        this.f_19804_.m_135381_(DATA_ROLL_DEGREES, Mth.m_14177_(value));
    }

    public float getHealthValue() {
        return this.f_19804_.m_135370_(DATA_HEALTH);
    }

    public float getHealthFraction() {
        // Health is clamped to 0..100 by setHealthValue, so the fraction stays within 0..1.
        return this.getHealthValue() / 100.0F;
    }

    public void setHealthValue(final float health) {
        this.f_19804_.m_135381_(DATA_HEALTH, Mth.m_14036_(health, 0.0F, 100.0F));
    }

    public float getControlAuthorityMultiplier() {
        // Authority falls linearly from 1.0 at full health to 0.28 at zero health and is scaled by
        // 0.46 when the flight controller is damaged. Example: health 50 gives 0.28 + 0.5 × 0.72 =
        // 0.64, or 0.294 with control damage.
        final float structural = Mth.m_14036_(0.28F + (this.getHealthFraction() * 0.72F), 0.2F, 1.0F);
        return this.isControlDamaged() ? structural * 0.46F : structural;
    }

    public void failRandomMotor() {
        // Runs only on the server. It counts the motors still working, draws a random index among
        // them, then walks the bits again and fails the motor at that index. Example: mask 5
        // leaves FR and RR; a draw of 1 skips FR and sets RR, giving mask 13. With all four failed
        // it does nothing.
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        final int mask = this.getMotorFailureMask();
        final int[] available = new int[] {MOTOR_FRONT_LEFT, MOTOR_FRONT_RIGHT, MOTOR_REAR_LEFT, MOTOR_REAR_RIGHT};
        int remaining = 0;
        for (int bit : available) {
            if ((mask & bit) == 0) {
                remaining++;
            }
        }
        if (remaining == 0) {
            return;
        }
        int selected = serverLevel.f_46441_.m_188503_(remaining);
        for (int bit : available) {
            if ((mask & bit) != 0) {
                continue;
            }
            if (selected-- == 0) {
                this.f_19804_.m_135381_(DATA_MOTOR_FAILURE_MASK, mask | bit);
                return;
            }
        }
    }

    public double getBatteryWattHours() {
        return this.batteryWattHours;
    }

    public void setBatteryWattHours(final double value) {
        // Clamps to 0..520 and refreshes the synced fraction; reaching zero disarms the motors.
        this.batteryWattHours = Mth.m_14008_(value, 0.0D, 520.0D);
        this.updateBatteryFraction();
        if (this.batteryWattHours <= 0.0D) {
            this.setMotorsArmed(false);
        }
    }

    public float getBatteryFraction() {
        return this.f_19804_.m_135370_(DATA_BATTERY_FRACTION);
    }

    private void updateBatteryFraction() {
        // Example: 260 Wh gives a fraction of 0.5.
        this.f_19804_.m_135381_(DATA_BATTERY_FRACTION,
                (float) Mth.m_14008_(this.batteryWattHours / 520.0D, 0.0D, 1.0D));
    }

    public double getAngularPitchDegreesPerTick() {
        return this.angularPitchDegreesPerTick;
    }

    public double getAngularYawDegreesPerTick() {
        return this.angularYawDegreesPerTick;
    }

    public double getAngularRollDegreesPerTick() {
        return this.angularRollDegreesPerTick;
    }

    public void setAngularVelocity(final double pitch, final double yaw, final double roll) {
        // Degrees per tick, stored as given; battery fire and control failure add random jitter on
        // top of the current values instead of replacing them.
        this.angularPitchDegreesPerTick = pitch;
        this.angularYawDegreesPerTick = yaw;
        this.angularRollDegreesPerTick = roll;
    }

    public float getMotorFrontLeft() {
        return this.f_19804_.m_135370_(DATA_MOTOR_FL);
    }

    public float getMotorFrontRight() {
        return this.f_19804_.m_135370_(DATA_MOTOR_FR);
    }

    public float getMotorRearLeft() {
        return this.f_19804_.m_135370_(DATA_MOTOR_RL);
    }

    public float getMotorRearRight() {
        return this.f_19804_.m_135370_(DATA_MOTOR_RR);
    }

    public void setMotorSpools(final float fl, final float fr, final float rl, final float rr) {
        this.f_19804_.m_135381_(DATA_MOTOR_FL, Mth.m_14036_(fl, 0.0F, 1.0F));
        this.f_19804_.m_135381_(DATA_MOTOR_FR, Mth.m_14036_(fr, 0.0F, 1.0F));
        this.f_19804_.m_135381_(DATA_MOTOR_RL, Mth.m_14036_(rl, 0.0F, 1.0F));
        this.f_19804_.m_135381_(DATA_MOTOR_RR, Mth.m_14036_(rr, 0.0F, 1.0F));
    }

    public float getAverageMotorSpool() {
        // Mean of the four clamped spools, 0..1; the animation controller switches away from IDLE
        // above 0.18.
        return (this.getMotorFrontLeft()
                + this.getMotorFrontRight()
                + this.getMotorRearLeft()
                + this.getMotorRearRight()) * 0.25F;
    }

    public double getPreviousImpactSpeed() {
        return this.previousImpactSpeed;
    }

    public void setPreviousImpactSpeed(final double speed) {
        // Negative speeds are stored as 0.
        this.previousImpactSpeed = Math.max(0.0D, speed);
    }

    public boolean hasWarhead() {
        return this.getWarheadTier() != null;
    }

    @Nullable
    public P1SunWarheadTier getWarheadTier() {
        return P1SunData.getWarheadTier(this.getFrameStack());
    }

    public void markAirborne() {
        // Has no effect while disarmed, so only flight after arming counts toward the contact
        // fuse.
        if (this.isMotorsArmed()) {
            this.hasBeenAirborne = true;
        }
    }

    public boolean hasBeenAirborne() {
        return this.hasBeenAirborne;
    }

    public boolean isContactFuseLive() {
        // The contact fuse needs armed motors, an unlocked detonator, no detonation under way, a
        // warhead, flight since arming and at least 2 armed ticks.
        return this.isMotorsArmed()
                && !this.isDetonationLocked()
                && !this.detonating
                && this.hasWarhead()
                && this.hasBeenAirborne
                && this.armedTicks >= 2;
    }

    @Nullable
    public DroneSweptEntityContact.Contact findSweptEntityContact(final AABB startBounds, final AABB endBounds) {
        // Returns null off the server; the swept search from startBounds to endBounds keeps only
        // entities accepted by isValidContactTarget.
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return null;
        }
        return DroneSweptEntityContact.findFirst(
                serverLevel,
                this,
                startBounds,
                endBounds,
                0.04D,
                this::isValidContactTarget);
    }

    public boolean tryContactDetonation(final double impactSpeed,
                                        @Nullable final DroneSweptEntityContact.Contact entityContact) {
        // Needs a live fuse and at least 0.18 blocks per tick. A block hit counts through either
        // collision flag, ground contact after flight, or a solid block within 0.055 below; an
        // entity contact moves the drone's centre onto the contact point first and makes that
        // entity the direct target.
        if (!this.isContactFuseLive() || impactSpeed < 0.18D) {
            return false;
        }
        final boolean blockContact = this.f_19862_
                || this.f_19863_
                || (this.hasBeenAirborne && this.m_20096_())
                || this.hasSolidSupportBelow(0.055D);
        if (!blockContact && entityContact == null) {
            return false;
        }
        if (entityContact != null) {
            DroneSweptEntityContact.placeCenterAt(this, entityContact.center());
        }
        this.detonate(entityContact != null ? entityContact.target() : null);
        return true;
    }

    private boolean isValidContactTarget(final Entity target) {
        // Rejects null, itself, targets for which m_6084_ is false, and the owning player; accepts
        // living entities and other controllable drones.
        if (target == null || target == this || !target.m_6084_()) {
            return false;
        }
        if (target instanceof Player player && this.ownerUUID != null && this.ownerUUID.equals(player.m_20148_())) {
            return false;
        }
        return target instanceof LivingEntity || DroneEntityResolver.isControllableDrone(target);
    }

    public boolean applyKineticImpactDamage(final double impactSpeed,
                                            @Nullable final DroneSweptEntityContact.Contact entityContact) {
        // Server only, needs at least 0.55 blocks per tick, an entity contact and 6 ticks since
        // the last strike. Damage is kinetic energy divided by 850 and clamped to 4..42, with a
        // mass floor of 0.5 kg. Example: 2000 g at 3.0 blocks per tick gives 60 m/s, 3600 J, 4.24
        // damage (5.0 against a drone), and the striker loses 0.72 × damage in health.
        if (this.m_9236_().f_46443_ || !(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return false;
        }
        if (impactSpeed < MINIMUM_KINETIC_IMPACT_BLOCKS_PER_TICK || this.f_19797_ - this.lastKineticImpactTick < 6) {
            return false;
        }
        if (entityContact == null) {
            return false;
        }
        final Entity target = entityContact.target();
        if (!this.isValidContactTarget(target)) {
            return false;
        }

        this.lastKineticImpactTick = this.f_19797_;
        DroneSweptEntityContact.placeCenterAt(this, entityContact.center());

        final double massKilograms = Math.max(0.5D, P1SunData.totalMassGrams(this.getFrameStack()) / 1000.0D);
        final double speedMetersPerSecond = impactSpeed * 20.0D;
        final double kineticEnergyJoules = 0.5D * massKilograms * speedMetersPerSecond * speedMetersPerSecond;
        float damage = (float) Mth.m_14008_(kineticEnergyJoules / 850.0D, 4.0D, 42.0D);
        if (DroneEntityResolver.isControllableDrone(target)) {
            damage *= 1.18F;
        }

        // Heavy FP1 targets go to P1SunHeavyDroneKillResolver first; normal damage is applied only
        // when that resolver reports it did not handle the strike.
        final boolean heavyKillHandled = target instanceof FP1Entity heavyTarget
                && P1SunHeavyDroneKillResolver.tryApplyKineticStrike(this, heavyTarget, damage, impactSpeed);
        if (!heavyKillHandled) {
            target.m_6469_(serverLevel.m_269111_().m_269264_(), damage);
        }

        // The target is pushed away from the drone's centre with strength 0.42 × impact speed
        // clamped to 0.18..1.35, plus a lift of at least 0.05; the push is skipped when the
        // centres coincide.
        Vec3 push = target.m_20191_().m_82399_().m_82546_(this.m_20191_().m_82399_());
        if (!target.m_213877_() && push.m_82556_() > 1.0e-6D) {
            push = push.m_82541_().m_82490_(Mth.m_14008_(impactSpeed * 0.42D, 0.18D, 1.35D));
            target.m_5997_(push.f_82479_, Math.max(0.05D, push.f_82480_ + 0.08D), push.f_82481_);
            target.f_19864_ = true;
        }
        if (!this.m_213877_()) {
            this.setHealthValue(this.getHealthValue() - (damage * 0.72F));
            if (this.getHealthValue() <= 0.0F && !this.detonating) {
                DroneBreakupEffects.breakApart(this);
            }
        }
        return true;
    }

    public boolean requestRemoteDetonation(final Player operator) {
        // Only the owner can trigger it, and only when the detonator is unlocked, a warhead is
        // fitted and no detonation is under way.
        if (operator == null
                || !this.isOwnedBy(operator)
                || this.isDetonationLocked()
                || !this.hasWarhead()
                || this.detonating) {
            return false;
        }
        this.detonate();
        return true;
    }

    public void detonate() {
        this.detonate(null);
    }

    private void detonate(@Nullable final Entity directContactTarget) {
        // Server only and once only: the detonating flag is set before P1SunExplosive runs, so
        // damage taken during the blast is ignored by m_6469_ and cannot trigger a second
        // detonation.
        final P1SunWarheadTier tier = this.getWarheadTier();
        if (this.m_9236_().f_46443_ || this.detonating || tier == null) {
            return;
        }
        this.detonating = true;
        this.setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
        P1SunExplosive.detonate(this, tier, directContactTarget);
    }

    public Vec3 getCameraPosition() {
        return this.getCameraPosition(this.m_20182_(), this.m_146908_(), this.m_146909_(), this.getRollDegrees());
    }

    public Vec3 getCameraPosition(final Vec3 origin, final float yaw, final float pitch, final float roll) {
        // The model origin is raised first, then the camera is moved along the pitch/yaw direction
        // and along the rolled local up axis; the overload takes explicit angles so callers can
        // pass other poses than the current one.
        final Vec3 modelOrigin = origin.m_82520_(0.0D, MODEL_ORIGIN_HEIGHT_BLOCKS, 0.0D);
        return modelOrigin
                .m_82549_(Vec3.m_82498_(pitch, yaw).m_82541_().m_82490_(CAMERA_FORWARD_OFFSET_BLOCKS))
                .m_82549_(localUpVector(yaw, pitch, roll).m_82490_(CAMERA_UP_OFFSET_BLOCKS));
    }

    public Vec3 getCameraForwardVector() {
        // A near-zero direction falls back to world up, so callers always receive a unit vector.
        Vec3 forward = Vec3.m_82498_(this.m_146909_(), this.m_146908_());
        return forward.m_82556_() < 1.0e-9D ? new Vec3(0.0D, 1.0D, 0.0D) : forward.m_82541_();
    }

    public Vec3 getCameraUpVector() {
        return localUpVector(this.m_146908_(), this.m_146909_(), this.getRollDegrees());
    }

    // Rotates the body's up axis by roll, then pitch, then yaw; falls back to world up when degenerate.
    private static Vec3 localUpVector(final float yawDegrees, final float pitchDegrees, final float rollDegrees) {
        // Example: yaw 0, pitch 0, roll 90 gives (-1, 0, 0), a quarter roll tipping the up axis
        // onto -X; with all angles zero the result is (0, 1, 0).
        final double yaw = Math.toRadians(-yawDegrees);
        final double pitch = Math.toRadians(pitchDegrees);
        final double roll = Math.toRadians(rollDegrees);
        final double xAfterRoll = -Math.sin(roll);
        final double yAfterPitch = Math.cos(roll) * Math.cos(pitch);
        final double zAfterPitch = Math.cos(roll) * Math.sin(pitch);
        final double x = (xAfterRoll * Math.cos(yaw)) + (zAfterPitch * Math.sin(yaw));
        final double z = (-xAfterRoll * Math.sin(yaw)) + (zAfterPitch * Math.cos(yaw));
        final Vec3 result = new Vec3(x, yAfterPitch, z);
        return result.m_82556_() < 1.0e-9D ? new Vec3(0.0D, 1.0D, 0.0D) : result.m_82541_();
    }

    public void selectTarget(@Nullable final Entity target) {
        // The UUID serves server lookups and the synced numeric id serves clients; a null target
        // clears both.
        if (target == null) {
            this.clearSelectedTarget();
            return;
        }
        this.selectedTargetUUID = target.m_20148_();
        this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, target.m_19879_());
    }

    public void clearSelectedTarget() {
        // Writes the guidance flag directly instead of calling setGuidanceActive, then resets the
        // guidance system's state for this drone.
        this.selectedTargetUUID = null;
        this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, -1);
        this.f_19804_.m_135381_(DATA_GUIDANCE_ACTIVE, false);
        P1SunGuidanceSystem.reset(this);
    }

    @Nullable
    public UUID getSelectedTargetUUID() {
        return this.selectedTargetUUID;
    }

    public int getSelectedTargetEntityId() {
        return this.f_19804_.m_135370_(DATA_TARGET_ENTITY_ID);
    }

    @Nullable
    public Entity resolveSelectedTarget() {
        // Clients resolve the synced numeric id. The server looks the UUID up, returns null for a
        // missing or removed entity, and re-syncs the current numeric id so clients follow the
        // same entity.
        if (this.m_9236_().f_46443_) {
            final int id = this.getSelectedTargetEntityId();
            return id < 0 ? null : this.m_9236_().m_6815_(id);
        }
        if (this.selectedTargetUUID == null || !(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return null;
        }
        final Entity target = serverLevel.m_8791_(this.selectedTargetUUID);
        if (target == null || target.m_213877_()) {
            return null;
        }
        this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, target.m_19879_());
        return target;
    }

    public double getSelectedTargetDistance() {
        // Returns -1 when no target resolves, so callers must test for a negative value before
        // using it as a distance.
        final Entity target = this.resolveSelectedTarget();
        return target == null ? -1.0D : this.m_20270_(target);
    }

    public void igniteBattery() {
        // Server only and once per fire. Whether the drone counts as airborne is fixed now from
        // ground state, flight history or a previous impact speed above 0.12. Ignition cuts
        // inputs, disarms, ends guidance, adds random spin of up to ±2, ±1.4 and ±2.5 degrees per
        // tick on pitch, yaw and roll, and plays a sound.
        if (this.m_9236_().f_46443_ || this.isBatteryBurning() || this.detonating || this.m_213877_()) {
            return;
        }
        this.f_19804_.m_135381_(DATA_BATTERY_FIRE, true);
        this.batteryFireTicks = 0;
        this.batteryFireWasAirborne = !this.m_20096_()
                || this.hasBeenAirborne
                || this.getPreviousImpactSpeed() > 0.12D;
        this.setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
        this.setMotorsArmed(false);
        this.setGuidanceActive(false);
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            this.setAngularVelocity(
                    this.getAngularPitchDegreesPerTick() + ((serverLevel.f_46441_.m_188500_() - 0.5D) * 4.0D),
                    this.getAngularYawDegreesPerTick() + ((serverLevel.f_46441_.m_188500_() - 0.5D) * 2.8D),
                    this.getAngularRollDegreesPerTick() + ((serverLevel.f_46441_.m_188500_() - 0.5D) * 5.0D));
            serverLevel.m_6263_(
                    null,
                    this.m_20185_(),
                    this.m_20186_(),
                    this.m_20189_(),
                    SoundEvents.f_11874_,
                    SoundSource.BLOCKS,
                    1.15F,
                    0.72F + (serverLevel.f_46441_.m_188501_() * 0.18F));
        }
    }

    private void tickBatteryFire() {
        // Every burning tick forces the drone disarmed and drains 4.52 Wh and 0.11 health, so a
        // full 520 Wh pack reaches zero after about 115 ticks. Every third tick adds spin jitter
        // unless embedded. The battery bursts after 170 ticks, or earlier once health reaches
        // zero.
        if (!this.isBatteryBurning() || !(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        this.batteryFireTicks++;
        this.setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
        this.setMotorsArmed(false);
        this.setGuidanceActive(false);
        this.setBatteryWattHours(this.getBatteryWattHours() - 4.521739130434782D);
        this.setHealthValue(this.getHealthValue() - 0.11F);
        if (this.batteryFireTicks % 3 == 0 && !this.isImpactEmbedded()) {
            this.setAngularVelocity(
                    this.getAngularPitchDegreesPerTick() + ((serverLevel.f_46441_.m_188500_() - 0.5D) * 0.75D),
                    this.getAngularYawDegreesPerTick() + ((serverLevel.f_46441_.m_188500_() - 0.5D) * 0.55D),
                    this.getAngularRollDegreesPerTick() + ((serverLevel.f_46441_.m_188500_() - 0.5D) * 1.05D));
        }
        if (this.batteryFireTicks >= 170 || this.getHealthValue() <= 0.0F) {
            this.burstBattery();
        }
    }

    private void tickControlFailure() {
        // Skipped while burning or embedded, so at most one of the fire or control-failure jitters
        // applies. Guidance is forced off every tick, and jitter is added every fourth tick with
        // severity 0.35 + (1 - health fraction) × 1.25. Example: health 40 gives 1.1, so pitch
        // shifts by up to ±0.55 degrees per tick.
        if (!this.isControlDamaged()
                || this.isBatteryBurning()
                || this.isImpactEmbedded()
                || !(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        this.setGuidanceActive(false);
        if (this.f_19797_ % 4 != 0) {
            return;
        }
        final double severity = 0.35D + ((1.0D - this.getHealthFraction()) * 1.25D);
        this.setAngularVelocity(
                this.getAngularPitchDegreesPerTick() + ((serverLevel.f_46441_.m_188500_() - 0.5D) * severity),
                this.getAngularYawDegreesPerTick() + ((serverLevel.f_46441_.m_188500_() - 0.5D) * severity * 0.7D),
                this.getAngularRollDegreesPerTick() + ((serverLevel.f_46441_.m_188500_() - 0.5D) * severity * 1.35D));
    }

    private void tickClientDamageEffects() {
        // Client effects for a burning battery appear on about 78% of ticks, around a point
        // jittered near the box centre; the second particle switches type for the first 24 of
        // every 80 ticks, and a third particle appears on about 32% of these ticks.
        if (!this.isBatteryBurning() || this.m_9236_().f_46441_.m_188501_() > 0.78F) {
            return;
        }
        final Vec3 center = this.m_20191_().m_82399_();
        double x = center.f_82479_ + ((this.m_9236_().f_46441_.m_188500_() - 0.5D) * 0.28D);
        double y = center.f_82480_ + ((this.m_9236_().f_46441_.m_188500_() - 0.5D) * 0.20D);
        double z = center.f_82481_ + ((this.m_9236_().f_46441_.m_188500_() - 0.5D) * 0.28D);
        this.m_9236_().m_7106_(ParticleTypes.f_123744_, x, y, z, 0.0D, 0.018D, 0.0D);
        this.m_9236_().m_7106_(this.f_19797_ % 80 < 24 ? ParticleTypes.f_123755_ : ParticleTypes.f_123777_,
                x, y + 0.05D, z, 0.0D, 0.025D, 0.0D);
        if (this.m_9236_().f_46441_.m_188501_() < 0.32F) {
            this.m_9236_().m_7106_(ParticleTypes.f_175830_, x, y, z,
                    (this.m_9236_().f_46441_.m_188500_() - 0.5D) * 0.08D,
                    this.m_9236_().f_46441_.m_188500_() * 0.08D,
                    (this.m_9236_().f_46441_.m_188500_() - 0.5D) * 0.08D);
        }
    }

    public boolean tryBatteryImpactBurst(final double impactSpeed,
                                         @Nullable final DroneSweptEntityContact.Contact entityContact) {
        // Needs a fire at least 5 ticks old, no detonation under way, and contact with a block
        // side, the ground or an entity. Impacts slower than 0.20 count only if the drone was
        // airborne when the fire started.
        if (!this.isBatteryBurning() || this.detonating || this.batteryFireTicks < 5) {
            return false;
        }
        final boolean contact = this.f_19862_ || this.f_19863_ || this.m_20096_() || entityContact != null;
        if (!contact || (impactSpeed < 0.20D && !this.batteryFireWasAirborne)) {
            return false;
        }
        if (entityContact != null) {
            DroneSweptEntityContact.placeCenterAt(this, entityContact.center());
        }
        this.burstBattery();
        return true;
    }

    private void burstBattery() {
        // Shares the detonating flag with the warhead path, so a drone that bursts its battery can
        // never detonate its warhead afterwards, and vice versa.
        if (this.m_9236_().f_46443_ || this.detonating || this.m_213877_()) {
            return;
        }
        this.detonating = true;
        P1SunBatteryFailure.detonate(this);
    }

    public void embedInSurface(@Nullable final Vec3 impactVelocity, final double impactSpeed) {
        // Physical damage is applied first, then the drone sinks along the impact direction, or
        // along the camera forward vector for a missing or near-zero velocity. Depth is 0.12 +
        // 0.09 × speed clamped to 0.14..0.38; speed 1.0 gives 0.21. The crash flag is set before
        // the embedded flag so setCrashed's disarm runs without touching the embed.
        if (this.m_9236_().f_46443_ || this.isImpactEmbedded() || this.detonating || this.m_213877_()) {
            return;
        }
        DronePhysicalDamageSystem.applyImpactDamage(this, impactSpeed, this.f_19863_ || this.m_20096_());
        Vec3 direction = impactVelocity == null || impactVelocity.m_82556_() < 1.0e-8D
                ? this.getCameraForwardVector()
                : impactVelocity.m_82541_();
        final double depth = Mth.m_14008_(0.12D + (impactSpeed * 0.09D), 0.14D, 0.38D);
        this.setCrashed(true);
        this.f_19804_.m_135381_(DATA_IMPACT_EMBEDDED, true);
        this.f_19794_ = true;
        this.m_6034_(this.m_20185_() + direction.f_82479_ * depth,
                this.m_20186_() + direction.f_82480_ * depth,
                this.m_20189_() + direction.f_82481_ * depth);
        this.m_20256_(Vec3.f_82478_);
        this.setAngularVelocity(0.0D, 0.0D, 0.0D);
        this.setMotorSpools(0.0F, 0.0F, 0.0F, 0.0F);
        this.f_19812_ = true;
    }

    private boolean hasSolidSupportBelow(final double depth) {
        // The bounding box is shifted down by at least 0.01 and narrowed by 0.04 on each
        // horizontal side, and any block collision found in that probe counts as support.
        final AABB supportProbe = this.m_20191_()
                .m_82386_(0.0D, -Math.max(0.01D, depth), 0.0D)
                .m_165897_(0.04D, 0.0D, 0.04D);
        return this.m_9236_().m_186434_(this, supportProbe).iterator().hasNext();
    }

    private boolean canRecoverToInventory() {
        // Recovery needs no detonation under way, no fire, some support below and a squared speed
        // of at most 0.16, so a speed of at most 0.4 blocks per tick.
        if (this.detonating || this.isBatteryBurning()) {
            return false;
        }
        final boolean supported = this.isImpactEmbedded()
                || this.m_20096_()
                || this.f_19863_
                || this.hasSolidSupportBelow(0.18D);
        return supported && this.m_20184_().m_82556_() <= 0.16D;
    }

    private boolean recoverToInventory(final Player player) {
        // Failure tells the player and changes nothing. On success the drone is disarmed and
        // locked before removal; the frame stack goes into the inventory or is dropped when the
        // inventory has no room.
        if (!this.canRecoverToInventory()) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.p1_sun.recovery_unavailable")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }

        this.setGuidanceActive(false);
        this.setMotorsArmed(false);
        this.setDetonationLocked(true);
        final ItemStack recovered = this.getFrameStack().m_41777_();
        if (!player.m_150109_().m_36054_(recovered)) {
            player.m_36176_(recovered, false);
        }
        this.m_146870_();
        player.m_5661_(Component.m_237115_("message.mhwarfare.p1_sun.recovered")
                .m_130940_(ChatFormatting.GREEN), true);
        return true;
    }

    @Override
    public InteractionResult m_6096_(final Player player, final InteractionHand hand) {
        if (this.m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!this.isOwnedBy(player)) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.p1_sun.not_owner").m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }

        if (player.m_6144_()) {
            this.recoverToInventory(player);
            return InteractionResult.CONSUME;
        }

        this.setMotorsArmed(!this.isMotorsArmed());
        player.m_5661_(Component.m_237115_(this.isMotorsArmed()
                ? "message.mhwarfare.p1_sun.armed"
                : "message.mhwarfare.p1_sun.disarmed").m_130940_(this.isMotorsArmed() ? ChatFormatting.RED : ChatFormatting.GREEN), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean m_6469_(final DamageSource source, final float amount) {
        // Incoming damage is scaled by DroneBalance and removes 3.4 health per point; 5 points at
        // multiplier 1 takes health from 100 to 83. Health and the damage system update on both
        // sides, and only the server rolls the outcomes below.
        if (this.m_6673_(source) || this.detonating || amount <= 0.0F) {
            return false;
        }
        final float incomingDamage = (float) (Math.max(0.0F, amount) * DroneBalance.damageTakenMultiplier());
        this.setHealthValue(this.getHealthValue() - (incomingDamage * 3.4F));
        this.m_5834_();
        DroneDamageSystemV2.applyExternalDamage(this, source, incomingDamage);
        if (this.m_9236_().f_46443_ || !(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return true;
        }
        final boolean directHit = source.m_7640_() != null;
        final String hitPart = DroneLocalizedHit.part(this, source);
        final float healthAfterHit = this.getHealthFraction();
        // A null hit part counts as hitting every component. A payload-mount hit with an unlocked
        // warhead detonates with chance incoming × 0.035, capped at 0.42 (0.175 for 5 points); a
        // detonation ends the handling.
        if ((hitPart == null || "payload_mount".equals(hitPart))
                && this.hasWarhead()
                && !this.isDetonationLocked()
                && serverLevel.f_46441_.m_188501_()
                < Mth.m_14036_(incomingDamage * 0.035F, 0.0F, 0.42F)) {
            this.detonate();
            return true;
        }
        if (!this.isBatteryBurning()) {
            // Ignition chance comes from P1SunDamageModel, with a floor of 0.58 once health has
            // reached zero; an ignition ends the handling, so a burning drone at zero health is
            // left for tickBatteryFire to burst.
            float ignitionChance = P1SunDamageModel.batteryIgnitionChance(
                    incomingDamage, directHit, healthAfterHit);
            if (this.getHealthValue() <= 0.0F) {
                ignitionChance = Math.max(ignitionChance, 0.58F);
            }
            if ((hitPart == null || "battery".equals(hitPart))
                    && serverLevel.f_46441_.m_188501_() < ignitionChance) {
                this.igniteBattery();
                return true;
            }
        }
        // Motor failure rolls only for hits without a located part; the control roll below is
        // independent, so one hit can cause both.
        if (hitPart == null && serverLevel.f_46441_.m_188501_()
                < P1SunDamageModel.motorFailureChance(incomingDamage, directHit, healthAfterHit)) {
            this.failRandomMotor();
        }
        if ((hitPart == null || "flight_controller".equals(hitPart))
                && !this.isControlDamaged()
                && serverLevel.f_46441_.m_188501_()
                < P1SunDamageModel.controlFailureChance(incomingDamage, directHit, healthAfterHit)) {
            this.setControlDamaged(true);
        }
        // Breakup is skipped while the battery burns because the fire path bursts the battery once
        // health is gone.
        if (this.getHealthValue() <= 0.0F && !this.detonating && !this.isBatteryBurning()) {
            DroneBreakupEffects.breakApart(this);
        }
        return true;
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    protected void m_7378_(final CompoundTag tag) {
        if (tag.m_128441_(FRAME_STACK_TAG)) {
            this.setFrameStack(ItemStack.m_41712_(tag.m_128469_(FRAME_STACK_TAG)));
        }
        this.ownerUUID = tag.m_128403_(OWNER_TAG) ? tag.m_128342_(OWNER_TAG) : null;
        this.selectedTargetUUID = tag.m_128403_(TARGET_TAG) ? tag.m_128342_(TARGET_TAG) : null;
        this.batteryWattHours = tag.m_128441_(BATTERY_TAG)
                ? tag.m_128459_(BATTERY_TAG)
                : 520.0D;
        this.setHealthValue(tag.m_128441_(HEALTH_TAG) ? tag.m_128457_(HEALTH_TAG) : 100.0F);
        this.angularPitchDegreesPerTick = tag.m_128459_("AngularPitch");
        this.angularYawDegreesPerTick = tag.m_128459_("AngularYaw");
        this.angularRollDegreesPerTick = tag.m_128459_("AngularRoll");
        this.setDetonationLocked(!tag.m_128441_("DetonationLocked")
                || tag.m_128471_("DetonationLocked"));
        this.f_19804_.m_135381_(DATA_BATTERY_FIRE, tag.m_128471_(BATTERY_FIRE_TAG));
        this.batteryFireTicks = tag.m_128451_(BATTERY_FIRE_TICKS_TAG);
        this.f_19804_.m_135381_(DATA_CONTROL_FAILURE, tag.m_128471_(CONTROL_FAILURE_TAG));
        this.f_19804_.m_135381_(DATA_MOTOR_FAILURE_MASK, Mth.m_14045_(tag.m_128451_(MOTOR_FAILURE_MASK_TAG), 0, 15));
        this.loadPhysicalFailureMask(tag);
        this.f_19804_.m_135381_(DATA_IMPACT_EMBEDDED, tag.m_128471_(IMPACT_EMBEDDED_TAG));
        this.f_19794_ = this.isImpactEmbedded();
        this.setCrashed(tag.m_128471_("Crashed"));
        this.setMotorsArmed(tag.m_128471_("MotorsArmed") && !this.isBatteryBurning());
        this.updateBatteryFraction();
    }

    @Override
    protected void m_7380_(final CompoundTag tag) {
        final ItemStack frame = this.getFrameStack();
        if (!frame.m_41619_()) {
            final CompoundTag frameTag = new CompoundTag();
            frame.m_41739_(frameTag);
            tag.m_128365_(FRAME_STACK_TAG, frameTag);
        }
        if (this.ownerUUID != null) {
            tag.m_128362_(OWNER_TAG, this.ownerUUID);
        }
        if (this.selectedTargetUUID != null) {
            tag.m_128362_(TARGET_TAG, this.selectedTargetUUID);
        }
        tag.m_128347_(BATTERY_TAG, this.batteryWattHours);
        tag.m_128350_(HEALTH_TAG, this.getHealthValue());
        tag.m_128347_("AngularPitch", this.angularPitchDegreesPerTick);
        tag.m_128347_("AngularYaw", this.angularYawDegreesPerTick);
        tag.m_128347_("AngularRoll", this.angularRollDegreesPerTick);
        tag.m_128379_("MotorsArmed", this.isMotorsArmed());
        tag.m_128379_("Crashed", this.isCrashed());
        tag.m_128379_("DetonationLocked", this.isDetonationLocked());
        tag.m_128379_(BATTERY_FIRE_TAG, this.isBatteryBurning());
        tag.m_128405_(BATTERY_FIRE_TICKS_TAG, this.batteryFireTicks);
        tag.m_128379_(CONTROL_FAILURE_TAG, this.isControlDamaged());
        tag.m_128405_(MOTOR_FAILURE_MASK_TAG, this.getMotorFailureMask());
        this.savePhysicalFailureMask(tag);
        tag.m_128379_(IMPACT_EMBEDDED_TAG, this.isImpactEmbedded());
    }

    @Override
    public CompoundTag createRemoteViewSnapshot() {
        final CompoundTag snapshot = new CompoundTag();
        this.m_7380_(snapshot);
        return snapshot;
    }

    @Override
    public void applyRemoteViewSnapshot(final CompoundTag snapshot) {
        // Null or empty snapshots are ignored, because loading an empty tag would reset health,
        // battery and flags to their defaults.
        if (snapshot != null && !snapshot.m_128456_()) {
            this.m_7378_(snapshot);
        }
    }

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
        // Above 0.18 average spool the controller plays ARMED on the ground and FLY in the air,
        // otherwise IDLE, with a 2-tick transition between them.
        controllers.add(new AnimationController<>(this, "flight_controller", 2, state -> {
            if (this.getAverageMotorSpool() > 0.18F) {
                return state.setAndContinue(this.m_20096_() ? ARMED : FLY);
            }
            return state.setAndContinue(IDLE);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses Forge's entity spawning packet from NetworkHooks.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
