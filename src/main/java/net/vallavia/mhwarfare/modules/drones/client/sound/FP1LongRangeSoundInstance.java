/*
 * Plays a looping long-range engine sound for one drone emitter, choosing the jet flight bed or
 * the FP1 distant loop once at construction from the emitter profile. Each m_7788_ call computes a
 * target volume and pitch, then eases the stored values toward them with approach. The target
 * volume comes from distance, spool, condition and packet age; the target pitch comes from spool
 * and a smoothed radial velocity. For FP1 emitters, tickPassBy also arms on a predicted close
 * approach, tracks the nearest distance and fires a one-shot pass-by sound, then waits out a
 * cooldown. The instance stops itself and releases the emitter when the listener or level is gone,
 * or when packets are stale and the sound has faded out.
 */
package net.vallavia.mhwarfare.modules.drones.client.sound;

import net.vallavia.mhwarfare.modules.drones.audio.DroneMotionAcousticsMath;
import net.vallavia.mhwarfare.modules.drones.audio.FP1LongRangeAudioMath;
import net.vallavia.mhwarfare.modules.drones.audio.FP1PassByAudioMath;
import net.vallavia.mhwarfare.modules.drones.audio.JetLongRangeAudioMath;
import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.registry.ModSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class FP1LongRangeSoundInstance extends AbstractTickableSoundInstance {
    private final FP1LongRangeAudioClient.Emitter emitter;
    private float smoothedVolume;
    /**
     * Starts at the same 0.86 the constructor writes to f_119574_, so pitch smoothing begins from
     * the value already in use.
     */
    private float smoothedPitch = 0.86F;
    private float smoothedRadialVelocity;
    private boolean passByArmed;
    /**
     * Infinity means no approach is being tracked; Math.min with any real distance replaces it.
     */
    private float passByClosestDistance = Float.POSITIVE_INFINITY;
    private int passByCooldownTicks;

    FP1LongRangeSoundInstance(FP1LongRangeAudioClient.Emitter emitter) {
        super(emitter.profile() == FP1LongRangeAudioClient.Profile.UJ25_JET
                ? ModSounds.JET_DRONE_FLIGHT_BED.get()
                : ModSounds.FP1_DISTANT_ENGINE_LOOP.get(), SoundSource.NEUTRAL, RandomSource.m_216327_());
        this.emitter = emitter;
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        // The same field later receives the clamped smoothed volume, so the loop starts silent and
        // fades in through approach.
        this.f_119573_ = 0.0F;
        this.f_119574_ = 0.86F;
        // Set before the first update so the sound begins at the emitter's predicted position
        // rather than at the origin.
        updatePosition(emitter.predictedPosition());
    }

    @Override
    public boolean m_7784_() {
        return true;
    }

    @Override
    public void m_7788_() {
        Minecraft minecraft = Minecraft.m_91087_();
        Entity listener = minecraft.f_91074_;
        if (listener == null || minecraft.f_91073_ == null) {
            forceStop();
            return;
        }

        // A dimension mismatch only zeroes the target volume, so the loop fades out; the stop
        // itself waits for the stale-packet check at the end.
        boolean sameDimension = minecraft.f_91073_.m_46472_().m_135782_().equals(emitter.dimension());
        Vec3 sourcePosition = emitter.predictedPosition();
        Vec3 offset = sourcePosition.m_82546_(listener.m_20182_());
        float distance = (float) offset.m_82553_();
        boolean jet = emitter.profile() == FP1LongRangeAudioClient.Profile.UJ25_JET;
        boolean localPathAvailable = emitter.hasActiveLocalPath();
        float targetVolume = sameDimension
                ? jet
                ? JetLongRangeAudioMath.volume(distance, emitter.spool(), emitter.condition(),
                emitter.ticksSincePacket(), localPathAvailable)
                : FP1LongRangeAudioMath.volume(distance, emitter.spool(), emitter.condition(),
                emitter.ticksSincePacket(), localPathAvailable)
                : 0.0F;
        // Duck the jet loop while a jet pass-by sound is playing.
        if (jet && emitter.jetPassBySound() != null) {
            // While a jet pass-by sound exists the loop is cut to 32% of its target, e.g. 0.50
            // becomes 0.16.
            targetVolume *= 0.32F;
        }
        float targetRadialVelocity = DroneMotionAcousticsMath.radialVelocityBlocksPerSecond(
                sourcePosition.f_82479_, sourcePosition.f_82480_, sourcePosition.f_82481_,
                listener.m_20185_(), listener.m_20186_(), listener.m_20189_(),
                emitter.velocity().f_82479_, emitter.velocity().f_82480_, emitter.velocity().f_82481_,
                listener.m_20184_().f_82479_, listener.m_20184_().f_82480_, listener.m_20184_().f_82481_);
        float relativeSpeed = DroneMotionAcousticsMath.relativeSpeedBlocksPerSecond(
                emitter.velocity().f_82479_, emitter.velocity().f_82480_, emitter.velocity().f_82481_,
                listener.m_20184_().f_82479_, listener.m_20184_().f_82480_, listener.m_20184_().f_82481_);
        // Velocity is per tick; convert to blocks per second.
        float sourceSpeed = (float) emitter.velocity().m_82553_() * 20.0F;
        // Pass-by detection runs only for FP1 emitters; the jet profile has its own pass-by sound,
        // which is only used here for ducking.
        if (!jet) {
            tickPassBy(minecraft, listener, sourcePosition, sameDimension, distance, sourceSpeed, relativeSpeed,
                    targetRadialVelocity);
        }
        smoothedRadialVelocity = approach(smoothedRadialVelocity, targetRadialVelocity,
                DroneMotionAcousticsMath.motionResponse(0.10F, 0.24F, relativeSpeed, targetRadialVelocity));
        // With a local path the volume closes 10% of the gap per update, otherwise 32%; from 0
        // toward 0.5 the first step is 0.05 versus 0.16.
        float volumeResponse = localPathAvailable ? 0.10F : 0.32F;
        smoothedVolume = approach(smoothedVolume, targetVolume, volumeResponse);
        float targetPitch = jet
                ? JetLongRangeAudioMath.pitch(emitter.spool(), smoothedRadialVelocity)
                : FP1LongRangeAudioMath.pitch(emitter.spool(), smoothedRadialVelocity);
        // Pitch eases at 4.5% per update so Doppler-like shifts from the radial velocity glide
        // instead of jumping.
        smoothedPitch = approach(smoothedPitch, targetPitch, 0.045F);
        // Only the output is clamped (jet 0.54, FP1 0.76); smoothedVolume itself keeps the
        // unclamped eased value.
        this.f_119573_ = Mth.m_14036_(smoothedVolume, 0.0F, jet ? 0.54F : 0.76F);
        this.f_119574_ = jet ? Mth.m_14036_(smoothedPitch, 0.72F, 1.20F) : Mth.m_14036_(smoothedPitch, 0.68F, 1.08F);
        updatePosition(sourcePosition);

        // Both conditions are needed: a silent emitter with recent packets (44 or fewer updates)
        // stays alive so it can fade back in.
        if (emitter.ticksSincePacket() > 44 && smoothedVolume <= 0.0005F) {
            forceStop();
        }
    }

    private void tickPassBy(Minecraft minecraft, Entity listener, Vec3 sourcePosition, boolean sameDimension,
                            float distance, float sourceSpeed, float relativeSpeed, float radialVelocity) {
        // The cooldown counts down before the freshness check, so it keeps expiring even while the
        // emitter is stale or in another dimension.
        if (passByCooldownTicks > 0) {
            passByCooldownTicks--;
        }
        boolean fresh = emitter.ticksSincePacket() <= 10;
        // Stale or cross-dimension data disarms and forgets the tracked approach, so old positions
        // can't trigger a pass-by later.
        if (!sameDimension || !fresh) {
            passByArmed = false;
            passByClosestDistance = Float.POSITIVE_INFINITY;
            return;
        }

        // A reset condition takes precedence over arming in the same update.
        if (FP1PassByAudioMath.shouldReset(distance, sourceSpeed)) {
            passByArmed = false;
            passByClosestDistance = Float.POSITIVE_INFINITY;
        } else if (passByCooldownTicks <= 0
                && FP1PassByAudioMath.shouldArmPredicted(distance, sourceSpeed, relativeSpeed, radialVelocity)) {
            passByArmed = true;
            // Seeding with the predicted closest distance lets a fast approach count its nearest
            // point before the drone actually reaches it.
            passByClosestDistance = Math.min(distance,
                    FP1PassByAudioMath.predictedClosestDistance(distance, relativeSpeed, radialVelocity));
        }

        if (passByArmed) {
            // While armed, the lowest distance seen so far is kept, and that value sets the
            // pass-by volume.
            passByClosestDistance = Math.min(passByClosestDistance, distance);
        }
        if (passByCooldownTicks <= 0
                && FP1PassByAudioMath.shouldTriggerClosest(passByArmed, passByClosestDistance,
                sourceSpeed, radialVelocity)) {
            playPassBy(minecraft, listener, sourcePosition,
                    FP1PassByAudioMath.volume(passByClosestDistance, sourceSpeed, emitter.condition()),
                    FP1PassByAudioMath.pitch(sourceSpeed));
            // After firing, 160 updates must pass before the detector can arm or trigger again.
            passByCooldownTicks = 160;
            passByArmed = false;
            passByClosestDistance = Float.POSITIVE_INFINITY;
        }
    }

    private static void playPassBy(Minecraft minecraft, Entity listener, Vec3 sourcePosition,
                                   float volume, float pitch) {
        // Near-silent pass-bys are skipped rather than queued.
        if (volume <= 0.001F) {
            return;
        }
        // In FPV mode the sound is placed as an offset from the listener using its m_146908_
        // value, matching how updatePosition places the loop.
        if (ClientDroneFpvManager.isActive()) {
            DroneSpatialAudioMath.LocalOffset offset = DroneSpatialAudioMath.operatorRelative(
                    sourcePosition.f_82479_, sourcePosition.f_82480_, sourcePosition.f_82481_,
                    listener.m_20185_(), listener.m_20186_(), listener.m_20189_(), listener.m_146908_());
            minecraft.m_91106_().m_120372_(new DroneOneShotSoundInstance(
                    ModSounds.FP1_PASS_BY.get(), volume, pitch, offset, true));
            return;
        }
        minecraft.m_91106_().m_120372_(new DroneOneShotSoundInstance(
                ModSounds.FP1_PASS_BY.get(), volume, pitch, sourcePosition, true));
    }

    /**
     * Writes world coordinates with f_119582_ false, or an operator-relative offset with f_119582_
     * true while ClientDroneFpvManager is active.
     */
    private void updatePosition(Vec3 sourcePosition) {
        Minecraft minecraft = Minecraft.m_91087_();
        Entity listener = minecraft.f_91074_;
        if (listener == null) {
            this.f_119582_ = false;
            this.f_119575_ = sourcePosition.f_82479_;
            this.f_119576_ = sourcePosition.f_82480_;
            this.f_119577_ = sourcePosition.f_82481_;
            return;
        }
        if (!ClientDroneFpvManager.isActive()) {
            this.f_119582_ = false;
            this.f_119575_ = sourcePosition.f_82479_;
            this.f_119576_ = sourcePosition.f_82480_;
            this.f_119577_ = sourcePosition.f_82481_;
            return;
        }
        DroneSpatialAudioMath.LocalOffset local = DroneSpatialAudioMath.operatorRelative(
                sourcePosition.f_82479_, sourcePosition.f_82480_, sourcePosition.f_82481_,
                listener.m_20185_(), listener.m_20186_(), listener.m_20189_(), listener.m_146908_());
        this.f_119582_ = true;
        this.f_119575_ = local.x();
        this.f_119576_ = local.y();
        this.f_119577_ = local.z();
    }

    /**
     * Releases the emitter before m_119609_; it is reached from m_7788_ on a missing listener or
     * level, or on a stale, faded emitter.
     */
    public void forceStop() {
        emitter.release(this);
        this.m_119609_();
    }

    /**
     * Moves a fraction of the gap toward target, with response clamped to 0..1 so it never
     * overshoots; 0.2 toward 1.0 at 0.1 gives 0.28.
     */
    private static float approach(float current, float target, float response) {
        return current + (target - current) * Mth.m_14036_(response, 0.0F, 1.0F);
    }
}
