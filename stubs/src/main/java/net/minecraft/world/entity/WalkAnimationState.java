// Stand-in for net.minecraft.world.entity.WalkAnimationState (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speed;
    private float position;

    public void m_267566_(float target, float factor) {
        speed += (Math.min(target, 1.0F) - speed) * factor;
        position += speed;
    }

    public float m_267731_() { return speed; }
}
