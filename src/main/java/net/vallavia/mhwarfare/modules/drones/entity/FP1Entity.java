/*
 * Simulates an autonomous fixed-wing strike drone that can be mounted on a launcher block,
 * released into autopilot flight with an optional launch booster, damaged, crashed, exploded or
 * picked up by its owner. Most state lives in synced entity data: engine, fuel, commands, roll,
 * health, flight flags and autopilot targets. Launcher position, owner, angular rates and booster
 * id are plain fields that are only saved to and loaded from tags. Each simulated tick runs damage
 * systems, then water interaction (which can end the tick), engine and fuel, long-range audio,
 * then either pins the airframe to its launcher or runs autopilot, booster and flight physics in
 * that order. Two entry points drive this chain, the regular tick and
 * tickGenerationFreeCruiseContinuity, and lastServerSimulationGameTime stops them from simulating
 * the same game tick twice.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.block.HeavyStrikeLauncherBlock;
import net.vallavia.mhwarfare.modules.drones.combat.DroneBreakupEffects;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartSnapshot;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartSyncCarrier;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartsRuntime;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneComponentV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageMathV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneLocalizedHit;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageCarrier;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1AdvancedDamageController;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1AutopilotController;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1AutopilotPhase;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1Data;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1EngineState;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1FlightProfile;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1HeavyImpactEffects;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1ImpactExplosionService;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1PayloadDetonation;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1StrikePointAutopilot;
import net.vallavia.mhwarfare.modules.drones.heavy.HeavyFixedWingAircraft;
import net.vallavia.mhwarfare.modules.drones.heavy.HeavyFixedWingAutopilotMath;
import net.vallavia.mhwarfare.modules.drones.heavy.HeavyFixedWingFlightProfile;
import net.vallavia.mhwarfare.modules.drones.launch.HeavyStrikeLauncherSupport;
import net.vallavia.mhwarfare.modules.drones.physics.DroneWaterInteraction;
import net.vallavia.mhwarfare.modules.drones.physics.HeavyFixedWingFlightPhysics;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.vallavia.mhwarfare.modules.drones.remoteview.api.RemoteViewSnapshotProvider;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.vallavia.mhwarfare.modules.drones.server.audio.FP1LongRangeAudioServer;
import net.vallavia.mhwarfare.modules.drones.world.DroneChunkLoadingManager;
import net.vallavia.mhwarfare.modules.drones.world.DroneLongRangeTickGuard;
import net.vallavia.mhwarfare.modules.drones.world.HeavyDroneGenerationFreeCruisePolicy;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDefinition;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceDamageTarget;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
 * Flight physics, damage, ordnance, part-sync and remote-view systems work on this entity through
 * the implemented interfaces, so most of its public getters and setters are called back from those
 * static helper systems.
 */
public class FP1Entity extends Entity implements GeoEntity, HeavyFixedWingAircraft, DronePhysicalDamageCarrier, OrdnanceDamageTarget, DroneBreakablePartSyncCarrier, RemoteViewSnapshotProvider {
    /**
     * Mirrors breakable-part state for the two control surfaces and the fuel tank: a float
     * condition per part id plus an "<id>_detached" boolean. syncBreakablePartSnapshot writes it,
     * isExtraPartDetached and controlSurfaceAuthority read it, and it is saved under
     * "ExtraDamageVisual".
     */
    private static final EntityDataAccessor<CompoundTag> DATA_EXTRA_DAMAGE = SynchedEntityData.m_135353_(FP1Entity.class, EntityDataSerializers.f_135042_);

/**
 * Copies only the three fixed part ids from the snapshot. A part missing from the conditions map
 * counts as condition 1.0, and a part missing from the detached set counts as attached. The synced
 * value is replaced only when the new tag differs, so an unchanged snapshot leaves the synced
 * entry alone.
 */
@Override
public void syncBreakablePartSnapshot(DroneBreakablePartSnapshot snapshot) {
CompoundTag visual = new CompoundTag();
for (String id : new String[]{"left_control_surface", "right_control_surface", "fuel_tank"}) {
visual.m_128350_(id, snapshot.conditions().getOrDefault(id, 1.0F));
visual.m_128379_(id + "_detached", snapshot.detachedPartIds().contains(id));
}
if (!visual.equals(this.f_19804_.m_135370_(DATA_EXTRA_DAMAGE))) {
this.f_19804_.m_135381_(DATA_EXTRA_DAMAGE, visual);
}
}
/**
 * When the level's f_46443_ flag is set, the answer comes from the synced tag, and a missing key
 * reads as not detached. Otherwise it comes from DroneBreakablePartsRuntime, so the two paths
 * agree only after a snapshot has been synced.
 */
public boolean isExtraPartDetached(String id) {
return this.m_9236_().f_46443_
? this.f_19804_.m_135370_(DATA_EXTRA_DAMAGE).m_128471_(id + "_detached")
: DroneBreakablePartsRuntime.isDetached(this, id);
}
/**
 * side is "left" or "right" and is turned into a part id by appending "_control_surface". A
 * detached surface gives 0. On the synced path the condition is limited to 0..1, defaults to 1
 * when absent, and is squared, so condition 0.5 yields authority 0.25. The other path defers to
 * DroneBreakablePartsRuntime.authority with a 0.0 argument.
 */
public double controlSurfaceAuthority(String side) {
String id = side + "_control_surface";
if (this.isExtraPartDetached(id)) return 0.0D;
if (this.m_9236_().f_46443_) {
CompoundTag visual = this.f_19804_.m_135370_(DATA_EXTRA_DAMAGE);
float condition = visual.m_128441_(id) ? Mth.m_14036_(visual.m_128457_(id), 0.0F, 1.0F) : 1.0F;
return condition * condition;
}
return DroneBreakablePartsRuntime.authority(this, id, 0.0D);
}
/**
 * Averages the two surface authorities and maps the average onto 0.20..1.0, so control never drops
 * below a 20% floor. Example: left 1.0 and right 0.0 average 0.5, giving 0.20 + 0.80 * 0.5 = 0.60.
 * Both detached give 0.20.
 */
public double controlSurfaceBalanceFactor() {
return 0.20D + 0.80D * ((this.controlSurfaceAuthority("left") + this.controlSurfaceAuthority("right")) * 0.5D);
}

    /**
     * Converts model units into blocks in launchBoosterAttachmentWorldPosition: 0.86 / 16 =
     * 0.05375 blocks per model unit.
     */
    public static final float MODEL_RENDER_SCALE = 0.86F;
    /**
     * Vertical offset from the entity position to the model origin, added before the rolled
     * booster offset is applied.
     */
    public static final double MODEL_ORIGIN_HEIGHT_BLOCKS = 0.22D;
    /**
     * Default health in m_8097_ and the upper bound used by setHealthValue through
     * getMaximumHealthValue.
     */
    public static final float MAX_HEALTH = 180.0F;

    /**
     * Holds a copy of the airframe item stack with its count capped at one. Its data (launch
     * booster, fuel) is read and rewritten through FP1Data.
     */
    private static final EntityDataAccessor<ItemStack> DATA_FRAME =
            SynchedEntityData.m_135353_(FP1Entity.class, EntityDataSerializers.f_135033_);
    /**
     * Stored as an FP1EngineState ordinal. The save tag uses the same ordinal and decodes it with
     * FP1EngineState.fromId.
     */
    private static final EntityDataAccessor<Integer> DATA_ENGINE_STATE =
            SynchedEntityData.m_135353_(FP1Entity.class, EntityDataSerializers.f_135028_);
    /**
     * Spool is kept in 0..1 by setEngineSpool and is moved each tick toward a state-specific
     * target by approach.
     */
    private static final EntityDataAccessor<Float> DATA_ENGINE_SPOOL =
            SynchedEntityData.m_135353_(FP1Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_FUEL =
            SynchedEntityData.m_135353_(FP1Entity.class, EntityDataSerializers.f_135029_);
    /**
     * Power lies in 0..1; pitch, roll and yaw commands are limited to -1..1 by
     * setAutopilotCommands.
     */
    private static final EntityDataAccessor<Float> DATA_POWER_COMMAND =
            SynchedEntityData.m_135353_(FP1Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_PITCH_COMMAND =
            SynchedEntityData.m_135353_(FP1Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ROLL_COMMAND =
            SynchedEntityData.m_135353_(FP1Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_YAW_COMMAND =
            SynchedEntityData.m_135353_(FP1Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ROLL =
            SynchedEntityData.m_135353_(FP1Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_HEALTH =
            SynchedEntityData.m_135353_(FP1Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> DATA_RELEASED =
            SynchedEntityData.m_135353_(FP1Entity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_AIRBORNE =
            SynchedEntityData.m_135353_(FP1Entity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_CRASHED =
            SynchedEntityData.m_135353_(FP1Entity.class, EntityDataSerializers.f_135035_);
    /**
     * Bit mask read and written only through the physical-failure accessors and the load/save
     * failure-mask calls.
     */
    private static final EntityDataAccessor<Integer> DATA_PHYSICAL_FAILURES =
            SynchedEntityData.m_135353_(FP1Entity.class, EntityDataSerializers.f_135028_);
    /**
     * Counts as mounted only together with a non-null heavyLauncherPos; isHeavyLaunchLocked checks
     * both.
     */
    private static final EntityDataAccessor<Boolean> DATA_HEAVY_LAUNCH_LOCKED =
            SynchedEntityData.m_135353_(FP1Entity.class, EntityDataSerializers.f_135035_);
    /**
     * Remaining booster burn in ticks. startLaunchBooster bounds it to 0..80, and
     * tickLaunchBooster counts it down by one per simulated tick.
     */
    private static final EntityDataAccessor<Integer> DATA_BOOSTER_BURN_TICKS =
            SynchedEntityData.m_135353_(FP1Entity.class, EntityDataSerializers.f_135028_);
    /**
     * Stored as FP1AutopilotPhase.id(), not as an ordinal, and decoded with
     * FP1AutopilotPhase.fromId.
     */
    private static final EntityDataAccessor<Integer> DATA_AUTOPILOT_PHASE =
            SynchedEntityData.m_135353_(FP1Entity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_AUTOPILOT_HEADING =
            SynchedEntityData.m_135353_(FP1Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_AUTOPILOT_ALTITUDE =
            SynchedEntityData.m_135353_(FP1Entity.class, EntityDataSerializers.f_135029_);

    /**
     * Booster mount point in model units. It is scaled by MODEL_RENDER_SCALE / 16 and rotated into
     * world space by launchBoosterAttachmentWorldPosition.
     */
    private static final double BOOSTER_ROOT_MODEL_X = 0.0D;
    private static final double BOOSTER_ROOT_MODEL_Y = -11.1235744123D;
    private static final double BOOSTER_ROOT_MODEL_Z = -4.3125347374D;
    /**
     * Upward component added to the unit forward vector before renormalising, during every burn
     * tick. With level flight this aims thrust about 10 degrees above the nose.
     */
    private static final double BOOSTER_CLIMB_BIAS = 0.18D;
    /**
     * One-off speed, in blocks per tick, added along the ignition direction when a burn starts
     * from zero.
     */
    private static final double BOOSTER_IGNITION_KICK = 0.25D;
    /**
     * Upward component for the ignition kick. A level nose gives a direction about 31 degrees up,
     * because atan(0.60) is roughly 31 degrees.
     */
    private static final double BOOSTER_IGNITION_CLIMB_BIAS = 0.60D;

    /**
     * OFF, FUEL_STARVED and FAILED all loop the idle clip. STARTING and STOPPING play their clip
     * once and then fall back to the idle loop.
     */
    private static final RawAnimation ENGINE_OFF = RawAnimation.begin().thenLoop("animation.fp1.engine_idle");
    private static final RawAnimation ENGINE_START = RawAnimation.begin().thenPlay("animation.fp1.engine_start").thenLoop("animation.fp1.engine_idle");
    private static final RawAnimation ENGINE_RUN = RawAnimation.begin().thenLoop("animation.fp1.engine_fly");
    private static final RawAnimation ENGINE_STOP = RawAnimation.begin().thenPlay("animation.fp1.engine_shutdown").thenLoop("animation.fp1.engine_idle");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * With no owner, isOwnedBy is false for every player, so nobody can toggle the engine or pick
     * the airframe up.
     */
    @Nullable
    private UUID ownerUUID;
    /**
     * Non-null only while mounted. It is cleared by clearHeavyLauncherMount and saved together
     * with its facing.
     */
    @Nullable
    private BlockPos heavyLauncherPos;
    private Direction heavyLauncherFacing = Direction.NORTH;
    /**
     * When set, names a booster entity that cleanupLegacyAttachedBoosterEntity removes if it is
     * still attached. The detach and cleanup paths clear it.
     */
    @Nullable
    private UUID launchBoosterUUID;
    /**
     * Ticks since the last real engine state change; setEngineState resets it. STARTING moves to
     * IDLE after 14 ticks, and STOPPING moves to OFF after 25.
     */
    private int engineStateTicks;
    /**
     * Angular rates are not synced. They are written by the flight helpers through setAngularRates
     * and survive only via the save tag.
     */
    private double angularPitch;
    private double angularYaw;
    private double angularRoll;
    /**
     * Roll at the start of the latest simulated tick, captured before any roll update and exposed
     * through getPreviousRollDegrees.
     */
    private float previousRoll;
    /**
     * Game time of the last simulation pass. Long.MIN_VALUE can never equal a real game time, so
     * the first pass always runs.
     */
    private long lastServerSimulationGameTime = Long.MIN_VALUE;

    public FP1Entity(EntityType<? extends FP1Entity> type, Level level) {
        super(type, level);
        this.f_19850_ = true;
    }

    /**
     * Registers every synced accessor with its initial value: engine OFF with zero spool, a full
     * tank, power 0.18, full health, PRELAUNCH phase and all flags false. Each accessor must be
     * registered here before any getter reads it.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_EXTRA_DAMAGE, new CompoundTag());
        this.f_19804_.m_135372_(DATA_FRAME, ItemStack.f_41583_);
        this.f_19804_.m_135372_(DATA_ENGINE_STATE, FP1EngineState.OFF.ordinal());
        this.f_19804_.m_135372_(DATA_ENGINE_SPOOL, 0.0F);
        this.f_19804_.m_135372_(DATA_FUEL, 1.0F);
        this.f_19804_.m_135372_(DATA_POWER_COMMAND, 0.18F);
        this.f_19804_.m_135372_(DATA_PITCH_COMMAND, 0.0F);
        this.f_19804_.m_135372_(DATA_ROLL_COMMAND, 0.0F);
        this.f_19804_.m_135372_(DATA_YAW_COMMAND, 0.0F);
        this.f_19804_.m_135372_(DATA_ROLL, 0.0F);
        this.f_19804_.m_135372_(DATA_HEALTH, MAX_HEALTH);
        this.f_19804_.m_135372_(DATA_RELEASED, false);
        this.f_19804_.m_135372_(DATA_AIRBORNE, false);
        this.f_19804_.m_135372_(DATA_CRASHED, false);
        this.f_19804_.m_135372_(DATA_PHYSICAL_FAILURES, 0);
        this.f_19804_.m_135372_(DATA_HEAVY_LAUNCH_LOCKED, false);
        this.f_19804_.m_135372_(DATA_BOOSTER_BURN_TICKS, 0);
        this.f_19804_.m_135372_(DATA_AUTOPILOT_PHASE, FP1AutopilotPhase.PRELAUNCH.id());
        this.f_19804_.m_135372_(DATA_AUTOPILOT_HEADING, 0.0F);
        this.f_19804_.m_135372_(DATA_AUTOPILOT_ALTITUDE, 0.0F);
    }

    /**
     * The tick guard is consulted first, and a false result skips even the super tick. The
     * game-time check then drops a pass when tickGenerationFreeCruiseContinuity has already
     * simulated this game tick.
     */
    @Override
    public void m_8119_() {
        if (!DroneLongRangeTickGuard.beginServerSimulation(this)) {
            return;
        }
        if (!this.m_9236_().f_46443_) {
            long gameTime = this.m_9236_().m_46467_();

            if (this.lastServerSimulationGameTime == gameTime) {
                return;
            }

            this.lastServerSimulationGameTime = gameTime;
        }

        // Taken before the super tick and all flight updates, so it holds last tick's roll.
        this.previousRoll = this.getRollDegrees();
        super.m_8119_();
        if (!this.m_9236_().f_46443_) {
            this.tickPlatformDamageSystems();
            // A true result from water interaction ends the tick here, skipping engine, audio,
            // booster cleanup and flight.
            if (this.tickPlatformWaterInteraction()) {
                return;
            }
            this.tickPlatformEngineAndFuel();
            if (this.m_9236_() instanceof ServerLevel serverLevel) {
                tickPlatformLongRangeAudio(serverLevel);
            }
            this.cleanupLegacyAttachedBoosterEntity();
            // A mounted airframe is re-pinned to its launcher on every tick. Only an unmounted one
            // runs autopilot, booster and physics.
            if (this.isHeavyLaunchLocked()) {
                this.tickHeavyLauncherLock();
            } else {
                this.tickReleasedPlatformFlight();
            }
        }
    }

    /**
     * Advances a released, autonomously cruising airframe outside of the regular entity tick.
     * Returns false when the drone is not eligible or was already simulated this game tick.
     */
    public final boolean tickGenerationFreeCruiseContinuity() {
        // Returns false on the f_46443_ side, when m_213877_ is true, or when m_6084_ is false,
        // before any state changes.
        if (this.m_9236_().f_46443_ || this.m_213877_() || !this.m_6084_()) {
            return false;
        }

        // The cruise policy is checked before the game-time deduplication and the tick guard, so
        // an ineligible drone never stamps lastServerSimulationGameTime.
        boolean autonomousCruiseState = HeavyDroneGenerationFreeCruisePolicy.canAdvance(
                this.isFlightReleased(),
                this.isHeavyLaunchLocked(),
                this.isCrashed(),
                this.getAutopilotPhase());

        if (!autonomousCruiseState) {
            return false;
        }

        long gameTime = this.m_9236_().m_46467_();
        // If the regular tick already ran this game tick, nothing is simulated twice.
        if (this.lastServerSimulationGameTime == gameTime) {
            return false;
        }

        if (!DroneLongRangeTickGuard.beginServerSimulation(this)) {
            return false;
        }
        // Stamped only after the guard accepts, so a refused pass leaves the regular tick free to
        // run.
        this.lastServerSimulationGameTime = gameTime;

        // No super tick runs on this path, so the previous position, previous rotation and
        // previous roll are copied from the current values, and the f_19797_ counter is advanced
        // by hand.
        this.f_19854_ = this.m_20185_();
        this.f_19855_ = this.m_20186_();
        this.f_19856_ = this.m_20189_();
        this.f_19790_ = this.m_20185_();
        this.f_19791_ = this.m_20186_();
        this.f_19792_ = this.m_20189_();
        this.f_19859_ = this.m_146908_();
        this.f_19860_ = this.m_146909_();
        this.previousRoll = this.getRollDegrees();
        this.f_19797_++;

        // Damage can crash the drone, so eligibility is re-checked immediately. The method still
        // reports true because this tick was consumed.
        this.tickPlatformDamageSystems();
        if (!HeavyDroneGenerationFreeCruisePolicy.canAdvance(
                this.isFlightReleased(), this.isHeavyLaunchLocked(), this.isCrashed(), this.getAutopilotPhase())) {
            return true;
        }

        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            // The chunk lookup result decides only whether water interaction may run. Engine,
            // audio and flight continue even when it is null.
            boolean generated = serverLevel.m_7726_()
                    .m_7131_(this.m_146902_().f_45578_, this.m_146902_().f_45579_) != null;

            // Water interaction only runs when the current chunk is loaded.
            if (generated && this.tickPlatformWaterInteraction()) {
                return true;
            }

            this.tickPlatformEngineAndFuel();
            this.tickPlatformLongRangeAudio(serverLevel);
            this.cleanupLegacyAttachedBoosterEntity();

            // Engine and fuel updates can change the flags the policy reads, so it is checked
            // again before flight.
            if (!HeavyDroneGenerationFreeCruisePolicy.canAdvance(
                    this.isFlightReleased(), this.isHeavyLaunchLocked(), this.isCrashed(), this.getAutopilotPhase())) {
                return true;
            }

            this.tickGenerationFreeReleasedPlatformFlight();
            return true;
        }

        // Outside a ServerLevel, only the damage stage has run, yet the pass still counts as
        // consumed.
        return true;
    }

    /**
     * Same stages as tickReleasedPlatformFlight, minus the scripted terminal, with a policy check
     * after each stage. A crash or phase change during autopilot or booster therefore stops the
     * remaining steps for this pass.
     */
    protected void tickGenerationFreeReleasedPlatformFlight() {
        FP1AutopilotController.tick(this);
        if (!HeavyDroneGenerationFreeCruisePolicy.canAdvance(
                this.isFlightReleased(), this.isHeavyLaunchLocked(), this.isCrashed(), this.getAutopilotPhase())) {
            return;
        }
        this.tickLaunchBooster();
        if (HeavyDroneGenerationFreeCruisePolicy.canAdvance(
                this.isFlightReleased(), this.isHeavyLaunchLocked(), this.isCrashed(), this.getAutopilotPhase())) {
            HeavyFixedWingFlightPhysics.tick(this);
        }
    }

    /**
     * Each tick stage is a protected method, so a subclass can replace one stage while keeping the
     * order set by the two tick paths.
     */
    protected void tickPlatformDamageSystems() {
        DroneDamageSystemV2.tick(this);
        FP1AdvancedDamageController.tick(this);
    }

    protected boolean tickPlatformWaterInteraction() {
        return DroneWaterInteraction.tickHeavyStrike(this);
    }

    protected void tickPlatformEngineAndFuel() {
        this.tickEngineAndFuel();
    }

    protected void tickPlatformLongRangeAudio(ServerLevel serverLevel) {
        FP1LongRangeAudioServer.tick(serverLevel, this);
    }

    /**
     * The autopilot sets commands before the booster adds thrust. When the scripted terminal
     * handles the tick by returning true, normal flight physics is skipped for it.
     */
    protected void tickReleasedPlatformFlight() {
        FP1AutopilotController.tick(this);
        this.tickLaunchBooster();
        if (!this.tickPlatformScriptedTerminal()) {
            HeavyFixedWingFlightPhysics.tick(this);
        }
    }

    /**
     * Checks run in priority order: a crash or engine authority at or below 0.055 forces FAILED,
     * then an empty tank, then the normal state machine. Each branch only moves spool toward a
     * target by a fixed step; for example, spool 0.5 while failed reaches 0 after 7 ticks at 0.080
     * per tick.
     */
    private void tickEngineAndFuel() {
        FP1EngineState state = this.getEngineState();
        this.engineStateTicks++;

        if (this.isCrashed() || this.engineDamageAuthority() <= 0.055D) {
            if (state != FP1EngineState.FAILED) {
                this.setEngineState(FP1EngineState.FAILED);
            }
            this.setEngineSpool(approach(this.getEngineSpool(), 0.0F, 0.080F));
            return;
        }

        // An engine that is already OFF stays OFF on an empty tank; every other state becomes
        // FUEL_STARVED.
        if (this.getFuelFraction() <= 0.0F) {
            if (state != FP1EngineState.OFF && state != FP1EngineState.FUEL_STARVED) {
                this.setEngineState(FP1EngineState.FUEL_STARVED);
            }
            this.setEngineSpool(approach(this.getEngineSpool(), 0.0F, 0.055F));
            return;
        }

        switch (state) {
            case OFF -> this.setEngineSpool(approach(this.getEngineSpool(), 0.0F, 0.060F));
            // STARTING moves to IDLE after 14 ticks whatever the spool has reached. From 0 at
            // 0.035 per tick, spool is only at 0.30 by the ninth tick.
            case STARTING -> {
                this.setEngineSpool(approach(this.getEngineSpool(), 0.30F, 0.035F));
                this.consumeIdleFuel(0.30D);
                if (this.engineStateTicks >= 14) {
                    this.setEngineState(FP1EngineState.IDLE);
                }
            }
            case IDLE -> {
                this.setEngineSpool(approach(this.getEngineSpool(), 0.31F, 0.025F));
                this.consumeIdleFuel(0.22D);
                // The engine switches up above 0.26 power and down below 0.20 (see RUNNING). A
                // command between the two keeps whichever of IDLE or RUNNING is current.
                if (this.getPowerCommand() > 0.26F) {
                    this.setEngineState(FP1EngineState.RUNNING);
                }
            }
            case RUNNING -> {
                // Maps power onto spool 0.36..1.0: power 0.5 targets 0.36 + 0.32 = 0.68, and power
                // 1 targets 1.0.
                float target = 0.36F + (0.64F * this.getPowerCommand());
                this.setEngineSpool(approach(this.getEngineSpool(), target, 0.022F));
                // Once released, fuel burn is handled by consumeFuelForFlight.
                if (!this.isFlightReleased()) {
                    this.consumeIdleFuel(0.35D + (this.getPowerCommand() * 0.55D));
                }
                if (this.getPowerCommand() < 0.20F) {
                    this.setEngineState(FP1EngineState.IDLE);
                }
            }
            case STOPPING -> {
                this.setEngineSpool(approach(this.getEngineSpool(), 0.0F, 0.035F));
                // STOPPING ends at whichever comes first, 25 ticks or spool at or below 0.010.
                if (this.engineStateTicks >= 25 || this.getEngineSpool() <= 0.010F) {
                    this.setEngineState(FP1EngineState.OFF);
                }
            }
            case FUEL_STARVED, FAILED -> this.setEngineSpool(approach(this.getEngineSpool(), 0.0F, 0.055F));
        }
    }

    /**
     * At load 1.0 a full tank lasts 504000 ticks. IDLE load 0.22 stretches that to about 2.29
     * million ticks, and RUNNING at full power before release (load 0.90) gives 560000 ticks.
     */
    private void consumeIdleFuel(double load) {
        double referencePerTick = 1.0D / 504000.0D;
        this.setFuelFraction(this.getFuelFraction() - referencePerTick * load);
    }

    public ItemStack getFrameStack() {
        return this.f_19804_.m_135370_(DATA_FRAME);
    }

    /**
     * Stores a copy rather than the caller's stack, so later changes to the argument do not reach
     * the synced value. The copy's count is capped at one.
     */
    public void setFrameStack(ItemStack stack) {
        ItemStack copy = stack.m_41777_();
        copy.m_41764_(Math.min(copy.m_41613_(), 1));
        this.f_19804_.m_135381_(DATA_FRAME, copy);
    }

    @Nullable
    public UUID getOwnerUUID() {
        return this.ownerUUID;
    }

    public void setOwnerUUID(@Nullable UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    /**
     * False for a null player or when no owner is recorded.
     */
    public boolean isOwnedBy(Player player) {
        return player != null && this.ownerUUID != null && this.ownerUUID.equals(player.m_20148_());
    }

    public FP1EngineState getEngineState() {
        return FP1EngineState.fromId(this.f_19804_.m_135370_(DATA_ENGINE_STATE));
    }

    /**
     * A null state becomes OFF. The tick counter resets only on a real change, so setting the
     * current state again does not restart the STARTING or STOPPING timers.
     */
    private void setEngineState(FP1EngineState state) {
        if (state == null) {
            state = FP1EngineState.OFF;
        }
        if (this.getEngineState() != state) {
            this.f_19804_.m_135381_(DATA_ENGINE_STATE, state.ordinal());
            this.engineStateTicks = 0;
        }
    }

    /**
     * Always refused on the f_46443_ side. An on-request is refused when the drone is crashed, out
     * of fuel or at engine authority 0.055 or below. Otherwise it starts only from OFF, STOPPING
     * or FUEL_STARVED, and reports success without change in other states. An off-request zeroes
     * power and enters STOPPING only from STARTING, IDLE or RUNNING, and always reports success.
     */
    public boolean requestEngineOn(boolean requested) {
        if (this.m_9236_().f_46443_) {
            return false;
        }

        FP1EngineState state = this.getEngineState();
        if (requested) {
            if (this.isCrashed() || this.getFuelFraction() <= 0.0F || this.engineDamageAuthority() <= 0.055D) {
                return false;
            }
            if (state == FP1EngineState.OFF || state == FP1EngineState.STOPPING || state == FP1EngineState.FUEL_STARVED) {
                this.setEngineState(FP1EngineState.STARTING);
            }
            return true;
        }

        if (state == FP1EngineState.STARTING || state == FP1EngineState.IDLE || state == FP1EngineState.RUNNING) {
            this.setPowerCommand(0.0F);
            this.setEngineState(FP1EngineState.STOPPING);
        }
        return true;
    }

    /**
     * Release requires an unreleased, uncrashed, fuelled airframe whose engine is IDLE or RUNNING.
     * The launcher mount is cleared before the released flag is set, then full power and RUNNING
     * are forced before launch physics and autopilot are prepared, and finally drone chunk loading
     * is refreshed.
     */
    public boolean releaseForLaunch(Vec3 direction, double launchSpeedBlocksPerTick) {
        if (this.m_9236_().f_46443_
                || this.isFlightReleased()
                || this.isCrashed()
                || this.getFuelFraction() <= 0.0F
                || (this.getEngineState() != FP1EngineState.IDLE && this.getEngineState() != FP1EngineState.RUNNING)) {
            return false;
        }

        this.clearHeavyLauncherMount();
        this.setFlightReleased(true);
        this.setPowerCommand(1.0F);
        this.setEngineState(FP1EngineState.RUNNING);
        this.preparePlatformLaunch(direction, launchSpeedBlocksPerTick);
        if (this.m_9236_() instanceof ServerLevel serverLevel) DroneChunkLoadingManager.refreshDroneNow(serverLevel, this);
        return true;
    }

    /**
     * Launch physics runs first, so the autopilot initialises from the post-launch motion and
     * direction.
     */
    protected void preparePlatformLaunch(Vec3 direction, double launchSpeedBlocksPerTick) {
        HeavyFixedWingFlightPhysics.prepareLaunch(this, direction, launchSpeedBlocksPerTick);
        FP1AutopilotController.initializeForLaunch(this, direction);
    }

    /**
     * Power goes through setPowerCommand and is limited to 0..1; the three attitude commands are
     * limited to -1..1.
     */
    public void setAutopilotCommands(float power, float pitch, float roll, float yaw) {
        this.setPowerCommand(power);
        this.f_19804_.m_135381_(DATA_PITCH_COMMAND, Mth.m_14036_(pitch, -1.0F, 1.0F));
        this.f_19804_.m_135381_(DATA_ROLL_COMMAND, Mth.m_14036_(roll, -1.0F, 1.0F));
        this.f_19804_.m_135381_(DATA_YAW_COMMAND, Mth.m_14036_(yaw, -1.0F, 1.0F));
    }

    public FP1AutopilotPhase getAutopilotPhase() {
        return FP1AutopilotPhase.fromId(this.f_19804_.m_135370_(DATA_AUTOPILOT_PHASE));
    }

    /**
     * Null falls back to PRELAUNCH.
     */
    public void setAutopilotPhase(FP1AutopilotPhase phase) {
        this.f_19804_.m_135381_(DATA_AUTOPILOT_PHASE, (phase == null ? FP1AutopilotPhase.PRELAUNCH : phase).id());
    }

    public float getAutopilotTargetHeadingDegrees() {
        return this.f_19804_.m_135370_(DATA_AUTOPILOT_HEADING);
    }

    /**
     * Non-finite headings store 0. Finite ones pass through Mth.m_14177_ before storage.
     */
    public void setAutopilotTargetHeadingDegrees(float heading) {
        this.f_19804_.m_135381_(DATA_AUTOPILOT_HEADING, Float.isFinite(heading) ? Mth.m_14177_(heading) : 0.0F);
    }

    public float getAutopilotTargetAltitude() {
        return this.f_19804_.m_135370_(DATA_AUTOPILOT_ALTITUDE);
    }

    /**
     * A non-finite altitude stores 0; finite values are stored unbounded.
     */
    public void setAutopilotTargetAltitude(float altitude) {
        this.f_19804_.m_135381_(DATA_AUTOPILOT_ALTITUDE, Float.isFinite(altitude) ? altitude : 0.0F);
    }

    /**
     * The hooks from here to the turn command let the autopilot ask the platform for adjustments.
     * For FP1 they only limit the requested values, apart from the terminal pitch override.
     */
    public boolean usesHighSpeedTerrainAvoidance() {
        return false;
    }

    public boolean updatePlatformStrikeTargets() {
        return FP1StrikePointAutopilot.updateTargets(this);
    }

    public boolean tickPlatformScriptedTerminal() {
        return FP1StrikePointAutopilot.tickScriptedTerminal(this);
    }

    public float adjustPlatformAutopilotPower(FP1AutopilotPhase phase, float requestedPower) {
        return Mth.m_14036_(requestedPower, 0.0F, 1.0F);
    }

    /**
     * In TERMINAL, and only while the flight profile is FP1FlightProfile.PROFILE, the requested
     * pitch is replaced by a command that steers toward FP1StrikePointAutopilot's terminal pitch
     * target, damped by the current pitch rate. getHeavyFlightProfile returns that profile here,
     * so the override applies to every FP1 terminal dive unless a subclass changes the profile.
     */
    public float adjustPlatformAutopilotPitchCommand(FP1AutopilotPhase phase, double targetPitchDegrees, double currentPitchDegrees, float requestedPitchCommand) {
        if (phase == FP1AutopilotPhase.TERMINAL && this.getHeavyFlightProfile() == FP1FlightProfile.PROFILE) {
            requestedPitchCommand = HeavyFixedWingAutopilotMath.pitchCommand(
                    FP1StrikePointAutopilot.terminalPitchTarget(this), currentPitchDegrees, this.getAngularPitchRadiansPerSecond());
        }
        return Mth.m_14036_(requestedPitchCommand, -1.0F, 1.0F);
    }

    /**
     * Passes the requested roll target through unchanged and limits only yaw to -1..1.
     */
    public AutopilotTurnCommand adjustPlatformAutopilotTurnCommand(FP1AutopilotPhase phase, double headingErrorDegrees, double requestedTargetRollDegrees, float requestedYawCommand) {
        return new AutopilotTurnCommand(requestedTargetRollDegrees, Mth.m_14036_(requestedYawCommand, -1.0F, 1.0F));
    }

    public record AutopilotTurnCommand(double targetRollDegrees, float yawCommand) {
    }

    public float getFuelFraction() {
        return this.f_19804_.m_135370_(DATA_FUEL);
    }

    /**
     * Limited to 0..1, so burning past empty leaves the tank at 0.
     */
    public void setFuelFraction(double value) {
        this.f_19804_.m_135381_(DATA_FUEL, (float) Mth.m_14008_(value, 0.0D, 1.0D));
    }

    /**
     * Runs only after release and only for a positive load. The load is limited to 0..1 and mapped
     * to a factor of 0.28..1.20. Example: load 0.5 gives 0.28 + 0.46 = 0.74, and load 1.0 gives
     * 1.20, which empties a full tank in 420000 ticks.
     */
    @Override
    public void consumeFuelForFlight(double normalizedLoad) {
        if (!this.isFlightReleased() || normalizedLoad <= 0.0D) {
            return;
        }

        // Throttle-dependent fuel burn for the released airframe.
        double referencePerTick = 1.0D / 504000.0D;
        double loadFactor = 0.28D + Mth.m_14008_(normalizedLoad, 0.0D, 1.0D) * 0.92D;
        this.setFuelFraction(this.getFuelFraction() - referencePerTick * loadFactor);
    }

    public float getHealthValue() {
        return this.f_19804_.m_135370_(DATA_HEALTH);
    }

    /**
     * Limited to 0..getMaximumHealthValue(), so health never goes negative and a lethal check
     * compares against exactly 0.
     */
    public void setHealthValue(float value) {
        this.f_19804_.m_135381_(DATA_HEALTH, Mth.m_14036_(value, 0.0F, this.getMaximumHealthValue()));
    }

    public float getMaximumHealthValue() {
        return MAX_HEALTH;
    }

    /**
     * Scales by the ordnance's drone damage multiplier, for example 40 * 0.5 = 20. A null
     * definition leaves the damage unchanged.
     */
    @Override
    public double modifyOrdnanceDamage(OrdnanceDefinition definition, double incomingDamage) {
        return definition == null ? incomingDamage : incomingDamage * definition.damage().droneDamageMultiplier();
    }

    /**
     * Rejects the f_46443_ side, non-finite or non-positive amounts, and the case where m_213877_
     * is true. Hull health loses the localized hull share, while the component system receives the
     * full amount. Three conditions end the flight: health at zero, a catastrophic damage state
     * while released, or a direct hit that leaves a previously live payload dead. In those cases,
     * a permitted detonation takes precedence. Otherwise the drone crashes, and it breaks apart
     * only when health reached zero. Every accepted hit returns true.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_9236_().f_46443_ || !Float.isFinite(amount) || amount <= 0.0F || this.m_213877_()) {
            return false;
        }

        boolean directPayloadHit = DroneLocalizedHit.isHeavyPayloadHit(this, source);
        // Payload liveness is sampled before damage is applied, so the later check can tell when
        // this very hit disabled it. The payload counts only in flight or on a direct payload hit.
        boolean lethalDamagePayloadLive = !this.m_9236_().f_46443_
                && (this.isFlightReleased() || directPayloadHit)
                && FP1PayloadDetonation.hasLivePayload(this);

        float damage = Math.max(0.0F, amount);
        this.setHealthValue(this.getHealthValue() - DroneLocalizedHit.heavyHullDamage(this, source, damage));
        DroneDamageSystemV2.applyExternalDamage(this, source, damage);
        this.m_5834_();

        if (!this.m_9236_().f_46443_) {
            boolean lethalHealth = this.getHealthValue() <= 0.0F;
            boolean catastrophicShotDown = this.isFlightReleased()
                    && FP1AdvancedDamageController.isCatastrophicDamageState(this);
            // A shot-through needs a direct payload hit on a payload that was live before this hit
            // and is no longer live.
            boolean payloadShotThrough = directPayloadHit
                    && lethalDamagePayloadLive
                    && !FP1PayloadDetonation.hasLivePayload(this);

            if (lethalHealth || catastrophicShotDown || payloadShotThrough) {
                if (DroneLocalizedHit.permitsCombatDetonation(this, source)
                        && FP1PayloadDetonation.detonateFromLethalDamage(this, lethalDamagePayloadLive)) {
                    return true;
                }
                this.setCrashed(true);
                if (lethalHealth) {
                    DroneBreakupEffects.breakApart(this);
                }
            }
        }
        return true;
    }

    /**
     * Excludes null targets, the drone itself, targets whose m_6084_ is false, and the owning
     * player. Any other living entity or any controllable drone is a valid impact target.
     */
    @Override
    public boolean isValidHeavyEntityImpactTarget(Entity target) {
        if (target == null || target == this || !target.m_6084_()) return false;
        if (target instanceof Player player && this.isOwnedBy(player)) return false;
        return target instanceof LivingEntity || DroneEntityResolver.isControllableDrone(target);
    }

    /**
     * Impact damage is always applied first, using the velocity length and a contact flag taken
     * from f_19863_ or m_20096_. Above 0.62 blocks per tick the drone is marked crashed, and above
     * 1.48 it explodes and the method returns. For example, speed 1.0 crashes and stops, while 0.5
     * stops the airframe without marking it crashed.
     */
    @Override
    public void onHeavyFixedWingImpact(Vec3 impactVelocity) {
        if (this.m_9236_().f_46443_ || this.m_213877_()) return;
        double speed = impactVelocity.m_82553_();
        DronePhysicalDamageSystem.applyImpactDamage(this, speed, this.f_19863_ || this.m_20096_());
        if (speed > 0.62D) {
            this.setCrashed(true);
        }
        if (speed > 1.48D) {
            FP1ImpactExplosionService.detonate(this);
            FP1HeavyImpactEffects.detonateVisualOnly(this);
            return;
        }
        // Every impact that does not explode un-releases the airframe, sets phase FAILED, and
        // zeroes commands, velocity and angular rates, so flight cannot continue without a new
        // launch.
        this.f_19804_.m_135381_(DATA_RELEASED, false);
        this.f_19804_.m_135381_(DATA_AIRBORNE, false);
        this.setAutopilotPhase(FP1AutopilotPhase.FAILED);
        this.setAutopilotCommands(0.0F, 0.0F, 0.0F, 0.0F);
        this.m_20256_(Vec3.f_82478_);
        this.setAngularRates(0.0D, 0.0D, 0.0D);
    }

    /**
     * Fails unless mounted with a known launcher position in a ServerLevel; the unload itself is
     * handled by HeavyStrikeLauncherSupport.tryUnload.
     */
    protected final InteractionResult tryUnloadMountedHeavyAirframe(Player player) {
        BlockPos launcherPos = this.getHeavyLauncherPos();
        if (!this.isHeavyLaunchLocked() || launcherPos == null || !(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return InteractionResult.FAIL;
        }
        return HeavyStrikeLauncherSupport.tryUnload(serverLevel, launcherPos, player)
                ? InteractionResult.CONSUME
                : InteractionResult.FAIL;
    }

    /**
     * On the f_46443_ side this returns SUCCESS without acting. A mounted airframe accepts only
     * the m_6144_ unload path and otherwise shows a hint. For an unmounted one, only the owner may
     * act: with m_6144_ it picks the airframe up, otherwise it toggles the engine.
     */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (this.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (this.isHeavyLaunchLocked()) {
            if (player.m_6144_()) {
                return this.tryUnloadMountedHeavyAirframe(player);
            }
            player.m_5661_(Component.m_237115_("message.mhwarfare.fp_1.use_heavy_launcher").m_130940_(ChatFormatting.YELLOW), true);
            return InteractionResult.CONSUME;
        }
        if (!this.isOwnedBy(player)) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.fp_1.not_owner").m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }

        if (player.m_6144_()) {
            // Pickup is refused once released or while moving; a squared speed limit of 0.04 means
            // about 0.2 blocks per tick.
            if (this.isFlightReleased() || this.m_20184_().m_82556_() > 0.04D) {
                player.m_5661_(Component.m_237115_("message.mhwarfare.fp_1.pickup_unavailable").m_130940_(ChatFormatting.RED), true);
                return InteractionResult.CONSUME;
            }
            ItemStack stack = this.getFrameStack().m_41777_();
            // Current fuel is written into the returned stack, and an empty frame stack is not
            // handed back. A stack that does not fit in the inventory goes through m_36176_
            // instead.
            FP1Data.setFuelFraction(stack, this.getFuelFraction());
            if (!stack.m_41619_() && !player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false);
            }

            // The remaining fuel travels with the returned airframe stack.
            this.discardLaunchBoosterVisual();
            this.m_146870_();
            return InteractionResult.CONSUME;
        }

        FP1EngineState state = this.getEngineState();
        // Toggle direction follows the current state. FAILED is refused outright, without calling
        // requestEngineOn.
        boolean wantsOn = state == FP1EngineState.OFF || state == FP1EngineState.STOPPING || state == FP1EngineState.FUEL_STARVED;
        boolean accepted = state != FP1EngineState.FAILED && this.requestEngineOn(wantsOn);
        player.m_5661_(Component.m_237115_(accepted
                        ? wantsOn ? "message.mhwarfare.fp_1.engine_starting" : "message.mhwarfare.fp_1.engine_stopping"
                        : "message.mhwarfare.fp_1.engine_unavailable")
                .m_130940_(accepted ? ChatFormatting.GREEN : ChatFormatting.RED), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    /**
     * Multiplies the left propulsion component's authority by the physical authority of structure,
     * engine and propeller. Example: 0.5 * 0.5 = 0.25. A result at or below 0.055 fails the engine
     * and blocks restarts.
     */
    private double engineDamageAuthority() {
        double component = DroneDamageMathV2.authority(
                DroneDamageSystemV2.condition(this, DroneComponentV2.PROPULSION_LEFT),
                0.0D);
        double physical = DronePhysicalDamageSystem.authority(
                this,
                DronePhysicalPart.STRUCTURE,
                DronePhysicalPart.ENGINE,
                DronePhysicalPart.PROPELLER_MIDDLE_LEFT);
        return Mth.m_14008_(component * physical, 0.0D, 1.0D);
    }

    /**
     * A null position is ignored. Facing falls back to NORTH unless its axis passes m_122479_.
     * Mounting clears the released and airborne flags, resets the autopilot to PRELAUNCH with
     * heading from the facing and altitude at the current Y, zeroes attitude commands while
     * keeping power, and stops all motion.
     */
    public void mountToHeavyLauncher(BlockPos pos, Direction facing) {
        if (pos == null) return;
        this.heavyLauncherPos = pos.m_7949_();
        this.heavyLauncherFacing = facing != null && facing.m_122434_().m_122479_() ? facing : Direction.NORTH;
        this.f_19804_.m_135381_(DATA_HEAVY_LAUNCH_LOCKED, true);
        this.f_19804_.m_135381_(DATA_RELEASED, false);
        this.f_19804_.m_135381_(DATA_AIRBORNE, false);
        this.setAutopilotPhase(FP1AutopilotPhase.PRELAUNCH);
        this.setAutopilotTargetHeadingDegrees(this.heavyLauncherFacing.m_122435_());
        this.setAutopilotTargetAltitude((float) this.m_20186_());
        this.setAutopilotCommands(this.getPowerCommand(), 0.0F, 0.0F, 0.0F);
        this.m_20256_(Vec3.f_82478_);
        this.setAngularRates(0.0D, 0.0D, 0.0D);
    }

    /**
     * Both parts are needed, so a set flag with a missing position, for instance from an old tag,
     * counts as unmounted.
     */
    public boolean isHeavyLaunchLocked() {
        return this.f_19804_.m_135370_(DATA_HEAVY_LAUNCH_LOCKED) && this.heavyLauncherPos != null;
    }

    @Nullable
    public BlockPos getHeavyLauncherPos() {
        return this.heavyLauncherPos;
    }

    public Direction getHeavyLauncherFacing() {
        return this.heavyLauncherFacing;
    }

    protected final void clearHeavyLauncherMount() {
        this.f_19804_.m_135381_(DATA_HEAVY_LAUNCH_LOCKED, false);
        this.heavyLauncherPos = null;
    }

    /**
     * If the block at the stored position is no longer a HeavyStrikeLauncherBlock, the mount is
     * dropped, and later ticks take the released-flight branch. While mounted, the airframe is
     * pinned every tick to the launcher's loaded position with launcher yaw, pitch -14, zero roll
     * and no motion.
     */
    private void tickHeavyLauncherLock() {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel) || this.heavyLauncherPos == null) return;
        if (!(serverLevel.m_8055_(this.heavyLauncherPos).m_60734_() instanceof HeavyStrikeLauncherBlock)) {
            this.clearHeavyLauncherMount();
            return;
        }
        Vec3 anchor = this.getHeavyLauncherMountPosition(this.heavyLauncherPos, this.heavyLauncherFacing);
        this.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        this.m_146922_(this.heavyLauncherFacing.m_122435_());
        this.m_146926_(-14.0F);
        this.setRollDegrees(0.0F);
        this.m_20256_(Vec3.f_82478_);
        this.setAngularRates(0.0D, 0.0D, 0.0D);
    }

    protected Vec3 getHeavyLauncherMountPosition(BlockPos launcherPos, Direction facing) {
        return HeavyStrikeLauncherBlock.loadedDronePosition(launcherPos, facing);
    }

    /**
     * Booster installation is recorded in the frame stack's data, so it travels with the item on
     * pickup.
     */
    public boolean hasInstalledLaunchBooster() {
        return FP1Data.hasLaunchBooster(this.getFrameStack());
    }

    /**
     * Stays true during a burn even after the installed booster has been cleared from the frame.
     */
    public boolean shouldRenderLaunchBoosterAttachment() {
        return this.hasInstalledLaunchBooster() || this.getLaunchBoosterBurnTicks() > 0;
    }

    /**
     * Works on a copy and stores it back through setFrameStack, so the synced frame entry is
     * replaced rather than changed in place.
     */
    public void consumeInstalledLaunchBooster() {
        if (this.m_9236_().f_46443_) {
            return;
        }

        ItemStack frame = this.getFrameStack().m_41777_();
        FP1Data.clearLaunchBooster(frame);
        this.setFrameStack(frame);
    }

    public void discardLaunchBoosterVisual() {
        if (this.m_9236_().f_46443_) {
            return;
        }

        this.cleanupLegacyAttachedBoosterEntity();
    }

    /**
     * Removes the referenced booster only if it is an FP1BoosterEntity that is still attached and
     * not yet removed. The id is cleared in every case, including when no entity is found.
     */
    private void cleanupLegacyAttachedBoosterEntity() {
        if (this.launchBoosterUUID == null || !(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        Entity entity = serverLevel.m_8791_(this.launchBoosterUUID);
        if (entity instanceof FP1BoosterEntity booster && !booster.m_213877_() && booster.isAttached()) {
            booster.m_146870_();
        }
        this.launchBoosterUUID = null;
    }

    /**
     * Only for a released drone. The burn is bounded to 0..80 ticks, so 200 becomes 80. Ignition,
     * meaning phase BOOST plus the kick, happens only when no burn was running. A call during a
     * burn just resets the remaining ticks, and a call with 0 ends the burn without detaching the
     * booster.
     */
    public void startLaunchBooster(int ticks) {
        if (this.m_9236_().f_46443_ || !this.isFlightReleased()) {
            return;
        }

        int boundedTicks = Math.max(0, Math.min(80, ticks));
        boolean ignition = this.getLaunchBoosterBurnTicks() <= 0 && boundedTicks > 0;
        this.f_19804_.m_135381_(DATA_BOOSTER_BURN_TICKS, boundedTicks);
        if (ignition) {
            this.setAutopilotPhase(FP1AutopilotPhase.BOOST);
            this.applyLaunchBoosterIgnitionKick();
        }
    }

    /**
     * Adds 0.25 blocks per tick along the nose tilted upward by the ignition bias, then caps the
     * total speed at the profile maximum while keeping its direction. A degenerate forward vector
     * skips the kick.
     */
    private void applyLaunchBoosterIgnitionKick() {
        Vec3 forward = Vec3.m_82498_(this.m_146909_(), this.m_146908_());
        if (forward.m_82556_() <= 1.0E-8D) {
            return;
        }

        Vec3 ignitionDirection = forward.m_82541_()
                .m_82520_(0.0D, this.launchBoosterIgnitionClimbBias(), 0.0D)
                .m_82541_();
        Vec3 accelerated = this.m_20184_()
                .m_82549_(ignitionDirection.m_82490_(this.launchBoosterIgnitionKick()));
        double maximum = this.launchBoosterMaximumSpeedBlocksPerTick();
        if (accelerated.m_82556_() > maximum * maximum) {
            accelerated = accelerated.m_82541_().m_82490_(maximum);
        }
        this.m_20256_(accelerated);
        this.f_19812_ = true;
    }

    public int getLaunchBoosterBurnTicks() {
        return this.f_19804_.m_135370_(DATA_BOOSTER_BURN_TICKS);
    }

    /**
     * Booster tuning values are protected methods, so a subclass can change kick, climb bias,
     * acceleration and speed cap without replacing the burn logic.
     */
    protected double launchBoosterIgnitionKick() {
        return BOOSTER_IGNITION_KICK;
    }

    protected double launchBoosterIgnitionClimbBias() {
        return BOOSTER_IGNITION_CLIMB_BIAS;
    }

    protected double launchBoosterContinuousClimbBias() {
        return BOOSTER_CLIMB_BIAS;
    }

    protected double launchBoosterAccelerationPerTick() {
        return 0.028D;
    }

    protected double launchBoosterMaximumSpeedBlocksPerTick() {
        return this.getHeavyFlightProfile().maximumSpeedBlocksPerTick();
    }

    /**
     * Checks run in order: no burn left does nothing, an unreleased drone just zeroes the counter,
     * and a crashed one sheds the booster. Otherwise 0.028 blocks per tick is added along the nose
     * tilted up by the continuous bias and capped at the profile's top speed. The counter is then
     * decremented, and the booster is detached when it reaches zero. A full 80-tick burn can add
     * at most 80 * 0.028 = 2.24 blocks per tick before the cap.
     */
    protected final void tickLaunchBooster() {
        int remaining = this.getLaunchBoosterBurnTicks();
        if (remaining <= 0) {
            return;
        }

        if (!this.isFlightReleased()) {
            this.f_19804_.m_135381_(DATA_BOOSTER_BURN_TICKS, 0);
            return;
        }

        if (this.isCrashed()) {
            this.detachLaunchBooster();
            return;
        }

        Vec3 forward = Vec3.m_82498_(this.m_146909_(), this.m_146908_());
        if (forward.m_82556_() > 1.0E-8D) {
            forward = forward.m_82541_();
            Vec3 boostDirection = forward.m_82520_(0.0D, this.launchBoosterContinuousClimbBias(), 0.0D).m_82541_();
            Vec3 accelerated = this.m_20184_()
                    .m_82549_(boostDirection.m_82490_(this.launchBoosterAccelerationPerTick()));

            double maximum = this.launchBoosterMaximumSpeedBlocksPerTick();
            if (accelerated.m_82556_() > maximum * maximum) {
                Vec3 direction = accelerated.m_82541_();
                accelerated = direction.m_82490_(maximum);
            }

            this.m_20256_(accelerated);
            this.f_19812_ = true;
        }

        remaining--;
        this.f_19804_.m_135381_(DATA_BOOSTER_BURN_TICKS, remaining);

        if (remaining <= 0) {
            this.detachLaunchBooster();
        }
    }

    /**
     * Spawns a free booster at the attachment point with the drone's yaw and pitch plus 34
     * degrees. It inherits the drone's velocity minus 0.10 along the nose, so it falls behind.
     * Even if creation returns null, the booster id and burn counter are cleared.
     */
    protected void detachLaunchBooster() {
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            FP1BoosterEntity booster = ModEntities.FP_1_BOOSTER.get().m_20615_(serverLevel);
            if (booster != null) {
                Vec3 anchor = this.launchBoosterAttachmentWorldPosition();
                booster.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
                booster.m_146922_(this.m_146908_());
                booster.m_146926_(this.m_146909_() + 34.0F);

                Vec3 forward = Vec3.m_82498_(this.m_146909_(), this.m_146908_());
                Vec3 inherited = this.m_20184_();
                if (forward.m_82556_() > 1.0E-8D) {
                    inherited = inherited.m_82546_(forward.m_82541_().m_82490_(0.10D));
                }

                booster.detach(inherited);
                serverLevel.m_7967_(booster);
            }
        }

        this.launchBoosterUUID = null;
        this.setLaunchBoosterBurnTicks(0);
    }

    protected void setLaunchBoosterBurnTicks(int ticks) {
        this.f_19804_.m_135381_(DATA_BOOSTER_BURN_TICKS, Math.max(0, ticks));
    }

    /**
     * One model unit is 0.86 / 16 = 0.05375 blocks, so the mount lies about 0.598 blocks below the
     * origin and, because model Z is negated along forward, about 0.232 blocks ahead of it.
     * Forward, side and up axes are built from yaw and pitch, with fallbacks when forward is
     * degenerate or vertical. Side and up are then rotated by the roll angle before the offset is
     * added to the model origin.
     */
    protected Vec3 launchBoosterAttachmentWorldPosition() {
        double unit = MODEL_RENDER_SCALE / 16.0D;
        Vec3 local = new Vec3(
                BOOSTER_ROOT_MODEL_X * unit,
                BOOSTER_ROOT_MODEL_Y * unit,
                BOOSTER_ROOT_MODEL_Z * unit
        );

        Vec3 forward = Vec3.m_82498_(this.m_146909_(), this.m_146908_());
        if (forward.m_82556_() < 1.0E-8D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            forward = forward.m_82541_();
        }

        Vec3 right = forward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.m_82556_() < 1.0E-8D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.m_82541_();
        }

        Vec3 up = right.m_82537_(forward).m_82541_();
        double roll = Math.toRadians(this.getRollDegrees());
        double cos = Math.cos(roll);
        double sin = Math.sin(roll);
        Vec3 rolledRight = right.m_82490_(cos).m_82549_(up.m_82490_(sin));
        Vec3 rolledUp = up.m_82490_(cos).m_82546_(right.m_82490_(sin));
        Vec3 offset = rolledRight.m_82490_(local.f_82479_)
                .m_82549_(rolledUp.m_82490_(local.f_82480_))
                .m_82549_(forward.m_82490_(-local.f_82481_));

        return this.m_20182_().m_82520_(0.0D, MODEL_ORIGIN_HEIGHT_BLOCKS, 0.0D).m_82549_(offset);
    }

    /**
     * The nozzle sits 0.48 blocks behind the attachment point along the current nose direction.
     */
    public Vec3 getLaunchBoosterNozzleWorldPosition() {
        Vec3 forward = Vec3.m_82498_(this.m_146909_(), this.m_146908_());
        if (forward.m_82556_() < 1.0E-8D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            forward = forward.m_82541_();
        }

        return this.launchBoosterAttachmentWorldPosition().m_82546_(forward.m_82490_(0.48D));
    }

    @Override
    public double getPropulsionAuthority() {
        return this.engineDamageAuthority();
    }

    @Override
    public double getLeftWingAuthority() {
        return FP1AdvancedDamageController.leftWingAuthority(this);
    }

    @Override
    public double getRightWingAuthority() {
        return FP1AdvancedDamageController.rightWingAuthority(this);
    }

    @Override
    public double getTailAuthority() {
        return FP1AdvancedDamageController.tailAuthority(this);
    }

    /**
     * Multiplies flight-controller condition, physical control authority, and the surface factor
     * times the left/right balance, then limits the result to 0..1. Example: 1.0 * 0.8 * (1.0 *
     * 0.6) = 0.48.
     */
    @Override
    public double getFlightControlAuthority() {
        double electronics = DroneDamageMathV2.authority(
                DroneDamageSystemV2.condition(this, DroneComponentV2.FLIGHT_CONTROLLER),
                0.0D);

        double physical = DronePhysicalDamageSystem.controlAuthority(this);

        // Damaged or detached control surfaces also reduce control authority.
        double surfaces = FP1AdvancedDamageController.flightControlSurfaceFactor(this)
                * this.controlSurfaceBalanceFactor();

        return Mth.m_14008_(electronics * physical * surfaces, 0.0D, 1.0D);
    }

    @Override
    public Entity asEntity() {
        return this;
    }

    @Override
    public HeavyFixedWingFlightProfile getHeavyFlightProfile() {
        return FP1FlightProfile.PROFILE;
    }

    @Override
    public boolean isFlightReleased() {
        return this.f_19804_.m_135370_(DATA_RELEASED);
    }

    protected final void setFlightReleased(boolean released) {
        this.f_19804_.m_135381_(DATA_RELEASED, released);
    }

    @Override
    public boolean isAirborne() {
        return this.f_19804_.m_135370_(DATA_AIRBORNE);
    }

    /**
     * Only ever sets the flag; it is cleared by launcher mounting, non-explosive impacts, loading
     * or setAirborne.
     */
    @Override
    public void markAirborne() {
        this.f_19804_.m_135381_(DATA_AIRBORNE, true);
    }

    protected final void setAirborne(boolean airborne) {
        this.f_19804_.m_135381_(DATA_AIRBORNE, airborne);
    }

    @Override
    public boolean isCrashed() {
        return this.f_19804_.m_135370_(DATA_CRASHED);
    }

    public void setCrashed(boolean crashed) {
        // Setting crashed forces FAILED phase and engine, zero power and zero burn. A released
        // drone still burning drops its booster as a free entity (one shed at burn-out is not
        // dropped again); otherwise the attached one is removed. Clearing the flag restores
        // nothing else.
        this.f_19804_.m_135381_(DATA_CRASHED, crashed);
        if (crashed) {
            // Sampled before the burn counter is zeroed below, since that zeroing would hide
            // whether a booster was still firing.
            boolean boosterBurning = this.getLaunchBoosterBurnTicks() > 0;
            this.setAutopilotPhase(FP1AutopilotPhase.FAILED);
            this.setEngineState(FP1EngineState.FAILED);
            this.setPowerCommand(0.0F);
            this.f_19804_.m_135381_(DATA_BOOSTER_BURN_TICKS, 0);
            if (!this.m_9236_().f_46443_) {
                if (this.isFlightReleased()) {
                    if (boosterBurning) {
                        this.detachLaunchBooster();
                    }
                } else {
                    this.discardLaunchBoosterVisual();
                }
            }
        }
    }

    /**
     * STARTING does not yet count as producing thrust; only IDLE and RUNNING do.
     */
    @Override
    public boolean isEngineProducingThrust() {
        FP1EngineState state = this.getEngineState();
        return state == FP1EngineState.IDLE || state == FP1EngineState.RUNNING;
    }

    @Override
    public float getEngineSpool() {
        return this.f_19804_.m_135370_(DATA_ENGINE_SPOOL);
    }

    public void setEngineSpool(float value) {
        this.f_19804_.m_135381_(DATA_ENGINE_SPOOL, Mth.m_14036_(value, 0.0F, 1.0F));
    }

    @Override
    public float getPowerCommand() {
        return this.f_19804_.m_135370_(DATA_POWER_COMMAND);
    }

    public void setPowerCommand(float value) {
        this.f_19804_.m_135381_(DATA_POWER_COMMAND, Mth.m_14036_(value, 0.0F, 1.0F));
    }

    @Override
    public float getPitchCommand() {
        return this.f_19804_.m_135370_(DATA_PITCH_COMMAND);
    }

    @Override
    public float getRollCommand() {
        return this.f_19804_.m_135370_(DATA_ROLL_COMMAND);
    }

    @Override
    public float getYawCommand() {
        return this.f_19804_.m_135370_(DATA_YAW_COMMAND);
    }

    @Override
    public double getAngularPitchRadiansPerSecond() {
        return this.angularPitch;
    }

    @Override
    public double getAngularYawRadiansPerSecond() {
        return this.angularYaw;
    }

    @Override
    public double getAngularRollRadiansPerSecond() {
        return this.angularRoll;
    }

    /**
     * Any non-finite rate is stored as 0, so NaN or infinity from the physics cannot persist or be
     * saved.
     */
    @Override
    public void setAngularRates(double pitch, double yaw, double roll) {
        this.angularPitch = Double.isFinite(pitch) ? pitch : 0.0D;
        this.angularYaw = Double.isFinite(yaw) ? yaw : 0.0D;
        this.angularRoll = Double.isFinite(roll) ? roll : 0.0D;
    }

    @Override
    public float getRollDegrees() {
        return this.f_19804_.m_135370_(DATA_ROLL);
    }

    public float getPreviousRollDegrees() {
        return this.previousRoll;
    }

    @Override
    public void setRollDegrees(float value) {
        this.f_19804_.m_135381_(DATA_ROLL, Mth.m_14177_(value));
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
     * Missing keys fall back to defaults: full fuel, full health, a phase of CLIMB when released
     * or PRELAUNCH otherwise, and current yaw as heading. A released drone with no stored altitude
     * aims 96 blocks up, capped 24 below m_151558_(); for example, Y 70 with a limit of 320 gives
     * 166. The released flag is loaded before these fallbacks depend on it.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
        this.f_19804_.m_135381_(DATA_EXTRA_DAMAGE, tag.m_128469_("ExtraDamageVisual").m_6426_());
        if (tag.m_128441_("FrameStack")) {
            this.setFrameStack(ItemStack.m_41712_(tag.m_128469_("FrameStack")));
        }
        this.ownerUUID = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.setEngineState(FP1EngineState.fromId(tag.m_128451_("EngineState")));
        // Loaded after the engine state, because setEngineState resets the counter whenever the
        // state changes.
        this.engineStateTicks = Math.max(0, tag.m_128451_("EngineStateTicks"));
        this.setEngineSpool(tag.m_128457_("EngineSpool"));
        this.setFuelFraction(tag.m_128441_("FuelFraction") ? tag.m_128459_("FuelFraction") : 1.0D);
        this.setPowerCommand(tag.m_128457_("PowerCommand"));
        this.f_19804_.m_135381_(DATA_PITCH_COMMAND, tag.m_128457_("PitchCommand"));
        this.f_19804_.m_135381_(DATA_ROLL_COMMAND, tag.m_128457_("RollCommand"));
        this.f_19804_.m_135381_(DATA_YAW_COMMAND, tag.m_128457_("YawCommand"));
        this.setRollDegrees(tag.m_128457_("Roll"));
        this.setHealthValue(tag.m_128441_("Health") ? tag.m_128457_("Health") : this.getMaximumHealthValue());
        this.f_19804_.m_135381_(DATA_RELEASED, tag.m_128471_("FlightReleased"));
        this.f_19804_.m_135381_(DATA_AIRBORNE, tag.m_128471_("Airborne"));
        this.f_19804_.m_135381_(DATA_CRASHED, tag.m_128471_("Crashed"));
        this.angularPitch = tag.m_128459_("AngularPitch");
        this.angularYaw = tag.m_128459_("AngularYaw");
        this.angularRoll = tag.m_128459_("AngularRoll");
        this.heavyLauncherPos = tag.m_128441_("HeavyLauncherPos") ? BlockPos.m_122022_(tag.m_128454_("HeavyLauncherPos")) : null;
        this.heavyLauncherFacing = tag.m_128441_("HeavyLauncherFacing") ? Direction.m_122376_(tag.m_128451_("HeavyLauncherFacing")) : Direction.NORTH;
        // The lock flag is restored only when a launcher position was also loaded.
        this.f_19804_.m_135381_(DATA_HEAVY_LAUNCH_LOCKED, tag.m_128471_("HeavyLaunchLocked") && this.heavyLauncherPos != null);
        this.launchBoosterUUID = tag.m_128403_("LaunchBooster") ? tag.m_128342_("LaunchBooster") : null;
        this.f_19804_.m_135381_(DATA_BOOSTER_BURN_TICKS, Math.max(0, tag.m_128451_("BoosterBurnTicks")));
        if (tag.m_128441_("AutopilotPhase")) {
            this.setAutopilotPhase(FP1AutopilotPhase.fromId(tag.m_128451_("AutopilotPhase")));
        } else {
            this.setAutopilotPhase(this.isFlightReleased() ? FP1AutopilotPhase.CLIMB : FP1AutopilotPhase.PRELAUNCH);
        }
        this.setAutopilotTargetHeadingDegrees(tag.m_128441_("AutopilotHeading") ? tag.m_128457_("AutopilotHeading") : this.m_146908_());
        if (tag.m_128441_("AutopilotAltitude")) {
            this.setAutopilotTargetAltitude(tag.m_128457_("AutopilotAltitude"));
        } else if (this.isFlightReleased()) {
            this.setAutopilotTargetAltitude((float) Math.min(this.m_20186_() + 96.0D, this.m_9236_().m_151558_() - 24.0D));
        } else {
            this.setAutopilotTargetAltitude((float) this.m_20186_());
        }
        this.loadPhysicalFailureMask(tag);
    }

    /**
     * Frame, owner, launcher position with facing, and booster id are written only when present,
     * matching the presence checks on load. Engine state is written as the ordinal that load
     * decodes.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128365_("ExtraDamageVisual", this.f_19804_.m_135370_(DATA_EXTRA_DAMAGE).m_6426_());
        ItemStack frame = this.getFrameStack();
        if (!frame.m_41619_()) {
            CompoundTag frameTag = new CompoundTag();
            frame.m_41739_(frameTag);
            tag.m_128365_("FrameStack", frameTag);
        }
        if (this.ownerUUID != null) {
            tag.m_128362_("Owner", this.ownerUUID);
        }
        tag.m_128405_("EngineState", this.getEngineState().ordinal());
        tag.m_128405_("EngineStateTicks", this.engineStateTicks);
        tag.m_128350_("EngineSpool", this.getEngineSpool());
        tag.m_128350_("FuelFraction", this.getFuelFraction());
        tag.m_128350_("PowerCommand", this.getPowerCommand());
        tag.m_128350_("PitchCommand", this.getPitchCommand());
        tag.m_128350_("RollCommand", this.getRollCommand());
        tag.m_128350_("YawCommand", this.getYawCommand());
        tag.m_128350_("Roll", this.getRollDegrees());
        tag.m_128350_("Health", this.getHealthValue());
        tag.m_128379_("FlightReleased", this.isFlightReleased());
        tag.m_128379_("Airborne", this.isAirborne());
        tag.m_128379_("Crashed", this.isCrashed());
        tag.m_128347_("AngularPitch", this.angularPitch);
        tag.m_128347_("AngularYaw", this.angularYaw);
        tag.m_128347_("AngularRoll", this.angularRoll);
        if (this.heavyLauncherPos != null) {
            tag.m_128356_("HeavyLauncherPos", this.heavyLauncherPos.m_121878_());
            tag.m_128405_("HeavyLauncherFacing", this.heavyLauncherFacing.m_122411_());
        }
        tag.m_128379_("HeavyLaunchLocked", this.isHeavyLaunchLocked());
        if (this.launchBoosterUUID != null) {
            tag.m_128362_("LaunchBooster", this.launchBoosterUUID);
        }
        tag.m_128405_("BoosterBurnTicks", this.getLaunchBoosterBurnTicks());
        tag.m_128405_("AutopilotPhase", this.getAutopilotPhase().id());
        tag.m_128350_("AutopilotHeading", this.getAutopilotTargetHeadingDegrees());
        tag.m_128350_("AutopilotAltitude", this.getAutopilotTargetAltitude());
        this.savePhysicalFailureMask(tag);
    }

    /**
     * The snapshot is the full save tag, so a remote view receives every persisted field,
     * including ownership and launcher data.
     */
    @Override
    public CompoundTag createRemoteViewSnapshot() {
        CompoundTag snapshot = new CompoundTag();
        this.m_7380_(snapshot);
        return snapshot;
    }

    /**
     * A null or empty snapshot is ignored; anything else is loaded exactly like a save tag and
     * overwrites all persisted state.
     */
    @Override
    public void applyRemoteViewSnapshot(CompoundTag snapshot) {
        if (snapshot != null && !snapshot.m_128456_()) this.m_7378_(snapshot);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Chooses the engine clip from the synced engine state, so both sides animate from the
        // same value. IDLE and RUNNING share the flight loop.
        controllers.add(new AnimationController<>(this, "fp1_engine", 1, builder -> switch (this.getEngineState()) {
            case STARTING -> builder.setAndContinue(ENGINE_START);
            case IDLE, RUNNING -> builder.setAndContinue(ENGINE_RUN);
            case STOPPING -> builder.setAndContinue(ENGINE_STOP);
            case FUEL_STARVED, FAILED, OFF -> builder.setAndContinue(ENGINE_OFF);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Moves value toward target by at most step and never overshoots. Example: 0.25 toward 0.30
     * with step 0.035 gives 0.285, then exactly 0.30. A value already at the target is returned
     * unchanged.
     */
    private static float approach(float value, float target, float step) {
        if (value < target) {
            return Math.min(target, value + step);
        }
        return Math.max(target, value - step);
    }
}
