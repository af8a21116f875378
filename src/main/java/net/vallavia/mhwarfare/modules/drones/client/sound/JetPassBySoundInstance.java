/*
 * Plays one jet pass-by sound that keeps following an emitter's predicted position. The volume is
 * clamped to 0..0.94 when the instance is created and the pitch is fixed at 1.0. Each m_7788_ call
 * stops the sound if the listener or level is gone, the emitter dimension is null or differs from
 * the level's, or the age passes 300 updates; otherwise it repositions the sound. Positioning uses
 * world coordinates, or an operator-relative offset while ClientDroneFpvManager is active.
 */
package net.vallavia.mhwarfare.modules.drones.client.sound;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.registry.ModSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

final class JetPassBySoundInstance extends AbstractTickableSoundInstance {
    private final FP1LongRangeAudioClient.Emitter emitter;
    /**
     * Counts updates; only advanced inside the stop check in m_7788_.
     */
    private int ageTicks;

    JetPassBySoundInstance(FP1LongRangeAudioClient.Emitter emitter, float volume) {
        super(ModSounds.JET_DRONE_PASS_BY.get(), SoundSource.NEUTRAL, RandomSource.m_216327_());
        this.emitter = emitter;
        this.f_119578_ = false;
        this.f_119579_ = 0;
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        // Out-of-range input is pinned, e.g. 1.2 becomes 0.94 and a negative value becomes 0.
        this.f_119573_ = Math.max(0.0F, Math.min(0.94F, volume));
        this.f_119574_ = 1.0F;
        updatePosition();
    }

    @Override
    public void m_7788_() {
        Minecraft minecraft = Minecraft.m_91087_();
        Entity listener = minecraft.f_91074_;
        // Because of short-circuiting, ageTicks only advances when every earlier check passes, and
        // the sound stops on the 301st such update.
        if (listener == null || minecraft.f_91073_ == null || emitter.dimension() == null
                || !minecraft.f_91073_.m_46472_().m_135782_().equals(emitter.dimension())
                || ++ageTicks > 300) {
            forceStop();
            return;
        }
        updatePosition();
    }

    void forceStop() {
        // Releases the emitter's hold on this instance before m_119609_.
        emitter.releaseJetPassBy(this);
        this.m_119609_();
    }

    private void updatePosition() {
        Minecraft minecraft = Minecraft.m_91087_();
        Entity listener = minecraft.f_91074_;
        Vec3 source = emitter.predictedPosition();
        // A missing listener and an inactive FPV mode share the world-coordinate fallback.
        if (listener == null || !ClientDroneFpvManager.isActive()) {
            this.f_119582_ = false;
            this.f_119575_ = source.f_82479_;
            this.f_119576_ = source.f_82480_;
            this.f_119577_ = source.f_82481_;
            return;
        }
        DroneSpatialAudioMath.LocalOffset offset = DroneSpatialAudioMath.operatorRelative(
                source.f_82479_, source.f_82480_, source.f_82481_,
                listener.m_20185_(), listener.m_20186_(), listener.m_20189_(), listener.m_146908_());
        this.f_119582_ = true;
        this.f_119575_ = offset.x();
        this.f_119576_ = offset.y();
        this.f_119577_ = offset.z();
    }
}
