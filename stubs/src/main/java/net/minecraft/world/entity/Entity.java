// Stand-in for net.minecraft.world.entity.Entity (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.Team;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public abstract class Entity extends net.minecraftforge.common.capabilities.CapabilityProvider<Entity> {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final AABB INITIAL_AABB = new AABB(0, 0, 0, 0, 0, 0);

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private Level f_19853_;
    protected UUID f_19820_;
    protected final SynchedEntityData f_19804_;
    protected final RandomSource f_19796_;

    public int f_19797_;
    public float f_19789_;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public float f_19859_;
    public float f_19860_;
    public boolean f_19794_;
    public boolean f_19812_;
    public boolean f_19850_;
    public boolean f_19862_;
    public boolean f_19863_;
    public boolean f_19864_;
    public int f_19802_;
    public boolean f_19811_;

    private Vec3 position = Vec3.f_82478_;
    private BlockPos blockPosition;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private AABB bb = INITIAL_AABB;
    private EntityDimensions dimensions;
    private boolean onGround;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean silent;
    private boolean invisible;
    private boolean glowing;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private boolean swimming;
    private boolean customNameVisible;
    private Component customName;
    private Pose pose = Pose.STANDING;
    private int remainingFireTicks;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private boolean inWater;
    private final Map<TagKey<Fluid>, Double> fluidHeight = new HashMap<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.f_19853_ = level;
        this.f_19820_ = UUID.randomUUID();
        this.f_19796_ = RandomSource.m_216327_();
        this.dimensions = type == null ? EntityDimensions.m_20395_(0.6F, 1.8F) : type.m_20680_();
        this.f_19804_ = new SynchedEntityData(this);
        this.m_6034_(0.0D, 0.0D, 0.0D);
        this.m_8097_();
    }

    // ----- identity -----

    public EntityType<?> m_6095_() { return type; }
    public int m_19879_() { return id; }
    public void m_20234_(int id) { this.id = id; }
    public UUID m_20148_() { return f_19820_; }
    public void m_20084_(UUID uuid) { this.f_19820_ = uuid; }
    public String m_20149_() { return f_19820_.toString(); }
    public String m_6302_() { return m_20149_(); }
    public SynchedEntityData m_20088_() { return f_19804_; }
    public RandomSource m_217043_() { return f_19796_; }

    public Level m_9236_() { return f_19853_; }
    protected void m_284535_(Level level) { this.f_19853_ = level; }

    public MinecraftServer m_20194_() {
        return f_19853_ == null ? null : f_19853_.m_7654_();
    }

    public DamageSources m_269291_() {
        return f_19853_.m_269111_();
    }

    // ----- hooks overridden by subclasses -----

    protected void m_8097_() {
    }

    protected void m_7378_(CompoundTag tag) {
    }

    protected void m_7380_(CompoundTag tag) {
    }

    // ----- removal -----

    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    public void m_6074_() {
        m_142687_(RemovalReason.KILLED);
    }

    public void m_142687_(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        // Here a destroying reason ejects the passengers and riding always stops. Vanilla
        // setRemoved does it the other way round: it stops riding only for a destroying reason,
        // always dismounts the passengers and also notifies the level callback.
        if (removalReason.m_146965_()) m_20153_();
        m_8127_();
    }

    public boolean m_213877_() { return removalReason != null; }
    public void m_146912_() { removalReason = null; }
    public RemovalReason m_146911_() { return removalReason; }
    public boolean m_6084_() { return !m_213877_(); }

    // ----- ticking -----

    public void m_8119_() {
        m_6075_();
    }

    public void m_6075_() {
        f_19859_ = yRot;
        f_19860_ = xRot;
        if (f_19853_ != null) {
            // In water (which ends a fall and a fire) by the fluid in the box, as updateInWaterStateAndDoFluidPushing does.
            inWater = updateFluidHeight(FluidTags.f_13131_);
            if (inWater) f_19789_ = remainingFireTicks = 0;
            updateFluidHeight(FluidTags.f_13132_);
        }
        // Fire only counts down here. Vanilla baseTick also burns the entity for 1 damage every 20
        // ticks while out of lava, and lava sets it on fire and halves the fall distance.
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (f_19802_ > 0) f_19802_--;
        // Below the world a non-living entity is discarded, as vanilla's onBelowWorld does.
        if (!(this instanceof LivingEntity) && f_19853_ != null && position.f_82480_ < f_19853_.m_141937_() - 64) m_146870_();
    }

    // Whether a fluid of the tag touches the box (less 0.001), and its highest surface above the box's bottom.
    private boolean updateFluidHeight(TagKey<Fluid> tag) {
        // This only measures the fluid. Vanilla updateFluidHeightAndDoFluidPushing also adds the
        // fluid's flow to the entity's motion, and it skips the check when the box touches an
        // unloaded chunk.
        AABB box = bb.m_82406_(0.001D);
        boolean touching = false;
        double height = 0.0D;
        for (BlockPos pos : BlockPos.m_121976_(Mth.m_14107_(box.f_82288_), Mth.m_14107_(box.f_82289_), Mth.m_14107_(box.f_82290_),
                Mth.m_14165_(box.f_82291_) - 1, Mth.m_14165_(box.f_82292_) - 1, Mth.m_14165_(box.f_82293_) - 1)) {
            FluidState fluid = f_19853_.m_6425_(pos);
            double top = pos.m_123342_() + fluid.m_76155_(f_19853_, pos);
            if (fluid.m_205070_(tag) && top >= box.f_82289_) {
                touching = true;
                height = Math.max(height, top - box.f_82289_);
            }
        }
        fluidHeight.put(tag, height);
        return touching;
    }

    /** Called by the stand-in Level for each entity tick: old position/rotation, tick count, tick(). */
    public void tickInLevel() {
        f_19854_ = f_19790_ = position.f_82479_;
        f_19855_ = f_19791_ = position.f_82480_;
        f_19856_ = f_19792_ = position.f_82481_;
        f_19859_ = yRot;
        f_19860_ = xRot;
        f_19797_++;
        if (vehicle != null) {
            if (vehicle.m_213877_()) {
                m_8127_();
            } else {
                m_6034_(vehicle.m_20185_(), vehicle.m_20186_() + vehicle.m_6048_() + m_6049_(), vehicle.m_20189_());
            }
        }
        m_8119_();
    }

    public void onAddedToWorld() {}
    public void onRemovedFromWorld() {}

    // ----- position -----

    public Vec3 m_20182_() { return position; }
    public double m_20185_() { return position.f_82479_; }
    public double m_20186_() { return position.f_82480_; }
    public double m_20189_() { return position.f_82481_; }
    public double m_20188_() { return position.f_82480_ + m_20192_(); }

    public BlockPos m_20183_() {
        if (blockPosition == null) blockPosition = BlockPos.m_274561_(position.f_82479_, position.f_82480_, position.f_82481_);
        return blockPosition;
    }

    public ChunkPos m_146902_() { return new ChunkPos(m_20183_()); }
    public int m_146903_() { return (int) Math.floor(position.f_82479_); }
    public int m_146904_() { return (int) Math.floor(position.f_82480_); }
    public int m_146907_() { return (int) Math.floor(position.f_82481_); }

    public void m_20343_(double x, double y, double z) {
        if (position.f_82479_ != x || position.f_82480_ != y || position.f_82481_ != z) {
            position = new Vec3(x, y, z);
            blockPosition = null;
        }
    }

    public void m_6034_(double x, double y, double z) {
        m_20343_(x, y, z);
        m_20011_(m_142242_());
    }

    public void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_20343_(x, y, z);
        f_19854_ = f_19790_ = x;
        f_19855_ = f_19791_ = y;
        f_19856_ = f_19792_ = z;
        m_146922_(yRot);
        m_146926_(xRot);
        f_19859_ = yRot;
        f_19860_ = xRot;
        m_6034_(x, y, z);
    }

    public Vec3 m_20318_(float partial) {
        return new Vec3(f_19790_ + (position.f_82479_ - f_19790_) * partial,
            f_19791_ + (position.f_82480_ - f_19791_) * partial,
            f_19792_ + (position.f_82481_ - f_19792_) * partial);
    }

    public Vec3 m_146892_() {
        return new Vec3(position.f_82479_, m_20188_(), position.f_82481_);
    }

    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        m_6034_(x, y, z);
        m_19915_(yRot, xRot);
    }

    public void m_217006_(double x, double y, double z) {
    }

    // ----- rotation -----

    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }

    public void m_146922_(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public void m_146926_(float xRot) {
        // The value is wrapped by 360 and clamped to -90..90 here, so 120 becomes 90. Vanilla
        // setXRot stores any finite value as given.
        if (Float.isFinite(xRot)) this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot % 360.0F));
    }

    protected void m_19915_(float yRot, float xRot) {
        m_146922_(yRot % 360.0F);
        m_146926_(xRot % 360.0F);
    }

    public float m_6080_() { return 0.0F; }
    public void m_5616_(float yHeadRot) {}
    public void m_5618_(float yBodyRot) {}
    public float m_5675_(float partial) { return partial == 1.0F ? yRot : f_19859_ + (yRot - f_19859_) * partial; }
    public float m_5686_(float partial) { return partial == 1.0F ? xRot : f_19860_ + (xRot - f_19860_) * partial; }

    public Direction m_6350_() {
        return Direction.m_122364_(yRot);
    }

    public Vec3 m_20154_() {
        return m_20252_(1.0F);
    }

    public Vec3 m_20252_(float partial) {
        return Vec3.m_82498_(m_5686_(partial), m_5675_(partial));
    }

    // ----- motion -----

    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 v) { this.deltaMovement = v; }
    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); }
    public void m_5997_(double x, double y, double z) {
        m_20256_(deltaMovement.m_82520_(x, y, z));
        f_19812_ = true;
    }

    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }
    public boolean m_20068_() { return noGravity; }
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }
    public void m_5834_() { f_19864_ = true; }

    public void m_6478_(MoverType moverType, Vec3 movement) {
        if (f_19794_ || f_19853_ == null) {
            m_6034_(position.f_82479_ + movement.f_82479_, position.f_82480_ + movement.f_82480_, position.f_82481_ + movement.f_82481_);
            f_19862_ = false;
            f_19863_ = false;
            return;
        }
        // Collision here is simplified and covers blocks only. Unlike vanilla move, there is no
        // step-up, no entity or world-border collision, no fall damage, no block friction or speed
        // factor, and no stepping or inside-block effects.
        Vec3 allowed = collide(movement);
        if (allowed.m_82556_() > 1.0E-7D) {
            m_6034_(position.f_82479_ + allowed.f_82479_, position.f_82480_ + allowed.f_82480_, position.f_82481_ + allowed.f_82481_);
        }
        boolean cx = Math.abs(movement.f_82479_ - allowed.f_82479_) > 1.0E-5D;
        boolean cz = Math.abs(movement.f_82481_ - allowed.f_82481_) > 1.0E-5D;
        f_19862_ = cx || cz;
        f_19863_ = movement.f_82480_ != allowed.f_82480_;
        onGround = f_19863_ && movement.f_82480_ < 0.0D;
        if (onGround) {
            f_19789_ = 0.0F;
        } else if (allowed.f_82480_ < 0.0D) {
            f_19789_ -= (float) allowed.f_82480_;
        }
        if (cx || cz || f_19863_) {
            Vec3 v = deltaMovement;
            m_20334_(cx ? 0.0D : v.f_82479_, f_19863_ ? 0.0D : v.f_82480_, cz ? 0.0D : v.f_82481_);
        }
    }

    private Vec3 collide(Vec3 movement) {
        if (movement.m_82556_() == 0.0D) return movement;
        AABB box = m_20191_();
        List<AABB> obstacles = blockBoxes(box.m_82369_(movement));
        if (obstacles.isEmpty()) return movement;
        double dy = clipAxis(obstacles, box, 1, movement.f_82480_);
        box = box.m_82386_(0, dy, 0);
        double dx;
        double dz;
        if (Math.abs(movement.f_82479_) >= Math.abs(movement.f_82481_)) {
            dx = clipAxis(obstacles, box, 0, movement.f_82479_);
            box = box.m_82386_(dx, 0, 0);
            dz = clipAxis(obstacles, box, 2, movement.f_82481_);
        } else {
            dz = clipAxis(obstacles, box, 2, movement.f_82481_);
            box = box.m_82386_(0, 0, dz);
            dx = clipAxis(obstacles, box, 0, movement.f_82479_);
        }
        return new Vec3(dx, dy, dz);
    }

    private List<AABB> blockBoxes(AABB area) {
        List<AABB> out = new ArrayList<>();
        int x0 = (int) Math.floor(area.f_82288_ - 1.0E-7D), x1 = (int) Math.floor(area.f_82291_ + 1.0E-7D);
        int y0 = (int) Math.floor(area.f_82289_ - 1.0E-7D) - 1, y1 = (int) Math.floor(area.f_82292_ + 1.0E-7D);
        int z0 = (int) Math.floor(area.f_82290_ - 1.0E-7D), z1 = (int) Math.floor(area.f_82293_ + 1.0E-7D);
        long volume = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        // Above 262144 blocks no obstacles are gathered, so the move goes through unclipped.
        // Vanilla block collision has no such size limit.
        if (volume > 262144L) return out;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = f_19853_.m_8055_(pos);
                    if (state == null || state.m_60795_()) continue;
                    VoxelShape shape = state.m_60812_(f_19853_, pos);
                    if (shape == null) continue;
                    for (AABB b : shape.m_83299_()) {
                        AABB placed = b.m_82386_(x, y, z);
                        if (placed.m_82381_(area)) out.add(placed);
                    }
                }
            }
        }
        return out;
    }

    private static double clipAxis(List<AABB> obstacles, AABB box, int axis, double delta) {
        if (Math.abs(delta) < 1.0E-7D) return 0.0D;
        for (AABB o : obstacles) {
            double oMin, oMax, bMin, bMax;
            boolean overlap;
            if (axis == 0) {
                overlap = o.f_82289_ < box.f_82292_ - 1.0E-7D && o.f_82292_ > box.f_82289_ + 1.0E-7D
                    && o.f_82290_ < box.f_82293_ - 1.0E-7D && o.f_82293_ > box.f_82290_ + 1.0E-7D;
                oMin = o.f_82288_; oMax = o.f_82291_; bMin = box.f_82288_; bMax = box.f_82291_;
            } else if (axis == 1) {
                overlap = o.f_82288_ < box.f_82291_ - 1.0E-7D && o.f_82291_ > box.f_82288_ + 1.0E-7D
                    && o.f_82290_ < box.f_82293_ - 1.0E-7D && o.f_82293_ > box.f_82290_ + 1.0E-7D;
                oMin = o.f_82289_; oMax = o.f_82292_; bMin = box.f_82289_; bMax = box.f_82292_;
            } else {
                overlap = o.f_82288_ < box.f_82291_ - 1.0E-7D && o.f_82291_ > box.f_82288_ + 1.0E-7D
                    && o.f_82289_ < box.f_82292_ - 1.0E-7D && o.f_82292_ > box.f_82289_ + 1.0E-7D;
                oMin = o.f_82290_; oMax = o.f_82293_; bMin = box.f_82290_; bMax = box.f_82293_;
            }
            if (!overlap) continue;
            if (delta > 0.0D && oMin >= bMax - 1.0E-7D) {
                delta = Math.min(delta, oMin - bMax);
            } else if (delta < 0.0D && oMax <= bMin + 1.0E-7D) {
                delta = Math.max(delta, oMax - bMin);
            }
        }
        return Math.abs(delta) < 1.0E-7D ? 0.0D : delta;
    }

    // ----- size -----

    public AABB m_20191_() { return bb; }
    public void m_20011_(AABB bb) { this.bb = bb; }
    protected AABB m_142242_() { return dimensions.m_20393_(position); }
    public float m_20205_() { return dimensions.f_20377_; }
    public float m_20206_() { return dimensions.f_20378_; }
    public EntityDimensions m_6972_(Pose pose) { return type == null ? dimensions : type.m_20680_(); }

    public void m_6210_() {
        this.dimensions = m_6972_(pose);
        m_20011_(m_142242_());
    }

    public float m_20236_(Pose pose) { return m_6380_(pose, m_6972_(pose)); }
    protected float m_6380_(Pose pose, EntityDimensions dims) { return dims.f_20378_ * 0.85F; }
    public float m_20192_() { return m_20236_(pose); }
    public float m_6143_() { return 0.0F; }
    public Pose m_20089_() { return pose; }
    /**
     * This only stores the pose. In vanilla the synced pose update also refreshes the dimensions
     * and the bounding box.
     */
    public void m_20124_(Pose pose) { this.pose = pose; }

    // ----- distances -----

    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); }
    public double m_20280_(Entity other) { return position.m_82557_(other.position); }
    public double m_20238_(Vec3 pos) { return position.m_82557_(pos); }
    public double m_20275_(double x, double y, double z) { return position.m_82531_(x, y, z); }

    // ----- state flags -----

    public void m_20331_(boolean v) { this.invulnerable = v; }
    public void m_20225_(boolean v) { this.silent = v; }
    public boolean m_20145_() { return invisible; }
    public void m_6842_(boolean v) { this.invisible = v; }
    public boolean m_20142_() { return sprinting; }
    public void m_6858_(boolean v) { this.sprinting = v; }
    public boolean m_6144_() { return shiftKeyDown; }
    public void m_20260_(boolean v) { this.shiftKeyDown = v; }
    public boolean m_6069_() { return swimming; }
    public void m_20282_(boolean v) { this.swimming = v; }
    public boolean m_20069_() { return inWater; }
    public boolean m_20072_() { return inWater; }
    public double m_204036_(TagKey<Fluid> fluid) { return fluidHeight.getOrDefault(fluid, 0.0D); }
    public boolean m_5833_() { return false; }

    public boolean m_6087_() { return false; }
    public boolean m_6094_() { return false; }
    public boolean m_5829_() { return false; }
    public boolean m_6097_() { return true; }

    // ----- tags / names -----

    public Set<String> m_19880_() { return tags; }
    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); }

    public Component m_7755_() {
        return customName != null ? customName : m_5677_();
    }

    protected Component m_5677_() {
        return Component.m_237115_(type == null ? "entity.unknown" : type.m_20675_());
    }

    /**
     * This gives the plain name. Vanilla getDisplayName adds team formatting, a hover event and
     * the UUID as insertion text.
     */
    public Component m_5446_() { return m_7755_(); }

    public Team m_5647_() {
        return f_19853_ == null ? null : f_19853_.m_6188_().m_83500_(m_6302_());
    }

    public void m_213846_(Component message) {
    }

    // ----- damage -----

    public boolean m_6673_(DamageSource source) {
        if (m_213877_()) return true;
        // Only the causing-player exception is kept. Vanilla also lets bypass-invulnerability
        // damage through, and it makes fire-immune entities immune to fire damage.
        if (!invulnerable) return false;
        return !(source.m_7639_() instanceof Player p && p.m_150110_().f_35937_);
    }

    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        m_5834_();
        return false;
    }

    public void m_7822_(byte eventId) {
    }

    // ----- interaction -----

    public InteractionResult m_6096_(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult m_7111_(Player player, Vec3 location, InteractionHand hand) { return InteractionResult.PASS; }
    public ItemStack m_142340_() { return null; }
    public PushReaction m_7752_() { return PushReaction.NORMAL; }
    public boolean m_6000_(double x, double y, double z) {
        double dx = position.f_82479_ - x, dy = position.f_82480_ - y, dz = position.f_82481_ - z;
        return m_6783_(dx * dx + dy * dy + dz * dz);
    }
    public boolean m_6783_(double distanceSqr) {
        double size = bb.m_82309_();
        if (Double.isNaN(size)) size = 1.0D;
        size *= 64.0D;
        return distanceSqr < size * size;
    }
    public Packet<ClientGamePacketListener> m_5654_() { return null; }

    public net.minecraft.world.entity.item.ItemEntity m_19983_(ItemStack stack) {
        return m_20000_(stack, 0.0F);
    }

    public net.minecraft.world.entity.item.ItemEntity m_20000_(ItemStack stack, float yOffset) {
        if (stack == null || stack.m_41619_() || f_19853_ == null || f_19853_.f_46443_) return null;
        net.minecraft.world.entity.item.ItemEntity item =
            new net.minecraft.world.entity.item.ItemEntity(f_19853_, m_20185_(), m_20186_() + yOffset, m_20189_(), stack);
        item.m_32060_();
        f_19853_.m_7967_(item);
        return item;
    }

    // ----- riding -----

    public Entity m_20202_() { return vehicle; }
    public List<Entity> m_20197_() { return Collections.unmodifiableList(passengers); }
    public boolean m_20159_() { return vehicle != null; }

    /**
     * The force flag is ignored here, and so are the couldAcceptPassenger, canRide and
     * canAddPassenger checks and the reset to the standing pose, unlike vanilla startRiding.
     * Passengers are also only appended, while vanilla on the server puts a player ahead of a
     * first passenger that is not a player.
     */
    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == this || vehicle == this.vehicle) return false;
        for (Entity e = vehicle; e != null; e = e.vehicle) if (e == this) return false;
        if (this.vehicle != null) m_8127_();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        m_6034_(vehicle.m_20185_(), vehicle.m_20186_() + vehicle.m_6048_() + m_6049_(), vehicle.m_20189_());
        return true;
    }

    public void m_8127_() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.passengers.remove(this);
        }
    }

    public void m_20153_() {
        for (Entity p : new ArrayList<>(passengers)) p.m_8127_();
    }

    public double m_6048_() { return m_20206_() * 0.75D; }
    public double m_6049_() { return 0.0D; }

    // ----- save / load -----

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public boolean m_20223_(CompoundTag tag) {
        if (m_213877_() && !removalReason.m_146966_()) return false;
        // A type that is not saved (the player's) writes nothing, as vanilla's encode id is null for it.
        String id = type == null ? null : type.idString();
        // A null type saves without an id and returns true here. Vanilla returns false whenever
        // there is no encode id.
        if (id != null && !type.m_20584_()) return false;
        if (id != null) tag.m_128359_("id", id);
        m_20240_(tag);
        return true;
    }

    public CompoundTag m_20240_(CompoundTag tag) {
        // Air, PortalCooldown, TicksFrozen, HasVisualFire and Passengers are never written here,
        // unlike vanilla saveWithoutId.
        tag.m_128365_("Pos", doubles(position.f_82479_, position.f_82480_, position.f_82481_));
        tag.m_128365_("Motion", doubles(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        ListTag rot = new ListTag();
        rot.add(FloatTag.m_128566_(yRot));
        rot.add(FloatTag.m_128566_(xRot));
        tag.m_128365_("Rotation", rot);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128376_("Fire", (short) remainingFireTicks);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", f_19820_);
        // The name is stored as plain text here. Vanilla writes it as component JSON and reads it
        // back as JSON, so styles survive in vanilla but not here.
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (silent) tag.m_128379_("Silent", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (glowing) tag.m_128379_("Glowing", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.m_129297_(t));
            tag.m_128365_("Tags", list);
        }
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        CompoundTag caps = serializeCaps();
        if (!caps.m_128456_()) tag.m_128365_("ForgeCaps", caps);
        m_7380_(tag);
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        if (tag == null) return;
        ListTag pos = tag.m_128437_("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.m_128437_("Motion", Tag.TAG_DOUBLE);
        ListTag rot = tag.m_128437_("Rotation", Tag.TAG_FLOAT);
        if (motion.size() == 3) {
            m_20334_(clampMotion(motion.m_128772_(0)), clampMotion(motion.m_128772_(1)), clampMotion(motion.m_128772_(2)));
        }
        if (pos.size() == 3) {
            // There is no clamping or finiteness check here. Vanilla load clamps x and z to
            // ±3.0000512E7 and y to ±2.0E7, and it throws on a non-finite position or rotation.
            double x = pos.m_128772_(0), y = pos.m_128772_(1), z = pos.m_128772_(2);
            m_20343_(x, y, z);
            f_19854_ = f_19790_ = x;
            f_19855_ = f_19791_ = y;
            f_19856_ = f_19792_ = z;
        }
        if (rot.size() == 2) {
            m_146922_(rot.m_128775_(0));
            m_146926_(rot.m_128775_(1));
            f_19859_ = yRot;
            f_19860_ = xRot;
        }
        f_19789_ = tag.m_128457_("FallDistance");
        remainingFireTicks = tag.m_128448_("Fire");
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) f_19820_ = tag.m_128342_("UUID");
        if (tag.m_128441_("CustomName")) customName = Component.m_237113_(tag.m_128461_("CustomName"));
        customNameVisible = tag.m_128471_("CustomNameVisible");
        silent = tag.m_128471_("Silent");
        noGravity = tag.m_128471_("NoGravity");
        glowing = tag.m_128471_("Glowing");
        if (tag.m_128441_("Tags")) {
            tags.clear();
            ListTag list = tag.m_128437_("Tags", Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
        }
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData").m_6426_();
        if (tag.m_128441_("ForgeCaps")) deserializeCaps(tag.m_128469_("ForgeCaps"));
        m_20011_(m_142242_());
        m_7378_(tag);
    }

    private static double clampMotion(double v) {
        return Math.abs(v) > 10.0D ? 0.0D : v;
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.m_128500_(v));
        return list;
    }

    // ----- capabilities (Forge) -----

    public <T> LazyOptional<T> getCapability(Capability<T> cap) {
        return getCapability(cap, null);
    }

    @Override
    public String toString() {
        String name = getClass().getSimpleName();
        return name + "['" + m_7755_().getString() + "'/" + id + ", x=" + String.format("%.2f", position.f_82479_)
            + ", y=" + String.format("%.2f", position.f_82480_) + ", z=" + String.format("%.2f", position.f_82481_) + "]";
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean m_146965_() { return destroy; }
        public boolean m_146966_() { return save; }
    }
}
