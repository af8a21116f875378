/*
 * Plays one looping layer for one drone entity and reshapes it every tick. Each tick first checks
 * whether the bound entity is still a usable source. If it is not, the sound fades toward silence;
 * otherwise spool, speed and condition are smoothed toward the drone's current values. The shared
 * DroneAcousticState supplies gains, near and far blends, distance and radial velocity. These feed
 * calculateVolume and calculatePitch, whose targets are smoothed again with profile-specific rates
 * and then clamped. rebind and setSourceActive let the owner move the sound to a replacement
 * entity or fade it without stopping it, and forceStop ends it.
 */
package net.vallavia.mhwarfare.modules.drones.client.sound;

import net.vallavia.mhwarfare.modules.drones.audio.DroneMotionAcousticsMath;
import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public final class DroneLoopSoundInstance extends AbstractTickableSoundInstance {
    private Entity drone;
    private final DroneSoundProfile profile;
    private final DroneSoundLayer layer;
    private final DroneAcousticState acoustics;
    private final float staticDetune;

    private boolean sourceActive = true;
    private float smoothedSpool;
    private float smoothedSpeed;
    private float smoothedCondition = 1.0F;
    private float smoothedVolume;
    private float smoothedPitch = 1.0F;
    private float smoothedRadialVelocity;

    public DroneLoopSoundInstance(Entity drone,
                                  DroneSoundProfile profile,
                                  DroneSoundLayer layer,
                                  SoundEvent soundEvent,
                                  DroneAcousticState acoustics) {
        super(soundEvent, SoundSource.NEUTRAL, RandomSource.m_216327_());
        this.drone = drone;
        this.profile = profile;
        this.layer = layer;
        this.acoustics = acoustics;
        // Gives each drone a fixed pitch offset. The low 16 bits of the uuid hash map to 0..1,
        // then to 1 ± range; for FP_1, hash 0 gives 0.992 and 0xFFFF gives 1.008.
        float detuneRange = switch (profile) {
            case SYCH_1 -> 0.010F;
            case WILD_HORNETS -> 0.032F;
            case MAVIC -> 0.016F;
            case P1_SUN -> 0.024F;
            case FP_1 -> 0.008F;
            case JET -> 0.005F;
            case BABA_YAGA -> 0.012F;
        };
        float hashUnit = (drone.m_20148_().hashCode() & 0xFFFF) / 65535.0F;
        this.staticDetune = 1.0F + (hashUnit - 0.5F) * 2.0F * detuneRange;
        this.f_119578_ = true;
        this.f_119579_ = 0;
        // With attenuation set to NONE, any distance falloff has to come from the gains and blends
        // used in calculateVolume.
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        this.f_119573_ = 0.0F;
        this.f_119574_ = 1.0F;
        updatePosition();
    }

    @Override
    public boolean m_7784_() {
        return true;
    }

    @Override
    public void m_7788_() {
        Entity source = drone;
        // The source is unusable when deactivated, null, flagged by m_213877_, or when its current
        // profile differs from the one this instance was built for.
        boolean validSource = sourceActive
                && source != null
                && !source.m_213877_()
                && DroneSoundProfile.of(source) == profile;
        if (!validSource) {
            // Each step fades by a fixed share of the remaining gap; volume goes 1.0, 0.76, 0.578
            // and so on. Condition and pitch keep their last values, and the position is not
            // updated.
            smoothedSpool = approach(smoothedSpool, 0.0F, 0.20F);
            smoothedSpeed = approach(smoothedSpeed, 0.0F, 0.12F);
            smoothedRadialVelocity = approach(smoothedRadialVelocity, 0.0F, 0.16F);
            smoothedVolume = approach(smoothedVolume, 0.0F, 0.24F);
            this.f_119573_ = Math.max(0.0F, smoothedVolume);
            return;
        }

        float targetSpool = profile.spool(source);
        // Speed is the m_20184_ vector length times 20; the AIRFLOW, DAMAGE_RATTLE and
        // booster-pitch thresholds are on this scale.
        float targetSpeed = (float) source.m_20184_().m_82553_() * 20.0F;
        float targetCondition = profile.condition(source);
        smoothedSpool = approach(smoothedSpool, targetSpool, 0.105F);
        smoothedSpeed = approach(smoothedSpeed, targetSpeed, 0.075F);
        smoothedCondition = approach(smoothedCondition, targetCondition, 0.055F);

        updatePosition();
        updateDoppler();
        float targetVolume = calculateVolume();
        float targetPitch = calculatePitch();
        // The booster layer uses its own response rates whatever the profile.
        if (layer == DroneSoundLayer.BOOSTER) {
            smoothedVolume = approach(smoothedVolume, targetVolume,
                    FP1EngineAudioTuning.boosterVolumeResponse());
            smoothedPitch = approach(smoothedPitch, targetPitch,
                    FP1EngineAudioTuning.boosterPitchResponse());
        } else {
            // Slower responses for JET and P1_SUN make their volume and pitch glide more than
            // other profiles, which use 0.085 and 0.060.
            smoothedVolume = approach(smoothedVolume, targetVolume,
                    profile == DroneSoundProfile.FP_1 ? FP1EngineAudioTuning.volumeResponse()
                            : profile == DroneSoundProfile.JET ? 0.040F
                            : profile == DroneSoundProfile.P1_SUN ? 0.045F : 0.085F);
            smoothedPitch = approach(smoothedPitch, targetPitch,
                    profile == DroneSoundProfile.FP_1 ? FP1EngineAudioTuning.pitchResponse()
                            : profile == DroneSoundProfile.JET ? 0.034F
                            : profile == DroneSoundProfile.P1_SUN ? 0.026F : 0.060F);
        }
        // Volume is capped per case; profiles other than FP_1 and JET may reach 1.12. Pitch is
        // always clamped to 0.52–1.52.
        float maximumVolume = layer == DroneSoundLayer.BOOSTER
                ? FP1EngineAudioTuning.maximumBoosterLoopVolume()
                : profile == DroneSoundProfile.FP_1
                ? FP1EngineAudioTuning.maximumEngineLoopVolume()
                : profile == DroneSoundProfile.JET ? 1.0F : 1.12F;
        this.f_119573_ = Mth.m_14036_(smoothedVolume, 0.0F, maximumVolume);
        this.f_119574_ = Mth.m_14036_(smoothedPitch, 0.52F, 1.52F);
    }

    public void rebind(Entity replacement) {
        // A null replacement or one with a different profile is ignored, leaving the old binding
        // intact.
        if (replacement == null || DroneSoundProfile.of(replacement) != profile) {
            return;
        }
        this.drone = replacement;
        this.sourceActive = true;
        updatePosition();
    }

    /**
     * Passing false makes each tick fade toward silence and sets a zero Doppler target. The
     * instance stays alive until forceStop.
     */
    public void setSourceActive(boolean active) {
        this.sourceActive = active;
    }

    /**
     * Multiplies a profile base volume by a layer-specific curve, the layer gain, directivity and
     * a near, far or handover blend. It then applies per-class trims for hornet and Molniya-1
     * entities.
     */
    private float calculateVolume() {
        Entity source = drone;
        if (source == null) return 0.0F;
        float acousticGain = acoustics.layerGain(layer);
        float directivity = profile.directivityMultiplier(source, acoustics.listenerPosition(), layer);
        float nearBlend = acoustics.nearBlend();
        float farBlend = acoustics.farBlend();
        // FP_1 motors and JET bands use long-range handover gains in place of nearBlend.
        float motorBlend = profile == DroneSoundProfile.FP_1
                ? FP1LongRangeAudioClient.localMotorHandoverGain(source.m_20148_(),
                acoustics.distanceBlocks())
                : nearBlend;
        float jetBlend = profile == DroneSoundProfile.JET
                ? FP1LongRangeAudioClient.localJetHandoverGain(source.m_20148_(),
                acoustics.distanceBlocks())
                : nearBlend;
        float roughness = profile.mechanicalRoughness(source);
        // Sine over f_19797_ at the profile's beat rate, phase-shifted by m_19879_, so drones with
        // different values there beat out of step.
        float beat = (float) Math.sin(source.f_19797_ * profile.rotorBeatRate() + source.m_19879_() * 0.73D);
        // Depth grows with roughness; for example, depth 0.05 and roughness 0.5 swing the
        // modulation between 0.90 and 1.10.
        float rotorModulation = 1.0F + beat * (profile.rotorBeatDepth() + roughness * 0.10F);

        float rawVolume = switch (layer) {
            // The 0.68 exponent lifts low spool values; spool 0.25 gives about 0.39.
            case MOTOR -> profile.baseMotorVolume() * (float) Math.pow(smoothedSpool, 0.68D)
                    * acousticGain * directivity * motorBlend;
            case JET_IDLE, JET_MID, JET_HIGH -> profile.baseMotorVolume()
                    * (float) JetDroneAudioMixMath.gain(jetBand(layer), smoothedSpool)
                    * acousticGain * directivity * jetBlend;
            case BOOSTER -> {
                // Only FP1Entity sources get booster intensity; any other source makes this layer
                // silent.
                float intensity = source instanceof FP1Entity fp1
                        ? FP1EngineAudioTuning.boosterIntensity(
                        fp1.getLaunchBoosterBurnTicks())
                        : 0.0F;
                yield profile.baseBoosterVolume() * intensity * acousticGain * directivity;
            }
            case PROPELLER -> profile.basePropellerVolume() * rotorModulation
                    * (float) Math.pow(smoothedSpool, 0.78D) * acousticGain * directivity * nearBlend;
            case FAR_FIELD -> profile.baseFarFieldVolume() * (0.94F + rotorModulation * 0.06F)
                    * (float) Math.pow(smoothedSpool, 0.82D) * acousticGain * directivity * farBlend;
            case AIRFLOW -> {
                float onset = profile == DroneSoundProfile.SYCH_1 ? 6.0F : 12.0F;
                float scale = profile == DroneSoundProfile.SYCH_1 ? 42.0F : 38.0F;
                // No airflow below the onset speed. For non-SYCH_1 at speed 31: (31 − 12) / 38 =
                // 0.5, squared 0.25, times 0.055. Unlike most layers, directivity is not applied.
                float airflow = Mth.m_14036_((smoothedSpeed - onset) / scale, 0.0F, 1.0F);
                float maximum = profile == DroneSoundProfile.SYCH_1 ? 0.28F : 0.055F;
                yield airflow * airflow * maximum * acousticGain * nearBlend;
            }
            case DAMAGE_RATTLE -> {
                // Silent while condition stays at or above 0.76. At condition 0.38, damage is 0.5
                // and is squared to 0.25 before scaling by motion.
                float damage = Mth.m_14036_((0.76F - smoothedCondition) / 0.76F, 0.0F, 1.0F);
                float motion = Math.max(smoothedSpool, Mth.m_14036_(smoothedSpeed / 18.0F, 0.0F, 1.0F));
                yield damage * damage * motion * 0.48F * acousticGain * directivity * nearBlend;
            }
            // A constant level while burning, independent of spool, directivity and blends.
            case BATTERY_FIRE -> profile.burning(source) ? 0.62F * acousticGain : 0.0F;
        };
        // Hornet and Molniya-1 entities mute the booster and rescale the other layers.
        if (source instanceof HornetEntity) return rawVolume * switch (layer) {
            case MOTOR -> 0.58F;
            case JET_IDLE, JET_MID, JET_HIGH -> 1.0F;
            case BOOSTER -> 0.0F;
            case PROPELLER -> 0.62F;
            case FAR_FIELD -> 0.44F;
            case AIRFLOW -> 1.42F;
            case DAMAGE_RATTLE -> 0.56F;
            case BATTERY_FIRE -> 1.0F;
        };
        if (source instanceof Molniya1Entity) return rawVolume * switch (layer) {
            case MOTOR -> 0.34F;
            case JET_IDLE, JET_MID, JET_HIGH -> 1.0F;
            case BOOSTER -> 0.0F;
            case PROPELLER -> 0.38F;
            case FAR_FIELD -> 0.20F;
            case AIRFLOW -> 0.42F;
            case DAMAGE_RATTLE -> 0.34F;
            case BATTERY_FIRE -> 1.0F;
        };
        return rawVolume;
    }

    /**
     * Final pitch is base × staticDetune × Doppler factor × mechanical flutter; the tick then
     * smooths and clamps it.
     */
    private float calculatePitch() {
        Entity source = drone;
        if (source == null) return 1.0F;
        // Per-layer weight passed to weightedDopplerFactor, from 0.08 for BATTERY_FIRE up to 0.88
        // for PROPELLER.
        float tonalWeight = switch (layer) {
            case MOTOR -> 0.72F;
            case JET_IDLE -> 0.72F;
            case JET_MID -> 0.64F;
            case JET_HIGH -> 0.58F;
            case BOOSTER -> 0.34F;
            case PROPELLER -> 0.88F;
            case FAR_FIELD -> 0.56F;
            case AIRFLOW -> 0.22F;
            case DAMAGE_RATTLE -> 0.40F;
            case BATTERY_FIRE -> 0.08F;
        };
        float doppler = DroneMotionAcousticsMath.weightedDopplerFactor(smoothedRadialVelocity, tonalWeight);
        float damage = 1.0F - smoothedCondition;
        float roughness = profile.mechanicalRoughness(source);
        // Hunting depth scales from 35% at zero spool to 100% at full spool.
        float normalRpmHunting = (float) Math.sin(source.f_19797_ * profile.rotorBeatRate() * 0.73D
                + source.m_19879_() * 0.37D) * profile.rpmHuntingDepth() * (0.35F + smoothedSpool * 0.65F);
        float mechanicalFlutter = 1.0F + normalRpmHunting
                + (float) Math.sin(source.f_19797_ * 0.29D + source.m_19879_() * 0.61D)
                * (damage * 0.018F + roughness * 0.032F);
        float base = switch (layer) {
            case MOTOR -> profile.motorPitch(smoothedSpool);
            case JET_IDLE, JET_MID, JET_HIGH -> (float) JetDroneAudioMixMath.pitch(
                    jetBand(layer), smoothedSpool);
            case BOOSTER -> FP1EngineAudioTuning.boosterPitch(smoothedSpeed);
            case PROPELLER -> profile.propellerPitch(smoothedSpool);
            case FAR_FIELD -> profile.farFieldPitch(smoothedSpool);
            // Rises from 0.86 and reaches its 1.18 ceiling at speed 19.2.
            case AIRFLOW -> 0.86F + Mth.m_14036_(smoothedSpeed / 60.0F, 0.0F, 0.32F);
            case DAMAGE_RATTLE -> 0.88F + smoothedSpool * 0.16F;
            case BATTERY_FIRE -> 0.96F + (float) Math.sin(source.f_19797_ * 0.13D) * 0.025F;
        };
        return base * staticDetune * doppler * mechanicalFlutter;
    }

    /**
     * Without a local player or outside FPV, world coordinates are used with f_119582_ false. In
     * FPV, an offset relative to the operator's position and yaw is used with f_119582_ true.
     */
    private void updatePosition() {
        Entity source = drone;
        if (source == null) return;
        Minecraft minecraft = Minecraft.m_91087_();
        Entity listener = minecraft.f_91074_;
        if (listener == null) {
            this.f_119582_ = false;
            this.f_119575_ = source.m_20185_();
            this.f_119576_ = source.m_20186_();
            this.f_119577_ = source.m_20189_();
            return;
        }
        if (!ClientDroneFpvManager.isActive()) {
            this.f_119582_ = false;
            this.f_119575_ = source.m_20185_();
            this.f_119576_ = source.m_20186_();
            this.f_119577_ = source.m_20189_();
            return;
        }
        DroneSpatialAudioMath.LocalOffset offset = DroneSpatialAudioMath.operatorRelative(
                source.m_20185_(), source.m_20186_(), source.m_20189_(),
                listener.m_20185_(), listener.m_20186_(), listener.m_20189_(),
                listener.m_146908_());
        this.f_119582_ = true;
        this.f_119575_ = offset.x();
        this.f_119576_ = offset.y();
        this.f_119577_ = offset.z();
    }

    private void updateDoppler() {
        // Deactivated sources glide back to zero radial velocity and so to no Doppler shift.
        float targetRadialVelocity = sourceActive
                ? acoustics.radialVelocityBlocksPerSecond()
                : 0.0F;
        // FP_1 passes lower response bounds to motionResponse than other profiles.
        float response = DroneMotionAcousticsMath.motionResponse(
                profile == DroneSoundProfile.FP_1 ? 0.052F : 0.070F,
                profile == DroneSoundProfile.FP_1 ? 0.160F : 0.200F,
                acoustics.relativeSpeedBlocksPerSecond(),
                targetRadialVelocity);
        smoothedRadialVelocity = approach(smoothedRadialVelocity, targetRadialVelocity,
                response);
    }

    public void forceStop() {
        m_119609_();
    }

    /**
     * Layers other than JET_MID and JET_HIGH map to IDLE.
     */
    private static JetDroneAudioMixMath.Band jetBand(DroneSoundLayer layer) {
        return switch (layer) {
            case JET_MID -> JetDroneAudioMixMath.Band.MID;
            case JET_HIGH -> JetDroneAudioMixMath.Band.HIGH;
            default -> JetDroneAudioMixMath.Band.IDLE;
        };
    }

    /**
     * Moves a clamped fraction of the gap each call. Example: from 0 toward 1 at 0.105 gives
     * 0.105, then about 0.199.
     */
    private static float approach(float current, float target, float response) {
        return current + (target - current) * Mth.m_14036_(response, 0.0F, 1.0F);
    }
}
