// Stand-in for net.minecraft.world.entity.boss.EnderDragonPart (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.entity.boss;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;

public class EnderDragonPart extends Entity {
    public final Entity f_31010_;
    public final String f_31011_;
    private final EntityDimensions size;

    public EnderDragonPart(Entity parent, String name, float width, float height) {
        super(parent.m_6095_(), parent.m_9236_());
        this.f_31010_ = parent;
        this.f_31011_ = name;
        this.size = EntityDimensions.m_20395_(width, height);
        m_6210_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return size == null ? super.m_6972_(pose) : size;
    }

    @Override
    public boolean m_6087_() { return true; }

    /**
     * The game calls the dragon's part-aware hurt overload; here the parent's plain hurt runs
     * instead.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return !m_6673_(source) && f_31010_.m_6469_(source, amount);
    }
}
