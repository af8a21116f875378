/*
 * Plays a non-repeating sound at a fixed place, given either as an offset with f_119582_ true or
 * as world coordinates with it false. Attenuation is NONE when the caller says distance falloff
 * was already applied, else LINEAR. Ticking only counts age and stops the instance after 120
 * ticks, whether or not the clip has ended.
 */
package net.vallavia.mhwarfare.modules.drones.client.sound;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

final class DroneOneShotSoundInstance extends AbstractTickableSoundInstance {
    private static final int MAX_AGE_TICKS = 120;
    private int ageTicks;

    DroneOneShotSoundInstance(
            SoundEvent event,
            float volume,
            float pitch,
            DroneSpatialAudioMath.LocalOffset offset,
            boolean distanceAlreadyAttenuated) {
        super(event, SoundSource.NEUTRAL, RandomSource.m_216327_());
        this.f_119578_ = false;
        this.f_119579_ = 0;
        this.f_119582_ = true;
        this.f_119580_ = distanceAlreadyAttenuated
                ? SoundInstance.Attenuation.NONE
                : SoundInstance.Attenuation.LINEAR;
        this.f_119573_ = volume;
        this.f_119574_ = pitch;
        this.f_119575_ = offset.x();
        this.f_119576_ = offset.y();
        this.f_119577_ = offset.z();
    }

    DroneOneShotSoundInstance(
            SoundEvent event,
            float volume,
            float pitch,
            Vec3 worldPosition,
            boolean distanceAlreadyAttenuated) {
        super(event, SoundSource.NEUTRAL, RandomSource.m_216327_());
        this.f_119578_ = false;
        this.f_119579_ = 0;
        this.f_119582_ = false;
        this.f_119580_ = distanceAlreadyAttenuated
                ? SoundInstance.Attenuation.NONE
                : SoundInstance.Attenuation.LINEAR;
        this.f_119573_ = volume;
        this.f_119574_ = pitch;
        this.f_119575_ = worldPosition.f_82479_;
        this.f_119576_ = worldPosition.f_82480_;
        this.f_119577_ = worldPosition.f_82481_;
    }

    @Override
    public void m_7788_() {
        // Pre-increment means the stop happens on the 121st tick.
        if (++ageTicks > MAX_AGE_TICKS) {
            m_119609_();
        }
    }
}
