// Stand-in for net.minecraft.world.entity.WalkAnimationState (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void m_267771_(float speed) {
        this.speed = speed;
    }

    public void m_267566_(float target, float factor) {
        speedOld = speed;
        speed += (Math.min(target, 1.0F) - speed) * factor;
        position += speed;
    }

    public float m_267731_() { return speed; }
    public float m_267711_(float partial) { return speedOld + (speed - speedOld) * partial; }
    public float m_267756_() { return position; }
    public float m_267590_(float partial) { return position - speed * (1.0F - partial); }
    public boolean m_267780_() { return speed > 1.0E-5F; }
}
