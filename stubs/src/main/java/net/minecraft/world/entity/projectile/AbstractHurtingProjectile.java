// Stand-in for net.minecraft.world.entity.projectile.AbstractHurtingProjectile (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractHurtingProjectile extends Projectile {
    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }
}
