// Stand-in for net.minecraft.world.phys.shapes.CollisionContext (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext m_82749_() {
        return EntityCollisionContext.EMPTY;
    }

    static CollisionContext m_82750_(Entity entity) {
        return new EntityCollisionContext(entity);
    }
}
