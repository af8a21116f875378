// Stand-in for net.minecraft.world.entity.item.ItemEntity (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    private UUID thrower;
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        m_146922_((float) (f_19796_.m_188500_() * 360.0D));
        m_20334_(f_19796_.m_188500_() * 0.2D - 0.1D, 0.2D, f_19796_.m_188500_() * 0.2D - 0.1D);
        m_32045_(stack);
    }

    public void m_32045_(ItemStack stack) { this.item = stack == null ? ItemStack.f_41583_ : stack; }
    public ItemStack m_32055_() { return item; }
    public void m_32060_() { pickupDelay = 10; }
    public void m_32010_(int ticks) { pickupDelay = ticks; }
    public void m_32052_(UUID thrower) { this.thrower = thrower; }

    @Override
    public boolean m_6097_() { return false; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (item.m_41619_()) {
            m_146870_();
            return;
        }
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
        Vec3 v = m_20184_();
        if (!m_20068_()) v = v.m_82520_(0.0D, -0.04D, 0.0D);
        m_20256_(v);
        m_6478_(MoverType.SELF, v);
        // The game uses the block-below friction times 0.98 and bounces landings; this stub always
        // uses 0.588 on ground.
        double friction = m_20096_() ? 0.588D : 0.98D;
        Vec3 after = m_20184_();
        m_20334_(after.f_82479_ * friction, after.f_82480_ * 0.98D, after.f_82481_ * friction);
        age++;
        if (age >= lifespan) m_146870_();
    }

    /**
     * The game spares items that resist the source and removes one only after 5 health is used up;
     * here any accepted hit discards it at once.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        m_146870_();
        return true;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128376_("Age", (short) age);
        tag.m_128376_("PickupDelay", (short) pickupDelay);
        if (thrower != null) tag.m_128362_("Thrower", thrower);
        if (!item.m_41619_()) {
            CompoundTag itemTag = new CompoundTag();
            item.m_41739_(itemTag);
            tag.m_128365_("Item", itemTag);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        age = tag.m_128448_("Age");
        pickupDelay = tag.m_128448_("PickupDelay");
        if (tag.m_128403_("Thrower")) thrower = tag.m_128342_("Thrower");
        m_32045_(ItemStack.m_41712_(tag.m_128469_("Item")));
        if (item.m_41619_()) m_146870_();
    }
}
