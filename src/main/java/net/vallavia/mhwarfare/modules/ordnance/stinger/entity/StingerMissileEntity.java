/*
 * Simulates a shoulder-launched guided missile on the server and mirrors it to clients through
 * synced entity data. After launch it flies straight at low speed until the motor ignites, then
 * steers each tick toward a predicted intercept point of its target, or toward the last known
 * point while the target's chunk is unloaded. Guidance ends when the travel budget runs out, the
 * target is passed or the target is lost, and the missile then coasts under drag and gravity. Each
 * server tick sweeps the next move for entity, block and proximity hits and detonates on the first
 * that applies, while clients move the missile by the synced velocity and draw its trail and
 * detonation cue. Owner, target, age, travel and last known target point are saved to and restored
 * from the entity tag.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.entity;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.vallavia.mhwarfare.MHWarfare;
import net.vallavia.mhwarfare.modules.drones.entity.FP1VisualDebrisEntity;
import net.vallavia.mhwarfare.modules.drones.hitbox.DroneHitboxes;
import net.vallavia.mhwarfare.modules.drones.physics.PredictiveInterceptMath;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.vallavia.mhwarfare.modules.electronicwarfare.damage.EwStationBlastDamage;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDefinition;
import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceEntities;
import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceItems;
import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceParticles;
import net.vallavia.mhwarfare.modules.ordnance.reload.OrdnanceDefinitionManager;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceBurstGeometry;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceDetonationService;
import net.vallavia.mhwarfare.modules.ordnance.stinger.gameplay.StingerInterceptOutcomeResolver;
import net.vallavia.mhwarfare.modules.ordnance.stinger.presentation.StingerTrailVisualMath;
import net.vallavia.mhwarfare.modules.ordnance.stinger.targeting.StingerTargetingMath;
import net.vallavia.mhwarfare.modules.ordnance.stinger.targeting.StingerTargetingSystem;
import net.vallavia.mhwarfare.modules.weapons.damage.InfantryShotTraversal;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class StingerMissileEntity extends Entity implements GeoEntity, ItemSupplier {
    /**
     * Mirrors the server's motor state to clients, which use it to choose between the cold-launch
     * puffs and the motor trail and to drive motorPresentationProgress.
     */
    private static final EntityDataAccessor<Boolean> DATA_MOTOR_ACTIVE =
            SynchedEntityData.m_135353_(StingerMissileEntity.class, EntityDataSerializers.f_135035_);
    /**
     * The three velocity components are synced as floats so each client can move the missile
     * itself every tick; the double velocity loses precision on the way.
     */
    private static final EntityDataAccessor<Float> DATA_FLIGHT_VX =
            SynchedEntityData.m_135353_(StingerMissileEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_FLIGHT_VY =
            SynchedEntityData.m_135353_(StingerMissileEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_FLIGHT_VZ =
            SynchedEntityData.m_135353_(StingerMissileEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Set by the server each tick to the inverse of the traversal readiness check; while true,
     * clients freeze the missile in place instead of predicting movement.
     */
    private static final EntityDataAccessor<Boolean> DATA_TERRAIN_WAITING =
            SynchedEntityData.m_135353_(StingerMissileEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Keys for the saved tag; HasLastTarget records whether the three coordinate keys are present.
     */
    private static final String OWNER_TAG = "Owner";
    private static final String TARGET_TAG = "Target";
    private static final String FLIGHT_AGE_TAG = "FlightAge";
    private static final String DETONATED_TAG = "Detonated";
    private static final String GUIDED_TRAVEL_TAG = "GuidedTravel";
    private static final String LAST_TARGET_X_TAG = "LastTargetX";
    private static final String LAST_TARGET_Y_TAG = "LastTargetY";
    private static final String LAST_TARGET_Z_TAG = "LastTargetZ";
    private static final String HAS_LAST_TARGET_TAG = "HasLastTarget";

    /**
     * Server flight age at which the motor ignites; ages 1 to 4 keep the launch velocity unchanged
     * because neither guidance nor coasting applies before this age.
     */
    public static final int COLD_LAUNCH_TICKS = 5;
    private static final double COLD_LAUNCH_SPEED = 0.48D;
    /**
     * Speeds are in blocks per tick; the motor ramps from the cold launch speed to this value over
     * MOTOR_RAMP_TICKS.
     */
    private static final double MOTOR_FLIGHT_SPEED = 10.0D;
    private static final int MOTOR_RAMP_TICKS = 14;
    /**
     * Guided distance budget; at the full 10 blocks per tick it lasts about 500 ticks of motor
     * flight.
     */
    private static final double MAX_GUIDED_TRAVEL_BLOCKS = 5_000.0D;
    /**
     * 800 ticks, which is 40 seconds at 20 ticks per second; reaching it removes the missile
     * without a detonation.
     */
    private static final int MAX_LIFETIME_TICKS = 20 * 40;
    /**
     * Coast step: each tick every component is scaled by 0.992 and then 0.055 is taken off the
     * vertical component.
     */
    private static final double COAST_DRAG = 0.992D;
    private static final double COAST_GRAVITY_PER_TICK = 0.055D;
    /**
     * Margin by which the target's bounding box is inflated for the swept proximity fuze.
     */
    private static final double PROXIMITY_RADIUS = 1.65D;
    /**
     * Fraction of the desired direction mixed into the current heading per tick in guidedVelocity.
     */
    private static final double GUIDANCE_BLEND_PER_TICK = 0.16D;
    /**
     * Compared against squared distance, so the limit is 8000 blocks.
     */
    private static final double PRESENTATION_RENDER_DISTANCE_BLOCKS = 8_000.0D;
    /**
     * Trail samples are spaced about one block apart along the tick's movement, capped at ten; a
     * 10 blocks per tick missile therefore gets exactly ten samples.
     */
    private static final double TRAIL_SAMPLE_SPACING_BLOCKS = 1.0D;
    private static final int MAX_TRAIL_SAMPLES_PER_TICK = 10;

    /**
     * Entity event ids broadcast by detonate and matched in the client event handler; both sides
     * must agree on these values.
     */
    private static final byte EVENT_SURFACE_DETONATION = 61;
    private static final byte EVENT_AIRBURST_DETONATION = 62;

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Excluded from entity impact tests so the missile cannot hit the shooter.
     */
    private UUID ownerUUID;
    /**
     * Cleared by endMotorGuidance, after which guidance and the proximity fuze have no target.
     */
    private UUID targetUUID;
    /**
     * Updated to the target's box center each tick the target resolves, and used as the steering
     * point while the target's chunk is unloaded.
     */
    private Vec3 lastKnownTargetPosition;
    /**
     * Counts only server ticks that passed the traversal readiness check; it is not synced to
     * clients.
     */
    private int flightAge;
    /**
     * Sum of per-tick velocity lengths while guided, so it measures the planned step rather than
     * the distance actually moved.
     */
    private double guidedTravelBlocks;
    private boolean detonated;
    /**
     * Makes the unloaded-chunk message log once per gap; reset whenever the target resolves again.
     */
    private boolean reportedTransientTargetGap;

    public StingerMissileEntity(EntityType<? extends StingerMissileEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.f_19811_ = true;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_MOTOR_ACTIVE, false);
        this.f_19804_.m_135372_(DATA_FLIGHT_VX, 0.0F);
        this.f_19804_.m_135372_(DATA_FLIGHT_VY, 0.0F);
        this.f_19804_.m_135372_(DATA_FLIGHT_VZ, 0.0F);
        this.f_19804_.m_135372_(DATA_TERRAIN_WAITING, false);
    }

    /**
     * Sets the launch state: a null or near-zero direction becomes +Z, and the missile starts at
     * the cold launch speed of 0.48 blocks per tick along the normalized direction with its
     * rotation matching. targetPosition may be null, in which case no last known point exists
     * until the target first resolves.
     */
    public void initializeLaunch(UUID ownerUUID, UUID targetUUID, Vec3 targetPosition, Vec3 direction) {
        this.ownerUUID = ownerUUID;
        this.targetUUID = targetUUID;
        this.lastKnownTargetPosition = targetPosition;
        Vec3 safeDirection = direction == null || direction.m_82556_() < 1.0e-8D
                ? new Vec3(0.0D, 0.0D, 1.0D)
                : direction.m_82541_();
        this.setFlightVelocity(safeDirection.m_82490_(COLD_LAUNCH_SPEED));
        this.updateRotationFromVelocity(this.getFlightVelocity());
        this.f_19812_ = true;
    }

    /**
     * Launch without a known target point; guidance fills lastKnownTargetPosition once the target
     * resolves.
     */
    public void initializeLaunch(UUID ownerUUID, UUID targetUUID, Vec3 direction) {
        this.initializeLaunch(ownerUUID, targetUUID, null, direction);
    }

    /**
     * Prefers the synced velocity and falls back to the entity's motion when the synced vector has
     * squared length of 1e-8 or less, such as right after spawning on a client.
     */
    public Vec3 getFlightVelocity() {
        Vec3 synced = new Vec3(
                this.f_19804_.m_135370_(DATA_FLIGHT_VX),
                this.f_19804_.m_135370_(DATA_FLIGHT_VY),
                this.f_19804_.m_135370_(DATA_FLIGHT_VZ));
        return synced.m_82556_() > 1.0e-8D ? synced : this.m_20184_();
    }

    /**
     * Writes the velocity to both the synced components and the entity motion so server physics,
     * debris inheritance and clients all read the same vector; null becomes zero.
     */
    private void setFlightVelocity(Vec3 velocity) {
        Vec3 safe = velocity == null ? Vec3.f_82478_ : velocity;
        this.f_19804_.m_135381_(DATA_FLIGHT_VX, (float)safe.f_82479_);
        this.f_19804_.m_135381_(DATA_FLIGHT_VY, (float)safe.f_82480_);
        this.f_19804_.m_135381_(DATA_FLIGHT_VZ, (float)safe.f_82481_);
        this.m_20256_(safe);
        this.f_19812_ = true;
    }

    public boolean isMotorActive() {
        return this.f_19804_.m_135370_(DATA_MOTOR_ACTIVE);
    }

    public UUID ownerUUID() {
        return this.ownerUUID;
    }

    @Override
    public void m_8119_() {
        if (this.m_213877_()) {
            return;
        }
        if (this.m_9236_().f_46443_) {
            // Pinning the previous and interpolation positions to the current position stops the
            // rendered missile from drifting while the server holds it.
            if (this.f_19804_.m_135370_(DATA_TERRAIN_WAITING)) {
                this.f_19854_ = this.f_19790_ = this.m_20185_();
                this.f_19855_ = this.f_19791_ = this.m_20186_();
                this.f_19856_ = this.f_19792_ = this.m_20189_();
                return;
            }
        } else {
            // When the traversal check says the missile may not move, nothing else runs this tick,
            // including the base update and the flight age count, so the whole flight timeline
            // pauses.
            boolean ready = InfantryShotTraversal.projectileReady(this, this.getFlightVelocity());
            this.f_19804_.m_135381_(DATA_TERRAIN_WAITING, !ready);
            if (!ready) {
                return;
            }
        }
        super.m_8119_();

        // Clients move by the synced velocity themselves, then spawn trail particles along the
        // segment just covered; they return before any hit testing because only the server
        // detonates.
        if (this.m_9236_().f_46443_) {
            Vec3 clientVelocity = this.getFlightVelocity();
            Vec3 previousPosition = this.m_20182_();
            this.m_6478_(MoverType.SELF, clientVelocity);
            this.updateRotationFromVelocity(clientVelocity);
            this.spawnClientFlightVfx(previousPosition, this.m_20182_(), clientVelocity);
            return;
        }

        if (!(this.m_9236_() instanceof ServerLevel level) || this.detonated) {
            return;
        }

        // Ages start at 1 on the first ready tick, so ignition happens on the fifth ready tick.
        this.flightAge++;
        // A target pass ends guidance only after this tick's move, which keeps the motor flag on
        // so the proximity fuze still checks the tick in which the missile passes the target, and
        // keeps that tick out of the travel budget.
        String deferredGuidanceEndReason = null;
        Vec3 velocity = this.getFlightVelocity();

        // Fires only when the age equals the ignition tick; a missile loaded from a save past that
        // age gets its motor state from the read method instead.
        if (this.flightAge == COLD_LAUNCH_TICKS) {
            this.f_19804_.m_135381_(DATA_MOTOR_ACTIVE, true);
            this.f_19812_ = true;
            MHWarfare.LOGGER.info(
                    "Stinger missile motor phase start: missile={}, target={}, pos=({},{},{})",
                    this.m_20148_(),
                    this.targetUUID,
                    String.format(Locale.ROOT, "%.2f", this.m_20185_()),
                    String.format(Locale.ROOT, "%.2f", this.m_20186_()),
                    String.format(Locale.ROOT, "%.2f", this.m_20189_()));
            level.m_8767_(ParticleTypes.f_123747_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        // Branch order matters: the exhausted budget wins over a live target, a resolved target
        // wins over the last known point, and only a missing target with no unloaded last-known
        // chunk counts as lost.
        if (this.isMotorActive() && velocity.m_82556_() > 1.0e-8D) {
            Entity guidanceTarget = StingerTargetingSystem.resolveGuidanceTarget(level, this.targetUUID);
            if (this.guidedTravelBlocks >= MAX_GUIDED_TRAVEL_BLOCKS) {
                this.endMotorGuidance("GUIDANCE_BUDGET");
                velocity = ballisticCoastVelocity(velocity);
            } else if (guidanceTarget != null) {
                this.lastKnownTargetPosition = guidanceTarget.m_20191_().m_82399_();
                this.reportedTransientTargetGap = false;
                // The predicted aim point is used for steering, while the pass test below uses the
                // target's actual center.
                Vec3 predictiveAimPoint = this.predictiveAimPoint(guidanceTarget, this.currentMotorFlightSpeed());
                if (this.hasPassedGuidanceTarget(velocity, this.lastKnownTargetPosition)) {
                    deferredGuidanceEndReason = "TARGET_PASSED";
                    velocity = ballisticCoastVelocity(velocity);
                } else {
                    velocity = this.guidedVelocity(velocity, predictiveAimPoint, this.currentMotorFlightSpeed());
                }
            } else if (this.lastKnownTargetPosition != null && !this.isLastKnownTargetChunkLoaded(level)) {
                if (!this.reportedTransientTargetGap) {
                    this.reportedTransientTargetGap = true;
                    MHWarfare.LOGGER.info(
                            "Stinger target temporarily unavailable in unloaded chunk; holding last-known guidance: missile={}, target={}",
                            this.m_20148_(),
                            this.targetUUID);
                }
                if (this.hasPassedGuidanceTarget(velocity, this.lastKnownTargetPosition)) {
                    this.endMotorGuidance("LAST_KNOWN_TARGET_PASSED");
                    velocity = ballisticCoastVelocity(velocity);
                } else {
                    velocity = this.guidedVelocity(
                            velocity,
                            this.lastKnownTargetPosition,
                            this.currentMotorFlightSpeed());
                }
            } else {
                this.endMotorGuidance("TARGET_LOST_IN_LOADED_CHUNK");
                velocity = ballisticCoastVelocity(velocity);
            }

            this.setFlightVelocity(velocity);
        } else if (this.flightAge > COLD_LAUNCH_TICKS) {
            velocity = ballisticCoastVelocity(velocity);
            this.setFlightVelocity(velocity);
        }

        // The move for this tick is the segment from the current position to position plus
        // velocity; blocks and entities are both tested along it before the missile actually
        // moves.
        Vec3 start = this.m_20182_();
        Vec3 end = start.m_82549_(velocity);
        HitResult blockHit = level.m_45547_(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                this));
        EntityHit entityHit = this.findEntityHit(start, end, velocity);

        // An entity hit wins when no block was hit or it is no farther than the block hit by
        // squared distance, with ties going to the entity; the missile is moved to the hit point
        // first so the blast originates there.
        if (entityHit != null && (blockHit.m_6662_() == HitResult.Type.MISS
                || entityHit.location().m_82557_(start) <= blockHit.m_82450_().m_82557_(start))) {
            this.m_6034_(entityHit.location().f_82479_, entityHit.location().f_82480_, entityHit.location().f_82481_);
            this.detonate(level, OrdnanceBurstGeometry.SURFACE_IMPACT,
                    StingerInterceptOutcomeResolver.capture(entityHit.entity(), this.targetUUID));
            return;
        }

        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            Vec3 hit = blockHit.m_82450_();
            this.m_6034_(hit.f_82479_, hit.f_82480_, hit.f_82481_);
            // Terrain impacts carry no intercept snapshot.
            this.detonate(level, OrdnanceBurstGeometry.SURFACE_IMPACT, null);
            return;
        }

        // The proximity fuze checks only the guided target, only while the motor is on, and only
        // after the arming delay; with an arming delay of 10 the first check happens at age 11.
        if (this.isMotorActive() && this.flightAge > this.proximityArmingTicks()) {
            Optional<EntityHit> proximityHit = this.findSweptProximityHit(start, end);
            if (proximityHit.isPresent()) {
                EntityHit hit = proximityHit.get();
                this.m_6034_(hit.location().f_82479_, hit.location().f_82480_, hit.location().f_82481_);
                this.detonate(level, OrdnanceBurstGeometry.AIRBURST,
                        StingerInterceptOutcomeResolver.capture(hit.entity(), this.targetUUID));
                return;
            }
        }

        // Travel is counted only while guided and not on a deferred-end tick, and the deferred end
        // runs after rotation so the final guided heading is kept.
        this.m_6478_(MoverType.SELF, velocity);
        if (this.isMotorActive() && deferredGuidanceEndReason == null) {
            this.guidedTravelBlocks += velocity.m_82553_();
        }
        this.updateRotationFromVelocity(velocity);
        if (deferredGuidanceEndReason != null) {
            this.endMotorGuidance(deferredGuidanceEndReason);
        }
        // Lifetime removal happens after the move and does not detonate.
        if (this.flightAge >= MAX_LIFETIME_TICKS) {
            this.m_146870_();
        }
    }

    /**
     * Searches the box swept by this tick's velocity, grown by 8 blocks on every side, for impact
     * candidates, clips the segment against each candidate's drone hitboxes with a 0.16 margin,
     * and keeps the entry point nearest to start by squared distance. Returns null when nothing is
     * crossed.
     */
    private EntityHit findEntityHit(Vec3 start, Vec3 end, Vec3 velocity) {
        AABB search = this.m_20191_().m_82369_(velocity).m_82400_(8.0D);
        List<Entity> candidates = this.m_9236_().m_6249_(this, search, this::isImpactTarget);
        Entity best = null;
        Vec3 bestHit = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (Entity candidate : candidates) {
            Optional<Vec3> clipped = DroneHitboxes.clip(candidate, start, end, 0.16D);
            if (clipped.isEmpty()) {
                continue;
            }
            double distance = clipped.get().m_82557_(start);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
                bestHit = clipped.get();
            }
        }
        return best == null ? null : new EntityHit(best, bestHit);
    }

    /**
     * Read from the ordnance definition on each call so a reloaded definition takes effect
     * mid-flight; a negative delay is treated as zero.
     */
    private int proximityArmingTicks() {
        OrdnanceDefinition definition = OrdnanceDefinitionManager
                .getOrBuiltIn("mhwarfare:stinger_gameplay_missile");
        return Math.max(0, definition.detonation().armingDelayTicks());
    }

    /**
     * Only the current guidance target is considered: its box inflated by PROXIMITY_RADIUS is
     * clipped against this tick's segment, and the point where the segment enters the inflated box
     * becomes the airburst location. Empty when there is no target id or the target does not
     * resolve.
     */
    private Optional<EntityHit> findSweptProximityHit(Vec3 start, Vec3 end) {
        if (!(this.m_9236_() instanceof ServerLevel level) || this.targetUUID == null) {
            return Optional.empty();
        }
        Entity target = StingerTargetingSystem.resolveGuidanceTarget(level, this.targetUUID);
        if (target == null) {
            return Optional.empty();
        }
        return target.m_20191_()
                .m_82400_(PROXIMITY_RADIUS)
                .m_82371_(start, end)
                .map(location -> new EntityHit(target, location));
    }

    /**
     * Leads the target's box center by its velocity times the intercept time solved for the
     * missile's speed; non-finite target velocity is treated as zero and a non-finite lead falls
     * back to the plain center.
     */
    private Vec3 predictiveAimPoint(Entity target, double currentMotorSpeed) {
        Vec3 targetCenter = target.m_20191_().m_82399_();
        Vec3 targetVelocity = target.m_20184_();
        if (!isFinite(targetVelocity)) {
            targetVelocity = Vec3.f_82478_;
        }

        Vec3 relative = targetCenter.m_82546_(this.m_20182_());
        // Caps the lead time by the guided distance left; with 2000 blocks used, 3000 remain and
        // the cap is 3000 / 10 = 300 ticks.
        double remainingTravel = Math.max(0.0D, MAX_GUIDED_TRAVEL_BLOCKS - this.guidedTravelBlocks);
        // Because the ramped motor speed never exceeds 10, the solver is given 10 blocks per tick
        // for the speeds passed here.
        double predictionSpeed = Math.max(Math.max(currentMotorSpeed, COLD_LAUNCH_SPEED), MOTOR_FLIGHT_SPEED);
        double maximumLeadTicks = remainingTravel / Math.max(0.01D, predictionSpeed);
        double leadTicks = PredictiveInterceptMath.solveTimeTicks(
                relative.f_82479_, relative.f_82480_, relative.f_82481_,
                targetVelocity.f_82479_, targetVelocity.f_82480_, targetVelocity.f_82481_,
                predictionSpeed,
                maximumLeadTicks);
        Vec3 lead = targetVelocity.m_82490_(leadTicks);
        if (!isFinite(lead)) {
            return targetCenter;
        }
        return targetCenter.m_82549_(lead);
    }

    /**
     * Null counts as not finite.
     */
    private static boolean isFinite(Vec3 vector) {
        return vector != null
                && Double.isFinite(vector.f_82479_)
                && Double.isFinite(vector.f_82480_)
                && Double.isFinite(vector.f_82481_);
    }

    /**
     * With no target point the target is never treated as passed; otherwise the decision is
     * delegated using the current velocity and the vector from the missile to the target.
     */
    private boolean hasPassedGuidanceTarget(Vec3 velocity, Vec3 targetPosition) {
        if (targetPosition == null) {
            return false;
        }
        Vec3 delta = targetPosition.m_82546_(this.m_20182_());
        return StingerTargetingMath.targetPassed(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_,
                delta.f_82479_, delta.f_82480_, delta.f_82481_);
    }

    /**
     * Turns the heading a fixed fraction toward the target and resets the length to motorSpeed.
     * Example: heading (0,0,1) and target due east give (0.16,0,0.84), normalized to about
     * (0.187,0,0.982), a turn of about 10.8 degrees in one tick.
     */
    private Vec3 guidedVelocity(Vec3 currentVelocity, Vec3 targetPosition, double motorSpeed) {
        Vec3 currentDirection = currentVelocity.m_82556_() > 1.0e-8D
                ? currentVelocity.m_82541_()
                : new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 desired = targetPosition.m_82546_(this.m_20182_());
        // Sitting on the target point leaves no direction to steer toward, so the current heading
        // is kept at the new speed.
        if (desired.m_82556_() <= 1.0e-8D) {
            return currentDirection.m_82490_(motorSpeed);
        }

        desired = desired.m_82541_();
        Vec3 steered = currentDirection.m_82490_(1.0D - GUIDANCE_BLEND_PER_TICK)
                .m_82549_(desired.m_82490_(GUIDANCE_BLEND_PER_TICK));
        // For unit vectors the 0.84 and 0.16 weights cannot cancel; a target exactly behind yields
        // 0.68 times the current heading, so no turn happens in that case.
        if (steered.m_82556_() <= 1.0e-8D) {
            steered = currentDirection;
        } else {
            steered = steered.m_82541_();
        }
        return steered.m_82490_(motorSpeed);
    }

    /**
     * Converts the stored point to chunk coordinates by flooring and shifting right by four, for
     * example x = -1.5 floors to -2 and becomes chunk -1. A non-null chunk from the chunk source
     * lookup counts as loaded, and a missing point also counts as loaded.
     */
    private boolean isLastKnownTargetChunkLoaded(ServerLevel level) {
        if (this.lastKnownTargetPosition == null) {
            return true;
        }
        int chunkX = Mth.m_14107_(this.lastKnownTargetPosition.f_82479_) >> 4;
        int chunkZ = Mth.m_14107_(this.lastKnownTargetPosition.f_82481_) >> 4;
        LevelChunk chunk = level.m_7726_().m_7131_(chunkX, chunkZ);
        return chunk != null;
    }

    /**
     * Does nothing if the motor is already off, so repeated calls in one tick log once; clearing
     * the target and last known point makes later ticks coast and leaves the proximity fuze with
     * no target.
     */
    private void endMotorGuidance(String reason) {
        if (!this.isMotorActive()) {
            return;
        }
        this.f_19804_.m_135381_(DATA_MOTOR_ACTIVE, false);
        MHWarfare.LOGGER.info(
                "Stinger missile motor/guidance ended: missile={}, target={}, reason={}, travel={}",
                this.m_20148_(),
                this.targetUUID,
                reason,
                String.format(Locale.ROOT, "%.1f", this.guidedTravelBlocks));
        this.targetUUID = null;
        this.lastKnownTargetPosition = null;
        this.f_19812_ = true;
    }

    /**
     * Smoothstep of the ramp fraction, interpolated from 0.48 to 10. At age 5 the fraction is
     * 1/14, eased to about 0.0146, giving about 0.62 blocks per tick; at age 18 the fraction
     * reaches 1 and the speed is 10.
     */
    private double currentMotorFlightSpeed() {
        double linear = Mth.m_14008_(
                (this.flightAge - COLD_LAUNCH_TICKS + 1) / (double)MOTOR_RAMP_TICKS,
                0.0D,
                1.0D);
        double eased = linear * linear * (3.0D - 2.0D * linear);
        return Mth.m_14139_(eased, COLD_LAUNCH_SPEED, MOTOR_FLIGHT_SPEED);
    }

    /**
     * Client-side counterpart of the motor ramp using the base entity's tick counter, because
     * flightAge exists only on the server; returns 0 whenever the motor is off.
     */
    public float motorPresentationProgress() {
        if (!this.isMotorActive()) {
            return 0.0F;
        }
        float linear = Mth.m_14036_(
                (this.f_19797_ - COLD_LAUNCH_TICKS + 1) / (float)MOTOR_RAMP_TICKS,
                0.0F,
                1.0F);
        return linear * linear * (3.0F - 2.0F * linear);
    }

    /**
     * Example: (0,0,10) becomes (0,-0.055,9.92) after one coast step; null is treated as zero,
     * giving (0,-0.055,0).
     */
    private static Vec3 ballisticCoastVelocity(Vec3 velocity) {
        Vec3 safe = velocity == null ? Vec3.f_82478_ : velocity;
        return new Vec3(
                safe.f_82479_ * COAST_DRAG,
                safe.f_82480_ * COAST_DRAG - COAST_GRAVITY_PER_TICK,
                safe.f_82481_ * COAST_DRAG);
    }

    /**
     * Rejects null, itself, removed entities and the owner; living entities count only while they
     * pass the alive check and fail the spectator check, and any other entity counts only if it
     * resolves as a controllable drone.
     */
    private boolean isImpactTarget(Entity target) {
        if (target == null || target == this || target.m_213877_()) {
            return false;
        }
        if (this.ownerUUID != null && this.ownerUUID.equals(target.m_20148_())) {
            return false;
        }
        if (target instanceof LivingEntity living) {
            return living.m_6084_() && !living.m_5833_();
        }
        return DroneEntityResolver.isControllableDrone(target);
    }

    /**
     * Draws the exhaust at a tail point 0.28 blocks behind the current position along the flight
     * direction. Before the motor runs, and after it ends, only two small puffs per tick appear,
     * with the particle type switching once the tick counter passes the ignition tick.
     */
    private void spawnClientFlightVfx(Vec3 previousPosition, Vec3 currentPosition, Vec3 velocity) {
        Vec3 direction = velocity.m_82556_() > 1.0e-8D ? velocity.m_82541_() : Vec3.f_82478_;
        Vec3 tail = currentPosition.m_82546_(direction.m_82490_(0.28D));

        if (!this.isMotorActive()) {
            for (int index = 0; index < 2; index++) {
                this.m_9236_().m_7107_(
                        this.f_19797_ <= COLD_LAUNCH_TICKS ? ParticleTypes.f_123796_ : ParticleTypes.f_123762_,
                        tail.f_82479_ + this.f_19796_.m_188583_() * 0.035D,
                        tail.f_82480_ + this.f_19796_.m_188583_() * 0.035D,
                        tail.f_82481_ + this.f_19796_.m_188583_() * 0.035D,
                        this.f_19796_.m_188583_() * 0.012D,
                        this.f_19796_.m_188583_() * 0.012D,
                        this.f_19796_.m_188583_() * 0.012D);
            }
        } else {
            Vec3 segment = currentPosition.m_82546_(previousPosition);
            // Sample count is the moved distance rounded up, clamped to 1 to 10; for example 3.2
            // blocks gives 4 samples and a stationary tick still gives 1.
            int samples = Mth.m_14045_(
                    Mth.m_14165_(segment.m_82553_() / TRAIL_SAMPLE_SPACING_BLOCKS),
                    1,
                    MAX_TRAIL_SAMPLES_PER_TICK);
            // The reference axis switches from up to east when the direction is within about 23
            // degrees of vertical, so the cross product used for the perpendicular basis does not
            // collapse.
            Vec3 referenceAxis = Math.abs(direction.f_82480_) < 0.92D
                    ? new Vec3(0.0D, 1.0D, 0.0D)
                    : new Vec3(1.0D, 0.0D, 0.0D);
            Vec3 lateral = direction.m_82537_(referenceAxis);
            if (lateral.m_82556_() <= 1.0e-8D) {
                lateral = new Vec3(1.0D, 0.0D, 0.0D);
            } else {
                lateral = lateral.m_82541_();
            }
            Vec3 vertical = lateral.m_82537_(direction);
            if (vertical.m_82556_() <= 1.0e-8D) {
                vertical = new Vec3(0.0D, 1.0D, 0.0D);
            } else {
                vertical = vertical.m_82541_();
            }

            float motorProgress = this.motorPresentationProgress();
            double crossSectionRadius = StingerTrailVisualMath.crossSectionRadius(motorProgress);
            double outwardDrift = StingerTrailVisualMath.outwardDrift(motorProgress);
            // Each sample sits along the segment, pulled 0.24 blocks back, at a random point in a
            // disc perpendicular to the flight direction whose radius grows with motor progress.
            for (int i = 1; i <= samples; i++) {
                double t = i / (double)samples;
                Vec3 center = previousPosition.m_82549_(segment.m_82490_(t))
                        .m_82546_(direction.m_82490_(0.24D));
                double angle = this.f_19796_.m_188500_() * Math.PI * 2.0D;
                // Taking the square root of a uniform value spreads points evenly over the disc's
                // area instead of bunching them at the center.
                double radius = crossSectionRadius * Math.sqrt(this.f_19796_.m_188500_());
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                Vec3 radialDirection = lateral.m_82490_(cos).m_82549_(vertical.m_82490_(sin));
                Vec3 point = center.m_82549_(radialDirection.m_82490_(radius));
                // Particles drift outward at 0.55 to 1.25 times the trail's outward drift, plus a
                // small upward bias of 0.0015 to 0.0035.
                Vec3 drift = radialDirection.m_82490_(outwardDrift * (0.55D + this.f_19796_.m_188500_() * 0.70D));
                this.m_9236_().m_7107_(
                        OrdnanceParticles.STINGER_TRAIL_SMOKE.get(),
                        point.f_82479_, point.f_82480_, point.f_82481_,
                        drift.f_82479_, drift.f_82480_ + 0.0015D + this.f_19796_.m_188500_() * 0.002D, drift.f_82481_);
            }

            // Two jittered particles at the tail every motor tick, in addition to the trail.
            for (int index = 0; index < 2; index++) {
                this.m_9236_().m_7107_(ParticleTypes.f_123744_,
                        tail.f_82479_ + this.f_19796_.m_188583_() * 0.025D,
                        tail.f_82480_ + this.f_19796_.m_188583_() * 0.025D,
                        tail.f_82481_ + this.f_19796_.m_188583_() * 0.025D,
                        this.f_19796_.m_188583_() * 0.008D,
                        this.f_19796_.m_188583_() * 0.008D,
                        this.f_19796_.m_188583_() * 0.008D);
            }

            // Nozzle ember on every other tick.
            if ((this.f_19797_ & 1) == 0) {
                this.m_9236_().m_7107_(
                        ParticleTypes.f_123810_,
                        tail.f_82479_,
                        tail.f_82480_,
                        tail.f_82481_,
                        0.0D,
                        0.0D,
                        0.0D);
            }
        }
    }

    /**
     * Runs at most once per missile: the detonated flag is set before any effect so a re-entrant
     * call returns early. The final pose is sent before the event broadcast so clients play the
     * cue at the impact point rather than at their predicted position.
     */
    private void detonate(ServerLevel level, OrdnanceBurstGeometry geometry,
                          StingerInterceptOutcomeResolver.Snapshot exactIntercept) {
        if (this.detonated || this.m_213877_()) {
            return;
        }
        this.detonated = true;
        Vec3 origin = this.m_20182_();
        ClientboundTeleportEntityPacket finalPoseSync = new ClientboundTeleportEntityPacket(this);

        level.m_7726_().m_8445_(this, finalPoseSync);
        level.m_7605_(this, geometry == OrdnanceBurstGeometry.AIRBURST
                ? EVENT_AIRBURST_DETONATION
                : EVENT_SURFACE_DETONATION);
        MHWarfare.LOGGER.info(
                "Stinger missile detonation: missile={}, target={}, geometry={}, age={}, travel={}",
                this.m_20148_(), this.targetUUID, geometry, this.flightAge,
                String.format(Locale.ROOT, "%.1f", this.guidedTravelBlocks));
        this.spawnDebris(level, origin);
        OrdnanceDefinition definition = OrdnanceDefinitionManager
                .getOrBuiltIn("mhwarfare:stinger_gameplay_missile");
        // Station blast damage is the definition's base plus blast damage times ten, rounded and
        // clamped to 350 to 1400; for example 20 + 40 gives 600.
        EwStationBlastDamage.apply(
                level,
                this,
                origin,
                definition.detonation().blastRadiusBlocks(),
                Mth.m_14045_(
                        (int)Math.round((definition.damage().baseDamage()
                                + definition.damage().blastDamage()) * 10.0D),
                        350,
                        1_400));
        OrdnanceDetonationService.detonate(
                level, this, origin, definition, this.ownerUUID, geometry);
        // The intercept snapshot is resolved only after both damage passes have applied, then the
        // missile is removed.
        if (exactIntercept != null) {
            exactIntercept.resolveAfterMissileBlast();
        }
        this.m_146870_();
    }

    @Override
    public void m_7822_(byte eventId) {
        if (eventId == EVENT_SURFACE_DETONATION || eventId == EVENT_AIRBURST_DETONATION) {
            this.spawnClientDetonationCue(eventId == EVENT_AIRBURST_DETONATION);
            return;
        }
        super.m_7822_(eventId);
    }

    /**
     * Does nothing on the server. Two bright particles are spawned with the forced flag set, then
     * 16 sparks for an airburst or 10 for a surface hit, every third spark a different particle
     * type, thrown faster for an airburst.
     */
    private void spawnClientDetonationCue(boolean airburst) {
        if (!this.m_9236_().f_46443_) {
            return;
        }
        Vec3 origin = this.m_20182_();
        this.m_9236_().m_6485_(
                ParticleTypes.f_123812_,
                true,
                origin.f_82479_,
                origin.f_82480_,
                origin.f_82481_,
                0.0D,
                0.0D,
                0.0D);
        this.m_9236_().m_6485_(
                ParticleTypes.f_123747_,
                true,
                origin.f_82479_,
                origin.f_82480_,
                origin.f_82481_,
                0.0D,
                0.0D,
                0.0D);
        int sparkCount = airburst ? 16 : 10;
        for (int index = 0; index < sparkCount; index++) {
            Vec3 scatter = this.randomScatter(airburst ? 0.34D : 0.26D);
            this.m_9236_().m_7107_(
                    index % 3 == 0 ? ParticleTypes.f_123744_ : ParticleTypes.f_123810_,
                    origin.f_82479_,
                    origin.f_82480_,
                    origin.f_82481_,
                    scatter.f_82479_,
                    scatter.f_82480_,
                    scatter.f_82481_);
        }
    }

    /**
     * Random direction biased upward, since the vertical part ranges from -0.35 to 0.65, scaled to
     * 55 to 100 percent of the given speed; a zero vector becomes straight up.
     */
    private Vec3 randomScatter(double speed) {
        Vec3 scatter = new Vec3(
                this.f_19796_.m_188500_() - 0.5D,
                this.f_19796_.m_188500_() - 0.35D,
                this.f_19796_.m_188500_() - 0.5D);
        return scatter.m_82556_() <= 1.0e-8D
                ? new Vec3(0.0D, speed, 0.0D)
                : scatter.m_82541_().m_82490_(speed * (0.55D + this.f_19796_.m_188500_() * 0.45D));
    }

    /**
     * Spawns four debris pieces, one per kind, each jittered up to 0.09 blocks from the origin and
     * given 10 percent of the missile's motion plus an upward-biased scatter of 0.16 to 0.44
     * blocks per tick.
     */
    private void spawnDebris(ServerLevel level, Vec3 origin) {
        FP1VisualDebrisEntity.DebrisKind[] kinds = {
                FP1VisualDebrisEntity.DebrisKind.LEFT_WING,
                FP1VisualDebrisEntity.DebrisKind.RIGHT_WING,
                FP1VisualDebrisEntity.DebrisKind.TAIL,
                FP1VisualDebrisEntity.DebrisKind.ENGINE
        };
        Vec3 inherited = this.m_20184_().m_82490_(0.10D);
        for (int index = 0; index < kinds.length; index++) {
            StingerMissileDebrisEntity debris = new StingerMissileDebrisEntity(
                    OrdnanceEntities.STINGER_MISSILE_DEBRIS.get(),
                    level);
            debris.m_6034_(
                    origin.f_82479_ + (this.f_19796_.m_188500_() - 0.5D) * 0.18D,
                    origin.f_82480_ + (this.f_19796_.m_188500_() - 0.5D) * 0.18D,
                    origin.f_82481_ + (this.f_19796_.m_188500_() - 0.5D) * 0.18D);
            Vec3 scatter = new Vec3(
                    this.f_19796_.m_188500_() - 0.5D,
                    0.18D + this.f_19796_.m_188500_() * 0.52D,
                    this.f_19796_.m_188500_() - 0.5D);
            // A zero scatter is left as is, so that piece only inherits the missile's motion.
            if (scatter.m_82556_() > 1.0e-8D) {
                scatter = scatter.m_82541_().m_82490_(0.16D + this.f_19796_.m_188500_() * 0.28D);
            }
            debris.initialize(kinds[index], inherited.m_82549_(scatter), this.f_19796_.m_188502_());
            level.m_7967_(debris);
        }
    }

    /**
     * Yaw is atan2(-x, z) and pitch is -atan2(y, horizontal speed), both in degrees; (1,0,0) gives
     * yaw -90 and straight up gives pitch -90. A zero velocity keeps the previous rotation.
     */
    private void updateRotationFromVelocity(Vec3 velocity) {
        if (velocity.m_82556_() <= 1.0e-8D) {
            return;
        }
        double horizontal = Math.sqrt(velocity.f_82479_ * velocity.f_82479_ + velocity.f_82481_ * velocity.f_82481_);
        double radiansToDegrees = 180.0D / Math.PI;
        this.m_146922_((float)(Mth.m_14136_(-velocity.f_82479_, velocity.f_82481_) * radiansToDegrees));
        this.m_146926_((float)(-Mth.m_14136_(velocity.f_82480_, horizontal) * radiansToDegrees));
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        if (!this.m_9236_().f_46443_ && !this.m_213877_()) {
            MHWarfare.LOGGER.info(
                    "Stinger missile removed: missile={}, reason={}, age={}, motor={}, target={}, pos=({},{},{})",
                    this.m_20148_(),
                    reason,
                    this.flightAge,
                    this.isMotorActive(),
                    this.targetUUID,
                    String.format(Locale.ROOT, "%.2f", this.m_20185_()),
                    String.format(Locale.ROOT, "%.2f", this.m_20186_()),
                    String.format(Locale.ROOT, "%.2f", this.m_20189_()));
        }
        super.m_142687_(reason);
    }

    @Override
    public ItemStack m_7846_() {
        return OrdnanceItems.STINGER_MISSILE.get().m_7968_();
    }

    @Override
    public boolean m_6783_(double distanceSquared) {
        return distanceSquared <= PRESENTATION_RENDER_DISTANCE_BLOCKS
                * PRESENTATION_RENDER_DISTANCE_BLOCKS;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.ownerUUID = tag.m_128403_(OWNER_TAG) ? tag.m_128342_(OWNER_TAG) : null;
        this.targetUUID = tag.m_128403_(TARGET_TAG) ? tag.m_128342_(TARGET_TAG) : null;
        this.flightAge = Math.max(0, tag.m_128451_(FLIGHT_AGE_TAG));
        this.guidedTravelBlocks = Math.max(0.0D, tag.m_128459_(GUIDED_TRAVEL_TAG));
        if (tag.m_128471_(HAS_LAST_TARGET_TAG)) {
            this.lastKnownTargetPosition = new Vec3(
                    tag.m_128459_(LAST_TARGET_X_TAG),
                    tag.m_128459_(LAST_TARGET_Y_TAG),
                    tag.m_128459_(LAST_TARGET_Z_TAG));
        } else {
            this.lastKnownTargetPosition = null;
        }
        this.detonated = tag.m_128471_(DETONATED_TAG);
        this.f_19804_.m_135381_(DATA_MOTOR_ACTIVE, this.flightAge >= COLD_LAUNCH_TICKS
                && this.guidedTravelBlocks < MAX_GUIDED_TRAVEL_BLOCKS
                && this.targetUUID != null);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (this.ownerUUID != null) {
            tag.m_128362_(OWNER_TAG, this.ownerUUID);
        }
        if (this.targetUUID != null) {
            tag.m_128362_(TARGET_TAG, this.targetUUID);
        }
        tag.m_128405_(FLIGHT_AGE_TAG, this.flightAge);
        tag.m_128347_(GUIDED_TRAVEL_TAG, this.guidedTravelBlocks);
        tag.m_128379_(HAS_LAST_TARGET_TAG, this.lastKnownTargetPosition != null);
        if (this.lastKnownTargetPosition != null) {
            tag.m_128347_(LAST_TARGET_X_TAG, this.lastKnownTargetPosition.f_82479_);
            tag.m_128347_(LAST_TARGET_Y_TAG, this.lastKnownTargetPosition.f_82480_);
            tag.m_128347_(LAST_TARGET_Z_TAG, this.lastKnownTargetPosition.f_82481_);
        }
        tag.m_128379_(DETONATED_TAG, this.detonated);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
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
     * Pairs the hit entity with the point on the swept segment where it was struck.
     */
    private record EntityHit(Entity entity, Vec3 location) {
    }
}
