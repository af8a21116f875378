/*
 * Renders a drifting smoke puff for the missile trail. The constructor gives each particle its own
 * randomized lifetime, size, opacity, grey shade and starting drift. Each update then rescales
 * size and opacity from StingerTrailVisualMath by age over lifetime. The Provider creates one
 * particle per spawn, all sharing one sprite set.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.client;

import net.vallavia.mhwarfare.modules.ordnance.stinger.presentation.StingerTrailVisualMath;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

public final class StingerTrailSmokeParticle extends TextureSheetParticle {

    private final SpriteSet sprites;
    /**
     * Stored so each update multiplies the original value and does not compound on the
     * already-scaled one.
     */
    private final float baseAlpha;
    private final float baseSize;

    private StingerTrailSmokeParticle(ClientLevel level, double x, double y, double z,
                                      double velocityX, double velocityY, double velocityZ,
                                      SpriteSet sprites) {
        super(level, x, y, z, velocityX, velocityY, velocityZ);
        this.sprites = sprites;
        this.f_172258_ = 0.978f;
        this.f_107226_ = 0f;
        this.f_107225_ = 180 + f_107223_.m_188503_(81);
        this.baseSize = 0.30f + (f_107223_.m_188501_() * 0.14f);
        this.f_107663_ = baseSize;
        this.baseAlpha = 0.82f + (f_107223_.m_188501_() * 0.10f);
        this.f_107230_ = baseAlpha;

        float smokeShade = 0.66f + (f_107223_.m_188501_() * 0.12f);
        m_107253_(smokeShade, smokeShade * 0.985f, smokeShade * 0.965f);
        // Keeps 0.62 of the spawn velocity and adds a small random sideways jitter. The vertical
        // part also gets a positive bias.
        this.f_107215_ = velocityX * 0.62 + ((f_107223_.m_188500_() - 0.5) * 0.008);
        this.f_107216_ = velocityY * 0.62 + (0.004 + (f_107223_.m_188500_() * 0.007));
        this.f_107217_ = velocityZ * 0.62 + ((f_107223_.m_188500_() - 0.5) * 0.008);
        m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // After the parent update, the rest is skipped when f_107220_ is set.
        if (this.f_107220_) {
            return;
        }

        // Age over lifetime, bounded to 0..1. For example, age 90 of a 180-tick lifetime gives
        // 0.5.
        float progress = Mth.m_14036_((float) this.f_107224_ / (float) this.f_107225_, 0f, 1f);
        this.f_107230_ = baseAlpha * StingerTrailVisualMath.alphaEnvelope(progress);
        this.f_107663_ = baseSize * StingerTrailVisualMath.sizeScale(progress);
        // Adds the same small amount to the vertical velocity every update, a steady upward drift
        // on top of the spawn bias.
        this.f_107216_ += 0.0003;
        m_108339_(sprites);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z,
                                double velocityX, double velocityY, double velocityZ) {
            return new StingerTrailSmokeParticle(level, x, y, z, velocityX, velocityY, velocityZ, sprites);
        }
    }
}
