package net.vallavia.mhwarfare.modules.weapons.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;

/**
 * Short grey muzzle puff: drifts with a damped spawn velocity, swells and fades over its life.
 */
public final class PistolSmokeParticle extends TextureSheetParticle {

    private final SpriteSet sprites;
    private final float baseAlpha;
    private final float baseSize;

    PistolSmokeParticle(ClientLevel level, double x, double y, double z,
                        double velocityX, double velocityY, double velocityZ, SpriteSet sprites) {
        super(level, x, y, z, velocityX, velocityY, velocityZ);
        this.sprites = sprites;
        this.f_172258_ = 0.9f;
        this.f_107226_ = 0f;
        // 16 to 25 ticks, so a burst of puffs does not vanish all at once.
        this.f_107225_ = 16 + f_107223_.m_188503_(10);
        this.baseSize = 0.06f + (f_107223_.m_188501_() * 0.04f);
        this.f_107663_ = baseSize;
        this.baseAlpha = 0.45f + (f_107223_.m_188501_() * 0.15f);
        this.f_107230_ = baseAlpha;
        float shade = 0.72f + (f_107223_.m_188501_() * 0.10f);
        m_107253_(shade, shade, shade);
        this.f_107215_ = velocityX * 0.5 + ((f_107223_.m_188500_() - 0.5) * 0.004);
        this.f_107216_ = velocityY * 0.5 + 0.006;
        this.f_107217_ = velocityZ * 0.5 + ((f_107223_.m_188500_() - 0.5) * 0.004);
        m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        if (this.f_107220_) {
            return;
        }
        // Size and alpha follow age alone: the puff doubles in size while fading to nothing.
        float progress = Mth.m_14036_((float) this.f_107224_ / (float) this.f_107225_, 0f, 1f);
        this.f_107230_ = baseAlpha * (1f - progress);
        this.f_107663_ = baseSize * (1f + progress);
        m_108339_(sprites);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }
}
