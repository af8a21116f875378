// Stand-in for net.minecraft.world.phys.EntityHitResult (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class EntityHitResult extends HitResult {
    private final Entity entity;

    /**
     * Lacks Minecraft's constructor that takes the entity's own position.
     */
    public EntityHitResult(Entity entity, Vec3 location) {
        super(location);
        this.entity = entity;
    }

    public Entity m_82443_() { return entity; }

    @Override
    public Type m_6662_() {
        return Type.ENTITY;
    }
}
