// Stand-in for net.minecraft.core.particles.ParticleType: a particle kind (rendering is a no-op here).
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    private String debugName;

    protected ParticleType(boolean overrideLimiter) {
    }

    ParticleType<T> named(String name) {
        this.debugName = name;
        return this;
    }

    @Override
    public String toString() {
        return debugName != null ? debugName : super.toString();
    }
}
