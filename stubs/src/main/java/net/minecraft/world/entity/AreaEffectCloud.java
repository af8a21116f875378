// Stand-in for net.minecraft.world.entity.AreaEffectCloud (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.entity;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity {
    private float radius = 3.0F;
    private float radiusOnUse;
    private float radiusPerTick;
    private int duration = 600;
    private int waitTime = 20;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
        f_19794_ = true;
    }

    public AreaEffectCloud(Level level, double x, double y, double z) {
        this(EntityType.f_19962_, level);
        m_6034_(x, y, z);
    }

    /**
     * There is no clamp here. Vanilla keeps the radius within 0 to 32.
     */
    public void m_19712_(float radius) {
        this.radius = radius;
        m_6210_();
    }

    @Override
    public void m_6210_() {
        double x = m_20185_(), y = m_20186_(), z = m_20189_();
        super.m_6210_();
        m_6034_(x, y, z);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return EntityDimensions.m_20395_(radius * 2.0F, 0.5F);
    }

    /**
     * The particle is ignored here. Vanilla setParticle stores it in synced data.
     */
    public void m_19724_(ParticleOptions particle) { }
    public int m_19748_() { return duration; }
    public void m_19734_(int duration) { this.duration = duration; }
    public void m_19740_(int waitTime) { this.waitTime = waitTime; }
    public void m_19738_(float radiusPerTick) { this.radiusPerTick = radiusPerTick; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_() == null || m_9236_().f_46443_) return;
        if (f_19797_ >= waitTime + duration) {
            m_146870_();
            return;
        }
        // The radius changes during the wait time too, and no effects are applied. Vanilla returns
        // while waiting and applies effects afterwards.
        if (radiusPerTick != 0.0F) {
            radius += radiusPerTick;
            if (radius < 0.5F) {
                m_146870_();
                return;
            }
            m_19712_(radius);
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Age", f_19797_);
        tag.m_128405_("Duration", duration);
        tag.m_128405_("WaitTime", waitTime);
        tag.m_128350_("Radius", radius);
        tag.m_128350_("RadiusPerTick", radiusPerTick);
        tag.m_128350_("RadiusOnUse", radiusOnUse);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        f_19797_ = tag.m_128451_("Age");
        duration = tag.m_128451_("Duration");
        waitTime = tag.m_128451_("WaitTime");
        radiusPerTick = tag.m_128457_("RadiusPerTick");
        radiusOnUse = tag.m_128457_("RadiusOnUse");
        m_19712_(tag.m_128457_("Radius"));
    }
}
