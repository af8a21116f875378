/*
 * A dropped payload that falls under simple gravity and drag and explodes on contact or on
 * request. Each update, unless the level's f_46443_ flag is set, it moves and spins. After a short
 * delay it also tests for block contact, a swept block ray or a nearby entity, and any hit calls
 * detonate. Detonation runs the shared blast effects, then damages and pushes entities within an
 * 8-block radius that have an unblocked line to the centre. The owner UUID keeps the dropper from
 * triggering impact and is the only state saved to tags or carried in remote-view snapshots.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

import java.util.UUID;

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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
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

public class MavicMiniPayloadEntity extends Entity implements ItemSupplier, GeoEntity, RemoteViewSnapshotProvider {
    /**
     * Used as the search-box half-size, as the distance cutoff and as the falloff divisor, and
     * passed to the glass, visual and debris effects.
     */
    private static final double DAMAGE_RADIUS = 8.0D;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * An entity whose UUID matches never triggers impact but can still be hit by the blast; null
     * excludes nobody.
     */
    private UUID ownerUUID;
    /**
     * Keeps detonate to a single run; it is not written to the tag, so it starts false after
     * loading.
     */
    private boolean detonated;

    public MavicMiniPayloadEntity(EntityType<? extends MavicMiniPayloadEntity> entityType, Level level) {
        super(entityType, level);
        this.m_20242_(true);
    }

    @Override
    protected void m_8097_() {
    }

    public void setOwnerUUID(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Motion and impact are computed only when f_46443_ is false; otherwise the method ends
        // after the superclass update.
        if (this.m_9236_().f_46443_) {
            return;
        }

        Vec3 previousPosition = this.m_20182_();
        Vec3 currentVelocity = this.m_20184_();
        // Gravity is added before drag is applied. From rest the vertical speed is -0.045 × 0.985
        // ≈ -0.0443, then (-0.0443 - 0.045) × 0.985 ≈ -0.0880, and it settles near -2.955 per
        // update, where the two balance.
        Vec3 fallingVelocity = currentVelocity.m_82520_(0.0D, -0.045D, 0.0D).m_82542_(0.992D, 0.985D, 0.992D);
        this.m_20256_(fallingVelocity);
        this.m_6478_(MoverType.SELF, fallingVelocity);
        this.f_19812_ = true;

        // Adds 13 and 9 to the two angles on every update, each passed through Mth.m_14177_, so
        // the payload keeps turning while it falls.
        this.m_146926_(Mth.m_14177_(this.m_146909_() + 13.0F));
        this.m_146922_(Mth.m_14177_(this.m_146908_() + 9.0F));

        // Impact checks start only after the first few ticks of the drop
        if (this.f_19797_ < 3 || this.detonated) {
            return;
        }

        // Three separate triggers: the collision flags after moving; a block ray from the position
        // before the move to the new one, so a fast fall cannot pass through a thin block between
        // updates; and any impact target inside the box grown by 0.24.
        boolean touchedBlock = this.f_19862_ || this.f_19863_ || this.m_20096_();
        HitResult blockHit = this.m_9236_().m_45547_(new ClipContext(previousPosition, this.m_20182_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        boolean crossedBlock = blockHit.m_6662_() != HitResult.Type.MISS;
        boolean touchedEntity = !this.m_9236_().m_6249_(this, this.m_20191_().m_82400_(0.24D), this::isImpactTarget).isEmpty();

        if (touchedBlock || crossedBlock || touchedEntity) {
            this.detonate();
        }
    }

    /**
     * Skips the tick delay and the contact tests, but still does nothing once detonated or when
     * the level is not a ServerLevel.
     */
    public void detonateImmediately() {
        this.detonate();
    }

    private void detonate() {
        if (this.detonated || !(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Set before any effect runs, so every later call returns at the guard above.
        this.detonated = true;
        Vec3 center = this.m_20182_();
        // The visual effects run before any damage; the glass profile gets the 8.0 radius together
        // with 28.0 and 0.72.
        DroneGlassBlastService.shatter(serverLevel, center, DroneGlassBlastProfile.gameplay(DAMAGE_RADIUS, 28.0D, 0.72D));
        DroneViewSessionManager.broadcastExplosionVisual(serverLevel, center, (float) DAMAGE_RADIUS);
        ExplosionCameraShakeService.broadcast(serverLevel, center, ExplosionCameraShakeProfile.MAVIC_PAYLOAD);
        serverLevel.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11913_, SoundSource.BLOCKS, 2.1F, 1.15F);
        serverLevel.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        BoundedExplosionVisuals.spawnSurfaceDebris(serverLevel, center, (float) DAMAGE_RADIUS);
        // Station damage uses the same radius and the value 900, and runs before the entity loop.
        EwStationBlastDamage.apply(serverLevel, this, center, DAMAGE_RADIUS, 900);
        // This is a cube of half-size 8 around the centre; the distance check below trims it to a
        // sphere, measured to each target's box centre.
        AABB damageBox = new AABB(center, center).m_82400_(DAMAGE_RADIUS);
        for (Entity target : serverLevel.m_6249_(this, damageBox, this::isDamageTarget)) {
            Vec3 targetCenter = target.m_20191_().m_82399_();
            double distance = targetCenter.m_82554_(center);
            // A target out of range or behind a block collider is skipped completely: no damage
            // and no push.
            if (distance > DAMAGE_RADIUS || !hasLineOfSight(serverLevel, center, targetCenter)) {
                continue;
            }

            // Falloff runs from 1 at the centre to 0 at the edge and is squared, so damage drops
            // fast. At 4 blocks falloff is 0.5 and damage is 2 + 0.25 × 26 = 8.5, or 11.05 for a
            // drone; at the centre it is 28 (36.4), and at 8 blocks it is 2.
            double falloff = 1.0D - (distance / DAMAGE_RADIUS);
            float droneBonus = isDrone(target) ? 1.3F : 1.0F;
            float baseDamage = (float) (2.0D + ((falloff * falloff) * 26.0D)) * droneBonus;
            DamageSource damageSource = serverLevel.m_269111_().m_269264_();
            target.m_6469_(damageSource, baseDamage);

            Vec3 knockback = targetCenter.m_82546_(center);
            // Skipped when the target centre sits exactly on the blast centre, because there is
            // then no direction to normalise.
            if (knockback.m_82556_() > 1.0E-6D) {
                // The push is falloff × 0.72 along the outward direction, and the vertical part
                // gains falloff × 0.18 with a floor of 0.08. A target level with the blast at 4
                // blocks gets 0.36 outward and 0.09 upward.
                knockback = knockback.m_82541_().m_82490_(falloff * 0.72D);
                target.m_5997_(knockback.f_82479_, Math.max(0.08D, knockback.f_82480_ + (falloff * 0.18D)), knockback.f_82481_);
                target.f_19864_ = true;
            }
        }

        // The payload removes itself only after every target has been processed.
        this.m_146870_();
    }

    /**
     * Impact uses the damage rules plus the owner exclusion, so the dropper cannot set it off by
     * touch yet is not shielded from the blast.
     */
    private boolean isImpactTarget(Entity entity) {
        return this.isDamageTarget(entity) && (this.ownerUUID == null || !this.ownerUUID.equals(entity.m_20148_()));
    }

    /**
     * A living entity counts only while m_6084_ holds and m_5833_ does not; any other entity
     * counts only if the drone resolver accepts it.
     */
    private boolean isDamageTarget(Entity entity) {
        if (entity == null || entity == this || entity.m_213877_()) {
            return false;
        }

        if (entity instanceof LivingEntity livingEntity) {
            return livingEntity.m_6084_() && !livingEntity.m_5833_();
        }

        return isDrone(entity);
    }

    private static boolean isDrone(Entity entity) {
        return DroneEntityResolver.isControllableDrone(entity);
    }

    /**
     * The line is clear when the ray misses, or when the first block hit is within the 0.09
     * threshold of the target point, so a block right at the target does not hide it.
     */
    private boolean hasLineOfSight(ServerLevel serverLevel, Vec3 origin, Vec3 target) {
        HitResult result = serverLevel.m_45547_(new ClipContext(origin, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return result.m_6662_() == HitResult.Type.MISS || result.m_82450_().m_82557_(target) < 0.09D;
    }

    @Override
    public ItemStack m_7846_() {
        return ModItems.MAVIC_MINI_PAYLOAD.get().m_7968_();
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A missing Owner key clears the owner instead of keeping the previous value.
        this.ownerUUID = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (this.ownerUUID != null) {
            tag.m_128362_("Owner", this.ownerUUID);
        }
    }

    /**
     * The snapshot holds only the Owner entry, and it is empty when no owner is set.
     */
    @Override
    public CompoundTag createRemoteViewSnapshot() {
        CompoundTag snapshot = new CompoundTag();
        this.m_7380_(snapshot);
        return snapshot;
    }

    @Override
    public void applyRemoteViewSnapshot(CompoundTag snapshot) {
        // A null or empty snapshot leaves the current owner unchanged, unlike loading a saved tag
        // without Owner, which clears it.
        if (snapshot == null || snapshot.m_128456_()) {
            return;
        }
        this.m_7378_(snapshot);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
