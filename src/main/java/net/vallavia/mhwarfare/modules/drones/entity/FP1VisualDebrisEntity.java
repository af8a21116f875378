/*
 * Models a piece of wreckage that is launched with a velocity and a kind, falls with gravity and
 * drag, bounces off whatever blocks it, and settles once slow enough on the ground. Kind, spin
 * seed, settled flag and initial roll are synched data, so the renderer side can read them. In the
 * f_46443_ branch, m_8119_ only advances a local spin clock that slows once DATA_SETTLED is seen,
 * and visualSpinClock interpolates it for drawing. In the other branch it moves the body, settles
 * it, and removes it after MAX_LIFETIME_TICKS.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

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

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class FP1VisualDebrisEntity extends Entity implements GeoEntity {
    private static final EntityDataAccessor<Integer> DATA_KIND =
            SynchedEntityData.m_135353_(FP1VisualDebrisEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SPIN_SEED =
            SynchedEntityData.m_135353_(FP1VisualDebrisEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_SETTLED =
            SynchedEntityData.m_135353_(FP1VisualDebrisEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> DATA_INITIAL_ROLL =
            SynchedEntityData.m_135353_(FP1VisualDebrisEntity.class, EntityDataSerializers.f_135029_);

    public float initialRollDegrees() {
        return this.f_19804_.m_135370_(DATA_INITIAL_ROLL);
    }

    public void setInitialRollDegrees(float roll) {
        // Non-finite rolls are stored as 0; finite ones pass through Mth.m_14177_ before storage.
        this.f_19804_.m_135381_(DATA_INITIAL_ROLL, Float.isFinite(roll) ? Mth.m_14177_(roll) : 0.0F);
    }

    /**
     * 20 * 10 = 200 updates of debrisAge, counted from initialize() or the loaded value.
     */
    private static final int MAX_LIFETIME_TICKS = 20 * 10;
    /**
     * 0.002025 is 0.045 squared, so horizontal speed must be at most 0.045 to settle.
     */
    private static final double SETTLE_HORIZONTAL_SPEED_SQR = 0.002025D;
    private static final double SETTLE_VERTICAL_SPEED = 0.08D;
    private static final float CLIENT_SPIN_DAMPING = 0.72F;
    private static final float CLIENT_SPIN_STOP_EPSILON = 0.012F;

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    private int debrisAge;
    private boolean clientSpinInitialized;
    private float clientSpinClock;
    private float clientSpinClockOld;
    /**
     * Multiplier on how far the spin clock advances per update; 1 while moving, decays after
     * settling.
     */
    private float clientSpinScale = 1.0F;

    public FP1VisualDebrisEntity(EntityType<? extends FP1VisualDebrisEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = false;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_INITIAL_ROLL, 0.0F);
        this.f_19804_.m_135372_(DATA_KIND, DebrisKind.LEFT_WING.id());
        this.f_19804_.m_135372_(DATA_SPIN_SEED, 0);
        this.f_19804_.m_135372_(DATA_SETTLED, false);
    }

    /**
     * A null kind falls back to LEFT_WING and a non-finite velocity to zero; age and the settled
     * flag are reset, so reusing an entity restarts its lifetime.
     */
    public void initialize(DebrisKind kind, Vec3 velocity, int spinSeed) {
        this.f_19804_.m_135381_(DATA_KIND, kind != null ? kind.id() : DebrisKind.LEFT_WING.id());
        this.f_19804_.m_135381_(DATA_SPIN_SEED, spinSeed);
        Vec3 safeVelocity = velocity != null
                && Double.isFinite(velocity.f_82479_)
                && Double.isFinite(velocity.f_82480_)
                && Double.isFinite(velocity.f_82481_)
                ? velocity
                : Vec3.f_82478_;
        this.m_20256_(safeVelocity);
        this.f_19812_ = true;
        this.debrisAge = 0;
        this.f_19804_.m_135381_(DATA_SETTLED, false);
    }

    public DebrisKind debrisKind() {
        return DebrisKind.byId(this.f_19804_.m_135370_(DATA_KIND));
    }

    public int spinSeed() {
        return this.f_19804_.m_135370_(DATA_SPIN_SEED);
    }

    public boolean isSettled() {
        return this.f_19804_.m_135370_(DATA_SETTLED);
    }

    public float visualSpinClock(float partialTick) {
        // Mth.m_14179_ takes partialTick, the previous clock and the current clock, so that
        // rendering sees a value between updates.
        return Mth.m_14179_(partialTick, this.clientSpinClockOld, this.clientSpinClock);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            tickClientSpin();
            return;
        }

        this.debrisAge++;
        // Settled debris no longer moves, but debrisAge keeps counting toward the same 200-update
        // limit.
        if (isSettled()) {
            this.m_20256_(Vec3.f_82478_);
            if (this.debrisAge >= MAX_LIFETIME_TICKS) {
                this.m_146870_();
            }
            return;
        }

        // Gravity first, then drag that is lighter vertically: from rest, vertical velocity
        // becomes -0.052 * 0.995 = -0.05174.
        Vec3 velocity = this.m_20184_()
                .m_82520_(0.0D, -0.052D, 0.0D)
                .m_82542_(0.987D, 0.995D, 0.987D);
        this.m_20256_(velocity);
        Vec3 beforeMove = this.m_20182_();
        this.m_6478_(MoverType.SELF, velocity);

        if (this.m_20096_() || this.f_19862_ || this.f_19863_) {
            // Axes blocked during the move bounce back weakly; free axes keep sliding with friction
            Vec3 moved = this.m_20182_().m_82546_(beforeMove);
            // A mismatch between intended and actual travel means the axis was blocked: 0.3
            // blocked becomes -0.036, 0.3 free keeps sliding at 0.168.
            double bx = Math.abs(moved.f_82479_ - velocity.f_82479_) > 1.0E-5D ? -velocity.f_82479_ * 0.12D : velocity.f_82479_ * 0.56D;
            double bz = Math.abs(moved.f_82481_ - velocity.f_82481_) > 1.0E-5D ? -velocity.f_82481_ * 0.12D : velocity.f_82481_ * 0.56D;
            // With f_19863_ set, only a downward velocity rebounds upward: -0.5 gives 0.06, while
            // an upward 0.2 gives max(0, -0.024) = 0.
            double by = this.f_19863_ ? Math.max(0.0D, -velocity.f_82480_ * 0.12D) : velocity.f_82480_;
            Vec3 bounced = new Vec3(bx, by, bz);
            this.m_20256_(bounced);

            // Example: after a rebound to 0.06 vertically, horizontal 0.168 (squared 0.0282) is
            // too fast to settle, but 0.03 (squared 0.0009) settles.
            if (this.m_20096_()
                    && bounced.m_165925_() <= SETTLE_HORIZONTAL_SPEED_SQR
                    && Math.abs(bounced.f_82480_) <= SETTLE_VERTICAL_SPEED) {
                this.f_19804_.m_135381_(DATA_SETTLED, true);
                this.m_20256_(Vec3.f_82478_);
            }
        }

        if (this.debrisAge >= MAX_LIFETIME_TICKS) {
            this.m_146870_();
        }
    }

    private void tickClientSpin() {
        if (!this.clientSpinInitialized) {
            // The first call seeds the clock from f_19797_ and puts the old value one unit behind,
            // never below 0, so interpolation starts with a normal step instead of a jump from
            // zero.
            this.clientSpinClock = this.f_19797_;
            this.clientSpinClockOld = Math.max(0.0F, this.clientSpinClock - 1.0F);
            this.clientSpinInitialized = true;
        } else {
            this.clientSpinClockOld = this.clientSpinClock;
        }

        // Spin slows down and stops once the debris has settled
        if (isSettled()) {
            this.clientSpinScale *= CLIENT_SPIN_DAMPING;
            // Starting from 1, the scale drops below 0.012 after 14 multiplications by 0.72
            // (0.72^14 is about 0.0101), and then it is forced to exactly 0.
            if (this.clientSpinScale < CLIENT_SPIN_STOP_EPSILON) {
                this.clientSpinScale = 0.0F;
            }
        } else {
            // If DATA_SETTLED turns false again, spin resumes at full rate immediately.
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
        setInitialRollDegrees(tag.m_128457_("InitialRoll"));
        // The stored kind is passed through byId, so an unknown id is saved back as LEFT_WING.
        this.f_19804_.m_135381_(DATA_KIND, DebrisKind.byId(tag.m_128451_("Kind")).id());
        this.f_19804_.m_135381_(DATA_SPIN_SEED, tag.m_128451_("SpinSeed"));
        this.f_19804_.m_135381_(DATA_SETTLED, tag.m_128471_("Settled"));
        this.debrisAge = Math.max(0, tag.m_128451_("DebrisAge"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("InitialRoll", initialRollDegrees());
        tag.m_128405_("Kind", debrisKind().id());
        tag.m_128405_("SpinSeed", spinSeed());
        tag.m_128379_("Settled", isSettled());
        tag.m_128405_("DebrisAge", this.debrisAge);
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

    public enum DebrisKind {
        LEFT_WING(0, "left_wing"),
        RIGHT_WING(1, "right_wing"),
        TAIL(2, "tail"),
        ENGINE(3, "engine"),
        LEFT_CONTROL_SURFACE(4, "left_control_surface"),
        RIGHT_CONTROL_SURFACE(5, "right_control_surface");

        private final int id;
        private final String resourceKey;

        DebrisKind(int id, String resourceKey) {
            this.id = id;
            this.resourceKey = resourceKey;
        }

        public int id() {
            return this.id;
        }

        public String resourceKey() {
            return this.resourceKey;
        }

        /**
         * Linear search over the six constants; any id outside 0 to 5 returns LEFT_WING instead of
         * null.
         */
        public static DebrisKind byId(int id) {
            for (DebrisKind value : values()) {
                if (value.id == id) {
                    return value;
                }
            }
            return LEFT_WING;
        }
    }
}
