// Stand-in for net.minecraft.world.entity.decoration.ArmorStand (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker;
    private boolean small;
    private boolean showArms;
    private boolean noBasePlate;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public void m_31678_(boolean noBasePlate) { this.noBasePlate = noBasePlate; }

    @Override
    public boolean m_6087_() { return !marker && super.m_6087_(); }

    /**
     * Unlike the game, which needs two quick punches and drops the stand as an item, any accepted
     * hit here removes it without drops.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || marker || m_9236_() == null || m_9236_().f_46443_) return false;
        m_142687_(RemovalReason.KILLED);
        return true;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Marker", marker);
        tag.m_128379_("Small", small);
        tag.m_128379_("ShowArms", showArms);
        tag.m_128379_("NoBasePlate", noBasePlate);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        marker = tag.m_128471_("Marker");
        small = tag.m_128471_("Small");
        showArms = tag.m_128471_("ShowArms");
        noBasePlate = tag.m_128471_("NoBasePlate");
    }
}
