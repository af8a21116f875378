/*
 * Simulates an 82mm mortar shell in flight. The server steps it each update by a velocity held in
 * synced entity data, lowers that velocity by a constant amount, and detonates it on a block or
 * entity hit. Radio-proximity ammo can instead burst at a set height above the ground while
 * descending. The client moves and orients the shell from the same synced velocity, and freezes it
 * while the server reports that it is waiting on terrain. Owner, detonation flag, ammo id and
 * velocity go into the save tag and come back out when it is loaded.
 */
package net.vallavia.mhwarfare.modules.mortars.entity;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.hitbox.DroneHitboxes;
import net.vallavia.mhwarfare.modules.mortars.ammo.MortarAmmoItemResolver;
import net.vallavia.mhwarfare.modules.mortars.ballistics.MortarProximityFuseMath;
import net.vallavia.mhwarfare.modules.mortars.ballistics.MortarShellOrientation;
import net.vallavia.mhwarfare.modules.mortars.definition.MortarAmmoCatalog;
import net.vallavia.mhwarfare.modules.mortars.definition.MortarAmmoDefinition;
import net.vallavia.mhwarfare.modules.mortars.definition.MortarFuseMode;
import net.vallavia.mhwarfare.modules.ordnance.reload.OrdnanceDefinitionManager;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceBurstGeometry;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceDetonationService;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceOwnerDamagePolicy;
import net.vallavia.mhwarfare.modules.weapons.damage.InfantryShotTraversal;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class MortarShell82mmO832duEntity extends Entity implements GeoEntity, ItemSupplier {
    /**
     * The ammo id, velocity components and terrain-wait flag are synced, so the client moves and
     * renders the shell from the server's values.
     */
    private static final EntityDataAccessor<Integer> DATA_AMMO_ID =
            SynchedEntityData.m_135353_(MortarShell82mmO832duEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_FLIGHT_VX =
            SynchedEntityData.m_135353_(MortarShell82mmO832duEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_FLIGHT_VY =
            SynchedEntityData.m_135353_(MortarShell82mmO832duEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_FLIGHT_VZ =
            SynchedEntityData.m_135353_(MortarShell82mmO832duEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> DATA_TERRAIN_WAITING =
            SynchedEntityData.m_135353_(MortarShell82mmO832duEntity.class, EntityDataSerializers.f_135035_);

    /**
     * 20 × 90 = 1800 counts of f_19797_; the check at the end of each server update removes the
     * shell once this is exceeded.
     */
    private static final int MAX_LIFETIME_TICKS = 20 * 90;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Exempts the firer from impact for the first 20 counts and is passed to the detonation
     * service; when null, the exemption never applies.
     */
    private UUID ownerUUID;
    /**
     * Stops a second burst after the first and is saved, so a reloaded shell keeps it.
     */
    private boolean detonated;

    public MortarShell82mmO832duEntity(final EntityType<? extends MortarShell82mmO832duEntity> type, final Level level) {
        super(type, level);
        this.m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        // Defaults are O_832DU, zero velocity and not waiting; a zero velocity makes
        // getFlightVelocity fall back to m_20184_ until launch sets one.
        this.f_19804_.m_135372_(DATA_AMMO_ID, MortarAmmoCatalog.O_832DU.networkId());
        this.f_19804_.m_135372_(DATA_FLIGHT_VX, 0.0f);
        this.f_19804_.m_135372_(DATA_FLIGHT_VY, 0.0f);
        this.f_19804_.m_135372_(DATA_FLIGHT_VZ, 0.0f);
        this.f_19804_.m_135372_(DATA_TERRAIN_WAITING, false);
    }

    public void setOwnerUUID(final UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    public void setAmmoDefinition(final MortarAmmoDefinition definition) {
        // A null definition is replaced by the catalog fallback, so a real id is always written.
        final MortarAmmoDefinition safe = definition == null ? MortarAmmoCatalog.fallback() : definition;
        this.f_19804_.m_135381_(DATA_AMMO_ID, safe.networkId());
    }

    public MortarAmmoDefinition getAmmoDefinition() {
        // An id that the catalog does not resolve yields the fallback instead of an empty result.
        return MortarAmmoCatalog.byNetworkId(this.f_19804_.m_135370_(DATA_AMMO_ID))
                .orElse(MortarAmmoCatalog.fallback());
    }

    /**
     * Writes the velocity to synced data and m_20256_, snaps the current and previous rotation to
     * it so the first frame has no stale angle to interpolate from, then sets f_19812_.
     */
    public void launch(final Vec3 velocity) {
        this.setFlightVelocity(velocity);
        this.alignToVelocity(true);
        this.f_19812_ = true;
    }

    public Vec3 getFlightVelocity() {
        final Vec3 synchronizedVelocity = new Vec3(
                this.f_19804_.m_135370_(DATA_FLIGHT_VX),
                this.f_19804_.m_135370_(DATA_FLIGHT_VY),
                this.f_19804_.m_135370_(DATA_FLIGHT_VZ)
        );
        // A synced vector with squared length at or below 1e-8 counts as unset (as before launch),
        // so the entity's own motion vector is returned instead.
        if (synchronizedVelocity.m_82556_() > 1.0E-8) {
            return synchronizedVelocity;
        }
        return this.m_20184_();
    }

    /**
     * The synced fields hold floats while m_20256_ keeps doubles; saving reads through
     * getFlightVelocity, so saved components are the float-rounded ones.
     */
    private void setFlightVelocity(final Vec3 velocity) {
        this.f_19804_.m_135381_(DATA_FLIGHT_VX, (float) velocity.f_82479_);
        this.f_19804_.m_135381_(DATA_FLIGHT_VY, (float) velocity.f_82480_);
        this.f_19804_.m_135381_(DATA_FLIGHT_VZ, (float) velocity.f_82481_);
        this.m_20256_(velocity);
    }

    public void alignToVelocity() {
        this.alignToVelocity(true);
    }

    /**
     * If MortarShellOrientation reports no valid orientation, rotation is left as it was; passing
     * false keeps the previous rotation so the client can interpolate between updates.
     */
    private void alignToVelocity(final boolean snapPreviousRotation) {
        final Vec3 velocity = getFlightVelocity();
        final MortarShellOrientation.Orientation orientation = MortarShellOrientation.fromVelocity(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
        if (!orientation.valid()) {
            return;
        }
        m_146922_(orientation.yawDegrees());
        m_146926_(orientation.pitchDegrees());
        if (snapPreviousRotation) {
            this.f_19859_ = this.m_146908_();
            this.f_19860_ = this.m_146909_();
        }
    }

    @Override
    public void m_8119_() {
        if (this.m_213877_()) {
            return;
        }
        if (this.m_9236_().f_46443_) {
            // While the server holds the shell, the client pins both sets of old-position fields
            // to the current position, so rendering shows it standing still, and skips the rest of
            // the update.
            if (this.f_19804_.m_135370_(DATA_TERRAIN_WAITING)) {
                this.f_19854_ = this.f_19790_ = this.m_20185_();
                this.f_19855_ = this.f_19791_ = this.m_20186_();
                this.f_19856_ = this.f_19792_ = this.m_20189_();
                return;
            }
        } else {
            // While InfantryShotTraversal says the path is not ready, the whole update is skipped,
            // including super, movement and the lifetime check, and the client is told to wait.
            final boolean ready = InfantryShotTraversal.projectileReady(this, this.getFlightVelocity());
            this.f_19804_.m_135381_(DATA_TERRAIN_WAITING, !ready);
            if (!ready) {
                return;
            }
        }
        super.m_8119_();
        // super may have removed the entity, or a burst may already have happened; either ends
        // this update.
        if (this.detonated || this.m_213877_()) {
            return;
        }
        final Vec3 previous = this.m_20182_();
        final Vec3 velocity = this.getFlightVelocity();
        final Vec3 next = previous.m_82549_(velocity);
        if (!this.m_9236_().f_46443_) {
            // Collider shapes and any fluid on the segment from previous to next are traced first;
            // the proximity fuse gets this hit, so a top-face hit can become an airburst.
            final HitResult blockHit = this.m_9236_().m_45547_(new ClipContext(previous, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this));
            if (tryRadioProximityDetonation(previous, next, velocity, blockHit)) {
                return;
            }
            Vec3 impact = blockHit.m_6662_() == HitResult.Type.MISS ? null : blockHit.m_82450_();
            // nearest is a squared distance, to the block hit or to the segment end when nothing
            // was hit, so an entity hit only wins if it is no farther.
            double nearest = impact == null ? previous.m_82557_(next) : previous.m_82557_(impact);
            // Candidates come from the box swept along the velocity and grown by 8 on every side;
            // DroneHitboxes.clip then does the exact segment test with 0.10.
            final AABB swept = this.m_20191_().m_82369_(velocity).m_82400_(8.0D);
            for (final Entity target : this.m_9236_().m_6249_(this, swept, this::canImpact)) {
                Optional<Vec3> hit = DroneHitboxes.clip(target, previous, next, 0.10D);
                // With <=, an entity hit at exactly the block's distance replaces it; across the
                // loop the closest hit is kept.
                if (hit.isPresent() && previous.m_82557_(hit.get()) <= nearest) {
                    impact = hit.get();
                    nearest = previous.m_82557_(impact);
                }
            }
            if (impact != null) {
                // detonate centres the burst on m_20182_, so the shell is moved to the impact
                // point first.
                this.m_146884_(impact);
                detonate(OrdnanceBurstGeometry.SURFACE_IMPACT);
                return;
            }
        }

        // Both sides move by the velocity; only the server then lowers it, realigns and checks
        // lifetime.
        this.m_6478_(MoverType.SELF, velocity);
        if (this.m_9236_().f_46443_) {
            return;
        }

        // Apply gravity and keep the rotation aligned with the updated flight velocity.
        this.setFlightVelocity(new Vec3(velocity.f_82479_, velocity.f_82480_ - 0.036160714285714296D, velocity.f_82481_));
        this.alignToVelocity(false);
        this.f_19812_ = true;

        // With 1800 allowed, removal happens when f_19797_ reaches 1801, or once the shell is more
        // than 16 below the lowest build height; neither case detonates.
        if (this.f_19797_ > MAX_LIFETIME_TICKS || this.m_20186_() < this.m_9236_().m_141937_() - 16) {
            this.m_146870_();
        }
    }

    /**
     * Returns true only if it burst. It applies only to RADIO_PROXIMITY ammo once f_19797_ reaches
     * fuseArmingTicks, and only while falling faster than 0.01 per update.
     */
    private boolean tryRadioProximityDetonation(final Vec3 previous, final Vec3 next,
                                                final Vec3 velocity, final HitResult trajectoryHit) {
        final MortarAmmoDefinition ammo = getAmmoDefinition();
        if (ammo.fuseMode() != MortarFuseMode.RADIO_PROXIMITY || f_19797_ < ammo.fuseArmingTicks()) {
            return false;
        }
        if (velocity.f_82480_ >= -0.01D) {
            return false; // Airburst fuses arm during the descending branch only.
        }

        final double height = ammo.proximityHeightBlocks();
        // For an upward-facing block face, that face's Y is taken as the ground for the height
        // test.
        if (trajectoryHit.m_6662_() == HitResult.Type.BLOCK && trajectoryHit instanceof BlockHitResult blockHit) {
            if (blockHit.m_82434_() == Direction.UP
                    && detonateAtHeightCrossing(previous, next, blockHit.m_82450_().f_82480_, height)) {
                return true;
            }
            // A hard side hit before reaching the radio-fuse height remains an ordinary impact handled by
            // the normal block/entity collision path after this branch.
            return false;
        }
        // With no block hit on this step, the ground under the path is sampled instead.
        return detonateAtSampledSurfaceCrossing(previous, next, height);
    }

    private boolean detonateAtSampledSurfaceCrossing(final Vec3 previous, final Vec3 next, final double burstHeight) {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return false;
        }
        final double horizontalDistance = Math.hypot(next.f_82479_ - previous.f_82479_, next.f_82481_ - previous.f_82481_);
        // Sample count grows with horizontal run: 5 blocks gives ceil(2.5)+1 = 4, a pure vertical
        // drop gives 2, and runs above 62 are capped at 32.
        final int samples = Math.max(2, Math.min(32, (int) Math.ceil(horizontalDistance / 2.0D) + 1));
        Vec3 segmentStart = previous;
        for (int index = 1; index <= samples; index++) {
            final double fraction = index / (double) samples;
            final Vec3 segmentEnd = previous.m_165921_(next, fraction);
            final int blockX = Mth.m_14107_(segmentEnd.f_82479_);
            final int blockZ = Mth.m_14107_(segmentEnd.f_82481_);
            final BlockPos samplePos = new BlockPos(blockX, serverLevel.m_141937_(), blockZ);
            // A column whose chunk check fails is skipped before its heightmap is read; the
            // sub-segment still advances.
            if (!serverLevel.m_46805_(samplePos)) {
                segmentStart = segmentEnd;
                continue;
            }
            final int surfaceY = serverLevel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, blockX, blockZ);
            // A height at or below the minimum build height means nothing stands in the column, so
            // no crossing is tested.
            if (surfaceY <= serverLevel.m_141937_()) {
                segmentStart = segmentEnd;
                continue;
            }
            // The returned fraction is within this sub-segment, not the whole step, which is why
            // the airburst point is interpolated from segmentStart.
            final OptionalDouble crossing = MortarProximityFuseMath.crossingFraction(segmentStart.f_82480_, segmentEnd.f_82480_, surfaceY, burstHeight);
            if (crossing.isPresent()) {
                final Vec3 airburst = segmentStart.m_165921_(segmentEnd, crossing.getAsDouble());
                this.m_6034_(airburst.f_82479_, airburst.f_82480_, airburst.f_82481_);
                detonate(OrdnanceBurstGeometry.AIRBURST);
                return true;
            }
            segmentStart = segmentEnd;
        }
        return false;
    }

    private boolean detonateAtHeightCrossing(final Vec3 previous, final Vec3 next,
                                             final double surfaceY, final double burstHeight) {
        // The same crossing test runs over the whole step, with the hit face's Y as ground.
        final OptionalDouble crossing = MortarProximityFuseMath.crossingFraction(previous.f_82480_, next.f_82480_, surfaceY, burstHeight);
        if (crossing.isEmpty()) {
            return false;
        }
        final double fraction = crossing.getAsDouble();
        final Vec3 airburst = previous.m_165921_(next, fraction);
        this.m_6034_(airburst.f_82479_, airburst.f_82480_, airburst.f_82481_);
        detonate(OrdnanceBurstGeometry.AIRBURST);
        return true;
    }

    private boolean canImpact(final Entity target) {
        if (target == null || target == this || target.m_213877_()) return false;
        if (target instanceof Mortar82mmEntity || target instanceof MortarShell82mmO832duEntity) return false;
        // The firer is ignored for f_19797_ up to 20, so the shell cannot strike it just after
        // launch.
        if (this.ownerUUID != null && this.ownerUUID.equals(target.m_20148_()) && this.f_19797_ <= 20) {
            return false;
        }
        return true;
    }

    private void detonate(final OrdnanceBurstGeometry geometry) {
        // Client-side calls and repeat calls do nothing; the flag is set before the service runs,
        // so a nested call cannot burst twice.
        if (this.detonated || !(this.m_9236_() instanceof ServerLevel serverLevel)) return;
        this.detonated = true;
        final MortarAmmoDefinition ammo = getAmmoDefinition();
        // Falls back to OrdnanceDefinitionManager's built-in definition when none is found, bursts
        // at the current position, and lets the owner take damage.
        OrdnanceDetonationService.detonate(
                serverLevel,
                this,
                this.m_20182_(),
                OrdnanceDefinitionManager.getOrBuiltIn(ammo.ordnanceDefinitionId()),
                this.ownerUUID,
                geometry,
                OrdnanceOwnerDamagePolicy.INCLUDE_OWNER
        );
        // The shell is removed right after the burst.
        this.m_146870_();
    }

    @Override
    public ItemStack m_7846_() {
        // The item comes from the current ammo, so clients show the synced ammo type.
        return MortarAmmoItemResolver.createStack(getAmmoDefinition());
    }

    @Override
    protected void m_7378_(final CompoundTag tag) {
        // A missing owner gives null, and a missing or unknown AmmoId gives the fallback ammo.
        this.ownerUUID = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.detonated = tag.m_128471_("Detonated");
        final MortarAmmoDefinition ammo = tag.m_128441_("AmmoId")
                ? MortarAmmoCatalog.byId(tag.m_128461_("AmmoId")).orElse(MortarAmmoCatalog.fallback())
                : MortarAmmoCatalog.fallback();
        setAmmoDefinition(ammo);
        // Velocity is restored only when all three components exist; otherwise the values set at
        // construction stay.
        if (tag.m_128441_("FlightVelocityX")
                && tag.m_128441_("FlightVelocityY")
                && tag.m_128441_("FlightVelocityZ")) {
            this.setFlightVelocity(new Vec3(
                    tag.m_128459_("FlightVelocityX"),
                    tag.m_128459_("FlightVelocityY"),
                    tag.m_128459_("FlightVelocityZ")
            ));
        }
    }

    @Override
    protected void m_7380_(final CompoundTag tag) {
        if (this.ownerUUID != null) tag.m_128362_("Owner", this.ownerUUID);
        tag.m_128379_("Detonated", this.detonated);
        // Ammo is saved by its string id, which loading resolves with byId, not by network id.
        tag.m_128359_("AmmoId", getAmmoDefinition().id());
        final Vec3 velocity = this.getFlightVelocity();
        tag.m_128347_("FlightVelocityX", velocity.f_82479_);
        tag.m_128347_("FlightVelocityY", velocity.f_82480_);
        tag.m_128347_("FlightVelocityZ", velocity.f_82481_);
    }

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge's spawn packet is used to create the entity on clients.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
