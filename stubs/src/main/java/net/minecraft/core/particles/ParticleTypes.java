// Stand-in for net.minecraft.core.particles.ParticleTypes: the vanilla particle types the mod spawns (names are labels).
package net.minecraft.core.particles;

public final class ParticleTypes {
    /**
     * Unlike vanilla, none of these types is registered in a particle-type registry here; each
     * name string only serves as the label that toString returns.
     */
    public static final ParticleType<BlockParticleOption> f_123794_ = new ParticleType<BlockParticleOption>(false) { }.named("block");
    public static final SimpleParticleType f_123744_ = simple("flame");
    public static final SimpleParticleType f_123747_ = simple("dripping_water");
    public static final SimpleParticleType f_123755_ = simple("large_smoke");
    public static final SimpleParticleType f_123756_ = simple("lava");
    public static final SimpleParticleType f_123759_ = simple("poof");
    public static final SimpleParticleType f_123762_ = simple("smoke");
    public static final SimpleParticleType f_123769_ = simple("splash");
    public static final SimpleParticleType f_123777_ = simple("campfire_cosy_smoke");
    public static final SimpleParticleType f_123795_ = simple("bubble");
    public static final SimpleParticleType f_123796_ = simple("cloud");
    public static final SimpleParticleType f_123797_ = simple("crit");
    public static final SimpleParticleType f_123810_ = simple("soul_fire_flame");
    public static final SimpleParticleType f_123812_ = simple("explosion_emitter");
    public static final SimpleParticleType f_123813_ = simple("explosion");
    public static final SimpleParticleType f_175830_ = simple("electric_spark");

    private ParticleTypes() {
    }

    private static SimpleParticleType simple(String name) {
        SimpleParticleType t = new SimpleParticleType(false);
        t.named(name);
        return t;
    }
}
