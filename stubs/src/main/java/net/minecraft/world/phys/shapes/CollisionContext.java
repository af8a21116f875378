// Stand-in for net.minecraft.world.phys.shapes.CollisionContext (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext m_82749_() {
        return EntityCollisionContext.EMPTY;
    }
}
