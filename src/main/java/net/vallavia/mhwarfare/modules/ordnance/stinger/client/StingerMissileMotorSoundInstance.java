/*
 * Plays a looping motor sound that follows one missile entity and is driven by
 * StingerMissileSoundManager through rebind, setListenerPosition, setSourceActive and forceStop.
 * Each call to m_7788_ eases volume and pitch toward targets taken from the missile's motor
 * progress and its distance from the listener. When the source is marked inactive, the missile is
 * gone or its motor stops, the sound fades out and then stops itself.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.client;

import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceSounds;
import net.vallavia.mhwarfare.modules.ordnance.stinger.entity.StingerMissileEntity;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class StingerMissileMotorSoundInstance extends AbstractTickableSoundInstance {

    /**
     * Not final, so rebind can swap in a new entity object for the same sound.
     */
    private StingerMissileEntity missile;
    private boolean sourceActive = true;
    private Vec3 listenerPosition;
    private float smoothedVolume;
    private float smoothedPitch = 1.0f;

    /**
     * A null listener falls back to Vec3.f_82478_. Volume starts at 0 and pitch at 1 so the first
     * updates fade in from silence.
     */
    public StingerMissileMotorSoundInstance(StingerMissileEntity missile, Vec3 listenerPosition) {
        super(OrdnanceSounds.STINGER_MOTOR_LOOP.get(), SoundSource.PLAYERS, RandomSource.m_216327_());
        this.missile = missile;
        this.listenerPosition = listenerPosition == null ? Vec3.f_82478_ : listenerPosition;
        f_119578_ = true;
        f_119579_ = 0;
        f_119580_ = SoundInstance.Attenuation.NONE;
        f_119573_ = 0.0f;
        f_119574_ = 1.0f;
        updatePosition();
    }

    @Override
    public boolean m_7784_() {
        return true;
    }

    @Override
    public void m_7788_() {
        StingerMissileEntity current = missile;
        // The sound counts as active only if every check passes. The motor check here means the
        // sound fades on its own even while the manager still marks it active.
        boolean active = sourceActive && current != null && !current.m_213877_() && current.isMotorActive();
        if (!active) {
            // Fade out before stopping instead of cutting off abruptly
            smoothedVolume = approach(smoothedVolume, 0.0f, 0.28f);
            f_119573_ = smoothedVolume;
            // Starting from volume 1.0 with response 0.28, the volume is 0.72^n after n calls, so
            // it first drops to 0.01 or below on the 15th call.
            if (smoothedVolume <= 0.01f) {
                m_119609_();
            }
            return;
        }

        updatePosition();
        float progress = current.motorPresentationProgress();
        double distance = listenerPosition.m_82554_(current.m_20182_());
        float distanceGain = StingerMissileAudioMath.distanceGain(distance);
        float targetVolume = Mth.m_14179_(progress, 0.48f, 1.0f) * distanceGain;
        float targetPitch = Mth.m_14179_(progress, 0.94f, 1.08f);
        // Volume reacts faster than pitch (0.30 against 0.10). From 0 toward 1, volume goes 0.30,
        // 0.51, 0.657 over three calls. Both values pass through Mth.m_14036_ with bounds 0..1 and
        // 0.88..1.14 before being written.
        smoothedVolume = approach(smoothedVolume, targetVolume, 0.30f);
        smoothedPitch = approach(smoothedPitch, targetPitch, 0.10f);
        f_119573_ = Mth.m_14036_(smoothedVolume, 0.0f, 1.0f);
        f_119574_ = Mth.m_14036_(smoothedPitch, 0.88f, 1.14f);
    }

    /**
     * A null replacement is ignored and the old missile is kept. Any other replacement re-marks
     * the source active, so a sound that was fading picks up again.
     */
    public void rebind(StingerMissileEntity replacement) {
        if (replacement == null) {
            return;
        }
        missile = replacement;
        sourceActive = true;
        updatePosition();
    }

    /**
     * A null position is ignored and the last known listener position stays in use.
     */
    public void setListenerPosition(Vec3 listenerPosition) {
        if (listenerPosition != null) {
            this.listenerPosition = listenerPosition;
        }
    }

    public void setSourceActive(boolean active) {
        sourceActive = active;
    }

    public void forceStop() {
        m_119609_();
    }

    private void updatePosition() {
        StingerMissileEntity current = missile;
        if (current == null) {
            return;
        }
        f_119582_ = false;
        f_119575_ = current.m_20185_();
        f_119576_ = current.m_20186_();
        f_119577_ = current.m_20189_();
    }

    /**
     * Moves current a fraction of the way toward target. The fraction is bounded to 0..1, so 1
     * jumps straight to the target and 0 never moves.
     */
    private static float approach(float current, float target, float response) {
        return current + (target - current) * Mth.m_14036_(response, 0f, 1f);
    }
}
