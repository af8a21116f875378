/*
 * Runs the UJ-25 jet drone on top of FP1Entity. Before flight release, tickPlatformEngineAndFuel
 * steps only the engine. After release, tickReleasedJetFlight updates the autopilot phase and
 * targets, asks UJ25LaunchAutopilot for a command and steps JetUavFlightPhysics. It then adjusts
 * the velocity for interceptors, booster and damage, moves through JetUavHighSpeedCollision and
 * burns fuel. The jetState field holds the server's physics state: publishAttitude and
 * publishJetState copy it into entity rotation and synced data entries, which the jet getters
 * read, and m_7380_/m_7378_ persist it. Engine start and stop requests stay latched in two
 * booleans until the engine phase confirms them. Impact, lethal damage and m_20072_() end flight
 * through a crashed, FAILED-engine state, with payload detonation tried first where the code
 * allows it.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

import net.vallavia.mhwarfare.modules.drones.block.HeavyStrikeLauncherBlock;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneLocalizedHit;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1AutopilotPhase;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1EngineState;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1MissionMode;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1RouteData;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1TerrainAvoidance;
import net.vallavia.mhwarfare.modules.drones.physics.FlightQuaternion;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavEngineMath;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavEnginePhase;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavEngineState;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavFlightPhysics;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavHighSpeedCollision;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavPresentationState;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavReplicationState;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.vallavia.mhwarfare.modules.drones.server.audio.UJ25LongRangeAudioServer;
import net.vallavia.mhwarfare.modules.drones.uj25.UJ25ControlSurfaceMath;
import net.vallavia.mhwarfare.modules.drones.uj25.UJ25DamageController;
import net.vallavia.mhwarfare.modules.drones.uj25.UJ25Data;
import net.vallavia.mhwarfare.modules.drones.uj25.UJ25JetProfile;
import net.vallavia.mhwarfare.modules.drones.uj25.UJ25LaunchAutopilot;
import net.vallavia.mhwarfare.modules.drones.uj25.UJ25LaunchEnergyMath;
import net.vallavia.mhwarfare.modules.drones.uj25.UJ25PayloadDetonation;
import net.vallavia.mhwarfare.modules.drones.uj25.UJ25RouteAutopilot;
import net.vallavia.mhwarfare.modules.drones.uj25.UJ25StrikePointAutopilot;
import net.vallavia.mhwarfare.modules.drones.world.HeavyDroneGenerationFreeCruisePolicy;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceBurstGeometry;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.core.animation.AnimatableManager;

/**
 * High-speed UJ-25 jet drone entity built on the FP-1 platform, using jet
 * flight physics for released flight.
 */
public final class UJ25Entity extends FP1Entity {
    public static final float MODEL_RENDER_SCALE = 1.0F;
    public static final double MODEL_ORIGIN_HEIGHT_BLOCKS = 0.12D;
    public static final float MAX_HEALTH = 180.0F;
    /**
     * Upper bound on booster burn length: startLaunchBooster passes min(70, burnTicks) to the base
     * class, so a request for 100 ticks burns 70 and one for 40 burns 40.
     */
    private static final int MAXIMUM_BOOSTER_BURN_TICKS = 70;
    /**
     * Body-axis offsets, in blocks, of the booster mount. launchBoosterAttachmentWorldPosition
     * starts from the position raised by MODEL_ORIGIN_HEIGHT_BLOCKS and steps 0.46 against the
     * forward axis and 0.15 against the up axis.
     */
    private static final double BOOSTER_ATTACHMENT_DOWN = 0.15D;
    private static final double BOOSTER_ATTACHMENT_BACK = 0.46D;
    /**
     * Margin passed to JetUavHighSpeedCollision.moveAndResolve when released flight checks for
     * contact with other entities.
     */
    private static final double ENTITY_CONTACT_MARGIN = 0.34D;

    /**
     * Synced entries that mirror the server's jet state: the engine phase as its network id,
     * exhaust heat, three angular rates in radians per second and four control-surface commands.
     * publishJetState writes them, and the public getters read only these entries, so the getters
     * show the last published values rather than jetState itself.
     */
    private static final EntityDataAccessor<Integer> DATA_JET_PHASE =
            SynchedEntityData.m_135353_(UJ25Entity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_EXHAUST_HEAT =
            SynchedEntityData.m_135353_(UJ25Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_JET_RATE_PITCH =
            SynchedEntityData.m_135353_(UJ25Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_JET_RATE_YAW =
            SynchedEntityData.m_135353_(UJ25Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_JET_RATE_ROLL =
            SynchedEntityData.m_135353_(UJ25Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_LEFT_V_TAIL =
            SynchedEntityData.m_135353_(UJ25Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_RIGHT_V_TAIL =
            SynchedEntityData.m_135353_(UJ25Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_LEFT_INTERCEPTOR =
            SynchedEntityData.m_135353_(UJ25Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_RIGHT_INTERCEPTOR =
            SynchedEntityData.m_135353_(UJ25Entity.class, EntityDataSerializers.f_135029_);

    /**
     * Server physics state: orientation, velocity, angular velocity and engine. Each released tick
     * rebuilds it from the previous state and the step result. ensureJetState rebuilds it from
     * synced values if it is ever null, and m_7380_ saves it.
     */
    private JetUavFlightPhysics.State jetState = JetUavFlightPhysics.State.stopped();
    /**
     * Latched engine requests. requestEngineOn sets one and clears the other, and both feed the
     * engine math each tick. settleEngineRequests clears the start flag once the phase is RUNNING
     * and the stop flag once it is STOPPED or FAILED.
     */
    private boolean jetStartRequested;
    private boolean jetStopRequested;
    /**
     * Per-tick guidance hints handed to UJ25LaunchAutopilot. updateMissionTargets resets them to
     * 72 degrees and 0 before the route autopilots run, so a hint lasts only for the tick in which
     * a setter supplied it.
     */
    private double uj25GuidanceBankLimitDegrees = 72.0D;
    private double uj25AnticipatedTurnSeverity;

    /**
     * Starts the entity at MAX_HEALTH, the same 180 that getMaximumHealthValue reports.
     */
    public UJ25Entity(final EntityType<? extends UJ25Entity> entityType, final Level level) {
        super(entityType, level);
        setHealthValue(MAX_HEALTH);
    }

    /**
     * Registers defaults for every jet entry: phase STOPPED and 0 for heat, rates and surfaces.
     * The getters call m_135370_ on these accessors, so each accessor must be defined here with a
     * value matching its declared serializer type.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(DATA_JET_PHASE, JetUavEnginePhase.STOPPED.networkId());
        f_19804_.m_135372_(DATA_EXHAUST_HEAT, 0.0F);
        f_19804_.m_135372_(DATA_JET_RATE_PITCH, 0.0F);
        f_19804_.m_135372_(DATA_JET_RATE_YAW, 0.0F);
        f_19804_.m_135372_(DATA_JET_RATE_ROLL, 0.0F);
        f_19804_.m_135372_(DATA_LEFT_V_TAIL, 0.0F);
        f_19804_.m_135372_(DATA_RIGHT_V_TAIL, 0.0F);
        f_19804_.m_135372_(DATA_LEFT_INTERCEPTOR, 0.0F);
        f_19804_.m_135372_(DATA_RIGHT_INTERCEPTOR, 0.0F);
    }

    @Override
    public boolean usesHighSpeedTerrainAvoidance() {
        return true;
    }

    @Override
    public float getMaximumHealthValue() {
        return MAX_HEALTH;
    }

    /**
     * Booster presence lives on the frame item stack through UJ25Data rather than in a field of
     * this entity, so it follows the frame stack.
     */
    @Override
    public boolean hasInstalledLaunchBooster() {
        return UJ25Data.hasLaunchBooster(getFrameStack());
    }

    /**
     * Does nothing when m_9236_().f_46443_ is set. Otherwise it clears the booster on the
     * m_41777_() result of the frame stack and stores that result back with setFrameStack.
     */
    @Override
    public void consumeInstalledLaunchBooster() {
        if (m_9236_().f_46443_) {
            return;
        }

        final ItemStack updatedFrame = getFrameStack().m_41777_();
        UJ25Data.clearLaunchBooster(updatedFrame);
        setFrameStack(updatedFrame);
    }

    @Override
    protected Vec3 getHeavyLauncherMountPosition(final BlockPos launcherPosition, final Direction facing) {
        return HeavyStrikeLauncherBlock.loadedUJ25Position(launcherPosition, facing);
    }

    /**
     * The shared V2 damage tick runs before the UJ-25 controller. The released flight tick later
     * reads the controller's controlAuthority, propulsionAuthority and adjustFlight results.
     */
    @Override
    protected void tickPlatformDamageSystems() {
        DroneDamageSystemV2.tick(this);
        UJ25DamageController.tick(this);
    }

    /**
     * Returns false and does nothing while m_20072_() is false. Once it is true, the method
     * crashes the drone and drops the released and airborne flags. It then moves the entity itself
     * with a damped sinking motion and returns true. setCrashed is guarded by isCrashed, so its
     * engine shutdown and publish run only on the first such tick.
     */
    @Override
    protected boolean tickPlatformWaterInteraction() {
        if (!m_20072_()) {
            return false;
        }
        if (!isCrashed()) {
            setCrashed(true);
        }
        setFlightReleased(false);
        setAirborne(false);

        // keep 72 % of horizontal speed every tick and sink
        final Vec3 sinkingMotion = m_20184_()
                .m_82542_(0.72D, 0.48D, 0.72D)
                .m_82520_(0.0D, -0.035D, 0.0D);
        // Worked example, if nothing else changes the motion between ticks: a vertical value v
        // becomes 0.48v - 0.035. From 0 it runs -0.035, -0.052, -0.060 and settles near -0.067
        // (0.035 / 0.52) blocks per tick. A horizontal speed of 1.0 falls to 0.72, then 0.518.
        m_20256_(sinkingMotion);
        m_6478_(MoverType.SELF, sinkingMotion);
        return true;
    }

    @Override
    protected void tickPlatformLongRangeAudio(final ServerLevel serverLevel) {
        UJ25LongRangeAudioServer.tick(serverLevel, this);
    }

    /**
     * Engine-only step used until flight is released. The orientation and the m_20184_() velocity
     * are copied in unchanged, only the engine advances by one 0.05 s tick, and the surfaces
     * publish as neutral. After release the method returns right after ensureJetState, because
     * tickReleasedJetFlight steps the engine inside the full physics step.
     */
    @Override
    protected void tickPlatformEngineAndFuel() {
        ensureJetState();
        if (isFlightReleased()) {
            return;
        }
        final JetUavEngineState updatedEngine = JetUavEngineMath.step(
                UJ25JetProfile.PROFILE.propulsion(),
                jetState.engine(),
                engineInput(0.05D));
        jetState = new JetUavFlightPhysics.State(
                currentOrientation(),
                m_20184_(),
                jetState.angularVelocityRadiansPerSecond(),
                updatedEngine);
        consumeJetFuel(updatedEngine, getPowerCommand());
        settleEngineRequests(updatedEngine.phase());
        publishJetState(UJ25ControlSurfaceMath.SurfaceState.neutral());
    }

    /**
     * Seeds jetState for released flight. A launch direction that is null, non-finite or has
     * m_82556_() below 1e-8 falls back to the m_146909_/m_146908_ direction. Launch speed is
     * bounded by 0 and UJ25JetProfile.MAXIMUM_SPEED_BLOCKS_PER_TICK, angular rates start at 0 and
     * the engine comes from authoritativeJetEngine. Pending start and stop requests are cleared,
     * so nothing latched before launch carries over.
     */
    @Override
    protected void preparePlatformLaunch(final Vec3 launchDirection, final double launchSpeed) {
        Vec3 direction = finite(launchDirection);
        if (direction.m_82556_() < 1.0E-8D) {
            direction = Vec3.m_82498_(m_146909_(), m_146908_());
        }
        direction = direction.m_82541_();

        // Pitch is negated here and again in publishAttitude, so m_146909_ and the quaternion
        // pitch keep opposite signs the same way in both directions.
        final FlightQuaternion orientation = FlightQuaternion.fromAircraftEulerDegrees(
                m_146908_(),
                -m_146909_(),
                getRollDegrees());

        final double clampedLaunchSpeed = Mth.m_14008_(
                launchSpeed,
                0.0D,
                UJ25JetProfile.MAXIMUM_SPEED_BLOCKS_PER_TICK);
        final Vec3 initialVelocity = direction.m_82490_(clampedLaunchSpeed);

        jetState = new JetUavFlightPhysics.State(
                orientation,
                initialVelocity,
                Vec3.f_82478_,
                authoritativeJetEngine());
        m_20256_(initialVelocity);
        setAngularRates(0.0D, 0.0D, 0.0D);
        setAutopilotPhase(FP1AutopilotPhase.BOOST);
        setAutopilotTargetHeadingDegrees((float) orientation.headingDegrees());
        // The target altitude is 64 blocks above the launch height, capped at m_151558_() minus
        // 24. Launching at 70 with m_151558_() of 320 gives 134; launching at 280 gives 296.
        setAutopilotTargetAltitude((float) Math.min(
                m_20186_() + 64.0D,
                m_9236_().m_151558_() - 24.0D));

        jetStartRequested = false;
        jetStopRequested = false;
        publishJetState(UJ25ControlSurfaceMath.SurfaceState.neutral());
    }

    @Override
    protected void tickReleasedPlatformFlight() {
        tickReleasedJetFlight(false);
    }

    @Override
    protected void tickGenerationFreeReleasedPlatformFlight() {
        tickReleasedJetFlight(true);
    }

    /**
     * One server tick of released flight, and the order matters. Velocity is re-read from
     * m_20184_(), so outside changes to motion enter the step. The booster count is sampled before
     * anything decrements it. Phase and targets update before the generation-free gate, so they
     * advance even when the gate stops the tick. The autopilot command feeds the physics step.
     * Interceptor drag, booster thrust, damage adjustment and the speed cap then act on the
     * velocity in that order, and attitude is published before the collision move.
     */
    private void tickReleasedJetFlight(final boolean generationFreeContinuity) {
        if (!(m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        ensureJetState();
        // Fixed step of 0.05 s per call. The same value appears in the engine input and in the
        // drag conversion.
        final double deltaSeconds = 0.05D;
        jetState = new JetUavFlightPhysics.State(
                jetState.orientation(),
                finite(m_20184_()),
                jetState.angularVelocityRadiansPerSecond(),
                jetState.engine());

        // Sampled once so that the booster decision, the thrust size and the decrement all use the
        // same count. With 1 tick left, the booster still fires this tick and then detaches.
        final int boosterTicksBeforeTick = getLaunchBoosterBurnTicks();
        final boolean boosterActive = boosterTicksBeforeTick > 0;
        updateLaunchPhase(boosterActive);
        updateMissionTargets(boosterActive);
        final FP1AutopilotPhase phase = getAutopilotPhase();

        // In the generation-free path the tick ends here, with no physics, movement or fuel use,
        // unless HeavyDroneGenerationFreeCruisePolicy accepts the current released, locked,
        // crashed and phase combination.
        if (generationFreeContinuity) {
            final boolean preservedContinuity = HeavyDroneGenerationFreeCruisePolicy.canAdvance(
                    isFlightReleased(),
                    isHeavyLaunchLocked(),
                    isCrashed(),
                    phase);
            if (!preservedContinuity) {
                return;
            }
        }

        // Phase flags, the strike-point terminal pitch and time to impact, and the two guidance
        // hints all enter the launch autopilot. Its throttle and rates are stored with
        // setAutopilotCommands and also drive the physics controls below.
        final UJ25LaunchAutopilot.Command command = UJ25LaunchAutopilot.command(
                new UJ25LaunchAutopilot.Input(
                        jetState.velocityBlocksPerTick().m_82553_(),
                        m_20186_(),
                        getAutopilotTargetAltitude(),
                        jetState.orientation().headingDegrees(),
                        getAutopilotTargetHeadingDegrees(),
                        jetState.orientation().pitchDegrees(),
                        jetState.orientation().rollDegrees(),
                        boosterActive,
                        phase == FP1AutopilotPhase.CLIMB,
                        phase == FP1AutopilotPhase.APPROACH,
                        phase == FP1AutopilotPhase.TERMINAL,
                        UJ25StrikePointAutopilot.terminalPitchDegrees(this),
                        UJ25StrikePointAutopilot.estimatedSecondsToImpact(this),
                        uj25GuidanceBankLimitDegrees,
                        uj25AnticipatedTurnSeverity,
                        getPitchCommand(),
                        jetState.velocityBlocksPerTick().f_82480_));
        setAutopilotCommands(
                (float) command.throttle(),
                (float) command.pitchRate(),
                (float) command.rollRate(),
                (float) command.yawRate());

        final double propulsion = getPropulsionAuthority();
        final double controlAuthority = UJ25DamageController.controlAuthority(this);
        // Propulsion authority fills two Controls fields. The cutoff flag (crashed, or propulsion
        // at 0.055 or less) is the same one engineInput builds, so the engine sees the same cutoff
        // before and after release. Fuel availability is only whether the fraction is above zero.
        final JetUavFlightPhysics.StepResult stepResult = JetUavFlightPhysics.step(
                UJ25JetProfile.PROFILE,
                jetState,
                new JetUavFlightPhysics.Controls(
                        command.pitchRate(),
                        command.yawRate(),
                        command.rollRate(),
                        command.throttle(),
                        jetStartRequested,
                        jetStopRequested,
                        getFuelFraction() > 0.0F,
                        propulsion,
                        propulsion,
                        controlAuthority,
                        isCrashed() || propulsion <= 0.055D,
                        true),
                JetUavFlightPhysics.Atmosphere.standard(),
                deltaSeconds);

        // Interceptor drag uses this step's dynamic pressure and the commanded surfaces, and it
        // acts before the booster adds speed.
        Vec3 velocity = applyInterceptorDrag(
                stepResult.state().velocityBlocksPerTick(),
                stepResult.dynamicPressurePascals(),
                command.surfaces());
        // Booster thrust uses the post-step orientation. When the decremented count reaches 0 or
        // below, detachLaunchBooster spawns the spent booster entity and zeroes the burn count.
        if (boosterActive) {
            velocity = applyBoosterAcceleration(
                    stepResult.state().orientation(),
                    velocity,
                    boosterTicksBeforeTick);
            final int remainingBoosterTicks = boosterTicksBeforeTick - 1;
            setLaunchBoosterBurnTicks(remainingBoosterTicks);
            if (remainingBoosterTicks <= 0) {
                detachLaunchBooster();
            }
        }

        // The damage controller may alter both velocity and angular rates. The result is then
        // capped at UJ25JetProfile.MAXIMUM_SPEED_BLOCKS_PER_TICK, so neither booster thrust nor
        // damage adjustment can push past the profile top speed.
        final UJ25DamageController.FlightAdjustment damageAdjustment = UJ25DamageController.adjustFlight(
                this,
                velocity,
                stepResult.state().angularVelocityRadiansPerSecond());
        velocity = damageAdjustment.velocity();
        velocity = clampLength(velocity, UJ25JetProfile.MAXIMUM_SPEED_BLOCKS_PER_TICK);
        jetState = new JetUavFlightPhysics.State(
                stepResult.state().orientation(),
                velocity,
                damageAdjustment.angularRates(),
                stepResult.state().engine());
        // Attitude and rates are published before the move, so a tick that ends in an impact still
        // leaves the new orientation in the entity fields.
        publishAttitude(jetState.orientation());

        // Movement goes through the high-speed collision resolver, with
        // isValidHeavyEntityImpactTarget choosing which entities count. Any reported contact ends
        // flight through handleJetImpact. It also skips setting motion, fuel use and request
        // settling for this tick.
        final JetUavHighSpeedCollision.MovementResult movementResult =
                JetUavHighSpeedCollision.moveAndResolve(
                        serverLevel,
                        this,
                        velocity,
                        ENTITY_CONTACT_MARGIN,
                        this::isValidHeavyEntityImpactTarget);
        if (movementResult.contactedAnything()) {
            handleJetImpact();
            return;
        }

        m_20256_(velocity);
        // When the entity is grounded and m_82556_() is at most 0.01, the airborne state is left
        // as it is; every other case calls markAirborne.
        if (m_20096_() && velocity.m_82556_() <= 0.01D) {
            // grounded and nearly stationary: stay landed
        } else {
            markAirborne();
        }
        // Fuel is charged at the autopilot's commanded throttle, whereas the pre-release path
        // charges the stored power command.
        consumeJetFuel(stepResult.state().engine(), command.throttle());
        settleEngineRequests(stepResult.state().engine().phase());
        publishJetState(command.surfaces());
    }

    /**
     * Phase ladder. Any booster tick forces BOOST. The first tick without a booster turns BOOST or
     * PRELAUNCH into CLIMB. CLIMB becomes CRUISE only when the m_20184_() length reaches the
     * profile minimum operation speed and the height is within 5 blocks of the target; a target of
     * 134, for example, needs a height of 129 or more. Other phases are left to the mission logic.
     */
    private void updateLaunchPhase(final boolean boosterActive) {
        if (boosterActive) {
            setAutopilotPhase(FP1AutopilotPhase.BOOST);
            return;
        }

        final FP1AutopilotPhase phase = getAutopilotPhase();
        if (phase == FP1AutopilotPhase.BOOST || phase == FP1AutopilotPhase.PRELAUNCH) {
            setAutopilotPhase(FP1AutopilotPhase.CLIMB);
            return;
        }

        if (phase == FP1AutopilotPhase.CLIMB
                && m_20184_().m_82553_()
                >= UJ25JetProfile.MINIMUM_OPERATION_SPEED_BLOCKS_PER_TICK
                && m_20186_() >= getAutopilotTargetAltitude() - 5.0D) {
            setAutopilotPhase(FP1AutopilotPhase.CRUISE);
        }
    }

    /**
     * Resets the guidance hints, then picks targets. While the booster burns, only the last route
     * position is refreshed, and route guidance and terrain avoidance are skipped. In STRIKE_POINT
     * mode the strike-point autopilot runs only when the route autopilot returns false; other
     * modes use the route autopilot alone. Without active guidance, APPROACH or TERMINAL falls
     * back to CRUISE. Terrain avoidance runs in every phase except TERMINAL, checked after that
     * fallback.
     */
    private void updateMissionTargets(final boolean boosterActive) {
        resetUJ25GuidanceHints();
        if (boosterActive) {
            FP1RouteData.refreshLastPosition(this);
            return;
        }

        final FP1MissionMode missionMode = FP1RouteData.getMissionMode(this);
        final boolean routeGuidanceActive;
        if (missionMode == FP1MissionMode.STRIKE_POINT) {
            boolean terminalRunActive = UJ25RouteAutopilot.updateTargets(this);
            if (!terminalRunActive) {
                terminalRunActive = UJ25StrikePointAutopilot.updateTargets(this);
            }
            routeGuidanceActive = terminalRunActive;
        } else {
            routeGuidanceActive = UJ25RouteAutopilot.updateTargets(this);
        }

        final FP1AutopilotPhase phase = getAutopilotPhase();
        if (!routeGuidanceActive
                && (phase == FP1AutopilotPhase.APPROACH || phase == FP1AutopilotPhase.TERMINAL)) {
            setAutopilotPhase(FP1AutopilotPhase.CRUISE);
        }
        if (getAutopilotPhase() != FP1AutopilotPhase.TERMINAL) {
            FP1TerrainAvoidance.apply(this);
        }
    }

    /**
     * Ignores non-finite input. Finite values go through Mth.m_14008_ with 12 and 72, and 72 is
     * also the value resetUJ25GuidanceBankLimitDegrees restores every tick.
     */
    public void setUJ25GuidanceBankLimitDegrees(final double limitDegrees) {
        if (!Double.isFinite(limitDegrees)) {
            return;
        }
        uj25GuidanceBankLimitDegrees = Mth.m_14008_(
                limitDegrees,
                12.0D,
                72.0D);
    }

    /**
     * Ignores non-finite input. Finite values go through Mth.m_14008_ with 0 and 1, and the
     * per-tick reset restores 0.
     */
    public void setUJ25AnticipatedTurnSeverity(final double turnSeverity) {
        if (!Double.isFinite(turnSeverity)) {
            return;
        }
        uj25AnticipatedTurnSeverity = Mth.m_14008_(turnSeverity, 0.0D, 1.0D);
    }

    private void resetUJ25GuidanceHints() {
        uj25GuidanceBankLimitDegrees = 72.0D;
        uj25AnticipatedTurnSeverity = 0.0D;
    }

    /**
     * The thrust direction is the body forward axis with 0.055 added on the vertical axis, the
     * same figure launchBoosterContinuousClimbBias returns. Its size comes from
     * UJ25LaunchEnergyMath with the remaining ticks and 48, the same call
     * launchBoosterAccelerationPerTick makes. A direction with m_82556_() below 1e-8 returns the
     * velocity unchanged.
     */
    private Vec3 applyBoosterAcceleration(final FlightQuaternion orientation,
                                          final Vec3 velocity,
                                          final int remainingTicks) {
        final Vec3 thrustDirection = orientation
                .rotateBodyToWorld(new Vec3(0.0D, 0.0D, 1.0D))
                .m_82520_(0.0D, 0.055D, 0.0D);
        if (thrustDirection.m_82556_() < 1.0E-8D) {
            return velocity;
        }
        final Vec3 acceleration = thrustDirection.m_82541_().m_82490_(
                UJ25LaunchEnergyMath.accelerationBlocksPerTick(
                        remainingTicks,
                        48));
        return finite(velocity).m_82549_(acceleration);
    }

    /**
     * Turns the interceptors' extra deceleration into a per-tick speed loss of deceleration × 0.05
     * / 20. For 4 m/s² that is 0.01 per tick, so a speed of 2.0 gets the factor 1.99 / 2.0 =
     * 0.995. The loss is floored at zero speed, so drag never reverses direction. Speeds under
     * 1e-8 return unchanged, which avoids dividing by zero.
     */
    private static Vec3 applyInterceptorDrag(final Vec3 velocity,
                                             final double dynamicPressurePascals,
                                             final UJ25ControlSurfaceMath.SurfaceState surfaceState) {
        final Vec3 current = finite(velocity);
        final double speed = current.m_82553_();
        if (speed < 1.0E-8D) {
            return current;
        }
        final double deceleration = UJ25ControlSurfaceMath.extraDragMetersPerSecondSquared(
                dynamicPressurePascals,
                UJ25JetProfile.PROFILE.aerodynamics().wingAreaSquareMeters(),
                UJ25JetProfile.PROFILE.massKilograms(),
                surfaceState);
        final double speedLoss = deceleration * 0.05D / 20.0D;
        return current.m_82490_(Math.max(0.0D, speed - speedLoss) / speed);
    }

    /**
     * The strike mission is finished first. Above 0.48 blocks per tick, a successful payload
     * detonation ends the handling here. Otherwise impact damage uses this tick's capped speed and
     * whether f_19863_ or m_20096_() is set. The drone is then marked crashed, unreleased and not
     * airborne, with phase FAILED and commands at 0. Motion and jet rates become Vec3.f_82478_,
     * and the engine goes to FAILED with zero spool but keeps its exhaust heat.
     */
    private void handleJetImpact() {
        UJ25StrikePointAutopilot.finishMission(this);
        final double impactSpeed = jetState.velocityBlocksPerTick().m_82553_();
        if (impactSpeed > 0.48D
                && UJ25PayloadDetonation.detonate(this, OrdnanceBurstGeometry.SURFACE_IMPACT)) {
            return;
        }
        DronePhysicalDamageSystem.applyImpactDamage(
                this,
                impactSpeed,
                f_19863_ || m_20096_());
        setCrashed(true);
        setFlightReleased(false);
        setAirborne(false);
        setAutopilotPhase(FP1AutopilotPhase.FAILED);
        setAutopilotCommands(0.0F, 0.0F, 0.0F, 0.0F);
        m_20256_(Vec3.f_82478_);
        setAngularRates(0.0D, 0.0D, 0.0D);
        jetState = new JetUavFlightPhysics.State(
                jetState.orientation(),
                Vec3.f_82478_,
                Vec3.f_82478_,
                new JetUavEngineState(
                        JetUavEnginePhase.FAILED,
                        0.0D,
                        jetState.engine().exhaustHeat()));
        publishJetState(UJ25ControlSurfaceMath.SurfaceState.neutral());
    }

    /**
     * Maps the synced jet phase onto the FP-1 engine states. RUNNING reports IDLE when the power
     * command is 0.28 or less, so a running engine left at the 0.18 start throttle reads as IDLE.
     */
    @Override
    public FP1EngineState getEngineState() {
        return switch (getJetEnginePhase()) {
            case STOPPED -> FP1EngineState.OFF;
            case STARTING -> FP1EngineState.STARTING;
            case RUNNING -> getPowerCommand() <= 0.28F
                    ? FP1EngineState.IDLE : FP1EngineState.RUNNING;
            case FLAMEOUT -> FP1EngineState.FUEL_STARVED;
            case FAILED -> FP1EngineState.FAILED;
        };
    }

    /**
     * Returns false when m_9236_().f_46443_ is set. A start is refused when the drone is crashed,
     * out of fuel or its synced phase is FAILED. Otherwise the start is latched, any stop is
     * cleared, and the power command is raised to 0.62 when launch-locked or 0.18 otherwise, never
     * lowered: 0.4 stays 0.4 unlocked and becomes 0.62 locked. A stop latches the stop request,
     * zeroes the power command and returns true.
     */
    @Override
    public boolean requestEngineOn(final boolean startRequested) {
        if (m_9236_().f_46443_) {
            return false;
        }
        if (startRequested) {
            if (isCrashed() || getFuelFraction() <= 0.0F
                    || getJetEnginePhase() == JetUavEnginePhase.FAILED) {
                return false;
            }
            jetStartRequested = true;
            jetStopRequested = false;
            final float recommendedThrottle = isHeavyLaunchLocked() ? 0.62F : 0.18F;
            if (getPowerCommand() < recommendedThrottle) {
                setPowerCommand(recommendedThrottle);
            }
            return true;
        }

        jetStartRequested = false;
        jetStopRequested = true;
        setPowerCommand(0.0F);
        return true;
    }

    /**
     * Refused when m_9236_().f_46443_ is set, or the drone is not launch-locked, already released,
     * crashed or out of fuel. Otherwise it clears any pending stop and raises the power command to
     * at least 0.62. It then reports readiness from UJ25LaunchEnergyMath, using whether the synced
     * phase is RUNNING and the current spool.
     */
    public boolean prepareLauncherRelease() {
        if (m_9236_().f_46443_
                || !isHeavyLaunchLocked()
                || isFlightReleased()
                || isCrashed()
                || getFuelFraction() <= 0.0F) {
            return false;
        }
        jetStopRequested = false;
        if (getPowerCommand() < 0.62D) {
            setPowerCommand(0.62F);
        }
        return UJ25LaunchEnergyMath.isLaunchReady(
                getJetEnginePhase() == JetUavEnginePhase.RUNNING,
                getEngineSpool());
    }

    /**
     * Thrust needs RUNNING plus a spool above 0.02, so a running engine at spool 0.01 reports no
     * thrust.
     */
    @Override
    public boolean isEngineProducingThrust() {
        return getJetEnginePhase() == JetUavEnginePhase.RUNNING && getEngineSpool() > 0.02F;
    }

    @Override
    public double getPropulsionAuthority() {
        return UJ25DamageController.propulsionAuthority(this);
    }

    /**
     * Returns false when m_9236_().f_46443_ is set, the amount is non-finite or not positive, or
     * m_213877_() is true. Payload liveness is sampled before the damage is applied. That lets a
     * direct payload hit which consumed the payload be detected afterwards as a detonation.
     */
    @Override
    public boolean m_6469_(final DamageSource damageSource, final float amount) {
        if (m_9236_().f_46443_ || !Float.isFinite(amount) || amount <= 0.0F || m_213877_()) {
            return false;
        }
        final boolean directPayloadHit = DroneLocalizedHit.isHeavyPayloadHit(this, damageSource);
        final boolean lethalDamagePayloadLive = !m_9236_().f_46443_
                && (isFlightReleased() || isHeavyLaunchLocked() || directPayloadHit)
                && UJ25PayloadDetonation.hasLivePayload(this);
        final float safeDamage = Math.max(0.0F, amount);
        // Hull health loses the localized amount from DroneLocalizedHit, while the V2 system
        // receives the raw amount.
        setHealthValue(getHealthValue()
                - DroneLocalizedHit.heavyHullDamage(this, damageSource, safeDamage));
        DroneDamageSystemV2.applyExternalDamage(this, damageSource, safeDamage);
        m_5834_();
        if (!m_9236_().f_46443_) {
            final boolean lethalHealth = getHealthValue() <= 0.0F;
            final boolean lethalMissionLoss =
                    isFlightReleased() && UJ25DamageController.isCatastrophicDamageState(this);
            final boolean directPayloadDetonated = directPayloadHit
                    && lethalDamagePayloadLive
                    && !UJ25PayloadDetonation.hasLivePayload(this);
            // Three outcomes count as lethal: health at 0 or below, a catastrophic damage state
            // while released, or a direct payload hit whose payload was live before and gone
            // after. A permitted airburst detonation returns at once. If detonation is not
            // permitted or fails, the drone just crashes. Non-lethal hits still return true.
            if (lethalHealth || lethalMissionLoss || directPayloadDetonated) {
                // detonate the payload if permitted, otherwise just crash
                if (DroneLocalizedHit.permitsCombatDetonation(this, damageSource)
                        && UJ25PayloadDetonation.detonateFromLethalDamage(
                        this,
                        OrdnanceBurstGeometry.AIRBURST,
                        lethalDamagePayloadLive)) {
                    return true;
                }
                setCrashed(true);
            }
        }
        return true;
    }

    /**
     * Crashing forces the engine to FAILED with zero spool, keeps the exhaust heat, latches a
     * stop, clears any start and publishes neutral surfaces. Passing false only reaches the base
     * class, so the engine stays FAILED, and requestEngineOn refuses starts while the synced phase
     * is FAILED.
     */
    @Override
    public void setCrashed(final boolean crashed) {
        super.setCrashed(crashed);
        if (crashed) {
            ensureJetState();
            jetStartRequested = false;
            jetStopRequested = true;
            jetState = new JetUavFlightPhysics.State(
                    jetState.orientation(),
                    jetState.velocityBlocksPerTick(),
                    jetState.angularVelocityRadiansPerSecond(),
                    new JetUavEngineState(
                            JetUavEnginePhase.FAILED,
                            0.0D,
                            jetState.engine().exhaustHeat()));
            publishJetState(UJ25ControlSurfaceMath.SurfaceState.neutral());
        }
    }

    /**
     * Fixed booster tuning values returned to the base class. The 0.055 continuous climb bias
     * matches the vertical term in applyBoosterAcceleration.
     */
    @Override
    protected double launchBoosterIgnitionKick() {
        return 0.035D;
    }

    @Override
    protected double launchBoosterIgnitionClimbBias() {
        return 0.1D;
    }

    @Override
    protected double launchBoosterContinuousClimbBias() {
        return 0.055D;
    }

    /**
     * Uses the current burn count with the same 48 as applyBoosterAcceleration, so the base class
     * and the released flight tick agree on thrust for a given count.
     */
    @Override
    protected double launchBoosterAccelerationPerTick() {
        return UJ25LaunchEnergyMath.accelerationBlocksPerTick(
                getLaunchBoosterBurnTicks(),
                48);
    }

    @Override
    protected double launchBoosterMaximumSpeedBlocksPerTick() {
        return UJ25JetProfile.MAXIMUM_SPEED_BLOCKS_PER_TICK;
    }

    @Override
    public void startLaunchBooster(final int burnTicks) {
        super.startLaunchBooster(Math.min(MAXIMUM_BOOSTER_BURN_TICKS, burnTicks));
    }

    /**
     * On a ServerLevel, spawns a booster entity at the attachment point with this drone's
     * m_146908_ and m_146909_ values. Its velocity is this drone's m_20184_() offset by 0.12
     * against the forward axis when that axis is non-degenerate. If m_20615_ returns null no
     * booster appears, but the burn count is zeroed in every case.
     */
    @Override
    protected void detachLaunchBooster() {
        if (m_9236_() instanceof ServerLevel serverLevel) {
            final UJ25BoosterEntity booster =
                    ModEntities.UJ_25_BOOSTER.get().m_20615_(serverLevel);
            if (booster != null) {
                final Vec3 attachmentPosition = launchBoosterAttachmentWorldPosition();
                booster.m_6034_(
                        attachmentPosition.f_82479_,
                        attachmentPosition.f_82480_,
                        attachmentPosition.f_82481_);
                booster.m_146922_(m_146908_());
                booster.m_146926_(m_146909_());
                final Vec3 aircraftForward = currentOrientation()
                        .rotateBodyToWorld(new Vec3(0.0D, 0.0D, 1.0D));
                Vec3 separationVelocity = m_20184_();
                if (aircraftForward.m_82556_() > 1.0E-8D) {
                    separationVelocity = separationVelocity.m_82546_(
                            aircraftForward.m_82541_().m_82490_(0.12D));
                }
                booster.detach(separationVelocity);
                serverLevel.m_7967_(booster);
            }
        }
        setLaunchBoosterBurnTicks(0);
    }

    /**
     * Worked offset: when the body forward and up axes map to world +Z and +Y, the position is
     * raised 0.12, then moved 0.46 back and 0.15 down. That gives (0, -0.03, -0.46) relative to
     * the entity position.
     */
    @Override
    protected Vec3 launchBoosterAttachmentWorldPosition() {
        final FlightQuaternion orientation = currentOrientation();
        final Vec3 forward = orientation.rotateBodyToWorld(new Vec3(0.0D, 0.0D, 1.0D));
        final Vec3 up = orientation.rotateBodyToWorld(new Vec3(0.0D, 1.0D, 0.0D));
        return m_20182_()
                .m_82520_(0.0D, MODEL_ORIGIN_HEIGHT_BLOCKS, 0.0D)
                .m_82546_(forward.m_82490_(BOOSTER_ATTACHMENT_BACK))
                .m_82546_(up.m_82490_(BOOSTER_ATTACHMENT_DOWN));
    }

    /**
     * The nozzle sits 0.52 further back along the forward axis from the attachment point; in the
     * +Z case above that is (0, -0.03, -0.98).
     */
    @Override
    public Vec3 getLaunchBoosterNozzleWorldPosition() {
        final Vec3 forward = currentOrientation()
                .rotateBodyToWorld(new Vec3(0.0D, 0.0D, 1.0D));
        return launchBoosterAttachmentWorldPosition()
                .m_82546_(forward.m_82541_().m_82490_(0.52D));
    }

    /**
     * The exhaust point is 1.02 behind and 0.18 above the raised position. If either axis has
     * m_82556_() below 1e-8, the raised position itself is returned instead of building on a
     * degenerate axis.
     */
    public Vec3 getJetExhaustWorldPosition() {
        final FlightQuaternion orientation = currentOrientation();
        final Vec3 forward = orientation.rotateBodyToWorld(new Vec3(0.0D, 0.0D, 1.0D));
        final Vec3 up = orientation.rotateBodyToWorld(new Vec3(0.0D, 1.0D, 0.0D));
        if (forward.m_82556_() < 1.0E-8D || up.m_82556_() < 1.0E-8D) {
            return m_20182_().m_82520_(0.0D, MODEL_ORIGIN_HEIGHT_BLOCKS, 0.0D);
        }
        return m_20182_().m_82520_(0.0D, MODEL_ORIGIN_HEIGHT_BLOCKS, 0.0D)
                .m_82546_(forward.m_82541_().m_82490_(1.02D))
                .m_82549_(up.m_82541_().m_82490_(0.18D));
    }

    /**
     * The camera sits 2.14 ahead and 0.04 above the raised position. Degenerate axes fall back
     * separately: forward to the m_146909_/m_146908_ direction and up to world +Y, so one bad axis
     * does not discard the other.
     */
    public Vec3 getCameraPosition() {
        final FlightQuaternion orientation = currentOrientation();
        Vec3 forward = orientation.rotateBodyToWorld(new Vec3(0.0D, 0.0D, 1.0D));
        Vec3 up = orientation.rotateBodyToWorld(new Vec3(0.0D, 1.0D, 0.0D));
        if (forward.m_82556_() < 1.0E-8D) {
            forward = Vec3.m_82498_(m_146909_(), m_146908_());
        }
        if (up.m_82556_() < 1.0E-8D) {
            up = new Vec3(0.0D, 1.0D, 0.0D);
        }
        return m_20182_()
                .m_82520_(0.0D, MODEL_ORIGIN_HEIGHT_BLOCKS, 0.0D)
                .m_82549_(forward.m_82541_().m_82490_(2.14D))
                .m_82549_(up.m_82541_().m_82490_(0.04D));
    }

    /**
     * Uses the same forward fallback as getCameraPosition, and otherwise returns the forward axis
     * after m_82541_().
     */
    public Vec3 getCameraForwardVector() {
        final Vec3 forward = currentOrientation().rotateBodyToWorld(new Vec3(0.0D, 0.0D, 1.0D));
        return forward.m_82556_() < 1.0E-8D
                ? Vec3.m_82498_(m_146909_(), m_146908_())
                : forward.m_82541_();
    }

    /**
     * Reads the synced entry, so it reflects the last publishJetState call rather than the live
     * jetState.
     */
    public JetUavEnginePhase getJetEnginePhase() {
        return JetUavEnginePhase.fromNetworkId(f_19804_.m_135370_(DATA_JET_PHASE));
    }

    public float getExhaustHeat() {
        return f_19804_.m_135370_(DATA_EXHAUST_HEAT);
    }

    public float getLeftVTailCommand() {
        return f_19804_.m_135370_(DATA_LEFT_V_TAIL);
    }

    public float getRightVTailCommand() {
        return f_19804_.m_135370_(DATA_RIGHT_V_TAIL);
    }

    public float getLeftInterceptorCommand() {
        return f_19804_.m_135370_(DATA_LEFT_INTERCEPTOR);
    }

    public float getRightInterceptorCommand() {
        return f_19804_.m_135370_(DATA_RIGHT_INTERCEPTOR);
    }

    /**
     * Built from the synced entries plus spool and roll, all of which publishJetState and
     * publishAttitude keep current.
     */
    public JetUavReplicationState getJetReplicationState() {
        return new JetUavReplicationState(
                getJetEnginePhase().networkId(),
                getEngineSpool(),
                getExhaustHeat(),
                getRollDegrees(),
                f_19804_.m_135370_(DATA_JET_RATE_PITCH),
                f_19804_.m_135370_(DATA_JET_RATE_YAW),
                f_19804_.m_135370_(DATA_JET_RATE_ROLL));
    }

    /**
     * Presentation values come from the synced phase, spool and heat, sampled against the
     * profile's presentation settings.
     */
    public JetUavPresentationState getJetPresentationState() {
        return JetUavPresentationState.sample(
                UJ25JetProfile.PROFILE.presentation(),
                new JetUavEngineState(getJetEnginePhase(), getEngineSpool(), getExhaustHeat()));
    }

    @Override
    public double getAngularPitchRadiansPerSecond() {
        return f_19804_.m_135370_(DATA_JET_RATE_PITCH);
    }

    @Override
    public double getAngularYawRadiansPerSecond() {
        return f_19804_.m_135370_(DATA_JET_RATE_YAW);
    }

    @Override
    public double getAngularRollRadiansPerSecond() {
        return f_19804_.m_135370_(DATA_JET_RATE_ROLL);
    }

    /**
     * Keeps the base-class rates and the synced jet rate entries in step. Non-finite inputs are
     * stored as 0 in the synced entries only, while the base call receives them unchanged.
     */
    @Override
    public void setAngularRates(final double pitch, final double yaw, final double roll) {
        super.setAngularRates(pitch, yaw, roll);
        f_19804_.m_135381_(DATA_JET_RATE_PITCH, (float) finiteOrZero(pitch));
        f_19804_.m_135381_(DATA_JET_RATE_YAW, (float) finiteOrZero(yaw));
        f_19804_.m_135381_(DATA_JET_RATE_ROLL, (float) finiteOrZero(roll));
    }

    /**
     * Engine input for the pre-release step: the stored power command as throttle, the latched
     * requests, fuel above zero and propulsion authority. The cutoff flag is set when the drone is
     * crashed or propulsion is 0.055 or less. The single caller passes 0.05 s.
     */
    private JetUavEngineMath.Input engineInput(final double deltaSeconds) {
        final double propulsion = getPropulsionAuthority();
        return new JetUavEngineMath.Input(
                getPowerCommand(),
                jetStartRequested,
                jetStopRequested,
                getFuelFraction() > 0.0F,
                propulsion,
                isCrashed() || propulsion <= 0.055D,
                true,
                deltaSeconds);
    }

    /**
     * Drains fuel only while the engine is combusting and fuel remains: reference × (0.45 +
     * 0.72·spool²) × (0.88 + 0.12·throttle term), the throttle going through Mth.m_14008_ with 0
     * and 1 first. At spool 1 and a throttle term of 1 that is 9.26e-6 × 1.17 ≈ 1.08e-5 per tick.
     * At spool 0 and throttle 0 it is 9.26e-6 × 0.396 ≈ 3.67e-6, so even low-spool combustion
     * burns fuel.
     */
    private void consumeJetFuel(final JetUavEngineState engine, final double throttle) {
        if (engine == null || !engine.isCombusting() || getFuelFraction() <= 0.0F) {
            return;
        }

        final double referenceDrainPerTick = 9.259259259259259E-6D;
        final double spoolFactor = 0.45D + 0.72D * engine.spool() * engine.spool();
        final double throttleFactor = 0.88D + 0.12D * Mth.m_14008_(throttle, 0.0D, 1.0D);
        setFuelFraction(getFuelFraction() - referenceDrainPerTick * (spoolFactor * throttleFactor));
    }

    /**
     * Called after each engine step, so a request stays latched across ticks until the engine
     * reaches the matching phase; for example, a start issued during STARTING keeps being sent
     * until RUNNING.
     */
    private void settleEngineRequests(final JetUavEnginePhase phase) {
        if (phase == JetUavEnginePhase.RUNNING) {
            jetStartRequested = false;
        }
        if (phase == JetUavEnginePhase.STOPPED || phase == JetUavEnginePhase.FAILED) {
            jetStopRequested = false;
        }
    }

    /**
     * Copies the quaternion into yaw, negated pitch and roll, then pushes jetState's angular rates
     * through setAngularRates. Because the rates come from jetState, jetState must already hold
     * the new state when this is called.
     */
    private void publishAttitude(final FlightQuaternion orientation) {
        m_146922_((float) orientation.headingDegrees());
        m_146926_((float) -orientation.pitchDegrees());
        setRollDegrees((float) orientation.rollDegrees());
        final Vec3 rates = jetState.angularVelocityRadiansPerSecond();
        setAngularRates(rates.f_82479_, rates.f_82480_, rates.f_82481_);
    }

    /**
     * Captures the engine and rates through JetUavReplicationState.capture, then writes them to
     * the synced entries and the engine spool. A null surface state publishes as neutral.
     */
    private void publishJetState(final UJ25ControlSurfaceMath.SurfaceState surfaces) {
        final JetUavReplicationState replication = JetUavReplicationState.capture(
                jetState.engine(),
                getRollDegrees(),
                jetState.angularVelocityRadiansPerSecond().f_82479_,
                jetState.angularVelocityRadiansPerSecond().f_82480_,
                jetState.angularVelocityRadiansPerSecond().f_82481_);
        f_19804_.m_135381_(DATA_JET_PHASE, replication.enginePhaseId());
        setEngineSpool(replication.engineSpool());
        f_19804_.m_135381_(DATA_EXHAUST_HEAT, replication.exhaustHeat());
        f_19804_.m_135381_(DATA_JET_RATE_PITCH, replication.angularPitchRadiansPerSecond());
        f_19804_.m_135381_(DATA_JET_RATE_YAW, replication.angularYawRadiansPerSecond());
        f_19804_.m_135381_(DATA_JET_RATE_ROLL, replication.angularRollRadiansPerSecond());

        final UJ25ControlSurfaceMath.SurfaceState safeSurfaces = surfaces == null
                ? UJ25ControlSurfaceMath.SurfaceState.neutral()
                : surfaces;
        f_19804_.m_135381_(DATA_LEFT_V_TAIL, (float) safeSurfaces.leftVTail());
        f_19804_.m_135381_(DATA_RIGHT_V_TAIL, (float) safeSurfaces.rightVTail());
        f_19804_.m_135381_(DATA_LEFT_INTERCEPTOR, (float) safeSurfaces.leftInterceptor());
        f_19804_.m_135381_(DATA_RIGHT_INTERCEPTOR, (float) safeSurfaces.rightInterceptor());
    }

    /**
     * When m_9236_().f_46443_ is not set the server's jetState engine is used. Otherwise an engine
     * state is rebuilt from the synced phase, spool and heat.
     */
    private JetUavEngineState authoritativeJetEngine() {
        if (!m_9236_().f_46443_) {
            return jetState.engine();
        }
        return new JetUavEngineState(getJetEnginePhase(), getEngineSpool(), getExhaustHeat());
    }

    /**
     * The physics quaternion is used only when f_46443_ is not set, the drone is not launch-locked
     * and jetState exists. Otherwise it is rebuilt from m_146908_, negated m_146909_ and roll, so
     * while the drone is locked on a launcher the entity rotation decides the booster, exhaust and
     * camera positions.
     */
    private FlightQuaternion currentOrientation() {
        if (!m_9236_().f_46443_ && !isHeavyLaunchLocked() && jetState != null) {
            return jetState.orientation();
        }
        return FlightQuaternion.fromAircraftEulerDegrees(m_146908_(), -m_146909_(), getRollDegrees());
    }

    /**
     * Does nothing when jetState exists. Otherwise it is rebuilt from the entity rotation, a
     * finite m_20184_() and the synced rates and engine values.
     */
    private void ensureJetState() {
        if (jetState == null) {
            jetState = new JetUavFlightPhysics.State(
                    FlightQuaternion.fromAircraftEulerDegrees(m_146908_(), -m_146909_(), getRollDegrees()),
                    finite(m_20184_()),
                    new Vec3(
                            getAngularPitchRadiansPerSecond(),
                            getAngularYawRadiansPerSecond(),
                            getAngularRollRadiansPerSecond()),
                    new JetUavEngineState(getJetEnginePhase(), getEngineSpool(), getExhaustHeat()));
        }
    }

    /**
     * Loads the jet state after the base load. The attitude uses the saved quaternion, with the
     * current yaw, pitch and roll as fallback. A missing phase means STOPPED, and missing spool or
     * heat means 0; the rate keys are read without a presence check. Velocity is not saved under
     * these keys and comes from m_20184_(). Publishing at the end makes the synced entries match
     * the loaded state at once.
     */
    @Override
    protected void m_7378_(final CompoundTag tag) {
        super.m_7378_(tag);
        final FlightQuaternion fallback = FlightQuaternion.fromAircraftEulerDegrees(
                m_146908_(),
                -m_146909_(),
                getRollDegrees());
        final FlightQuaternion orientation = tag.m_128441_("UJ25JetAttitude")
                ? FlightQuaternion.load(tag.m_128469_("UJ25JetAttitude"), fallback)
                : fallback;
        final JetUavEnginePhase phase = tag.m_128441_("UJ25JetPhase")
                ? JetUavEnginePhase.fromNetworkId(tag.m_128451_("UJ25JetPhase"))
                : JetUavEnginePhase.STOPPED;
        final JetUavEngineState engine = new JetUavEngineState(
                phase,
                tag.m_128441_("UJ25JetSpool") ? tag.m_128459_("UJ25JetSpool") : 0.0D,
                tag.m_128441_("UJ25ExhaustHeat") ? tag.m_128459_("UJ25ExhaustHeat") : 0.0D);
        final Vec3 angularRates = new Vec3(
                tag.m_128459_("UJ25JetRatePitch"),
                tag.m_128459_("UJ25JetRateYaw"),
                tag.m_128459_("UJ25JetRateRoll"));

        jetState = new JetUavFlightPhysics.State(
                orientation,
                finite(m_20184_()),
                angularRates,
                engine);
        jetStartRequested = tag.m_128471_("UJ25JetStartRequested");
        jetStopRequested = tag.m_128471_("UJ25JetStopRequested");
        publishAttitude(orientation);
        publishJetState(UJ25ControlSurfaceMath.SurfaceState.neutral());
    }

    /**
     * Saves under the same keys m_7378_ reads, so both lists must stay identical. ensureJetState
     * runs first, so the save never works on a null state.
     */
    @Override
    protected void m_7380_(final CompoundTag tag) {
        super.m_7380_(tag);
        ensureJetState();
        final CompoundTag orientationTag = new CompoundTag();
        jetState.orientation().save(orientationTag);
        tag.m_128365_("UJ25JetAttitude", orientationTag);
        tag.m_128405_("UJ25JetPhase", jetState.engine().phase().networkId());
        tag.m_128347_("UJ25JetSpool", jetState.engine().spool());
        tag.m_128347_("UJ25ExhaustHeat", jetState.engine().exhaustHeat());
        tag.m_128347_("UJ25JetRatePitch", jetState.angularVelocityRadiansPerSecond().f_82479_);
        tag.m_128347_("UJ25JetRateYaw", jetState.angularVelocityRadiansPerSecond().f_82480_);
        tag.m_128347_("UJ25JetRateRoll", jetState.angularVelocityRadiansPerSecond().f_82481_);
        tag.m_128379_("UJ25JetStartRequested", jetStartRequested);
        tag.m_128379_("UJ25JetStopRequested", jetStopRequested);
    }

    /**
     * Where f_46443_ is not set, a launch-locked drone is unloaded through
     * tryUnloadMountedHeavyAirframe when player.m_6144_() is true. Otherwise the player gets the
     * yellow launcher_required message. The result comes from m_19078_ given the f_46443_ flag.
     */
    @Override
    public InteractionResult m_6096_(final Player player, final InteractionHand interactionHand) {
        if (!m_9236_().f_46443_) {
            if (isHeavyLaunchLocked() && player.m_6144_()) {
                return tryUnloadMountedHeavyAirframe(player);
            }
            player.m_5661_(
                    Component.m_237115_("message.mhwarfare.uj_25.launcher_required")
                            .m_130940_(ChatFormatting.YELLOW),
                    true);
        }
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllerRegistrar) {
    }

    /**
     * Non-finite vectors become Vec3.f_82478_, and a non-finite or negative maximum becomes 0.
     * Vectors already within the limit, or shorter than 1e-8, return as they are. Otherwise the
     * factor is maximum / length; for example, length 5 with maximum 3 gives 0.6.
     */
    private static Vec3 clampLength(final Vec3 vector, final double maximumLength) {
        final Vec3 safeVector = finite(vector);
        final double safeMaximum = Math.max(0.0D, finiteOrZero(maximumLength));
        final double length = safeVector.m_82553_();
        if (length <= safeMaximum || length <= 1.0E-8D) {
            return safeVector;
        }
        return safeVector.m_82490_(safeMaximum / length);
    }

    /**
     * Returns Vec3.f_82478_ for null or for any non-finite component, so callers can use the
     * result without further checks.
     */
    private static Vec3 finite(final Vec3 vector) {
        return vector != null && Double.isFinite(vector.f_82479_) && Double.isFinite(vector.f_82480_)
                && Double.isFinite(vector.f_82481_) ? vector : Vec3.f_82478_;
    }

    private static double finiteOrZero(final double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }
}
