/*
 * Runs the jet-powered fixed-wing drone on top of FP1Entity, from launcher mount and booster
 * launch through autopilot flight to payload detonation or crash. The server keeps the
 * authoritative flight state in jetState (orientation, velocity, angular rates and engine). Each
 * released tick, that state is rebuilt from the entity, advanced by JetUavFlightPhysics, adjusted
 * by Geran3DamageController, clamped to a speed limit and moved through JetUavHighSpeedCollision.
 * Engine phase, spool, exhaust heat and angular rates are then copied into synced data so clients
 * can render them. Start and stop requests are flags that stay set until the engine reaches the
 * matching phase, and they are saved with the entity.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

import net.vallavia.mhwarfare.modules.drones.block.HeavyStrikeLauncherBlock;
import net.vallavia.mhwarfare.modules.drones.combat.DroneBreakupEffects;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneLocalizedHit;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1AutopilotController;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1AutopilotPhase;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1EngineState;
import net.vallavia.mhwarfare.modules.drones.geran2.Geran2StrikePointAutopilot;
import net.vallavia.mhwarfare.modules.drones.geran3.Geran3DamageController;
import net.vallavia.mhwarfare.modules.drones.geran3.Geran3Data;
import net.vallavia.mhwarfare.modules.drones.geran3.Geran3FlightProfile;
import net.vallavia.mhwarfare.modules.drones.geran3.Geran3JetAltitudeControlMath;
import net.vallavia.mhwarfare.modules.drones.geran3.Geran3JetThrottleMath;
import net.vallavia.mhwarfare.modules.drones.geran3.Geran3JetTurnControlMath;
import net.vallavia.mhwarfare.modules.drones.geran3.Geran3LaunchMath;
import net.vallavia.mhwarfare.modules.drones.geran3.Geran3PayloadDetonation;
import net.vallavia.mhwarfare.modules.drones.geran3.Geran3StrikePointAutopilot;
import net.vallavia.mhwarfare.modules.drones.heavy.HeavyFixedWingFlightProfile;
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

public final class Geran3Entity extends FP1Entity {
    public static final float MODEL_RENDER_SCALE = 0.58F;
    public static final double MODEL_ORIGIN_HEIGHT_BLOCKS = 0.2D;
    public static final float MAX_HEALTH = 165.0F;
    /**
     * Contact margin handed to JetUavHighSpeedCollision.moveAndResolve when checking entities
     * along the drone's path.
     */
    private static final double ENTITY_CONTACT_MARGIN =
            0.38D;
    /**
     * Impact speed in blocks per tick needed before a live payload detonates on contact; 0.6
     * blocks per tick is 12 blocks per second at 20 ticks per second.
     */
    private static final double CONTACT_DETONATION_MIN_SPEED =
            0.6D;
    /**
     * Booster mount point in model pixels. launchBoosterAttachmentWorldPosition multiplies it by
     * its pixel-to-block unit, giving about (0, -0.109, 0.576) blocks.
     */
    private static final double BOOSTER_ROOT_MODEL_X =
            0.0D;
    private static final double BOOSTER_ROOT_MODEL_Y =
            -3.0D;
    private static final double BOOSTER_ROOT_MODEL_Z =
            15.9D;

    /**
     * Synced copies of the engine phase id, exhaust heat and the three angular rates. Only
     * publishJetState and setAngularRates write them; clients read them through the getters.
     */
    private static final EntityDataAccessor<Integer> DATA_JET_PHASE =
            SynchedEntityData.m_135353_(Geran3Entity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_EXHAUST_HEAT =
            SynchedEntityData.m_135353_(Geran3Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_JET_RATE_PITCH =
            SynchedEntityData.m_135353_(Geran3Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_JET_RATE_YAW =
            SynchedEntityData.m_135353_(Geran3Entity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_JET_RATE_ROLL =
            SynchedEntityData.m_135353_(Geran3Entity.class, EntityDataSerializers.f_135029_);

    /**
     * Server-side authoritative flight state. Launch, released flight, impact, crash and loading
     * replace it as a whole, so any new field must be carried through each of those rebuilds.
     */
    private JetUavFlightPhysics.State jetState =
            JetUavFlightPhysics.State.stopped();
    /**
     * Pending engine requests. They feed the engine inputs on every tick until
     * settleEngineRequests clears them: start once RUNNING is reached, stop once STOPPED or FAILED
     * is reached.
     */
    private boolean jetStartRequested;
    private boolean jetStopRequested;

    public Geran3Entity(
            EntityType<? extends Geran3Entity> type,
            Level level
    ) {
        super(type, level);
        setHealthValue(MAX_HEALTH);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(
                DATA_JET_PHASE,
                JetUavEnginePhase.STOPPED.networkId()
        );
        f_19804_.m_135372_(DATA_EXHAUST_HEAT, 0.0F);
        f_19804_.m_135372_(DATA_JET_RATE_PITCH, 0.0F);
        f_19804_.m_135372_(DATA_JET_RATE_YAW, 0.0F);
        f_19804_.m_135372_(DATA_JET_RATE_ROLL, 0.0F);
    }

    @Override
    public HeavyFixedWingFlightProfile getHeavyFlightProfile() {
        return Geran3FlightProfile.MISSION_PROFILE;
    }

    @Override
    public boolean usesHighSpeedTerrainAvoidance() {
        return true;
    }

    @Override
    public boolean updatePlatformStrikeTargets() {
        return Geran3StrikePointAutopilot.updateTargets(this);
    }

    @Override
    public boolean tickPlatformScriptedTerminal() {
        return Geran2StrikePointAutopilot.tickScriptedTerminal(this);
    }

    @Override
    public float adjustPlatformAutopilotPower(
            FP1AutopilotPhase phase,
            float requestedPower
    ) {
        boolean strikePowerRequested = Geran3StrikePointAutopilot.shouldCommandFullPower(this);
        Geran3JetThrottleMath.Result governed = Geran3JetThrottleMath.command(
                new Geran3JetThrottleMath.Input(
                        finite(m_20184_()).m_82553_(),
                        phase == FP1AutopilotPhase.CLIMB,
                        phase == FP1AutopilotPhase.APPROACH,
                        phase == FP1AutopilotPhase.TERMINAL,
                        strikePowerRequested
                )
        );
        return (float) governed.throttle();
    }

    @Override
    public float adjustPlatformAutopilotPitchCommand(
            FP1AutopilotPhase phase,
            double targetPitchDegrees,
            double currentPitchDegrees,
            float requestedPitchCommand
    ) {
        // Altitude control is taken over only in CLIMB, CRUISE and APPROACH. Every other phase,
        // TERMINAL included, keeps the base autopilot's pitch command.
        if (
                phase != FP1AutopilotPhase.CLIMB &&
                        phase != FP1AutopilotPhase.CRUISE &&
                        phase != FP1AutopilotPhase.APPROACH
        ) {
            return requestedPitchCommand;
        }

        // The result is a pitch-rate command built from current and target altitude, total and
        // vertical speed, pitch and roll, with flags for climb and approach.
        Geran3JetAltitudeControlMath.Result command = Geran3JetAltitudeControlMath.command(
                new Geran3JetAltitudeControlMath.Input(
                        m_20186_(),
                        getAutopilotTargetAltitude(),
                        finite(m_20184_()).m_82553_(),
                        finite(m_20184_()).f_82480_,
                        currentPitchDegrees,
                        getRollDegrees(),
                        phase == FP1AutopilotPhase.CLIMB,
                        phase == FP1AutopilotPhase.APPROACH
                )
        );
        return (float) command.pitchRateCommand();
    }

    @Override
    public FP1Entity.AutopilotTurnCommand adjustPlatformAutopilotTurnCommand(
            FP1AutopilotPhase phase,
            double headingErrorDegrees,
            double requestedTargetRollDegrees,
            float requestedYawCommand
    ) {
        if (
                phase != FP1AutopilotPhase.CLIMB &&
                        phase != FP1AutopilotPhase.CRUISE &&
                        phase != FP1AutopilotPhase.APPROACH
        ) {
            return super.adjustPlatformAutopilotTurnCommand(
                    phase,
                    headingErrorDegrees,
                    requestedTargetRollDegrees,
                    requestedYawCommand
            );
        }

        // Turning is steered from the ground track, which is the heading of the horizontal
        // velocity. Below a squared horizontal speed of 1.0E-6 (0.001 blocks per tick) that
        // heading is not well defined, so the base turn command is used instead.
        Vec3 velocity = finite(m_20184_());
        double horizontalSpeedSquared = velocity.f_82479_ * velocity.f_82479_
                + velocity.f_82481_ * velocity.f_82481_;
        if (horizontalSpeedSquared < 1.0E-6D) {
            return super.adjustPlatformAutopilotTurnCommand(
                    phase,
                    headingErrorDegrees,
                    requestedTargetRollDegrees,
                    requestedYawCommand
            );
        }

        double trackHeadingDegrees = Geran3JetTurnControlMath.trackHeadingDegrees(
                velocity.f_82479_,
                velocity.f_82481_
        );
        // The turn law also gets the altitude error (target minus current) and the vertical and
        // total speed. Its bank target and yaw-rate command replace the base autopilot's values.
        Geran3JetTurnControlMath.Result command = Geran3JetTurnControlMath.command(
                new Geran3JetTurnControlMath.Input(
                        getAutopilotTargetHeadingDegrees(),
                        m_146908_(),
                        trackHeadingDegrees,
                        getRollDegrees(),
                        phase == FP1AutopilotPhase.CLIMB,
                        phase == FP1AutopilotPhase.APPROACH,
                        getAutopilotTargetAltitude() - m_20186_(),
                        velocity.f_82480_,
                        velocity.m_82553_()
                )
        );
        return new FP1Entity.AutopilotTurnCommand(
                command.targetBankDegrees(),
                (float) command.yawRateCommand()
        );
    }

    @Override
    public float getMaximumHealthValue() {
        return MAX_HEALTH;
    }

    @Override
    public boolean hasInstalledLaunchBooster() {
        return Geran3Data.hasLaunchBooster(getFrameStack());
    }

    @Override
    public void consumeInstalledLaunchBooster() {
        if (m_9236_().f_46443_) {
            return;
        }
        ItemStack frame = getFrameStack().m_41777_();
        Geran3Data.clearLaunchBooster(frame);
        setFrameStack(frame);
    }

    @Override
    protected Vec3 getHeavyLauncherMountPosition(
            BlockPos launcherPos,
            Direction facing
    ) {
        return HeavyStrikeLauncherBlock.loadedGeran3Position(launcherPos, facing);
    }

    @Override
    protected void tickPlatformDamageSystems() {
        DroneDamageSystemV2.tick(this);
        Geran3DamageController.tick(this);
    }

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
        Vec3 sinking = m_20184_()
                .m_82542_(0.72D, 0.48D, 0.72D)
                .m_82520_(0.0D, -0.035D, 0.0D);
        m_20256_(sinking);
        m_6478_(MoverType.SELF, sinking);
        return true;
    }

    @Override
    protected void tickPlatformLongRangeAudio(ServerLevel serverLevel) {
        UJ25LongRangeAudioServer.tick(serverLevel, this);
    }

    @Override
    protected void tickPlatformEngineAndFuel() {
        ensureJetState();
        if (isFlightReleased()) {
            return;
        }

        // One 20 Hz tick, 0.05 seconds; the same step is passed to the flight physics.
        double deltaSeconds = 1.0D / 20.0D;
        JetUavEngineState engine = JetUavEngineMath.step(
                Geran3FlightProfile.JET_PROFILE.propulsion(),
                jetState.engine(),
                engineInput(deltaSeconds)
        );
        // Orientation and velocity are refreshed from the entity, so a mount or launcher
        // reposition is picked up. Angular rates are kept from the previous state.
        jetState = new JetUavFlightPhysics.State(
                currentOrientation(),
                finite(m_20184_()),
                jetState.angularVelocityRadiansPerSecond(),
                engine
        );
        consumeJetFuel(engine, getPowerCommand());
        settleEngineRequests(engine.phase());
        publishJetState();
    }

    @Override
    protected void preparePlatformLaunch(Vec3 direction, double launchSpeedBlocksPerTick) {
        Vec3 launchDirection = finite(direction);
        if (launchDirection.m_82556_() < 1.0E-8D) {
            launchDirection = Vec3.m_82498_(m_146909_(), m_146908_());
        }
        launchDirection = launchDirection.m_82541_();

        FlightQuaternion orientation = FlightQuaternion.fromAircraftEulerDegrees(
                m_146908_(),
                -m_146909_(),
                getRollDegrees()
        );
        double speed = Mth.m_14008_(
                launchSpeedBlocksPerTick,
                0.0D,
                Geran3FlightProfile.NORMAL_MAXIMUM_SPEED_BLOCKS_PER_TICK
        );
        Vec3 velocity = launchDirection.m_82490_(speed);
        // Angular rates start at zero, and the engine comes from authoritativeJetEngine, so a
        // launch run on the client uses the synced engine values rather than a local jetState.
        jetState = new JetUavFlightPhysics.State(
                orientation,
                velocity,
                Vec3.f_82478_,
                authoritativeJetEngine()
        );
        m_20256_(velocity);
        setAngularRates(0.0D, 0.0D, 0.0D);
        FP1AutopilotController.initializeForLaunch(this, launchDirection);
        // Both engine requests are cleared so a stop queued on the launcher does not carry over
        // into free flight.
        jetStartRequested = false;
        jetStopRequested = false;
        publishJetState();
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
     * Order matters. The autopilot sets commands first; the launch booster runs next; the scripted
     * terminal may take over the tick; then physics, damage adjustment, the speed clamp and
     * collision run in that order. On the generation-free path the cruise policy is checked both
     * before and after tickLaunchBooster, so a change the booster makes to those four inputs stops
     * the tick before physics.
     */
    private void tickReleasedJetFlight(boolean generationFreeContinuity) {
        if (!(m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        ensureJetState();
        FP1AutopilotController.tick(this);
        if (generationFreeContinuity && !HeavyDroneGenerationFreeCruisePolicy.canAdvance(
                isFlightReleased(),
                isHeavyLaunchLocked(),
                isCrashed(),
                getAutopilotPhase()
        )) {
            return;
        }
        tickLaunchBooster();
        if (generationFreeContinuity && !HeavyDroneGenerationFreeCruisePolicy.canAdvance(
                isFlightReleased(),
                isHeavyLaunchLocked(),
                isCrashed(),
                getAutopilotPhase()
        )) {
            return;
        }
        // Scripted terminal flight is skipped on the generation-free path. When it reports true it
        // has handled this tick, and jet physics does not run.
        if (
                !generationFreeContinuity &&
                tickPlatformScriptedTerminal()
        ) {
            return;
        }
        jetState = new JetUavFlightPhysics.State(
                currentOrientation(),
                finite(m_20184_()),
                jetState.angularVelocityRadiansPerSecond(),
                jetState.engine()
        );

        // The same authority is passed twice, for two separate propulsion inputs. At 0.055 or
        // below, the engine is forced to fail just as it is after a crash.
        double propulsionAuthority =
                getPropulsionAuthority();
        double controlAuthority =
                Geran3DamageController.controlAuthority(this);

        JetUavFlightPhysics.StepResult step =
                JetUavFlightPhysics.step(
                        Geran3FlightProfile.JET_PROFILE,
                        jetState,
                        new JetUavFlightPhysics.Controls(
                                getPitchCommand(),
                                getYawCommand(),
                                getRollCommand(),
                                getPowerCommand(),
                                jetStartRequested,
                                jetStopRequested,
                                getFuelFraction() > 0.0F,
                                propulsionAuthority,
                                propulsionAuthority,
                                controlAuthority,
                                isCrashed() ||
                                        propulsionAuthority <= 0.055D,
                                true
                        ),
                        JetUavFlightPhysics.Atmosphere.standard(),
                        0.05D
                );
        // Damage can change both the new velocity and the angular rates after the physics step.
        // The clamp below applies to the adjusted velocity, so damage effects can never push the
        // drone past the phase speed limit.
        Geran3DamageController.FlightAdjustment damageAdjustment =
                Geran3DamageController.adjustFlight(
                        this,
                        step.state().velocityBlocksPerTick(),
                        step.state().angularVelocityRadiansPerSecond()
                );
        // Only TERMINAL may fly at the terminal maximum; every other phase is held to the normal
        // maximum.
        double speedLimit = getAutopilotPhase() == FP1AutopilotPhase.TERMINAL
                ? Geran3FlightProfile.TERMINAL_MAXIMUM_SPEED_BLOCKS_PER_TICK
                : Geran3FlightProfile.NORMAL_MAXIMUM_SPEED_BLOCKS_PER_TICK;
        Vec3 velocity = clampLength(damageAdjustment.velocity(), speedLimit);

        jetState = new JetUavFlightPhysics.State(
                step.state().orientation(),
                velocity,
                damageAdjustment.angularRates(),
                step.state().engine()
        );
        // Attitude is published before the move, so collision and impact handling see the new yaw,
        // pitch and roll.
        publishAttitude(jetState.orientation());
        JetUavHighSpeedCollision.MovementResult movement =
                JetUavHighSpeedCollision.moveAndResolve(
                        serverLevel,
                        this,
                        velocity,
                        ENTITY_CONTACT_MARGIN,
                        this::isValidHeavyEntityImpactTarget
                );
        // On any contact, impact handling takes over and the tick ends. That skips fuel use,
        // request settling and the jet-state publish for this tick.
        if (movement.contactedAnything()) {
            onHeavyFixedWingImpact(velocity);
            return;
        }
        m_20256_(velocity);
        // The drone is marked airborne when m_20096_() is false or speed is above 0.1 blocks per
        // tick (squared length 0.01).
        if (!m_20096_() || velocity.m_82556_() > 0.01D) {
            markAirborne();
        }
        consumeJetFuel(step.state().engine(), getPowerCommand());
        settleEngineRequests(step.state().engine().phase());
        publishJetState();
    }

    @Override
    public void onHeavyFixedWingImpact(Vec3 impactVelocity) {
        if (m_9236_().f_46443_ || m_213877_()) {
            return;
        }
        Vec3 safeVelocity = finite(impactVelocity);
        double speed = safeVelocity.m_82553_();
        boolean payloadLive =
                Geran3PayloadDetonation.hasLivePayload(this);
        if (
                isFlightReleased() &&
                        payloadLive &&
                        Double.isFinite(speed) &&
                        speed >= CONTACT_DETONATION_MIN_SPEED &&
                        Geran3PayloadDetonation.detonate(
                                this,
                                OrdnanceBurstGeometry.SURFACE_IMPACT
                        )
        ) {
            return;
        }
        DronePhysicalDamageSystem.applyImpactDamage(
                this,
                speed,
                f_19863_ || m_20096_()
        );
        if (speed > 0.62D) {
            setCrashed(true);
        }
        setFlightReleased(false);
        setAirborne(false);
        setAutopilotPhase(FP1AutopilotPhase.FAILED);
        setAutopilotCommands(0.0F, 0.0F, 0.0F, 0.0F);
        m_20256_(Vec3.f_82478_);
        setAngularRates(0.0D, 0.0D, 0.0D);
        ensureJetState();
        // jetState has to be zeroed here as well as the entity's motion, or the next physics step
        // would rebuild the old velocity from it.
        jetState = new JetUavFlightPhysics.State(
                jetState.orientation(),
                Vec3.f_82478_,
                Vec3.f_82478_,
                jetState.engine()
        );
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || !Float.isFinite(amount) || amount <= 0.0F || m_213877_()) {
            return false;
        }

        // Both values are taken before damage is applied, so it can be seen later whether this hit
        // removed a payload that was live before it.
        boolean directPayloadHit =
                DroneLocalizedHit.isHeavyPayloadHit(this, source);
        boolean lethalDamagePayloadLive =
                !m_9236_().f_46443_
                        && (isFlightReleased() || directPayloadHit)
                        && Geran3PayloadDetonation.hasLivePayload(this);

        float damage =
                Math.max(0.0F, amount);
        setHealthValue(
                getHealthValue() - DroneLocalizedHit.heavyHullDamage(
                        this,
                        source,
                        damage
                )
        );
        DroneDamageSystemV2.applyExternalDamage(
                this,
                source,
                damage
        );
        m_5834_();
        if (!m_9236_().f_46443_) {
            boolean lethalHealth = getHealthValue() <= 0.0F;
            // Three triggers lead to destruction: health at or below zero, a catastrophic damage
            // state while released, or a direct payload hit that left the payload no longer live.
            boolean catastrophicShotDown = isFlightReleased() &&
                    Geran3DamageController.isCatastrophicDamageState(this);
            boolean payloadShotThrough = directPayloadHit &&
                    lethalDamagePayloadLive &&
                    !Geran3PayloadDetonation.hasLivePayload(this);
            if (
                    lethalHealth ||
                            catastrophicShotDown ||
                            payloadShotThrough
            ) {
                // Detonation needs both a source that permits combat detonation and a successful
                // detonateFromLethalDamage; the payload's liveness from before the hit is passed
                // along. If either fails, the drone crashes instead, and it breaks apart only when
                // health ran out.
                if (
                        DroneLocalizedHit.permitsCombatDetonation(
                                this,
                                source
                        ) &&
                        Geran3PayloadDetonation.detonateFromLethalDamage(
                                this,
                                OrdnanceBurstGeometry.AIRBURST,
                                lethalDamagePayloadLive
                        )
                ) {
                    return true;
                }
                setCrashed(true);
                if (lethalHealth) {
                    DroneBreakupEffects.breakApart(this);
                }
            }
        }
        return true;
    }

    @Override
    public void setCrashed(boolean crashed) {
        super.setCrashed(crashed);
        if (!crashed) {
            return;
        }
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
                        jetState.engine().exhaustHeat()
                )
        );
        publishJetState();
    }

    @Override
    public FP1EngineState getEngineState() {
        return switch (getJetEnginePhase()) {
            case STOPPED -> FP1EngineState.OFF;
            case STARTING -> FP1EngineState.STARTING;
            // A running engine counts as IDLE at power 0.28 or below. Power 0.18, the default
            // start request off the launcher, shows as IDLE; 0.76 shows as RUNNING.
            case RUNNING -> getPowerCommand() <= 0.28f ? FP1EngineState.IDLE : FP1EngineState.RUNNING;
            case FLAMEOUT -> FP1EngineState.FUEL_STARVED;
            case FAILED -> FP1EngineState.FAILED;
        };
    }

    @Override
    public boolean requestEngineOn(boolean requested) {
        if (m_9236_().f_46443_) {
            return false;
        }
        if (requested) {
            if (isCrashed() || getFuelFraction() <= 0.0F || getJetEnginePhase() == JetUavEnginePhase.FAILED) {
                return false;
            }
            jetStartRequested = true;
            jetStopRequested = false;
            float requestedPower = isHeavyLaunchLocked() ? 0.76F : 0.18F;
            if (getPowerCommand() < requestedPower) {
                setPowerCommand(requestedPower);
            }
            return true;
        }
        jetStartRequested = false;
        jetStopRequested = true;
        setPowerCommand(0.0F);
        return true;
    }

    /**
     * Can be called repeatedly while waiting on the launcher. Each call clears any pending stop
     * and holds power at 0.76 or more. It returns true only once Geran3LaunchMath judges the
     * running engine's spool ready.
     */
    public boolean prepareLauncherRelease() {
        if (
                m_9236_().f_46443_ ||
                        !isHeavyLaunchLocked() ||
                        isFlightReleased() ||
                        isCrashed() ||
                        getFuelFraction() <= 0.0F
        ) {
            return false;
        }

        jetStopRequested = false;
        if (getPowerCommand() < 0.76D) {
            setPowerCommand(0.76F);
        }
        return Geran3LaunchMath.isLaunchReady(
                getJetEnginePhase() == JetUavEnginePhase.RUNNING,
                getEngineSpool()
        );
    }

    @Override
    public boolean isEngineProducingThrust() {
        // Spool at or below 0.02 counts as no thrust even while RUNNING.
        return getJetEnginePhase() == JetUavEnginePhase.RUNNING && getEngineSpool() > 0.02F;
    }

    @Override
    public double getPropulsionAuthority() {
        return Geran3DamageController.propulsionAuthority(this);
    }

    @Override
    public void consumeFuelForFlight(double normalizedLoad) {
        // Jet fuel is consumed by consumeJetFuel instead.
    }

    /**
     * Carries the same start, stop, fuel and forced-failure rules as the Controls built in
     * tickReleasedJetFlight, so the engine behaves the same on the launcher as in flight.
     */
    private JetUavEngineMath.Input engineInput(double deltaSeconds) {
        double authority = getPropulsionAuthority();
        return new JetUavEngineMath.Input(
                getPowerCommand(),
                jetStartRequested,
                jetStopRequested,
                getFuelFraction() > 0.0F,
                authority,
                isCrashed() || authority <= 0.055D,
                true,
                deltaSeconds
        );
    }

    /**
     * Fuel drops only while the engine reports combustion. Burn is 0.45 + 0.72·spool², scaled by
     * 0.88 + 0.12·throttle with throttle clamped to [0, 1]. At full spool and throttle that is
     * 1.17 × 4.1667E-6 ≈ 4.9E-6 per tick, so a fraction of 1.0 lasts about 205,000 ticks. At zero
     * spool and throttle it is 0.396 × 4.1667E-6 ≈ 1.65E-6.
     */
    private void consumeJetFuel(JetUavEngineState engine, double throttle) {
        if (
                engine == null ||
                        !engine.isCombusting() ||
                        getFuelFraction() <= 0.0F
        ) {
            return;
        }
        double referencePerTick = 4.166666666666667E-6D;
        double burn = 0.45D + 0.72D * engine.spool() * engine.spool();
        burn *= 0.88D + 0.12D * Mth.m_14008_(throttle, 0.0, 1.0);
        setFuelFraction(getFuelFraction() - referencePerTick * burn);
    }

    private void settleEngineRequests(JetUavEnginePhase phase) {
        if (phase == JetUavEnginePhase.RUNNING) {
            jetStartRequested = false;
        }
        if (phase == JetUavEnginePhase.STOPPED || phase == JetUavEnginePhase.FAILED) {
            jetStopRequested = false;
        }
    }

    public JetUavEnginePhase getJetEnginePhase() {
        return JetUavEnginePhase.fromNetworkId(
                f_19804_.m_135370_(DATA_JET_PHASE)
        );
    }

    public float getExhaustHeat() {
        return f_19804_.m_135370_(DATA_EXHAUST_HEAT);
    }

    /**
     * Built only from synced values, so it gives the same result on client and server.
     */
    public JetUavPresentationState getJetPresentationState() {
        return JetUavPresentationState.sample(
                Geran3FlightProfile.JET_PROFILE.presentation(),
                new JetUavEngineState(
                        getJetEnginePhase(),
                        getEngineSpool(),
                        getExhaustHeat()
                )
        );
    }

    public JetUavReplicationState getJetReplicationState() {
        return new JetUavReplicationState(
                getJetEnginePhase().networkId(),
                getEngineSpool(),
                getExhaustHeat(),
                getRollDegrees(),
                f_19804_.m_135370_(DATA_JET_RATE_PITCH),
                f_19804_.m_135370_(DATA_JET_RATE_YAW),
                f_19804_.m_135370_(DATA_JET_RATE_ROLL)
        );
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

    @Override
    public void setAngularRates(
            double pitchRateRadiansPerSecond,
            double yawRateRadiansPerSecond,
            double rollRateRadiansPerSecond
    ) {
        super.setAngularRates(
                pitchRateRadiansPerSecond,
                yawRateRadiansPerSecond,
                rollRateRadiansPerSecond
        );
        f_19804_.m_135381_(DATA_JET_RATE_PITCH, (float) finiteOrZero(pitchRateRadiansPerSecond));
        f_19804_.m_135381_(DATA_JET_RATE_YAW, (float) finiteOrZero(yawRateRadiansPerSecond));
        f_19804_.m_135381_(DATA_JET_RATE_ROLL, (float) finiteOrZero(rollRateRadiansPerSecond));
    }

    /**
     * Pitch is negated when written back, the inverse of the -m_146909_() used wherever a
     * quaternion is built from the entity's angles.
     */
    private void publishAttitude(FlightQuaternion orientation) {
        m_146922_((float) orientation.headingDegrees());
        m_146926_((float) -orientation.pitchDegrees());
        setRollDegrees((float) orientation.rollDegrees());
        Vec3 rates = jetState.angularVelocityRadiansPerSecond();
        setAngularRates(rates.f_82479_, rates.f_82480_, rates.f_82481_);
    }

    private void publishJetState() {
        JetUavReplicationState replication = JetUavReplicationState.capture(
                jetState.engine(),
                getRollDegrees(),
                jetState.angularVelocityRadiansPerSecond().f_82479_,
                jetState.angularVelocityRadiansPerSecond().f_82480_,
                jetState.angularVelocityRadiansPerSecond().f_82481_
        );
        f_19804_.m_135381_(DATA_JET_PHASE, replication.enginePhaseId());
        setEngineSpool(replication.engineSpool());
        f_19804_.m_135381_(DATA_EXHAUST_HEAT, replication.exhaustHeat());
        f_19804_.m_135381_(DATA_JET_RATE_PITCH, replication.angularPitchRadiansPerSecond());
        f_19804_.m_135381_(DATA_JET_RATE_YAW, replication.angularYawRadiansPerSecond());
        f_19804_.m_135381_(DATA_JET_RATE_ROLL, replication.angularRollRadiansPerSecond());
    }

    /**
     * On the server jetState is authoritative. A client has no stepped jetState, so the engine is
     * rebuilt from the synced phase, spool and heat.
     */
    private JetUavEngineState authoritativeJetEngine() {
        if (!m_9236_().f_46443_) {
            return jetState.engine();
        }
        return new JetUavEngineState(
                getJetEnginePhase(),
                getEngineSpool(),
                getExhaustHeat()
        );
    }

    /**
     * On the server, in free flight, the stored quaternion is reused instead of being rebuilt from
     * the entity's angles. While launch-locked, and on clients, the entity's yaw, pitch and roll
     * define the orientation, so the airframe follows the launcher's placement.
     */
    private FlightQuaternion currentOrientation() {
        if (!m_9236_().f_46443_ && !isHeavyLaunchLocked()) {
            return jetState != null
                    ? jetState.orientation()
                    : FlightQuaternion.fromAircraftEulerDegrees(
                    m_146908_(),
                    -m_146909_(),
                    getRollDegrees()
            );
        }
        return FlightQuaternion.fromAircraftEulerDegrees(
                m_146908_(),
                -m_146909_(),
                getRollDegrees()
        );
    }

    /**
     * Rebuilds a missing jetState from the entity's current angles, motion, synced rates and
     * synced engine values; an existing state is left alone.
     */
    private void ensureJetState() {
        if (jetState == null) {
            jetState = new JetUavFlightPhysics.State(
                    FlightQuaternion.fromAircraftEulerDegrees(
                            m_146908_(),
                            -m_146909_(),
                            getRollDegrees()
                    ),
                    finite(m_20184_()),
                    new Vec3(
                            getAngularPitchRadiansPerSecond(),
                            getAngularYawRadiansPerSecond(),
                            getAngularRollRadiansPerSecond()
                    ),
                    new JetUavEngineState(
                            getJetEnginePhase(),
                            getEngineSpool(),
                            getExhaustHeat()
                    )
            );
        }
    }

    /**
     * Sits 0.40 blocks above the entity position and 1.17 blocks behind it along the facing
     * direction. A degenerate facing falls back to +Z.
     */
    public Vec3 getJetExhaustWorldPosition() {
        Vec3 forward = Vec3.m_82498_(m_146909_(), m_146908_());
        if (forward.m_82556_() < 1.0E-8D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            forward = forward.m_82541_();
        }
        return m_20182_().m_82520_(0.0D, 0.40D, 0.0D)
                .m_82546_(forward.m_82490_(1.17D));
    }

    @Override
    protected Vec3 launchBoosterAttachmentWorldPosition() {
        // Blocks per model pixel at the render scale.
        double unit = 0.036249998956918716D;
        Vec3 local = new Vec3(
                BOOSTER_ROOT_MODEL_X * unit,
                BOOSTER_ROOT_MODEL_Y * unit,
                BOOSTER_ROOT_MODEL_Z * unit
        );
        // A forward, right and up frame is built from yaw and pitch, with +Z used when forward is
        // degenerate and +X when right is degenerate (facing straight up or down).
        Vec3 forward = Vec3.m_82498_(m_146909_(), m_146908_());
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

        // Rolls right and up about forward. At 90 degrees roll, rolledRight becomes up and
        // rolledUp becomes -right, so the booster's -3 pixel vertical offset moves to the side.
        double roll = Math.toRadians(getRollDegrees());
        Vec3 rolledRight = right.m_82490_(Math.cos(roll))
                .m_82549_(up.m_82490_(Math.sin(roll)));
        Vec3 rolledUp = up.m_82490_(Math.cos(roll))
                .m_82546_(right.m_82490_(Math.sin(roll)));
        // Model +Z points backward, so z is applied along negative forward. The booster root ends
        // up about 0.576 blocks behind and 0.109 blocks below, measured from a point 0.2 blocks
        // above the entity position.
        Vec3 offset = rolledRight.m_82490_(local.f_82479_)
                .m_82549_(rolledUp.m_82490_(local.f_82480_))
                .m_82549_(forward.m_82490_(-local.f_82481_));
        return m_20182_().m_82520_(
                0.0D,
                MODEL_ORIGIN_HEIGHT_BLOCKS,
                0.0D
        ).m_82549_(offset);
    }

    @Override
    public Vec3 getLaunchBoosterNozzleWorldPosition() {
        Vec3 forward = Vec3.m_82498_(m_146909_(), m_146908_());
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
        double roll = Math.toRadians(getRollDegrees());
        Vec3 rolledUp = up.m_82490_(Math.cos(roll))
                .m_82546_(right.m_82490_(Math.sin(roll)));
        double unit = 0.036249998956918716D;
        // The nozzle is 1.396 pixels (about 0.051 blocks) further along rolled up and 7.537 pixels
        // (about 0.273 blocks) further back than the attachment point.
        return launchBoosterAttachmentWorldPosition()
                .m_82549_(rolledUp.m_82490_(1.396D * unit))
                .m_82546_(forward.m_82490_(7.537D * unit));
    }

    @Override
    protected double launchBoosterIgnitionKick() {
        return 0.30D;
    }

    @Override
    protected double launchBoosterIgnitionClimbBias() {
        return 0.65D;
    }

    @Override
    protected double launchBoosterContinuousClimbBias() {
        return 0.24D;
    }

    @Override
    protected double launchBoosterAccelerationPerTick() {
        return 0.036D;
    }

    @Override
    protected double launchBoosterMaximumSpeedBlocksPerTick() {
        return Geran3FlightProfile.NORMAL_MAXIMUM_SPEED_BLOCKS_PER_TICK;
    }

    @Override
    protected void detachLaunchBooster() {
        if (m_9236_() instanceof ServerLevel serverLevel) {
            Geran2BoosterEntity booster =
                    ModEntities.GERAN_2_BOOSTER.get().m_20615_(serverLevel);
            if (booster != null) {
                Vec3 anchor = launchBoosterAttachmentWorldPosition();
                booster.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
                booster.m_146922_(m_146908_());
                booster.m_146926_(m_146909_());
                Vec3 forward = Vec3.m_82498_(m_146909_(), m_146908_());
                Vec3 inherited = m_20184_();
                if (forward.m_82556_() > 1.0E-8D) {
                    inherited = inherited.m_82546_(forward.m_82541_().m_82490_(0.08D));
                }
                booster.detach(inherited);
                serverLevel.m_7967_(booster);
            }
        }
        setLaunchBoosterBurnTicks(0);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        FlightQuaternion fallback = FlightQuaternion.fromAircraftEulerDegrees(
                m_146908_(),
                -m_146909_(),
                getRollDegrees()
        );
        FlightQuaternion orientation = tag.m_128441_("Geran3JetAttitude")
                ? FlightQuaternion.load(tag.m_128469_("Geran3JetAttitude"), fallback)
                : fallback;
        JetUavEnginePhase phase = tag.m_128441_("Geran3JetPhase")
                ? JetUavEnginePhase.fromNetworkId(tag.m_128451_("Geran3JetPhase"))
                : JetUavEnginePhase.STOPPED;
        JetUavEngineState engine = new JetUavEngineState(
                phase,
                tag.m_128441_("Geran3JetSpool") ? tag.m_128459_("Geran3JetSpool") : 0.0D,
                tag.m_128441_("Geran3ExhaustHeat") ? tag.m_128459_("Geran3ExhaustHeat") : 0.0D
        );
        Vec3 rates = new Vec3(
                tag.m_128459_("Geran3JetRatePitch"),
                tag.m_128459_("Geran3JetRateYaw"),
                tag.m_128459_("Geran3JetRateRoll")
        );
        jetState = new JetUavFlightPhysics.State(orientation, finite(m_20184_()), rates, engine);
        jetStartRequested = tag.m_128471_("Geran3JetStartRequested");
        jetStopRequested = tag.m_128471_("Geran3JetStopRequested");
        publishAttitude(orientation);
        publishJetState();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // ensureJetState runs first so a drone never stepped since creation still saves a complete
        // state.
        ensureJetState();
        CompoundTag attitude = new CompoundTag();
        jetState.orientation().save(attitude);
        tag.m_128365_("Geran3JetAttitude", attitude);
        tag.m_128405_("Geran3JetPhase", jetState.engine().phase().networkId());
        tag.m_128347_("Geran3JetSpool", jetState.engine().spool());
        tag.m_128347_("Geran3ExhaustHeat", jetState.engine().exhaustHeat());
        tag.m_128347_("Geran3JetRatePitch", jetState.angularVelocityRadiansPerSecond().f_82479_);
        tag.m_128347_("Geran3JetRateYaw", jetState.angularVelocityRadiansPerSecond().f_82480_);
        tag.m_128347_("Geran3JetRateRoll", jetState.angularVelocityRadiansPerSecond().f_82481_);
        tag.m_128379_("Geran3JetStartRequested", jetStartRequested);
        tag.m_128379_("Geran3JetStopRequested", jetStopRequested);
    }

    @Override
    public InteractionResult m_6096_(
            Player player,
            InteractionHand hand
    ) {
        // Server side only: a player passing m_6144_() can unload a launch-locked airframe. Every
        // other interaction just shows a yellow action-bar message and does nothing else.
        if (!m_9236_().f_46443_) {
            if (isHeavyLaunchLocked() && player.m_6144_()) {
                return tryUnloadMountedHeavyAirframe(player);
            }
            player.m_5661_(
                    Component.m_237115_("message.mhwarfare.geran_3.launcher_required")
                            .m_130940_(ChatFormatting.YELLOW),
                    true
            );
        }
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Override
    public void registerControllers(
            AnimatableManager.ControllerRegistrar controllers
    ) {
    }

    /**
     * Non-finite input becomes zero, and a negative or non-finite maximum becomes zero. For
     * example, (0.3, 0, 0.4) has length 0.5; with limit 0.4 it is scaled by 0.8 to (0.24, 0,
     * 0.32). Vectors at or below 1.0E-8 in length are returned unscaled.
     */
    private static Vec3 clampLength(Vec3 value, double maximum) {
        Vec3 safe = finite(value);
        double limit = Math.max(0.0D, finiteOrZero(maximum));
        double length = safe.m_82553_();
        return length > limit && length > 1.0E-8D
                ? safe.m_82490_(limit / length)
                : safe;
    }

    /**
     * Returns the zero vector for null or when any component is NaN or infinite; otherwise returns
     * the same instance.
     */
    private static Vec3 finite(Vec3 value) {
        return value != null
                && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_)
                ? value
                : Vec3.f_82478_;
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }
}
