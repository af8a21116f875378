/*
 * Models a short-lived ejected shell casing. The server side runs its own gravity, drag, bounce
 * and friction, counts its age, and hands the casing to m_146870_ once the age reaches
 * SpentCasingMath.LIFETIME_TICKS. The client side only smooths incoming position updates and
 * estimates age and spin for drawing. Synced data carries the casing type, the spin seed, the
 * settled flag, a periodic copy of the age, and the shooter id and hand. SpentCasingSpawner calls
 * initialize and setShooter before it adds the entity to the level.
 */
package net.vallavia.mhwarfare.modules.weapons.casing;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class SpentCasingEntity extends Entity {
    /**
     * Synced values, each read back through the accessor methods below: the type id, the random
     * spin seed, the settled flag, a coarse copy of the server age, the shooter entity id, and
     * whether the off hand fired.
     */
    private static final EntityDataAccessor<Integer> DATA_TYPE =
            SynchedEntityData.m_135353_(SpentCasingEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SPIN_SEED =
            SynchedEntityData.m_135353_(SpentCasingEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_SETTLED =
            SynchedEntityData.m_135353_(SpentCasingEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_AGE =
            SynchedEntityData.m_135353_(SpentCasingEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SHOOTER =
            SynchedEntityData.m_135353_(SpentCasingEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_OFFHAND =
            SynchedEntityData.m_135353_(SpentCasingEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Client interpolation state. It holds the latest server position, how many ticks remain to
     * reach it, and whether any update has arrived yet; that last flag turns off the spawn-time
     * extrapolation in tickClientPresentation.
     */
    private Vec3 clientTarget;
    private int clientLerpSteps;
    private boolean clientReceivedTarget;

    /**
     * Per-tick server physics: velocity is offset by -GRAVITY on y and then scaled by AIR_DRAG.
     * BOUNCE and GROUND_FRICTION scale the velocity after a contact.
     */
    private static final double GRAVITY = 0.045D;
    private static final double AIR_DRAG = 0.985D;
    private static final double GROUND_FRICTION = 0.64D;
    private static final double BOUNCE = 0.24D;
    /**
     * Settling thresholds. The squared horizontal limit equals 0.018 squared, so a grounded casing
     * moving slower than about 0.018 per tick horizontally, and at most SETTLE_VERTICAL
     * vertically, stops.
     */
    private static final double SETTLE_HORIZONTAL_SQR = 0.00032399999999999996D;
    private static final double SETTLE_VERTICAL = 0.045D;
    /**
     * Once the casing is settled, the client spin speed is multiplied by 0.62 each tick and
     * snapped to zero below 0.01. Starting from 1.0 this takes 10 ticks, since 0.62 to the tenth
     * power is about 0.0084.
     */
    private static final float CLIENT_SPIN_DAMPING = 0.62F;
    private static final float CLIENT_SPIN_STOP_EPSILON = 0.01F;

    /**
     * Authoritative server age in ticks. DATA_AGE is only a periodic copy of it, so clients must
     * estimate the age in between syncs.
     */
    private int casingAge;

    /**
     * Client-side estimates: the age used for fading, and a spin clock plus its previous value for
     * per-frame blending. The spin clock advances by clientSpinScale each tick.
     */
    private int clientEstimatedAge;
    private boolean clientAgeInitialized;
    private boolean clientSpinInitialized;
    private float clientSpinClock;
    private float clientSpinClockOld;
    private float clientSpinScale = 1.0F;

    public SpentCasingEntity(EntityType<? extends SpentCasingEntity> type, Level level) {
        super(type, level);
        f_19794_ = false;
    }

    @Override
    protected void m_8097_() {
        // Defaults that apply until initialize runs; the shooter id stays -1 until setShooter is
        // called.
        f_19804_.m_135372_(DATA_TYPE, SpentCasingType.PISTOL.id());
        f_19804_.m_135372_(DATA_SPIN_SEED, 0);
        f_19804_.m_135372_(DATA_SETTLED, false);
        f_19804_.m_135372_(DATA_AGE, 0);
        f_19804_.m_135372_(DATA_SHOOTER, -1);
        f_19804_.m_135372_(DATA_OFFHAND, false);
    }

    /**
     * Prepares a casing before it joins the level. A null type falls back to PISTOL, and a null or
     * non-finite velocity is replaced by Vec3.f_82478_. The local age, the synced age and the
     * settled flag all restart.
     */
    public void initialize(SpentCasingType type, Vec3 velocity, int spinSeed) {
        f_19804_.m_135381_(DATA_TYPE, (type == null ? SpentCasingType.PISTOL : type).id());
        f_19804_.m_135381_(DATA_SPIN_SEED, spinSeed);
        f_19804_.m_135381_(DATA_SETTLED, false);
        f_19804_.m_135381_(DATA_AGE, 0);
        this.casingAge = 0;
        Vec3 safeVelocity = isFinite(velocity) ? velocity : Vec3.f_82478_;
        m_20256_(safeVelocity);
        this.f_19812_ = true;
    }

    public void setShooter(int entityId, boolean offhand) {
        f_19804_.m_135381_(DATA_SHOOTER, entityId);
        f_19804_.m_135381_(DATA_OFFHAND, offhand);
    }

    public int shooterId() {
        return f_19804_.m_135370_(DATA_SHOOTER);
    }

    public boolean fromOffhand() {
        return f_19804_.m_135370_(DATA_OFFHAND);
    }

    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        if (m_9236_().f_46443_ && !teleport) {
            clientReceivedTarget = true;
            clientTarget = new Vec3(x, y, z);
            // Clamps steps into the range 1..3, so 5 becomes 3 and 0 becomes 1. This also keeps
            // the later division by 1/steps away from zero.
            clientLerpSteps = Math.max(1, Math.min(steps, 3));
            m_146922_(yaw);
            m_146926_(pitch);
            return;
        }
        super.m_6453_(x, y, z, yaw, pitch, steps, teleport);
        clientTarget = null;
    }

    public SpentCasingType casingType() {
        return SpentCasingType.byId(f_19804_.m_135370_(DATA_TYPE));
    }

    public int spinSeed() {
        return f_19804_.m_135370_(DATA_SPIN_SEED);
    }

    public boolean isSettled() {
        return f_19804_.m_135370_(DATA_SETTLED);
    }

    public float visualSpinClock(float partialTick) {
        return Mth.m_14179_(partialTick, this.clientSpinClockOld, this.clientSpinClock);
    }

    /**
     * On the client, the estimated age plus the clamped partial tick gives a smooth fade between
     * ticks; the server uses its own counter. For example, an estimated age of 1149 at partialTick
     * 0.5 gives 1149.5.
     */
    public float visualAlpha(float partialTick) {
        float age = this.m_9236_().f_46443_
                ? this.clientEstimatedAge + Mth.m_14036_(partialTick, 0.0F, 1.0F)
                : this.casingAge;
        return SpentCasingMath.alpha(age);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            tickClientPresentation();
            return;
        }

        this.casingAge++;
        // The age is pushed to synced data every 20 ticks. From 1100 on, where SpentCasingMath
        // starts the fade, it is pushed every 5 ticks (1100, 1105, 1110 and so on), and the client
        // fills the gaps by counting up itself.
        if (this.casingAge % 20 == 0 || this.casingAge >= 1100 && this.casingAge % 5 == 0) {
            f_19804_.m_135381_(DATA_AGE, this.casingAge);
        }

        // A settled casing keeps its motion zeroed and skips physics, but it still ages and still
        // reaches the lifetime check below.
        if (isSettled()) {
            m_20256_(Vec3.f_82478_);
        } else {
            tickPhysicalMotion();
        }

        if (this.casingAge >= SpentCasingMath.LIFETIME_TICKS) {
            m_146870_();
        }
    }

    private void tickPhysicalMotion() {
        // Gravity is added before drag, so drag also shrinks this tick's fall increment. The
        // velocity is stored and then passed to m_6478_, and the contact flags are read after that
        // call.
        Vec3 velocity = m_20184_().m_82520_(0.0D, -GRAVITY, 0.0D).m_82490_(AIR_DRAG);
        m_20256_(velocity);
        m_6478_(MoverType.SELF, velocity);

        // With no ground contact and neither f_19862_ nor f_19863_ set, the casing simply keeps
        // its dragged velocity.
        if (!m_20096_() && !this.f_19862_ && !this.f_19863_) {
            return;
        }

        Vec3 current = velocity;
        double x = current.f_82479_;
        double y = current.f_82480_;
        double z = current.f_82481_;

        // A f_19862_ contact reverses and scales both horizontal components. For example, x = 0.3
        // becomes -0.072, and if the casing is also grounded, the friction below takes it to about
        // -0.046.
        if (this.f_19862_) {
            x = -x * BOUNCE;
            z = -z * BOUNCE;
        }
        if (this.f_19863_ || m_20096_()) {
            // Vertical speed above SETTLE_VERTICAL rebounds at 24 percent, so -0.5 becomes 0.12.
            // Slower vertical speed is zeroed, which ends small repeated hops.
            y = Math.abs(y) > SETTLE_VERTICAL ? -y * BOUNCE : 0.0D;
            x *= GROUND_FRICTION;
            z *= GROUND_FRICTION;
        }

        Vec3 bounced = new Vec3(x, y, z);
        m_20256_(bounced);
        // Settling needs ground contact plus both thresholds. Once the flag is set, m_8119_ stops
        // calling this method.
        if (m_20096_() && bounced.m_165925_() <= SETTLE_HORIZONTAL_SQR
                && Math.abs(bounced.f_82480_) <= SETTLE_VERTICAL) {
            f_19804_.m_135381_(DATA_SETTLED, true);
            m_20256_(Vec3.f_82478_);
        }
    }

    private void tickClientPresentation() {
        // Each tick covers 1/steps of the remaining gap and then decrements steps. With 3 steps
        // the casing moves 1/3, then 1/2, then the rest, landing exactly on the target.
        if (this.clientTarget != null && this.clientLerpSteps > 0) {
            Vec3 next = m_20182_().m_82549_(this.clientTarget.m_82546_(m_20182_()).m_82490_(1.0D / this.clientLerpSteps--));
            m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        } else if (!this.clientReceivedTarget && this.f_19797_ <= 3 && !isSettled()) {
            Vec3 next = m_20182_().m_82549_(m_20184_());
            m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        }

        // The client age advances every tick and never falls behind the synced server age.
        int authoritativeAge = Math.max(0, f_19804_.m_135370_(DATA_AGE));
        // The first tick adopts the synced age directly.
        if (!this.clientAgeInitialized) {
            this.clientEstimatedAge = authoritativeAge;
            this.clientAgeInitialized = true;
        } else {
            this.clientEstimatedAge = Math.max(this.clientEstimatedAge + 1, authoritativeAge);
        }

        // Client-only spin damping: once the casing is settled, its spin decays to a stable final angle.
        if (!this.clientSpinInitialized) {
            // The spin clock is seeded from f_19797_, with the old value one below it and floored
            // at zero. This gives the first frame a one-step span to blend across.
            this.clientSpinClock = this.f_19797_;
            this.clientSpinClockOld = Math.max(0.0F, this.clientSpinClock - 1.0F);
            this.clientSpinInitialized = true;
        } else {
            this.clientSpinClockOld = this.clientSpinClock;
        }

        if (isSettled()) {
            this.clientSpinScale *= CLIENT_SPIN_DAMPING;
            if (this.clientSpinScale < CLIENT_SPIN_STOP_EPSILON) {
                this.clientSpinScale = 0.0F;
            }
        } else {
            // Any tick in which the casing is not settled restores full spin speed.
            this.clientSpinScale = 1.0F;
        }

        this.clientSpinClock += this.clientSpinScale;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // byId turns an unknown saved id into PISTOL. The age is clamped to 0..LIFETIME_TICKS and
        // copied to DATA_AGE, so the synced copy matches the loaded counter.
        f_19804_.m_135381_(DATA_TYPE, SpentCasingType.byId(tag.m_128451_("CasingType")).id());
        f_19804_.m_135381_(DATA_SPIN_SEED, tag.m_128451_("SpinSeed"));
        f_19804_.m_135381_(DATA_SETTLED, tag.m_128471_("Settled"));
        this.casingAge = Mth.m_14045_(tag.m_128451_("CasingAge"), 0, SpentCasingMath.LIFETIME_TICKS);
        f_19804_.m_135381_(DATA_AGE, this.casingAge);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // These keys must match the ones read in m_7378_.
        tag.m_128405_("CasingType", casingType().id());
        tag.m_128405_("SpinSeed", spinSeed());
        tag.m_128379_("Settled", isSettled());
        tag.m_128405_("CasingAge", this.casingAge);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    private static boolean isFinite(Vec3 value) {
        // False for null or for any NaN or infinite component.
        return value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }
}
