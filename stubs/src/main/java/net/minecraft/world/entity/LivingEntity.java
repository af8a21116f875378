// Stand-in for net.minecraft.world.entity.LivingEntity (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Health, hurt timers, equipment, item use and effect durations live in plain fields and maps,
 * while damage, death and movement are simplified.
 */
public abstract class LivingEntity extends Entity {
    public final WalkAnimationState f_267362_ = new WalkAnimationState();
    public int f_20916_;
    public int f_20917_;
    public int f_20919_;
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    protected boolean f_20890_;
    protected float f_20898_;
    protected ItemStack f_20935_ = ItemStack.f_41583_;
    protected int f_20936_;

    private float health;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private boolean usingItem;
    private DamageSource lastDamageSource;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Attribute, Double> attributeBases = new HashMap<>();
    private final Map<MobEffect, Integer> activeEffects = new HashMap<>();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = m_21233_();
        this.f_20883_ = this.f_20885_ = m_146908_();
        this.f_19850_ = true;
    }

    // ----- attributes / health -----

    public double m_21133_(Attribute attribute) {
        // Unlike the game, modifiers and effects are ignored: the result is the set base or the
        // attribute default.
        Double base = attributeBases.get(attribute);
        return base != null ? base : attribute.m_22082_();
    }

    /** Sets the base value the stand-in reports for an attribute (for example max health or armor). */
    public void setAttributeBase(Attribute attribute, double value) {
        attributeBases.put(attribute, value);
        if (attribute == Attributes.f_22276_ && health > value) health = (float) value;
    }

    public float m_21223_() { return health; }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, m_21233_()));
    }

    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    public boolean m_21224_() { return health <= 0.0F; }
    public int m_21230_() { return (int) Math.floor(m_21133_(Attributes.f_22284_)); }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    public DamageSource m_21225_() { return lastDamageSource; }

    // ----- damage -----

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Unlike the game, only LivingHurtEvent is posted; there is no shield blocking,
        // absorption, or enchantment and effect protection, and only armor reduces damage.
        if (m_6673_(source) || m_9236_() == null || m_9236_().f_46443_ || m_21224_()) return false;
        LivingHurtEvent hurtEvent = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurtEvent)) return false;
        amount = hurtEvent.getAmount();
        boolean fresh = true;
        if (f_19802_ > 10) {
            if (amount <= f_20898_) return false;
            float extra = amount - f_20898_;
            f_20898_ = amount;
            amount = extra;
            fresh = false;
        } else {
            f_20898_ = amount;
            f_19802_ = 20;
            f_20917_ = 10;
            f_20916_ = f_20917_;
        }
        float afterArmor = source.m_269533_(DamageTypeTags.f_268490_) ? amount
                : CombatRules.m_19272_(amount, m_21230_(), (float) m_21133_(Attributes.f_22285_));
        lastDamageSource = source;
        m_21153_(health - afterArmor);
        m_5834_();
        if (fresh) {
            Entity attacker = source.m_7639_();
            Entity direct = source.m_7640_();
            Entity pusher = direct != null ? direct : attacker;
            if (pusher != null && pusher != this) {
                double dx = pusher.m_20185_() - m_20185_();
                double dz = pusher.m_20189_() - m_20189_();
                m_147240_(0.4D, dx, dz);
            }
        }
        if (m_21224_()) m_6667_(source);
        return true;
    }

    public void m_147240_(double strength, double x, double z) {
        strength *= 1.0D - m_21133_(Attributes.f_22278_);
        if (strength <= 0.0D) return;
        f_19812_ = true;
        double len = Math.sqrt(x * x + z * z);
        if (len < 1.0E-5D) return;
        Vec3 v = m_20184_();
        Vec3 push = new Vec3(x / len * strength, 0, z / len * strength);
        m_20334_(v.f_82479_ / 2.0D - push.f_82479_, m_20096_() ? Math.min(0.4D, v.f_82480_ / 2.0D + strength) : v.f_82480_,
            v.f_82481_ / 2.0D - push.f_82481_);
    }

    public void m_6667_(DamageSource source) {
        if (f_20890_) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            if (health <= 0.0F) health = 1.0F;
            return;
        }
        // Unlike the game, no drops, experience or kill credit follow; only the dying pose is set.
        f_20890_ = true;
        m_20124_(Pose.DYING);
    }

    @Override
    public void m_6074_() {
        if (m_9236_() == null) {
            health = 0.0F;
            m_142687_(RemovalReason.KILLED);
            return;
        }
        // The game kills through generic-kill damage; here health is zeroed and death runs
        // directly, so no hurt event fires.
        health = 0.0F;
        m_6667_(m_269291_().m_287172_());
    }

    // ----- ticking -----

    @Override
    public void m_6075_() {
        super.m_6075_();
        if (f_20916_ > 0) f_20916_--;
        if (m_21224_()) {
            f_20919_++;
            if (f_20919_ >= 20 && !m_213877_()) m_142687_(RemovalReason.KILLED);
        }
        // Effects only count down here; they apply nothing each tick.
        activeEffects.replaceAll((effect, ticks) -> ticks - 1);
        activeEffects.values().removeIf(ticks -> ticks <= 0);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // As the game's using-item update: the use goes on while the hand holds the same item, and stops when it changes.
        if (usingItem && ItemStack.m_41656_(m_21120_(usedHand), f_20935_)) {
            f_20935_ = m_21120_(usedHand);
            f_20936_--;
        } else if (usingItem) {
            m_5810_();
        }
        m_8107_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
    }

    public void m_8107_() {
        // Simplified movement with no input, jumping, fluids or block friction: gravity 0.08 and
        // fixed friction.
        if (m_20159_() || m_21224_()) return;
        Vec3 v = m_20184_();
        if (!m_20068_()) v = v.m_82520_(0.0D, -0.08D, 0.0D);
        m_20256_(v);
        if (v.m_82556_() > 1.0E-8D) m_6478_(MoverType.SELF, v);
        double friction = m_20096_() ? 0.546D : 0.91D;
        Vec3 after = m_20184_();
        m_20334_(after.f_82479_ * friction, after.f_82480_ * 0.98D, after.f_82481_ * friction);
    }

    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_() || m_9236_() == null) return false;
        Vec3 from = new Vec3(m_20185_(), m_20188_(), m_20189_());
        Vec3 to = new Vec3(other.m_20185_(), other.m_20188_(), other.m_20189_());
        double dist = from.m_82554_(to);
        if (dist > 128.0D) return false;
        // Unlike the game's ray clip, points every 0.2 blocks are sampled, so shapes thinner than
        // a step can be missed.
        int steps = (int) Math.ceil(dist / 0.2D);
        for (int i = 1; i < steps; i++) {
            Vec3 p = from.m_165921_(to, (double) i / steps);
            net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_);
            net.minecraft.world.level.block.state.BlockState state = m_9236_().m_8055_(pos);
            if (state == null || state.m_60795_()) continue;
            for (net.minecraft.world.phys.AABB box : state.m_60812_(m_9236_(), pos).m_83299_()) {
                if (box.m_82338_(pos).m_82390_(p)) return false;
            }
        }
        return true;
    }

    // ----- equipment -----

    public ItemStack m_6844_(EquipmentSlot slot) {
        ItemStack stack = equipment.get(slot);
        return stack == null ? ItemStack.f_41583_ : stack;
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    // ----- item use -----

    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || usingItem) return;
        f_20935_ = stack;
        f_20936_ = stack.m_41779_();
        usedHand = hand;
        usingItem = true;
    }

    public void m_5810_() {
        usingItem = false;
        f_20935_ = ItemStack.f_41583_;
        f_20936_ = 0;
    }

    public boolean m_6117_() { return usingItem; }
    public ItemStack m_21211_() { return f_20935_; }
    public InteractionHand m_7655_() { return usedHand; }
    public boolean m_21255_() { return false; }
    public boolean m_5803_() { return false; }

    // ----- rotation -----

    @Override
    public float m_6080_() { return f_20885_; }

    @Override
    public void m_5616_(float yHeadRot) { this.f_20885_ = yHeadRot; }

    @Override
    public void m_5618_(float yBodyRot) { this.f_20883_ = yBodyRot; }

    // ----- effects -----

    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    // ----- save -----

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Only health, hurt time and death time are saved, unlike the game, which also saves
        // effects and attributes.
        tag.m_128350_("Health", health);
        tag.m_128376_("HurtTime", (short) f_20916_);
        tag.m_128376_("DeathTime", (short) f_20919_);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) health = tag.m_128457_("Health");
        f_20916_ = tag.m_128448_("HurtTime");
        f_20919_ = tag.m_128448_("DeathTime");
    }
}
