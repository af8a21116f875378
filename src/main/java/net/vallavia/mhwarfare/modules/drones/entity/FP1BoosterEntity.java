/*
 * Models a booster that rides on an FP1Entity and can later fall free. While DATA_ATTACHED is set,
 * each m_8119_ call looks the aircraft up by its stored UUID and moves the booster to a fixed
 * offset behind and below it. If DATA_BURNING is also set, exhaust particles are emitted. After
 * detach() the booster drops under its own gravity and drag until DETACHED_LIFETIME_TICKS runs
 * out. The two flags sit in synched entity data, while the UUID and the counters live in plain
 * fields that are written to and read from the CompoundTag.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class FP1BoosterEntity extends Entity implements GeoEntity {

    /**
     * Defined as true in m_8097_; only detach() or a saved "Attached" value clears it.
     */
    private static final EntityDataAccessor<Boolean> DATA_ATTACHED =
            SynchedEntityData.m_135353_(FP1BoosterEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_BURNING =
            SynchedEntityData.m_135353_(FP1BoosterEntity.class, EntityDataSerializers.f_135035_);

    /**
     * 20 * 12 = 240 calls of m_8119_ in the detached state before the booster is discarded.
     */
    private static final int DETACHED_LIFETIME_TICKS = 20 * 12;
    /**
     * Distance along the aircraft's unit forward vector that the mount point sits behind the
     * aircraft's position.
     */
    private static final double ATTACHED_BACK_OFFSET = 1.52D;
    private static final double ATTACHED_VERTICAL_OFFSET = -0.27D;

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    @Nullable
    private UUID aircraftUUID;
    private int detachedTicks;
    /**
     * Counts consecutive attached updates in which the aircraft could not be resolved or reported
     * m_213877_; reset to zero on any successful lookup.
     */
    private int missingParentTicks;

    public FP1BoosterEntity(EntityType<? extends FP1BoosterEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = false;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_ATTACHED, true);
        this.f_19804_.m_135372_(DATA_BURNING, false);
    }

    /**
     * Resets both counters and re-enables attachment, then places the booster at once, so it does
     * not sit at its old spot until the next update; a null aircraft leaves every field untouched.
     */
    public void attachTo(FP1Entity aircraft) {
        if (aircraft == null) {
            return;
        }
        this.aircraftUUID = aircraft.m_20148_();
        this.f_19804_.m_135381_(DATA_ATTACHED, true);
        this.f_19804_.m_135381_(DATA_BURNING, false);
        this.detachedTicks = 0;
        this.missingParentTicks = 0;
        snapToAircraft(aircraft);
    }

    public boolean isAttached() {
        return this.f_19804_.m_135370_(DATA_ATTACHED);
    }

    public boolean isBurning() {
        return this.f_19804_.m_135370_(DATA_BURNING);
    }

    public void setBurning(boolean burning) {
        this.f_19804_.m_135381_(DATA_BURNING, burning);
    }

    @Nullable
    public UUID getAircraftUUID() {
        return aircraftUUID;
    }

    /**
     * Clears the parent link, so resolveAircraft() returns null from then on and m_8119_ takes the
     * free-fall branch.
     */
    public void detach(Vec3 inheritedVelocity) {
        this.f_19804_.m_135381_(DATA_ATTACHED, false);
        this.f_19804_.m_135381_(DATA_BURNING, false);
        this.aircraftUUID = null;
        this.detachedTicks = 0;

        // A null or non-finite component falls back to the zero vector; for example (0.5, 0.1, 0)
        // becomes (0.5, 0.02, 0) after the -0.08 vertical nudge below.
        Vec3 safe = inheritedVelocity != null
                && Double.isFinite(inheritedVelocity.f_82479_)
                && Double.isFinite(inheritedVelocity.f_82480_)
                && Double.isFinite(inheritedVelocity.f_82481_)
                ? inheritedVelocity
                : Vec3.f_82478_;
        this.m_20256_(safe.m_82520_(0.0D, -0.08D, 0.0D));
        // f_19812_ is set after each velocity change here and in snapToAircraft.
        this.f_19812_ = true;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // With f_46443_ set, the call does nothing past the superclass step; lookup, movement,
        // particles and removal all run only in the other branch.
        if (this.m_9236_().f_46443_) {
            return;
        }

        if (isAttached()) {
            FP1Entity aircraft = resolveAircraft();
            if (aircraft == null || aircraft.m_213877_()) {
                this.missingParentTicks++;
                // Tolerates a short gap: removal happens on the 41st consecutive miss, and the
                // booster stays where it was meanwhile because the snap is skipped.
                if (this.missingParentTicks > 40) {
                    this.m_146870_();
                }
                return;
            }

            this.missingParentTicks = 0;
            snapToAircraft(aircraft);

            if (isBurning() && this.m_9236_() instanceof ServerLevel serverLevel) {
                spawnExhaust(serverLevel, aircraft);
            }
            return;
        }

        this.detachedTicks++;
        // Gravity is added before drag: from rest, vertical velocity after one call is -0.045 *
        // 0.985 = -0.044325.
        Vec3 velocity = this.m_20184_().m_82520_(0.0D, -0.045D, 0.0D).m_82490_(0.985D);
        this.m_20256_(velocity);
        this.m_6478_(MoverType.SELF, velocity);
        // On contact, horizontal speed keeps 72% and vertical reverses at 18%; for example (0.4,
        // -0.5, 0) becomes (0.288, 0.09, 0).
        if (this.m_20096_() || this.f_19862_ || this.f_19863_) {
            this.m_20256_(this.m_20184_().m_82542_(0.72D, -0.18D, 0.72D));
        }

        // detachedTicks counts only detached updates, and removal happens whether or not the
        // booster has landed.
        if (this.detachedTicks >= DETACHED_LIFETIME_TICKS) {
            this.m_146870_();
        }
    }

    private void snapToAircraft(FP1Entity aircraft) {
        Vec3 forward = Vec3.m_82498_(aircraft.m_146909_(), aircraft.m_146908_());
        // A near-zero vector cannot be normalized, so the mount falls back to the +Z direction.
        if (forward.m_82556_() < 1.0E-8D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            forward = forward.m_82541_();
        }
        // Example: aircraft at (10, 64, 10) with forward (0, 0, 1) gives mount (10, 63.73, 8.48).
        Vec3 mount = aircraft.m_20182_()
                .m_82546_(forward.m_82490_(ATTACHED_BACK_OFFSET))
                .m_82520_(0.0D, ATTACHED_VERTICAL_OFFSET, 0.0D);
        this.m_6034_(mount.f_82479_, mount.f_82480_, mount.f_82481_);
        this.m_146922_(aircraft.m_146908_());
        this.m_146926_(aircraft.m_146909_());
        // Copies the aircraft's velocity along with its rotation, so the booster still has that
        // velocity if detach() is handed something else.
        this.m_20256_(aircraft.m_20184_());
        this.f_19812_ = true;
    }

    private void spawnExhaust(ServerLevel level, FP1Entity aircraft) {
        // Emit only on every other tick
        if ((this.f_19797_ & 1) != 0) {
            return;
        }
        Vec3 forward = Vec3.m_82498_(aircraft.m_146909_(), aircraft.m_146908_());
        if (forward.m_82556_() < 1.0E-8D) {
            return;
        }
        forward = forward.m_82541_();
        // Particles start 0.48 behind the booster's own position, measured along the same forward
        // vector used for mounting.
        Vec3 nozzle = this.m_20182_().m_82546_(forward.m_82490_(0.48D));
        level.m_8767_(ParticleTypes.f_123762_, nozzle.f_82479_, nozzle.f_82480_, nozzle.f_82481_, 4, 0.12D, 0.1D, 0.12D, 0.015D);
        level.m_8767_(ParticleTypes.f_123744_, nozzle.f_82479_, nozzle.f_82480_, nozzle.f_82481_, 2, 0.05D, 0.05D, 0.05D, 0.01D);
    }

    @Nullable
    private FP1Entity resolveAircraft() {
        // Outside a ServerLevel no lookup is possible, which m_8119_ treats as a missing parent.
        if (aircraftUUID == null || !(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return null;
        }
        Entity entity = serverLevel.m_8791_(aircraftUUID);
        return entity instanceof FP1Entity fp1 ? fp1 : null;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // The UUID is only restored when the "Aircraft" key is present, matching the write side,
        // which omits it while detached.
        this.aircraftUUID = tag.m_128403_("Aircraft") ? tag.m_128342_("Aircraft") : null;
        this.f_19804_.m_135381_(DATA_ATTACHED, tag.m_128471_("Attached"));
        this.f_19804_.m_135381_(DATA_BURNING, tag.m_128471_("Burning"));
        // Negative stored counters are clamped to zero, so a bad value cannot delay removal.
        this.detachedTicks = Math.max(0, tag.m_128451_("DetachedTicks"));
        this.missingParentTicks = Math.max(0, tag.m_128451_("MissingParentTicks"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (this.aircraftUUID != null) {
            tag.m_128362_("Aircraft", this.aircraftUUID);
        }
        tag.m_128379_("Attached", isAttached());
        tag.m_128379_("Burning", isBurning());
        tag.m_128405_("DetachedTicks", this.detachedTicks);
        tag.m_128405_("MissingParentTicks", this.missingParentTicks);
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
}
