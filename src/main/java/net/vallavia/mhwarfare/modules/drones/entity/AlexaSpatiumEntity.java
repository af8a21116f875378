/*
 * Runs a catapult-launched jet drone entity. It registers synced data for engine, control,
 * surface, fuel, health, crash and detached-part state, and each tick takes one of three paths:
 * held on a catapult block with only the engine stepping, released flight driven by a physics step
 * plus swept collision, or a detached state where the engine winds down. Player input arrives
 * through acceptControlInputs, is stored in synced fields and read back as a clamped command, with
 * a failsafe once input goes stale. The jetState field holds attitude, velocity, angular rates and
 * engine, and publishJetState copies it into synced data. Impacts and damage feed health, crash
 * and payload detonation, and one save format serves persistence and remote-view snapshots.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.alexa.AlexaContinuityStepPolicy;
import net.vallavia.mhwarfare.modules.drones.alexa.AlexaSpatiumDamageController;
import net.vallavia.mhwarfare.modules.drones.alexa.AlexaSpatiumJetProfile;
import net.vallavia.mhwarfare.modules.drones.alexa.AlexaSpatiumMountMath;
import net.vallavia.mhwarfare.modules.drones.alexa.AlexaSpatiumPayloadDetonation;
import net.vallavia.mhwarfare.modules.drones.block.JetInterceptorCatapultBlock;
import net.vallavia.mhwarfare.modules.drones.combat.DroneBreakupEffects;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartSnapshot;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartSyncCarrier;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.launch.JetCatapultCompatibleAircraft;
import net.vallavia.mhwarfare.modules.drones.launch.JetInterceptorCatapultLaunchMath;
import net.vallavia.mhwarfare.modules.drones.launch.JetInterceptorCatapultSupport;
import net.vallavia.mhwarfare.modules.drones.physics.AlexaSpatiumCameraMountMath;
import net.vallavia.mhwarfare.modules.drones.physics.FlightQuaternion;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavEngineMath;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavEnginePhase;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavEngineState;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavFlightPhysics;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavHighSpeedCollision;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavPresentationState;
import net.vallavia.mhwarfare.modules.drones.remoteview.api.RemoteViewSnapshotProvider;
import net.vallavia.mhwarfare.modules.drones.world.AlexaSpatiumGenerationFreeFlightPolicy;
import net.vallavia.mhwarfare.modules.drones.world.DroneGenerationFreeCruiseMotion;
import net.vallavia.mhwarfare.modules.drones.world.DroneLongRangeTickGuard;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceBurstGeometry;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class AlexaSpatiumEntity extends Entity implements GeoEntity,
        JetCatapultCompatibleAircraft, RemoteViewSnapshotProvider,
        DroneBreakablePartSyncCarrier {

    /**
     * The model scale and origin height feed the catapult mount offset, and the origin height also
     * places the exhaust and camera points.
     */
    public static final float MODEL_RENDER_SCALE = 0.6F;
    public static final float ENTITY_WIDTH_BLOCKS = 1.9F;
    public static final float ENTITY_HEIGHT_BLOCKS = 0.55F;
    public static final double MODEL_ORIGIN_HEIGHT_BLOCKS = 0.04D;
    /**
     * Default health, and the upper bound setHealthValue enforces.
     */
    public static final float MAX_HEALTH = 100.0F;
    /**
     * One bit per part id that alexaPartBit maps, giving the values 1, 2, 4, 8, 16 and 32,
     * combined in DATA_BREAKABLE_PARTS.
     */
    private static final int PART_LEFT_WING = 1 << 0;
    private static final int PART_RIGHT_WING = 1 << 1;
    private static final int PART_TAIL = 1 << 2;
    private static final int PART_ENGINE = 1 << 3;
    private static final int PART_CAMERA = 1 << 4;
    private static final int PART_PAYLOAD = 1 << 5;

    /**
     * Each accessor below gets its starting value in m_8097_; the control and surface entries are
     * not saved and are reset by clearControlInputs on load.
     */
    private static final EntityDataAccessor<ItemStack> DATA_FRAME_STACK =
            SynchedEntityData.m_135353_(AlexaSpatiumEntity.class, EntityDataSerializers.f_135033_);
    private static final EntityDataAccessor<Boolean> DATA_CATAPULT_LOCKED =
            SynchedEntityData.m_135353_(AlexaSpatiumEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> DATA_ROLL_DEGREES =
            SynchedEntityData.m_135353_(AlexaSpatiumEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_JET_PHASE =
            SynchedEntityData.m_135353_(AlexaSpatiumEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_ENGINE_SPOOL =
            SynchedEntityData.m_135353_(AlexaSpatiumEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_EXHAUST_HEAT =
            SynchedEntityData.m_135353_(AlexaSpatiumEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Set when the catapult releases the drone and cleared by a survivable crash; it selects the
     * released-flight branch of m_8119_.
     */
    private static final EntityDataAccessor<Boolean> DATA_FLIGHT_RELEASED =
            SynchedEntityData.m_135353_(AlexaSpatiumEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> DATA_CONTROL_THROTTLE =
            SynchedEntityData.m_135353_(AlexaSpatiumEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_CONTROL_PITCH =
            SynchedEntityData.m_135353_(AlexaSpatiumEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_CONTROL_YAW =
            SynchedEntityData.m_135353_(AlexaSpatiumEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_CONTROL_ROLL =
            SynchedEntityData.m_135353_(AlexaSpatiumEntity.class, EntityDataSerializers.f_135029_);
    /**
     * The four surface entries are written only by publishJetState, which mixes them from the
     * published command.
     */
    private static final EntityDataAccessor<Float> DATA_LEFT_AILERON =
            SynchedEntityData.m_135353_(AlexaSpatiumEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_RIGHT_AILERON =
            SynchedEntityData.m_135353_(AlexaSpatiumEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_LEFT_V_TAIL =
            SynchedEntityData.m_135353_(AlexaSpatiumEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_RIGHT_V_TAIL =
            SynchedEntityData.m_135353_(AlexaSpatiumEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_FUEL =
            SynchedEntityData.m_135353_(AlexaSpatiumEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_HEALTH =
            SynchedEntityData.m_135353_(AlexaSpatiumEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> DATA_CRASHED =
            SynchedEntityData.m_135353_(AlexaSpatiumEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Bit mask of detached parts, rebuilt from snapshots in syncBreakablePartSnapshot.
     */
    private static final EntityDataAccessor<Integer> DATA_BREAKABLE_PARTS =
            SynchedEntityData.m_135353_(AlexaSpatiumEntity.class, EntityDataSerializers.f_135028_);

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Owner gate for controls, detonation and interaction; null means isOwnedBy is false for every
     * player.
     */
    @Nullable
    private UUID ownerUUID;
    /**
     * Plain field, not synced data, so only instances that set or loaded it can report a catapult
     * lock.
     */
    @Nullable
    private BlockPos jetCatapultPos;
    private Direction jetCatapultFacing = Direction.NORTH;
    /**
     * Roll captured at the start of each simulated tick, so it and getRollDegrees bracket one
     * tick's change.
     */
    private float previousRollDegrees;
    /**
     * Attitude, velocity, angular rate and engine state that each flight or engine step reads and
     * replaces.
     */
    private JetUavFlightPhysics.State jetState = JetUavFlightPhysics.State.stopped();
    /**
     * Start and stop requests persist over ticks until settleEngineRequests sees the engine reach
     * the matching phase.
     */
    private boolean jetStartRequested;
    private boolean jetStopRequested;
    /**
     * Throttle fed to the engine while mounted, set by requestJetCatapultPreSpool and zeroed by
     * shutdown or crash.
     */
    private double preSpoolCommand;
    /**
     * Highest accepted control sequence; -1 lets any sequence from 0 upward through.
     */
    private int lastControlSequence = -1;
    /**
     * Game time of the last accepted input; Long.MIN_VALUE means none since the last clear, which
     * keeps the failsafe idle.
     */
    private long lastControlGameTime = Long.MIN_VALUE;
    /**
     * Forgotten every 16 ticks if the entity behind it is gone.
     */
    private UUID selectedTargetUUID;
    /**
     * Raised around detonation attempts so m_6469_ ignores hits that arrive meanwhile and a second
     * remote request is refused.
     */
    private boolean detonating;

    /**
     * Contact margin in blocks passed to the swept collision in applyReleasedJetStep.
     */
    private static final double ENTITY_CONTACT_MARGIN = 0.14D;
    /**
     * Inputs older than this many ticks count as stale for the failsafe and hasFreshControlInput.
     */
    private static final long CONTROL_FRESH_TICKS = 12L;
    /**
     * Denominator of the per-tick fuel drain in drainFuel.
     */
    private static final double REFERENCE_ENDURANCE_TICKS = 30000.0D;

    /**
     * m_20242_(true) is reapplied by every path that changes motion, so this covers the time
     * before the first tick.
     */
    public AlexaSpatiumEntity(EntityType<? extends AlexaSpatiumEntity> type, Level level) {
        super(type, level);
        this.f_19850_ = true;
        this.m_20242_(true);
    }

    /**
     * Fuel starts full at 1.0, health at MAX_HEALTH and the engine at the STOPPED phase id;
     * everything else starts at zero or false.
     */
    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_FRAME_STACK, ItemStack.f_41583_);
        f_19804_.m_135372_(DATA_CATAPULT_LOCKED, false);
        f_19804_.m_135372_(DATA_ROLL_DEGREES, 0.0F);
        f_19804_.m_135372_(DATA_JET_PHASE, JetUavEnginePhase.STOPPED.networkId());
        f_19804_.m_135372_(DATA_ENGINE_SPOOL, 0.0F);
        f_19804_.m_135372_(DATA_EXHAUST_HEAT, 0.0F);
        f_19804_.m_135372_(DATA_FLIGHT_RELEASED, false);
        f_19804_.m_135372_(DATA_CONTROL_THROTTLE, 0.0F);
        f_19804_.m_135372_(DATA_CONTROL_PITCH, 0.0F);
        f_19804_.m_135372_(DATA_CONTROL_YAW, 0.0F);
        f_19804_.m_135372_(DATA_CONTROL_ROLL, 0.0F);
        f_19804_.m_135372_(DATA_LEFT_AILERON, 0.0F);
        f_19804_.m_135372_(DATA_RIGHT_AILERON, 0.0F);
        f_19804_.m_135372_(DATA_LEFT_V_TAIL, 0.0F);
        f_19804_.m_135372_(DATA_RIGHT_V_TAIL, 0.0F);
        f_19804_.m_135372_(DATA_FUEL, 1.0F);
        f_19804_.m_135372_(DATA_HEALTH, MAX_HEALTH);
        f_19804_.m_135372_(DATA_CRASHED, false);
        f_19804_.m_135372_(DATA_BREAKABLE_PARTS, 0);
    }

    @Override
    public void m_8119_() {
        // When the long-range tick guard declines, the whole tick is skipped, the superclass tick
        // included.
        if (!DroneLongRangeTickGuard.beginServerSimulation(this)) {
            return;
        }

        // Captured before the superclass tick and any attitude publish change roll this tick.
        this.previousRollDegrees = getRollDegrees();
        super.m_8119_();
        // The steps below change authoritative state, so they stop here when f_46443_ is set.
        if (m_9236_().f_46443_) {
            return;
        }
        // The f_19797_ counter masked with 0xF is zero on ticks 16, 32, 48 and so on, so the
        // target lookup runs once every 16 ticks.
        if ((this.f_19797_ & 0xF) == 0 && this.selectedTargetUUID != null
                && m_9236_() instanceof ServerLevel serverLevel) {
            Entity selected = serverLevel.m_8791_(this.selectedTargetUUID);
            if (selected == null || selected.m_213877_() || !selected.m_6084_()) {
                this.selectedTargetUUID = null;
            }
        }
        // Both damage ticks run before any movement so this tick's flight uses the authorities
        // they leave behind.
        DroneDamageSystemV2.tick(this);
        AlexaSpatiumDamageController.tick(this);
        // Either damage tick may leave the entity removed, and then nothing else may move or
        // publish it.
        if (this.m_213877_()) {
            return;
        }

        // A locked drone whose launcher block still stands is re-aligned and only its engine
        // steps; flight never runs while mounted.
        if (this.isJetCatapultLocked()) {
            if (this.holdOnJetCatapult()) {
                this.tickMountedJetEngine();
                return;
            }
            // The launcher is gone: unlock and request shutdown, then fall through to the checks
            // below in this same tick.
            this.clearJetCatapultMount();
            this.requestEngineShutdownInternal();
        }

        if (this.isFlightReleased()) {
            this.tickReleasedJetFoundation();
            return;
        }

        // Neither mounted nor released: the engine winds down and the drone is held motionless.
        this.tickDetachedInertEngine();
        this.m_20256_(Vec3.f_82478_);
        this.m_20242_(true);
    }

    /** Advances a missed tick for a released UAV where generation-free high-altitude flight is allowed. */
    public boolean tickGenerationFreeHighAltitudeContinuity() {
        // Both the policy and each step check must agree before a missed tick is simulated here.
        if (!AlexaSpatiumGenerationFreeFlightPolicy.canAdvance(this)) return false;
        return tickMissedReleasedFlightContinuity(true);
    }

    /**
     * Advances a missed tick only when the step stays inside loaded collision space;
     * generation-free high-altitude flight is never allowed on this path.
     */
    public boolean tickMissedLoadedCollisionContinuity() {
        return tickMissedReleasedFlightContinuity(false);
    }

    /**
     * Returns false with no state change when the step is rejected, and true once a simulated tick
     * has been used, even if damage then ends flight.
     */
    private boolean tickMissedReleasedFlightContinuity(boolean allowGenerationFreeHighAltitude) {
        if (m_9236_().f_46443_
                || this.m_213877_() || !this.m_6084_()
                || !this.isFlightReleased() || this.isJetCatapultLocked() || this.isCrashed()
                || !(m_9236_() instanceof ServerLevel serverLevel)) {
            return false;
        }
        this.ensureJetState();
        // Built from the command the failsafe would produce and before the damage tick, so it
        // reflects the state as the missed tick began.
        ReleasedJetStep preview = this.prepareReleasedJetStep(this.nextReleasedControlCommandPreview());
        Vec3 previewStep = preview.state().velocityBlocksPerTick();
        boolean previewLoaded = DroneGenerationFreeCruiseMotion
                .hasLoadedCollisionEnvelope(this, previewStep);
        // Generation-free flight is only considered when the preview step is not already inside
        // loaded collision space.
        boolean previewGenerationFreeAllowed = !previewLoaded
                && allowGenerationFreeHighAltitude
                && AlexaSpatiumGenerationFreeFlightPolicy.canAdvance(this, previewStep);
        // First decision only asks whether the preview step could run; the second argument is
        // false because no prepared step exists yet.
        AlexaContinuityStepPolicy.Selection initialSelection =
                AlexaContinuityStepPolicy.select(previewLoaded || previewGenerationFreeAllowed, false);
        // A rejection returns before the tick guard is consulted or any field changes.
        if (initialSelection == AlexaContinuityStepPolicy.Selection.REJECT) {
            return false;
        }
        if (!DroneLongRangeTickGuard.beginServerSimulation(this)) {
            return false;
        }

        // Reproduces the start of a normal tick by hand, since the superclass tick is not called:
        // current position and rotation go into the f_19854_ to f_19860_ fields and f_19797_
        // advances, keeping the 16-tick target check on the same cadence as m_8119_.
        this.previousRollDegrees = getRollDegrees();
        this.f_19854_ = this.m_20185_();
        this.f_19855_ = this.m_20186_();
        this.f_19856_ = this.m_20189_();
        this.f_19790_ = this.m_20185_();
        this.f_19791_ = this.m_20186_();
        this.f_19792_ = this.m_20189_();
        this.f_19859_ = this.m_146908_();
        this.f_19860_ = this.m_146909_();
        ++this.f_19797_;
        if ((this.f_19797_ & 0xF) == 0 && this.selectedTargetUUID != null) {
            Entity selected = serverLevel.m_8791_(this.selectedTargetUUID);
            if (selected == null || selected.m_213877_() || !selected.m_6084_()) {
                this.selectedTargetUUID = null;
            }
        }
        // Damage is applied in the same order as in m_8119_.
        DroneDamageSystemV2.tick(this);
        AlexaSpatiumDamageController.tick(this);
        // Damage may have removed, unreleased, remounted or crashed the drone; the tick still
        // counts as advanced, so true is returned without moving.
        if (this.m_213877_() || !this.m_6084_()
                || !this.isFlightReleased() || this.isJetCatapultLocked() || this.isCrashed()) {
            return true;
        }
        // The real failsafe now changes the synced inputs, so the prepared step can differ from
        // the preview.
        this.applyStaleControlFailsafe();
        ReleasedJetStep prepared = this.prepareReleasedJetStep(this.currentFlightControlCommand());
        Vec3 preparedStep = prepared.state().velocityBlocksPerTick();
        boolean loaded = DroneGenerationFreeCruiseMotion.hasLoadedCollisionEnvelope(this, preparedStep);
        boolean generationFreeAllowed = !loaded
                && allowGenerationFreeHighAltitude
                && AlexaSpatiumGenerationFreeFlightPolicy.canAdvance(this, preparedStep);
        // The second decision knows whether the prepared step is loaded or allowed; PREVIEW
        // applies the earlier step, any other selection applies the prepared one.
        AlexaContinuityStepPolicy.Selection selection =
                AlexaContinuityStepPolicy.select(true, loaded || generationFreeAllowed);
        if (selection == AlexaContinuityStepPolicy.Selection.PREVIEW) {
            this.applyReleasedJetStep(serverLevel, preview);
        } else {
            this.applyReleasedJetStep(serverLevel, prepared);
        }
        return true;
    }

    public ItemStack getFrameStack() {
        return f_19804_.m_135370_(DATA_FRAME_STACK);
    }

    /**
     * Null or empty stores the empty stack; otherwise a single-item stack derived from the
     * argument is stored.
     */
    public void setFrameStack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            f_19804_.m_135381_(DATA_FRAME_STACK, ItemStack.f_41583_);
            return;
        }
        ItemStack stored = stack.m_41777_();
        stored.m_41764_(1);
        f_19804_.m_135381_(DATA_FRAME_STACK, stored);
    }

    @Nullable
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(@Nullable UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    /**
     * False when either the player or the stored owner is null, so an ownerless drone refuses
     * every owner-gated action.
     */
    @Override
    public boolean isOwnedBy(Player player) {
        return player != null && ownerUUID != null && ownerUUID.equals(player.m_20148_());
    }

    public float getRollDegrees() {
        return f_19804_.m_135370_(DATA_ROLL_DEGREES);
    }

    public float getPreviousRollDegrees() {
        return previousRollDegrees;
    }

    /**
     * The value is passed through Mth.m_14177_ before it is stored.
     */
    public void setRollDegrees(float rollDegrees) {
        f_19804_.m_135381_(DATA_ROLL_DEGREES, Mth.m_14177_(rollDegrees));
    }

    /**
     * Needs both the synced flag and the unsynced position field; an instance lacking the position
     * reports unlocked even while the flag is true.
     */
    public boolean isJetCatapultLocked() {
        return f_19804_.m_135370_(DATA_CATAPULT_LOCKED) && jetCatapultPos != null;
    }

    @Nullable
    public BlockPos getJetCatapultPos() {
        return jetCatapultPos;
    }

    public Direction getJetCatapultFacing() {
        return jetCatapultFacing;
    }

    /**
     * A null position unmounts instead; otherwise a facing that is null or fails the axis check
     * becomes NORTH, inputs are cleared and the drone is placed on the launcher at once.
     */
    public void mountToJetCatapult(BlockPos launcherPos, Direction facing) {
        if (launcherPos == null) {
            this.clearJetCatapultMount();
            return;
        }
        this.jetCatapultPos = launcherPos.m_7949_();
        this.jetCatapultFacing = facing != null && facing.m_122434_().m_122479_() ? facing : Direction.NORTH;
        f_19804_.m_135381_(DATA_CATAPULT_LOCKED, true);
        this.clearControlInputs();
        this.alignToJetCatapult();
    }

    /**
     * Returns false when no position is stored or the block there is no longer a
     * JetInterceptorCatapultBlock; otherwise the facing follows the block's FACING property each
     * tick, so a rotated launcher re-aligns the drone.
     */
    private boolean holdOnJetCatapult() {
        if (this.jetCatapultPos == null) {
            return false;
        }
        BlockState launcherState = m_9236_().m_8055_(this.jetCatapultPos);
        if (!(launcherState.m_60734_() instanceof JetInterceptorCatapultBlock)) {
            return false;
        }
        this.jetCatapultFacing = launcherState.m_61143_(JetInterceptorCatapultBlock.FACING);
        this.alignToJetCatapult();
        return true;
    }

    /**
     * Puts the entity origin where the scaled model sits on the carriage reference point, then
     * fixes yaw to the facing, pitch to -8 and roll to 0, and zeroes motion.
     */
    private void alignToJetCatapult() {
        if (this.jetCatapultPos == null) {
            return;
        }

        final Vec3 launcherCarriage = JetInterceptorCatapultBlock.mountReferencePosition(
                this.jetCatapultPos,
                this.jetCatapultFacing);

        AlexaSpatiumMountMath.ModelMountOffset modelMount =
                AlexaSpatiumMountMath.modelMountOffset(
                        MODEL_RENDER_SCALE,
                        MODEL_ORIGIN_HEIGHT_BLOCKS,
                        8.0D);

        Vec3 axis =
                Vec3.m_82528_(this.jetCatapultFacing.m_122436_()).m_82541_();
        // The origin is moved back along the facing axis by the model's forward offset and down by
        // its up offset.
        Vec3 entityOrigin =
                launcherCarriage
                        .m_82546_(axis.m_82490_(modelMount.forwardBlocks()))
                        .m_82520_(
                                0.0D,
                                -modelMount.upBlocks(),
                                0.0D);

        this.m_6034_(entityOrigin.f_82479_, entityOrigin.f_82480_, entityOrigin.f_82481_);
        this.m_146922_(this.jetCatapultFacing.m_122435_());
        this.m_146926_(-8.0F);
        this.setRollDegrees(0.0F);
        this.m_20256_(Vec3.f_82478_);
        this.m_20242_(true);
    }

    private void clearJetCatapultMount() {
        f_19804_.m_135381_(DATA_CATAPULT_LOCKED, false);
        this.jetCatapultPos = null;
    }

    /**
     * True only for the exact launcher position this drone is locked to.
     */
    @Override
    public boolean isMountedToJetCatapult(BlockPos launcherPos) {
        return launcherPos != null && this.isJetCatapultLocked() && launcherPos.equals(this.jetCatapultPos);
    }

    /**
     * Rejected while unlocked, released, crashed or with a failed engine; the clamped command is
     * stored even when it is non-positive, and then false returns with the request flags
     * unchanged.
     */
    @Override
    public boolean requestJetCatapultPreSpool(double normalizedCommand) {
        if (!this.isJetCatapultLocked() || this.isFlightReleased() || this.isCrashed()
                || this.authoritativeJetEngine().isFailed()) {
            return false;
        }
        this.preSpoolCommand = JetInterceptorCatapultLaunchMath.clampCommand(normalizedCommand);
        if (this.preSpoolCommand <= 0.0) {
            return false;
        }
        // A new spool request cancels any pending shutdown.
        this.jetStopRequested = false;
        this.jetStartRequested = true;
        return true;
    }

    @Override
    public boolean requestJetCatapultEngineStop() {
        if (!this.isJetCatapultLocked() || this.isFlightReleased()) {
            return false;
        }
        JetUavEngineState engine = this.authoritativeJetEngine();
        // There is nothing to stop when the engine is FAILED, FLAMEOUT, or STOPPED with spool at
        // or below 0.001.
        if (engine.phase() == JetUavEnginePhase.FAILED
                || engine.phase() == JetUavEnginePhase.FLAMEOUT
                || (engine.phase() == JetUavEnginePhase.STOPPED && engine.spool() <= 0.001D)) {
            return false;
        }
        this.requestEngineShutdownInternal();
        return true;
    }

    @Override
    public boolean isJetCatapultEngineRunning() {
        return this.authoritativeJetEngine().isCombusting();
    }

    @Override
    public double jetCatapultEngineSpool() {
        return this.authoritativeJetEngine().spool();
    }

    @Override
    public boolean releaseFromJetCatapult(Vec3 launchDirection) {
        // Release needs a locked, uncrashed drone, a finite direction whose squared length is at
        // least 1e-8, and the launch math's approval given engine running state and spool.
        if (!this.isJetCatapultLocked()
                || this.isCrashed()
                || launchDirection == null
                || !Double.isFinite(launchDirection.f_82479_)
                || !Double.isFinite(launchDirection.f_82480_)
                || !Double.isFinite(launchDirection.f_82481_)
                || launchDirection.m_82556_() < 1.0E-8D
                || !JetInterceptorCatapultLaunchMath.releaseAllowed(
                        true,
                        this.isJetCatapultEngineRunning(),
                        this.jetCatapultEngineSpool())) {
            return false;
        }
        // The direction is normalised and scaled to the hand-off speed, so a (0, 0, 5) direction
        // yields (0, 0, LAUNCH_HANDOFF_SPEED_BLOCKS_PER_TICK).
        Vec3 direction = launchDirection.m_82541_();
        FlightQuaternion orientation = FlightQuaternion.fromAircraftEulerDegrees(
                this.m_146908_(),
                -this.m_146909_(),
                this.getRollDegrees());
        Vec3 velocity = direction.m_82490_(AlexaSpatiumJetProfile.LAUNCH_HANDOFF_SPEED_BLOCKS_PER_TICK);
        // The current attitude and engine carry into free flight with zero angular rate.
        this.jetState = new JetUavFlightPhysics.State(
                orientation,
                velocity,
                Vec3.f_82478_,
                this.authoritativeJetEngine());
        // After these two writes the next m_8119_ skips the catapult branch and takes the
        // released-flight path.
        this.clearJetCatapultMount();
        f_19804_.m_135381_(DATA_FLIGHT_RELEASED, true);
        this.clearControlInputs();
        // Pending catapult start and stop requests are dropped so they do not act in flight.
        this.jetStartRequested = false;
        this.jetStopRequested = false;
        this.m_20256_(velocity);
        this.m_20242_(true);
        this.f_19812_ = true;
        this.publishJetState(this.jetState);
        return true;
    }

    public boolean isFlightReleased() {
        return f_19804_.m_135370_(DATA_FLIGHT_RELEASED);
    }

    public JetUavEnginePhase getJetEnginePhase() {
        return JetUavEnginePhase.fromNetworkId(f_19804_.m_135370_(DATA_JET_PHASE));
    }

    public float getEngineSpool() {
        return f_19804_.m_135370_(DATA_ENGINE_SPOOL);
    }

    public float getExhaustHeat() {
        return f_19804_.m_135370_(DATA_EXHAUST_HEAT);
    }

    /**
     * Uses the authoritative engine, so it yields a presentation whether or not f_46443_ is set.
     */
    public JetUavPresentationState getJetPresentationState() {
        return JetUavPresentationState.sample(
                AlexaSpatiumJetProfile.PROFILE.presentation(),
                this.authoritativeJetEngine());
    }

    /**
     * The forward vector comes from pitch and yaw only, so roll does not move the exhaust; a
     * degenerate vector falls back to +Z.
     */
    public Vec3 getJetExhaustWorldPosition() {
        Vec3 forward = Vec3.m_82498_(this.m_146909_(), this.m_146908_());
        if (forward.m_82556_() < 1.0E-8D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            forward = forward.m_82541_();
        }
        // In these model units the exhaust sits 0.04 + 0.0375 = 0.0775 blocks up and 16.5 × 0.0375
        // = 0.61875 blocks behind the origin.
        double modelToBlocks = 0.03750000149011612D;
        return this.m_20182_()
                .m_82520_(0.0D, MODEL_ORIGIN_HEIGHT_BLOCKS + modelToBlocks, 0.0D)
                .m_82546_(forward.m_82490_(16.5D * modelToBlocks));
    }

    public Vec3 getCameraPosition() {
        Vec3 modelOrigin = this.m_20182_().m_82520_(0.0D, MODEL_ORIGIN_HEIGHT_BLOCKS, 0.0D);
        return AlexaSpatiumCameraMountMath.worldPosition(
                modelOrigin,
                this.m_146908_(),
                this.m_146909_(),
                this.getRollDegrees());
    }

    /**
     * Rotates body +Z by the attitude built from yaw, negated pitch and roll; if the result is
     * degenerate, the pitch and yaw vector is used instead.
     */
    public Vec3 getCameraForwardVector() {
        FlightQuaternion orientation = FlightQuaternion.fromAircraftEulerDegrees(
                this.m_146908_(),
                -this.m_146909_(),
                this.getRollDegrees());
        Vec3 forward = orientation.rotateBodyToWorld(new Vec3(0.0D, 0.0D, 1.0D));
        return forward.m_82556_() < 1.0E-8D
                ? Vec3.m_82498_(this.m_146909_(), this.m_146908_()).m_82541_()
                : forward.m_82541_();
    }

    /**
     * Both authorities come from the damage controller; the physics step, surface mixing and
     * engine failure test scale or gate on them.
     */
    public double getPropulsionAuthority() {
        return AlexaSpatiumDamageController.propulsionAuthority(this);
    }

    public double getControlAuthority() {
        return AlexaSpatiumDamageController.controlAuthority(this);
    }

    /**
     * Steps only the engine with the catapult propulsion profile and the pre-spool command as
     * throttle; velocity and angular rate stay zero while mounted.
     */
    private void tickMountedJetEngine() {
        this.ensureJetState();
        this.applyStaleControlFailsafe();
        JetUavEngineState previous = this.jetState.engine();
        // Fuel counts as present above 0.001, the engine counts as failed when crashed or when
        // propulsion authority is at or below 0.035, and 0.05 s is one tick at 20 ticks per
        // second.
        JetUavEngineState engine = JetUavEngineMath.step(
                AlexaSpatiumJetProfile.CATAPULT_PROPULSION,
                previous,
                new JetUavEngineMath.Input(
                        this.preSpoolCommand,
                        this.jetStartRequested,
                        this.jetStopRequested,
                        this.getFuelFraction() > 0.001F,
                        this.getPropulsionAuthority(),
                        this.isCrashed() || this.getPropulsionAuthority() <= 0.035D,
                        true,
                        0.05));
        this.jetState = new JetUavFlightPhysics.State(
                FlightQuaternion.fromAircraftEulerDegrees(this.m_146908_(), -this.m_146909_(), this.getRollDegrees()),
                Vec3.f_82478_,
                Vec3.f_82478_,
                engine);
        // Settled after the step so a request is cleared only once the new phase shows it took
        // effect.
        this.settleEngineRequests(engine.phase());
        // Rate commands published here are scaled by control authority; throttle is not.
        this.publishJetState(this.jetState, this.commandWithControlAuthority(this.currentFlightControlCommand()));
    }

    /**
     * One released tick: failsafe first, then prepare and apply a step from the inputs it leaves.
     */
    private void tickReleasedJetFoundation() {
        if (!(m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        this.ensureJetState();
        this.applyStaleControlFailsafe();
        this.applyReleasedJetStep(serverLevel, this.prepareReleasedJetStep(this.currentFlightControlCommand()));
    }

    /** Previews the velocity the next released-flight step would apply. */
    public Vec3 previewNextReleasedFlightVelocityForContinuity() {
        // Outside released flight this reports current motion; otherwise it builds the next step
        // without applying it, since prepareReleasedJetStep never assigns jetState.
        if (m_9236_().f_46443_
                || this.m_213877_() || !this.m_6084_()
                || !this.isFlightReleased() || this.isJetCatapultLocked() || this.isCrashed()) {
            return this.m_20184_();
        }
        this.ensureJetState();
        return this.prepareReleasedJetStep(this.nextReleasedControlCommandPreview())
                .state()
                .velocityBlocksPerTick();
    }

    /**
     * Builds one 0.05 s physics step from jetState without storing it; a null command becomes
     * inert.
     */
    private ReleasedJetStep prepareReleasedJetStep(FlightControlCommand command) {
        FlightControlCommand safeCommand = command == null ? FlightControlCommand.inert() : command;
        double propulsionAuthority = this.getPropulsionAuthority();
        double controlAuthority = this.getControlAuthority();
        // Propulsion authority fills two control slots and control authority a third; an engine
        // failure is signalled when crashed or when propulsion authority is at or below 0.035.
        JetUavFlightPhysics.StepResult step = JetUavFlightPhysics.step(
                AlexaSpatiumJetProfile.PROFILE,
                this.jetState,
                new JetUavFlightPhysics.Controls(
                        safeCommand.pitchRateCommand(),
                        safeCommand.yawRateCommand(),
                        safeCommand.rollRateCommand(),
                        safeCommand.throttleCommand(),
                        false,
                        false,
                        this.getFuelFraction() > 0.001F,
                        propulsionAuthority,
                        propulsionAuthority,
                        controlAuthority,
                        this.isCrashed() || propulsionAuthority <= 0.035D,
                        true),
                JetUavFlightPhysics.Atmosphere.standard(),
                0.05);
        JetUavFlightPhysics.State stepped = step.state();
        // Velocity and angular rates are replaced by the damage controller's adjustment, while
        // orientation and engine come straight from the physics step.
        AlexaSpatiumDamageController.FlightAdjustment damaged =
                AlexaSpatiumDamageController.adjustFlight(
                        this,
                        stepped.velocityBlocksPerTick(),
                        stepped.angularVelocityRadiansPerSecond());
        return new ReleasedJetStep(
                safeCommand,
                new JetUavFlightPhysics.State(
                        stepped.orientation(),
                        damaged.velocity(),
                        damaged.angularRates(),
                        stepped.engine()));
    }

    /**
     * Commits a prepared step: stores the state, drains fuel, publishes, then moves.
     */
    private void applyReleasedJetStep(ServerLevel serverLevel, ReleasedJetStep prepared) {
        if (prepared == null) {
            return;
        }
        FlightControlCommand command = prepared.command();
        this.jetState = prepared.state();
        this.drainFuel(command.throttleCommand());
        this.publishJetState(this.jetState, this.commandWithControlAuthority(command));
        // publishJetState has just written authority-scaled values into the four control fields;
        // this overwrites them with the unscaled command, so only the surface deflections keep the
        // scaling.
        this.setControlInputs((float) command.throttleCommand(), (float) command.pitchRateCommand(),
                (float) command.rollRateCommand(), (float) command.yawRateCommand());

        Vec3 velocity = this.jetState.velocityBlocksPerTick();
        // Moves with swept collision against blocks and against any other entity that passes
        // m_6084_ and m_6087_.
        JetUavHighSpeedCollision.MovementResult movement = JetUavHighSpeedCollision.moveAndResolve(
                serverLevel,
                this,
                velocity,
                ENTITY_CONTACT_MARGIN,
                entity -> entity != this && entity.m_6084_() && entity.m_6087_());
        // On contact the impact handler decides the outcome and motion is not set from the step
        // velocity.
        if (movement.contactedAnything()) {
            this.handleFlightImpact(velocity.m_82553_(), movement.blockCollision(),
                    movement.entityContact() == null ? null : movement.entityContact().target());
            return;
        }
        this.m_20256_(velocity);
        this.m_20242_(true);
        this.f_19812_ = true;
    }

    /**
     * Resolves a collision at the given speed in blocks per tick into detonation, a crashed wreck,
     * or break-up.
     */
    private void handleFlightImpact(double speedBlocksPerTick, boolean blockCollision, Entity contactTarget) {
        boolean payloadLiveAtContact = AlexaSpatiumPayloadDetonation.hasLivePayload(this);
        // Above 0.28 blocks per tick a live payload tries to detonate at contact; detonating is
        // raised first so hits during the blast are ignored, and lowered again if detonation
        // reports failure so the crash logic below runs.
        if (speedBlocksPerTick > 0.28D && payloadLiveAtContact) {
            this.detonating = true;
            if (AlexaSpatiumPayloadDetonation.detonateOnContact(this, contactTarget)) {
                return;
            }
            this.detonating = false;
        }

        AlexaSpatiumDamageController.applyImpactDamage(
                this,
                speedBlocksPerTick,
                blockCollision && (this.f_19863_ || this.m_20096_()));
        // Health loss is 28 per block-per-tick capped at 55: 0.5 costs 14, while 2.0 gives 56,
        // which the cap lowers to 55.
        this.setHealthValue(this.getHealthValue() - (float) Math.min(55.0D, speedBlocksPerTick * 28.0D));
        this.setCrashed(true);
        // Break-up happens above 0.78 blocks per tick or at zero health; a 0.6 impact costs 16.8
        // here and, if health stays above zero, ends as a crashed wreck.
        if (speedBlocksPerTick > 0.78D || this.getHealthValue() <= 0.0F) {
            DroneBreakupEffects.breakApart(this);
            return;
        }

        // A surviving wreck leaves released flight so later ticks take the detached path, with
        // motion, inputs and angular state zeroed and inert controls published.
        f_19804_.m_135381_(DATA_FLIGHT_RELEASED, false);
        this.m_20256_(Vec3.f_82478_);
        this.clearControlInputs();
        this.jetState = new JetUavFlightPhysics.State(
                this.jetState.orientation(),
                Vec3.f_82478_,
                Vec3.f_82478_,
                this.jetState.engine());
        this.publishJetState(
                this.jetState,
                FlightControlCommand.inert());
    }

    /**
     * Winds the engine down after detachment with the main propulsion profile.
     */
    private void tickDetachedInertEngine() {
        this.ensureJetState();
        JetUavEngineState engine = this.jetState.engine();
        // Once the engine is STOPPED with spool at or below 0.001 there is nothing left to step.
        if (engine.phase() == JetUavEnginePhase.STOPPED && engine.spool() <= 0.001D) {
            return;
        }
        // Zero throttle and a standing stop request, with fuel treated as present and full
        // authority, so the engine spools down rather than failing.
        JetUavEngineState next = JetUavEngineMath.step(
                AlexaSpatiumJetProfile.PROFILE.propulsion(),
                engine,
                new JetUavEngineMath.Input(
                        0.0D,
                        false,
                        true,
                        true,
                        1.0D,
                        false,
                        false,
                        0.05));
        this.jetState = new JetUavFlightPhysics.State(
                this.jetState.orientation(),
                Vec3.f_82478_,
                Vec3.f_82478_,
                next);
        this.publishJetState(this.jetState);
    }

    /**
     * The stop request stays set until settleEngineRequests sees STOPPED, FAILED or FLAMEOUT.
     */
    private void requestEngineShutdownInternal() {
        this.preSpoolCommand = 0.0D;
        this.jetStartRequested = false;
        this.jetStopRequested = true;
    }

    /**
     * Start clears on RUNNING; stop clears on STOPPED, FAILED or FLAMEOUT, so each request keeps
     * applying over several ticks.
     */
    private void settleEngineRequests(JetUavEnginePhase phase) {
        if (phase == JetUavEnginePhase.RUNNING) {
            this.jetStartRequested = false;
        }
        if (phase == JetUavEnginePhase.STOPPED
                || phase == JetUavEnginePhase.FAILED
                || phase == JetUavEnginePhase.FLAMEOUT) {
            this.jetStopRequested = false;
        }
    }

    /**
     * With f_46443_ unset the physics state is the source; otherwise the engine is rebuilt from
     * the three synced fields publishJetState writes.
     */
    private JetUavEngineState authoritativeJetEngine() {
        if (!m_9236_().f_46443_) {
            this.ensureJetState();
            return this.jetState.engine();
        }
        return new JetUavEngineState(this.getJetEnginePhase(), this.getEngineSpool(), this.getExhaustHeat());
    }

    /**
     * Builds a state from yaw, negated pitch, roll, current motion and the synced engine fields
     * only when jetState is null.
     */
    private void ensureJetState() {
        if (this.jetState == null) {
            this.jetState = new JetUavFlightPhysics.State(
                    FlightQuaternion.fromAircraftEulerDegrees(this.m_146908_(), -this.m_146909_(), this.getRollDegrees()),
                    this.m_20184_(),
                    Vec3.f_82478_,
                    new JetUavEngineState(this.getJetEnginePhase(), this.getEngineSpool(), this.getExhaustHeat()));
        }
    }

    private void publishJetState(JetUavFlightPhysics.State state) {
        this.publishJetState(state, FlightControlCommand.inert());
    }

    /**
     * Copies engine phase, spool and heat into synced data, then the attitude, the command and the
     * surface mix.
     */
    private void publishJetState(JetUavFlightPhysics.State state, FlightControlCommand command) {
        final JetUavEngineState engine = state.engine();
        f_19804_.m_135381_(DATA_JET_PHASE, engine.phase().networkId());
        f_19804_.m_135381_(DATA_ENGINE_SPOOL, (float) engine.spool());
        f_19804_.m_135381_(DATA_EXHAUST_HEAT, (float) engine.exhaustHeat());

        // Pitch is negated back, the inverse of the negated pitch used whenever a quaternion is
        // built from the entity.
        final FlightQuaternion orientation = state.orientation();
        this.m_146922_((float) orientation.headingDegrees());
        this.m_146926_((float) -orientation.pitchDegrees());
        this.setRollDegrees((float) orientation.rollDegrees());

        final FlightControlCommand safe =
                command == null ? FlightControlCommand.inert() : command;
        f_19804_.m_135381_(DATA_CONTROL_THROTTLE, (float) safe.throttleCommand());
        f_19804_.m_135381_(DATA_CONTROL_PITCH, (float) safe.pitchRateCommand());
        f_19804_.m_135381_(DATA_CONTROL_YAW, (float) safe.yawRateCommand());
        f_19804_.m_135381_(DATA_CONTROL_ROLL, (float) safe.rollRateCommand());

        // Ailerons take opposite roll, and each V-tail half mixes pitch with 0.68 of yaw in
        // opposite signs: pitch 0.5 and yaw 1.0 give left 1.18, clamped to 1, and right -0.18.
        double roll = safe.rollRateCommand();
        double pitch = safe.pitchRateCommand();
        double yawMix = safe.yawRateCommand() * 0.68D;
        f_19804_.m_135381_(DATA_LEFT_AILERON, (float) clampSigned(-roll));
        f_19804_.m_135381_(DATA_RIGHT_AILERON, (float) clampSigned(roll));
        f_19804_.m_135381_(DATA_LEFT_V_TAIL, (float) clampSigned(pitch + yawMix));
        f_19804_.m_135381_(DATA_RIGHT_V_TAIL, (float) clampSigned(pitch - yawMix));
    }

    /**
     * Takes inputs only from the owner and only when the sequence exceeds the last one, so after 7
     * a late 6 or a repeated 7 is dropped; acceptance stamps the game time the staleness checks
     * use.
     */
    public void acceptControlInputs(
            Player player,
            float throttle,
            float pitch,
            float roll,
            float yaw,
            int sequence) {
        if (m_9236_().f_46443_
                || !this.isOwnedBy(player)
                || sequence <= this.lastControlSequence) {
            return;
        }
        this.lastControlSequence = sequence;
        this.lastControlGameTime = m_9236_().m_46467_();
        this.setControlInputs(throttle, pitch, roll, yaw);
    }

    /**
     * Throttle is clamped to [0, 1] and rates to [-1, 1], with non-finite values becoming 0.
     */
    public void setControlInputs(float throttle, float pitch, float roll, float yaw) {
        f_19804_.m_135381_(DATA_CONTROL_THROTTLE, (float) clamp01(throttle));
        f_19804_.m_135381_(DATA_CONTROL_PITCH, (float) clampSigned(pitch));
        f_19804_.m_135381_(DATA_CONTROL_ROLL, (float) clampSigned(roll));
        f_19804_.m_135381_(DATA_CONTROL_YAW, (float) clampSigned(yaw));
    }

    /**
     * Resets the sequence so numbering from 0 is accepted again, zeroes inputs, and clears the
     * input time so the failsafe stays idle.
     */
    public void clearControlInputs() {
        this.lastControlSequence = -1;
        this.setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
        this.lastControlGameTime = Long.MIN_VALUE;
    }

    /**
     * Only the owner may trigger it, and only in released flight, when not removed and not already
     * detonating; detonating is lowered again if detonation reports failure.
     */
    public boolean requestRemoteAirDetonation(Player player) {
        if (m_9236_().f_46443_
                || this.detonating
                || !this.isOwnedBy(player)
                || !this.isFlightReleased()
                || this.m_213877_()) {
            return false;
        }
        this.detonating = true;
        if (AlexaSpatiumPayloadDetonation.detonate(this)) {
            return true;
        }
        this.detonating = false;
        return false;
    }

    /**
     * Fresh means 0 to 12 ticks since the last accepted input; no stamp or a negative age counts
     * as stale.
     */
    public boolean hasFreshControlInput() {
        if (m_9236_().f_46443_ || this.lastControlGameTime == Long.MIN_VALUE) {
            return false;
        }
        long age = m_9236_().m_46467_() - this.lastControlGameTime;
        return age >= 0L && age <= CONTROL_FRESH_TICKS;
    }

    /**
     * After more than 12 ticks without input, rates are zeroed and throttle is multiplied by 0.985
     * on each tick this runs, halving in about 46 ticks since 0.985^46 ≈ 0.50.
     */
    private void applyStaleControlFailsafe() {
        if (this.lastControlGameTime == Long.MIN_VALUE
                || m_9236_().m_46467_() - this.lastControlGameTime <= CONTROL_FRESH_TICKS) {
            return;
        }
        this.setControlInputs(this.getThrottleInput() * 0.985F, 0.0F, 0.0F, 0.0F);
    }

    public float getThrottleInput() {
        return f_19804_.m_135370_(DATA_CONTROL_THROTTLE);
    }

    public float getPitchInput() {
        return f_19804_.m_135370_(DATA_CONTROL_PITCH);
    }

    public float getRollInput() {
        return f_19804_.m_135370_(DATA_CONTROL_ROLL);
    }

    public float getYawInput() {
        return f_19804_.m_135370_(DATA_CONTROL_YAW);
    }

    /**
     * The applied getters return the stored inputs unchanged.
     */
    public float getAppliedThrottleCommand() {
        return this.getThrottleInput();
    }

    public float getAppliedPitchRateCommand() {
        return this.getPitchInput();
    }

    public float getAppliedYawRateCommand() {
        return this.getYawInput();
    }

    public float getAppliedRollRateCommand() {
        return this.getRollInput();
    }

    public float getLeftAileronCommand() {
        return f_19804_.m_135370_(DATA_LEFT_AILERON);
    }

    public float getRightAileronCommand() {
        return f_19804_.m_135370_(DATA_RIGHT_AILERON);
    }

    public float getLeftVTailCommand() {
        return f_19804_.m_135370_(DATA_LEFT_V_TAIL);
    }

    public float getRightVTailCommand() {
        return f_19804_.m_135370_(DATA_RIGHT_V_TAIL);
    }

    public float getHealthValue() {
        return f_19804_.m_135370_(DATA_HEALTH);
    }

    /**
     * Lies in 0 to 1 because setHealthValue bounds health to MAX_HEALTH.
     */
    public float getHealthFraction() {
        return this.getHealthValue() / MAX_HEALTH;
    }

    public void setHealthValue(float health) {
        f_19804_.m_135381_(DATA_HEALTH, Mth.m_14036_(health, 0.0F, MAX_HEALTH));
    }

    public boolean isCrashed() {
        return f_19804_.m_135370_(DATA_CRASHED);
    }

    /**
     * Setting true with f_46443_ unset also forces the engine to FAILED with zero spool, keeps
     * exhaust heat, cancels start and pre-spool, and publishes inert controls; setting false
     * changes only the flag.
     */
    public void setCrashed(boolean crashed) {
        f_19804_.m_135381_(DATA_CRASHED, crashed);
        if (crashed && !m_9236_().f_46443_) {
            this.ensureJetState();
            this.jetStartRequested = false;
            this.jetStopRequested = true;
            this.preSpoolCommand = 0.0D;
            this.jetState = new JetUavFlightPhysics.State(
                    this.jetState.orientation(),
                    this.jetState.velocityBlocksPerTick(),
                    this.jetState.angularVelocityRadiansPerSecond(),
                    new JetUavEngineState(
                            JetUavEnginePhase.FAILED,
                            0.0D,
                            this.jetState.engine().exhaustHeat()));
            this.publishJetState(
                    this.jetState,
                    FlightControlCommand.inert());
        }
    }

    public int getBreakablePartMask() {
        return f_19804_.m_135370_(DATA_BREAKABLE_PARTS);
    }

    /**
     * An unknown id maps to bit 0 and so always reports attached.
     */
    public boolean isAlexaPartDetached(String partId) {
        int bit = alexaPartBit(partId);
        return bit != 0 && (this.getBreakablePartMask() & bit) != 0;
    }

    /**
     * Rebuilds the mask from the snapshot's detached ids, where left_wing plus engine gives 1 | 8
     * = 9 and unknown ids add nothing; synced data is written only when the mask changes.
     */
    @Override
    public void syncBreakablePartSnapshot(DroneBreakablePartSnapshot snapshot) {
        int mask = 0;
        for (String partId : snapshot.detachedPartIds()) {
            mask |= alexaPartBit(partId);
        }
        if (this.getBreakablePartMask() != mask) {
            f_19804_.m_135381_(DATA_BREAKABLE_PARTS, mask);
        }
    }

    /**
     * Null falls through to 0, the same as any unlisted id.
     */
    private static int alexaPartBit(String partId) {
        return switch (partId == null ? "" : partId) {
            case "left_wing" -> PART_LEFT_WING;
            case "right_wing" -> PART_RIGHT_WING;
            case "tail" -> PART_TAIL;
            case "engine" -> PART_ENGINE;
            case "camera" -> PART_CAMERA;
            case "payload_mount" -> PART_PAYLOAD;
            default -> 0;
        };
    }

    @Nullable
    public UUID getSelectedTargetUUID() {
        return selectedTargetUUID;
    }

    /**
     * A null target clears the selection.
     */
    public void selectTarget(Entity target) {
        this.selectedTargetUUID = target == null ? null : target.m_20148_();
    }

    public void clearSelectedTarget() {
        this.selectedTargetUUID = null;
    }

    public float getFuelFraction() {
        return f_19804_.m_135370_(DATA_FUEL);
    }

    public void setFuelFraction(float fuelFraction) {
        f_19804_.m_135381_(DATA_FUEL, Mth.m_14036_(fuelFraction, 0.0F, 1.0F));
    }

    /**
     * Nothing drains with an empty tank or a non-combusting engine.
     */
    private void drainFuel(double throttle) {
        float current = this.getFuelFraction();
        if (current <= 0.0F || !this.authoritativeJetEngine().isCombusting()) {
            return;
        }
        // Per tick (0.55 + 0.75 × throttle) / 30000 is removed: full throttle empties a full tank
        // in about 23077 ticks and zero throttle in about 54545.
        double rateScale = 0.55D + 0.75D * clamp01(throttle);
        this.setFuelFraction((float) Math.max(0.0D, current - rateScale / REFERENCE_ENDURANCE_TICKS));
    }

    /**
     * Read from the synced inputs; the record constructor clamps them again.
     */
    private FlightControlCommand currentFlightControlCommand() {
        return new FlightControlCommand(
                this.getPitchInput(),
                this.getYawInput(),
                this.getRollInput(),
                this.getThrottleInput());
    }

    /** Mirrors the stale-control failsafe without changing the synced inputs. */
    private FlightControlCommand nextReleasedControlCommandPreview() {
        // With the same 12-tick rule and 0.985 factor, a stale throttle of 0.8 previews as 0.788
        // and all rates as 0.
        FlightControlCommand current = this.currentFlightControlCommand();
        if (this.lastControlGameTime != Long.MIN_VALUE
                && m_9236_().m_46467_() - this.lastControlGameTime > CONTROL_FRESH_TICKS) {
            return new FlightControlCommand(
                    0.0D,
                    0.0D,
                    0.0D,
                    current.throttleCommand() * 0.985D);
        }
        return current;
    }

    /**
     * Scales the three rate commands by control authority, so authority 0.5 turns roll 0.8 into
     * 0.4; throttle passes unchanged.
     */
    private FlightControlCommand commandWithControlAuthority(FlightControlCommand command) {
        FlightControlCommand safe = command == null ? FlightControlCommand.inert() : command;
        double authority = this.getControlAuthority();
        return new FlightControlCommand(
                safe.pitchRateCommand() * authority,
                safe.yawRateCommand() * authority,
                safe.rollRateCommand() * authority,
                safe.throttleCommand());
    }

    /**
     * NaN and infinities become 0 before clamping, here and in clamp01.
     */
    private static double clampSigned(double value) {
        return Math.max(-1.0D, Math.min(1.0D, Double.isFinite(value) ? value : 0.0D));
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, Double.isFinite(value) ? value : 0.0D));
    }

    /**
     * The compact constructor clamps every component, so each instance holds rates in [-1, 1] and
     * throttle in [0, 1].
     */
    private record FlightControlCommand(
            double pitchRateCommand,
            double yawRateCommand,
            double rollRateCommand,
            double throttleCommand) {

        private FlightControlCommand {
            pitchRateCommand = clampSigned(pitchRateCommand);
            yawRateCommand = clampSigned(yawRateCommand);
            rollRateCommand = clampSigned(rollRateCommand);
            throttleCommand = clamp01(throttleCommand);
        }

        static FlightControlCommand inert() {
            return new FlightControlCommand(0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Keeps the command beside the state it produced, so applyReleasedJetStep publishes and drains
     * for that command.
     */
    private record ReleasedJetStep(
            FlightControlCommand command,
            JetUavFlightPhysics.State state) {
    }

    /**
     * Empty when no frame is stored, otherwise a single-item stack derived from the frame.
     */
    @Override
    public ItemStack jetCatapultRecoveryStack() {
        ItemStack frame = getFrameStack();
        if (frame.m_41619_()) {
            return ItemStack.f_41583_;
        }
        ItemStack copy = frame.m_41777_();
        copy.m_41764_(1);
        return copy;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // When f_46443_ is set the click reports success with no checks; the server side decides.
        if (m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // Non-owners only receive a red message.
        if (!this.isOwnedBy(player)) {
            player.m_5661_(
                    Component.m_237115_("message.mhwarfare.alexa_spatium.not_owner")
                            .m_130940_(ChatFormatting.RED),
                    true);
            return InteractionResult.CONSUME;
        }
        // A sneaking owner on a locked drone asks the catapult support to unload it: CONSUME on
        // success, FAIL otherwise.
        if (player.m_6144_()
                && this.isJetCatapultLocked()
                && this.jetCatapultPos != null
                && m_9236_() instanceof ServerLevel serverLevel) {
            return JetInterceptorCatapultSupport.tryUnload(serverLevel, this.jetCatapultPos, player)
                    ? InteractionResult.CONSUME : InteractionResult.FAIL;
        }
        // Any other owner click only points to the remote controller.
        player.m_5661_(
                Component.m_237115_("message.mhwarfare.alexa_spatium.remote_controller_required")
                        .m_130940_(ChatFormatting.AQUA),
                true);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Non-positive amounts, removed entities and hits arriving while detonating return false
        // with no effect.
        if (amount <= 0.0F || this.m_213877_() || this.detonating) {
            return false;
        }
        // Payload liveness is sampled before any damage is applied, and only in released flight.
        boolean payloadLiveBeforeHit = !m_9236_().f_46443_
                && this.isFlightReleased()
                && AlexaSpatiumPayloadDetonation.hasLivePayload(this);
        float damage = Math.max(0.0F, amount);
        // Health drops by 2.45 per damage point, so 10 damage removes 24.5 and about 40.8 points
        // empty a full 100.
        this.setHealthValue(this.getHealthValue() - damage * 2.45F);
        // Both damage systems receive the unscaled amount.
        DroneDamageSystemV2.applyExternalDamage(this, source, damage);
        AlexaSpatiumDamageController.applyExternalDamage(this, source, damage);
        this.m_5834_();
        if (!m_9236_().f_46443_) {
            boolean lethalHealth = this.getHealthValue() <= 0.0F;
            boolean catastrophicShotDown = this.isFlightReleased()
                    && AlexaSpatiumDamageController.isCatastrophicDamageState(this);
            // Lethal health or, in released flight, a catastrophic damage state first tries an
            // airburst using the pre-hit liveness; without detonation a released drone crashes,
            // and an unreleased one breaks apart only when health reached zero.
            if (lethalHealth || catastrophicShotDown) {
                if (AlexaSpatiumPayloadDetonation.detonateFromLethalDamage(
                        this, OrdnanceBurstGeometry.AIRBURST, payloadLiveBeforeHit)) {
                    return true;
                }
                if (this.isFlightReleased()) {
                    this.setCrashed(true);
                } else if (lethalHealth) {
                    DroneBreakupEffects.breakApart(this);
                }
            }
        }
        // Any accepted hit reports true, whatever followed.
        return true;
    }

    /**
     * Always true, so this drone passes the entity filter of another drone's swept collision.
     */
    @Override
    public boolean m_6087_() {
        return true;
    }

    /**
     * Missing keys fall back to defaults: empty frame, no owner, roll 0, STOPPED engine, zero
     * spool and heat, full fuel and health.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("AlexaFrameStack")) {
            this.setFrameStack(ItemStack.m_41712_(tag.m_128469_("AlexaFrameStack")));
        } else {
            this.setFrameStack(ItemStack.f_41583_);
        }
        ownerUUID = tag.m_128403_("AlexaOwner") ? tag.m_128342_("AlexaOwner") : null;
        this.setRollDegrees(tag.m_128441_("AlexaRoll") ? tag.m_128457_("AlexaRoll") : 0.0F);

        // A lock is restored only when both the flag and the position are present; otherwise the
        // mount is cleared.
        if (tag.m_128471_("AlexaJetCatapultLocked") && tag.m_128441_("AlexaJetCatapultPos")) {
            this.jetCatapultPos = BlockPos.m_122022_(tag.m_128454_("AlexaJetCatapultPos"));
            this.jetCatapultFacing = Direction.m_122407_(tag.m_128451_("AlexaJetCatapultFacing"));
            f_19804_.m_135381_(DATA_CATAPULT_LOCKED, true);
        } else {
            this.clearJetCatapultMount();
        }

        JetUavEnginePhase phase = tag.m_128441_("AlexaJetPhase")
                ? JetUavEnginePhase.fromNetworkId(tag.m_128451_("AlexaJetPhase"))
                : JetUavEnginePhase.STOPPED;
        JetUavEngineState engine = new JetUavEngineState(
                phase,
                tag.m_128441_("AlexaJetSpool") ? tag.m_128459_("AlexaJetSpool") : 0.0D,
                tag.m_128441_("AlexaExhaustHeat") ? tag.m_128459_("AlexaExhaustHeat") : 0.0D);
        // A missing or unreadable attitude uses the one built from yaw, negated pitch and roll.
        FlightQuaternion fallback = FlightQuaternion.fromAircraftEulerDegrees(
                this.m_146908_(), -this.m_146909_(), this.getRollDegrees());
        FlightQuaternion orientation = tag.m_128441_("AlexaJetAttitude")
                ? FlightQuaternion.load(tag.m_128469_("AlexaJetAttitude"), fallback)
                : fallback;
        // Velocity comes from current motion and angular rate starts at zero.
        this.jetState = new JetUavFlightPhysics.State(
                orientation,
                this.m_20184_(),
                Vec3.f_82478_,
                engine);
        // The saved pre-spool command is clamped again on load.
        this.preSpoolCommand = tag.m_128441_("AlexaPreSpoolCommand")
                ? JetInterceptorCatapultLaunchMath.clampCommand(tag.m_128459_("AlexaPreSpoolCommand"))
                : 0.0D;
        this.jetStartRequested = tag.m_128471_("AlexaJetStartRequested");
        this.jetStopRequested = tag.m_128471_("AlexaJetStopRequested");
        f_19804_.m_135381_(DATA_FLIGHT_RELEASED, tag.m_128471_("AlexaFlightReleased"));
        this.setFuelFraction(tag.m_128441_("AlexaFuel") ? tag.m_128457_("AlexaFuel") : 1.0F);
        selectedTargetUUID = tag.m_128403_("AlexaSelectedTarget") ? tag.m_128342_("AlexaSelectedTarget") : null;
        this.setHealthValue(tag.m_128441_("AlexaHealth") ? tag.m_128457_("AlexaHealth") : MAX_HEALTH);
        f_19804_.m_135381_(DATA_CRASHED, tag.m_128471_("AlexaCrashed"));
        f_19804_.m_135381_(DATA_BREAKABLE_PARTS, tag.m_128451_("AlexaBreakablePartMask"));
        // Controls are always cleared on load, so this path (remote snapshots included) resets the
        // input sequence and failsafe clock before publishing the loaded state.
        this.clearControlInputs();
        this.publishJetState(this.jetState);
    }

    /**
     * Writes the keys m_7378_ reads; position and facing are written whenever the position field
     * is set, even with the lock flag false.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        ItemStack frame = this.getFrameStack();
        if (!frame.m_41619_()) {
            CompoundTag frameTag = new CompoundTag();
            frame.m_41739_(frameTag);
            tag.m_128365_("AlexaFrameStack", frameTag);
        }
        if (ownerUUID != null) {
            tag.m_128362_("AlexaOwner", ownerUUID);
        }
        tag.m_128350_("AlexaRoll", this.getRollDegrees());
        tag.m_128379_("AlexaJetCatapultLocked", this.isJetCatapultLocked());
        if (this.jetCatapultPos != null) {
            tag.m_128356_("AlexaJetCatapultPos", this.jetCatapultPos.m_121878_());
            tag.m_128405_("AlexaJetCatapultFacing", this.jetCatapultFacing.m_122416_());
        }
        // Guarantees a state exists to save attitude and engine from.
        this.ensureJetState();
        CompoundTag attitude = new CompoundTag();
        this.jetState.orientation().save(attitude);
        tag.m_128365_("AlexaJetAttitude", attitude);
        tag.m_128405_("AlexaJetPhase", this.jetState.engine().phase().networkId());
        tag.m_128347_("AlexaJetSpool", this.jetState.engine().spool());
        tag.m_128347_("AlexaExhaustHeat", this.jetState.engine().exhaustHeat());
        tag.m_128347_("AlexaPreSpoolCommand", this.preSpoolCommand);
        tag.m_128379_("AlexaJetStartRequested", this.jetStartRequested);
        tag.m_128379_("AlexaJetStopRequested", this.jetStopRequested);
        tag.m_128379_("AlexaFlightReleased", this.isFlightReleased());
        tag.m_128350_("AlexaFuel", this.getFuelFraction());
        tag.m_128350_("AlexaHealth", this.getHealthValue());
        tag.m_128379_("AlexaCrashed", this.isCrashed());
        tag.m_128405_("AlexaBreakablePartMask", this.getBreakablePartMask());
        if (selectedTargetUUID != null) {
            tag.m_128362_("AlexaSelectedTarget", selectedTargetUUID);
        }
    }

    /**
     * Snapshots reuse the save format.
     */
    @Override
    public CompoundTag createRemoteViewSnapshot() {
        CompoundTag snapshot = new CompoundTag();
        this.m_7380_(snapshot);
        return snapshot;
    }

    /**
     * Null or empty snapshots are ignored; any other goes through the full load path, including
     * clearControlInputs.
     */
    @Override
    public void applyRemoteViewSnapshot(CompoundTag snapshot) {
        if (snapshot == null || snapshot.m_128456_()) {
            return;
        }
        this.m_7378_(snapshot);
    }

    /**
     * Registers no animation controllers.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    /**
     * Spawning uses the NetworkHooks packet.
     */
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
