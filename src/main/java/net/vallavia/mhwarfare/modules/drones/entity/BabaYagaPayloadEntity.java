/*
 * Simulates a payload that falls from a drone and explodes in one of two ways, chosen by the
 * synced payload kind. A standard payload tumbles and activates on its first block or entity
 * contact, then applies its own radius damage and knockback. A TM-62B payload settles on the
 * ground, runs a timed fuse from an absolute game time, holds a chunk ticket for the chunk it is
 * in, and detonates through the shared ordnance service. Each server tick moves the entity first,
 * then updates the ticket, then checks lifetime, and only then checks the fuse or impact. The same
 * NBT is used for saving and for remote-view snapshots.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaPayloadRules;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaTm62bChunkTicket;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaTm62bFuse;
import net.vallavia.mhwarfare.modules.drones.combat.BoundedExplosionVisuals;
import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastProfile;
import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastService;
import net.vallavia.mhwarfare.modules.drones.combat.ExplosionCameraShakeProfile;
import net.vallavia.mhwarfare.modules.drones.combat.ExplosionCameraShakeService;
import net.vallavia.mhwarfare.modules.drones.registry.ModItems;
import net.vallavia.mhwarfare.modules.drones.remoteview.api.RemoteViewSnapshotProvider;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.vallavia.mhwarfare.modules.electronicwarfare.damage.EwStationBlastDamage;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDefinition;
import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceItems;
import net.vallavia.mhwarfare.modules.ordnance.reload.OrdnanceDefinitionManager;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceBurstGeometry;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceDetonationService;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceOwnerDamagePolicy;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class BabaYagaPayloadEntity extends Entity implements ItemSupplier, GeoEntity, RemoteViewSnapshotProvider {
    /**
     * Radius used by the standard blast for glass shattering, visuals, station damage and entity
     * damage.
     */
    private static final double EFFECT_RADIUS = 9.5;
    /**
     * For the first 12 ticks a standard payload ignores every impact check, so touching anything
     * right after release cannot activate it.
     */
    private static final int SOURCE_CLEARANCE_TICKS = 12;
    /**
     * 1800 ticks, which is 90 seconds at 20 ticks per second; once past this, the server discards
     * the payload with no blast.
     */
    private static final int MAX_LIFETIME_TICKS = 20 * 90;
    /**
     * Any kind value other than PAYLOAD_TM_62B, including an unknown one read from NBT, behaves as
     * standard because isTm62b compares against 1 only.
     */
    private static final int PAYLOAD_STANDARD = 0;
    private static final int PAYLOAD_TM_62B = 1;
    private static final String OWNER_TAG = "Owner";
    private static final String SOURCE_DRONE_TAG = "SourceDrone";
    private static final String ACTIVATED_TAG = "Activated";
    private static final String PAYLOAD_KIND_TAG = "PayloadKind";
    private static final String LANDED_TAG = "Landed";
    private static final String DETONATION_GAME_TIME_TAG = "DetonationGameTime";
    private static final String FUSE_DELAY_TICKS_TAG = "FuseDelayTicks";
    /**
     * Synced so that clients pick the right item and landing pose; the fuse timing fields exist
     * only on the server.
     */
    private static final EntityDataAccessor<Integer> PAYLOAD_KIND = SynchedEntityData.m_135353_(
            BabaYagaPayloadEntity.class,
            EntityDataSerializers.f_135028_
    );
    private static final EntityDataAccessor<Boolean> LANDED = SynchedEntityData.m_135353_(
            BabaYagaPayloadEntity.class,
            EntityDataSerializers.f_135035_
    );

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private UUID ownerUUID;
    private UUID sourceDroneUUID;
    private boolean activated;
    /**
     * Absolute game time at which the TM-62B fires; 0 means the fuse has not started.
     */
    private long detonationGameTime;
    private int fuseDelayTicks;
    // Packed chunk position of the currently held chunk ticket, or Long.MIN_VALUE if none.
    private long fuseTicketChunk = Long.MIN_VALUE;

    /**
     * Built-in gravity is turned off because the tick applies its own fall of -0.05 per tick plus
     * drag.
     */
    public BabaYagaPayloadEntity(EntityType<? extends BabaYagaPayloadEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.f_19811_ = true;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(PAYLOAD_KIND, PAYLOAD_STANDARD);
        this.f_19804_.m_135372_(LANDED, false);
    }

    public void setOwnerUUID(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    public void setSourceDroneUUID(UUID sourceDroneUUID) {
        this.sourceDroneUUID = sourceDroneUUID;
    }

    /**
     * A standard stack clears the fuse state. A TM-62B stack starts the fuse only on the server,
     * so the client keeps no timing.
     */
    public void setPayloadStack(ItemStack stack) {
        if (!BabaYagaPayloadRules.isTm62b(stack)) {
            this.f_19804_.m_135381_(PAYLOAD_KIND, PAYLOAD_STANDARD);
            this.f_19804_.m_135381_(LANDED, false);
            this.detonationGameTime = 0L;
            this.fuseDelayTicks = 0;
            return;
        }

        this.f_19804_.m_135381_(PAYLOAD_KIND, PAYLOAD_TM_62B);
        this.f_19804_.m_135381_(LANDED, false);
        if (!this.m_9236_().f_46443_) {
            // nextInt(101) gives a roll from 0 to 100 inclusive, which BabaYagaTm62bFuse turns
            // into a delay in ticks.
            this.fuseDelayTicks = BabaYagaTm62bFuse.delayTicksFromRoll(this.f_19796_.m_188503_(101));
            this.detonationGameTime = this.m_9236_().m_46467_() + this.fuseDelayTicks;
        }
    }

    public boolean isTm62b() {
        return this.f_19804_.m_135370_(PAYLOAD_KIND) == PAYLOAD_TM_62B;
    }

    public boolean isLanded() {
        return this.f_19804_.m_135370_(LANDED);
    }

    public int getFuseDelayTicks() {
        return this.fuseDelayTicks;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // The position before moving is captured so the later ray from old to new position catches
        // blocks passed through within one tick.
        Vec3 previous = m_20182_();
        // A landed TM-62B that still has ground beneath it stays frozen, with no velocity and its
        // pitch levelled.
        if (isTm62b() && isLanded() && hasSupportBelow()) {
            m_20256_(Vec3.f_82478_);
            m_146926_(0.0F);
            f_19812_ = true;
        } else {
            // A landed TM-62B whose support has gone, for example because the block under it was
            // removed, becomes unlanded and starts falling again.
            if (isTm62b() && isLanded()) {
                setLanded(false);
            }

            // Gravity is added before drag. Starting from rest, vertical speed becomes (0 - 0.05)
            // * 0.988 = -0.0494, and horizontal speed keeps 99.4% per tick.
            Vec3 velocity = m_20184_()
                    .m_82520_(0.0, -0.05, 0.0)
                    .m_82542_(0.994, 0.988, 0.994);
            m_20256_(velocity);
            m_6478_(MoverType.SELF, velocity);
            f_19812_ = true;
            // Only a TM-62B can land. A standard payload keeps falling until an impact activates
            // it.
            if (isTm62b() && velocity.f_82480_ <= 0.0 && (f_19863_ || m_20096_())) {
                setLanded(true);
                m_20256_(Vec3.f_82478_);
                m_146926_(0.0F);
            } else {
                // Tumbles 9.5 degrees of pitch and 6.5 degrees of yaw per tick, wrapped into the
                // range -180 to 180.
                m_146926_(Mth.m_14177_(m_146909_() + 9.5F));
                m_146922_(Mth.m_14177_(m_146908_() + 6.5F));
            }
        }

        // Runs every server tick, including while landed, so the ticket follows the payload across
        // chunk borders.
        if (m_9236_() instanceof ServerLevel serverLevel && isTm62b()) {
            updateTm62bChunkTicket(serverLevel);
        }

        // Falling 96 blocks below the minimum build height also discards the payload; discarding
        // goes through the removal override, which releases the ticket.
        if (!m_9236_().f_46443_ && (f_19797_ > MAX_LIFETIME_TICKS || m_20186_() < m_9236_().m_141937_() - 96.0)) {
            m_146870_();
            return;
        }

        // Clients never trigger anything, and the activated flag stops a second blast after the
        // first.
        if (m_9236_().f_46443_ || activated) {
            return;
        }

        // A TM-62B returns here every tick, so contact never sets it off; only the fuse time or
        // detonateImmediately does.
        if (isTm62b()) {
            ensureTm62bFuseStarted();
            if (m_9236_().m_46467_() >= detonationGameTime) {
                detonateTm62b();
            }
            return;
        }

        // Every check below applies only to standard payloads.
        if (f_19797_ < SOURCE_CLEARANCE_TICKS) {
            return;
        }

        HitResult ray = m_9236_().m_45547_(new ClipContext(
                previous,
                m_20182_(),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                this
        ));
        // Looks for a valid target in the bounding box grown by 0.3 blocks, leaving out the owner
        // and the source drone.
        boolean entityImpact = !m_9236_().m_6249_(this, m_20191_().m_82400_(0.3), this::isImpactTarget).isEmpty();
        // Any collision flag, a non-miss ray between the two positions, or entity contact
        // activates the payload.
        if (f_19862_ || f_19863_ || m_20096_() || ray.m_6662_() != HitResult.Type.MISS || entityImpact) {
            activate();
        }
    }

    /**
     * Lets outside code fire the payload at once. It picks the path by kind, and both paths stop
     * early if the payload has already fired.
     */
    public void detonateImmediately() {
        if (isTm62b()) {
            detonateTm62b();
        } else {
            activate();
        }
    }

    private void setLanded(boolean landed) {
        this.f_19804_.m_135381_(LANDED, landed);
    }

    /**
     * The payload counts as supported when its box, shifted 0.06 blocks down, hits a collider.
     */
    private boolean hasSupportBelow() {
        return !m_9236_().m_45756_(this, m_20191_().m_82386_(0.0, -0.06, 0.0));
    }

    /**
     * Starts the fuse lazily when setPayloadStack never set it on the server, for example after
     * loading NBT that has a zero time.
     */
    private void ensureTm62bFuseStarted() {
        if (detonationGameTime > 0L) {
            return;
        }
        // A delay outside 200 to 300 ticks, such as the 0 read when the key is missing, is rolled
        // again before use.
        if (fuseDelayTicks < 200
                || fuseDelayTicks > 300) {
            fuseDelayTicks = BabaYagaTm62bFuse.delayTicksFromRoll(f_19796_.m_188503_(101));
        }
        detonationGameTime = m_9236_().m_46467_() + fuseDelayTicks;
    }

    /**
     * When the chunk changes, the ticket on the previous chunk is released first; keepAlive is
     * then called on the current chunk every tick.
     */
    private void updateTm62bChunkTicket(ServerLevel level) {
        ChunkPos current = m_146902_();
        long packed = current.m_45588_();
        if (fuseTicketChunk != Long.MIN_VALUE && fuseTicketChunk != packed) {
            BabaYagaTm62bChunkTicket.releaseCurrent(level, m_20148_(), new ChunkPos(fuseTicketChunk));
        }
        BabaYagaTm62bChunkTicket.keepAlive(level, m_20148_(), current);
        fuseTicketChunk = packed;
    }

    /**
     * Called from both the detonation and the removal paths; resetting the field to its sentinel
     * makes the second call do nothing.
     */
    private void releaseTm62bChunkTicket() {
        if (fuseTicketChunk != Long.MIN_VALUE && m_9236_() instanceof ServerLevel level) {
            BabaYagaTm62bChunkTicket.releaseCurrent(level, m_20148_(), new ChunkPos(fuseTicketChunk));
            fuseTicketChunk = Long.MIN_VALUE;
        }
    }

    private void detonateTm62b() {
        if (activated || !(m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        // The activated flag is set before any side effect so that a nested removal or a later
        // tick cannot detonate twice.
        activated = true;
        releaseTm62bChunkTicket();
        // The burst origin is raised 0.12 blocks above the entity position.
        Vec3 origin = m_20182_().m_82520_(0.0, 0.12, 0.0);
        OrdnanceDefinition definition = OrdnanceDefinitionManager.getOrBuiltIn("mhwarfare:tm_62b");
        DroneGlassBlastService.shatter(serverLevel, origin, DroneGlassBlastProfile.fromOrdnance(definition));
        // The burst is a surface impact when landed and an airburst otherwise, and the owner is
        // not spared from the damage.
        OrdnanceDetonationService.detonate(serverLevel, this, origin, definition, ownerUUID,
                isLanded() ? OrdnanceBurstGeometry.SURFACE_IMPACT : OrdnanceBurstGeometry.AIRBURST,
                OrdnanceOwnerDamagePolicy.INCLUDE_OWNER);
        m_146870_();
    }

    /**
     * Releases the ticket for every removal reason, covering discard, detonation and any other
     * removal.
     */
    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        releaseTm62bChunkTicket();
        super.m_142687_(reason);
    }

    private void activate() {
        if (activated || !(m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        activated = true;
        Vec3 origin = m_20182_();

        DroneGlassBlastService.shatter(serverLevel, origin, DroneGlassBlastProfile.gameplay(EFFECT_RADIUS, 4.0, 37.0, 0.9));

        DroneViewSessionManager.broadcastExplosionVisual(serverLevel, origin, (float) EFFECT_RADIUS);
        ExplosionCameraShakeService.broadcast(serverLevel, origin, ExplosionCameraShakeProfile.BABA_PAYLOAD);
        serverLevel.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_11913_,
                SoundSource.BLOCKS, 2.4F, 0.78F);
        serverLevel.m_8767_(ParticleTypes.f_123812_, origin.f_82479_, origin.f_82480_, origin.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        BoundedExplosionVisuals.spawnSurfaceDebris(serverLevel, origin, (float) EFFECT_RADIUS);
        EwStationBlastDamage.apply(serverLevel, this, origin, EFFECT_RADIUS, 1350);

        // A cube 19 blocks wide is searched; the distance check below narrows it to a sphere.
        AABB area = new AABB(origin, origin).m_82400_(EFFECT_RADIUS);
        for (Entity target : serverLevel.m_6249_(this, area, this::isDamageTarget)) {
            Vec3 center = target.m_20191_().m_82399_();
            double distance = center.m_82554_(origin);
            // Targets farther than the radius, or with a block between them and the origin, take
            // no damage.
            if (distance > EFFECT_RADIUS || !hasLineOfSight(serverLevel, origin, center)) {
                continue;
            }

            // Damage falls off with the square of distance. At 4.75 blocks the factor is 0.5,
            // giving 3 + 0.25 * 34 = 11.5 damage, or 14.375 for a drone; the centre deals 37 and
            // the edge deals 3.
            double normalized = 1.0 - distance / EFFECT_RADIUS;
            float multiplier = DroneEntityResolver.isControllableDrone(target) ? 1.25F : 1.0F;
            float damage = (float) (3.0 + normalized * normalized * 34.0) * multiplier;
            DamageSource source = serverLevel.m_269111_().m_269264_();
            target.m_6469_(source, damage);
            Vec3 push = center.m_82546_(origin);
            // A target whose centre sits on the origin gets no push, because a zero vector cannot
            // be normalized.
            if (push.m_82556_() > 1.0E-6) {
                // Horizontal push is at most 0.85 and shrinks with distance; vertical push gets a
                // 0.22 * factor lift with a floor of 0.1.
                push = push.m_82541_().m_82490_(0.85 * normalized);
                target.m_5997_(push.f_82479_, Math.max(0.1, push.f_82480_ + 0.22 * normalized), push.f_82481_);
                target.f_19864_ = true;
            }
        }

        m_146870_();
    }

    /**
     * Same as a damage target, except that the owner and the source drone never count as an
     * impact.
     */
    private boolean isImpactTarget(Entity target) {
        if (!isDamageTarget(target)) {
            return false;
        }
        UUID targetUuid = target.m_20148_();
        return (ownerUUID == null || !ownerUUID.equals(targetUuid))
                && (sourceDroneUUID == null || !sourceDroneUUID.equals(targetUuid));
    }

    /**
     * A living target must be alive and not a spectator; a non-living entity counts only when it
     * is a controllable drone.
     */
    private boolean isDamageTarget(Entity target) {
        if (target == null || target == this || target.m_213877_()) {
            return false;
        }
        if (target instanceof LivingEntity living) {
            return living.m_6084_() && !living.m_5833_();
        }
        return DroneEntityResolver.isControllableDrone(target);
    }

    /**
     * The line counts as clear when the ray misses, or when it stops within 0.3 blocks of the
     * target centre (0.09 is that distance squared).
     */
    private boolean hasLineOfSight(ServerLevel level, Vec3 origin, Vec3 target) {
        HitResult hit = level.m_45547_(new ClipContext(origin, target, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        return hit.m_6662_() == HitResult.Type.MISS || hit.m_82450_().m_82557_(target) < 0.090000;
    }

    @Override
    public boolean m_6783_(double distance) {
        return distance < 1024.0 * 1024.0;
    }

    @Override
    public ItemStack m_7846_() {
        if (isTm62b()) {
            return OrdnanceItems.TM_62B.get().m_7968_();
        }
        return ModItems.BABA_YAGA_PAYLOAD.get().m_7968_();
    }

    /**
     * Missing keys read as 0 or false, which leaves the owner null, the kind standard and the fuse
     * unstarted.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
        ownerUUID = tag.m_128403_(OWNER_TAG) ? tag.m_128342_(OWNER_TAG) : null;
        sourceDroneUUID = tag.m_128403_(SOURCE_DRONE_TAG) ? tag.m_128342_(SOURCE_DRONE_TAG) : null;
        activated = tag.m_128471_(ACTIVATED_TAG);
        f_19804_.m_135381_(PAYLOAD_KIND, tag.m_128451_(PAYLOAD_KIND_TAG));
        f_19804_.m_135381_(LANDED, tag.m_128471_(LANDED_TAG));
        detonationGameTime = tag.m_128454_(DETONATION_GAME_TIME_TAG);
        fuseDelayTicks = tag.m_128451_(FUSE_DELAY_TICKS_TAG);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (ownerUUID != null) {
            tag.m_128362_(OWNER_TAG, ownerUUID);
        }
        if (sourceDroneUUID != null) {
            tag.m_128362_(SOURCE_DRONE_TAG, sourceDroneUUID);
        }
        tag.m_128379_(ACTIVATED_TAG, activated);
        tag.m_128405_(PAYLOAD_KIND_TAG, f_19804_.m_135370_(PAYLOAD_KIND));
        tag.m_128379_(LANDED_TAG, f_19804_.m_135370_(LANDED));
        tag.m_128356_(DETONATION_GAME_TIME_TAG, detonationGameTime);
        tag.m_128405_(FUSE_DELAY_TICKS_TAG, fuseDelayTicks);
    }

    /**
     * The snapshot is exactly the saved NBT, so remote views see owner, kind, landing and fuse
     * state.
     */
    @Override
    public CompoundTag createRemoteViewSnapshot() {
        CompoundTag snapshot = new CompoundTag();
        m_7380_(snapshot);
        return snapshot;
    }

    @Override
    public void applyRemoteViewSnapshot(CompoundTag snapshot) {
        if (snapshot == null || snapshot.m_128456_()) {
            return;
        }
        m_7378_(snapshot);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
