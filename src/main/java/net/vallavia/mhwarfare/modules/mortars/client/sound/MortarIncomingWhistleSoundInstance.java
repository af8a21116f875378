/*
 * Places one whistle sound on a mortar shell. The constructor picks the direct-hit or ordinary
 * whistle event from the starting profile, and the manager then feeds it listener positions,
 * rebind calls and stop calls. Each m_7788_ call ages the instance and, while its source is
 * active, repositions it: at the shell's coordinates, or at an operator-relative offset during a
 * drone feed.
 */
package net.vallavia.mhwarfare.modules.mortars.client.sound;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.sound.DroneSpatialAudioMath;
import net.vallavia.mhwarfare.modules.mortars.entity.MortarShell82mmO832duEntity;
import net.vallavia.mhwarfare.modules.mortars.registry.MortarSounds;
import net.vallavia.mhwarfare.modules.mortars.sound.MortarIncomingWhistleMath;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class MortarIncomingWhistleSoundInstance extends AbstractTickableSoundInstance {

    /**
     * Hard lifetime: on the 63rd m_7788_ call ageTicks exceeds 62 and the sound stops itself,
     * whether or not the manager still tracks the shell.
     */
    private static final int MAX_INSTANCE_TICKS = 62;

    private MortarShell82mmO832duEntity shell;
    private Vec3 listenerPosition = Vec3.f_82478_;
    private boolean sourceActive = true;
    private int ageTicks;

    public MortarIncomingWhistleSoundInstance(
            MortarShell82mmO832duEntity shell,
            Vec3 listenerPosition,
            MortarIncomingWhistleMath.Parameters start
    ) {
        super(
                selectEvent(start.profile()),
                SoundSource.HOSTILE,
                RandomSource.m_216327_()
        );
        this.shell = shell;
        this.listenerPosition = listenerPosition;
        this.f_119578_ = false;
        this.f_119579_ = 0;
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        // start.volume() is clamped into 0 to 1.08 before it is stored; for example, 1.3 becomes
        // 1.08 and a negative value becomes 0.
        this.f_119573_ = Mth.m_14036_(start.volume(), 0.0f, 1.08f);
        this.f_119574_ = 1.0f;
        // Gives the instance the shell's position before its first m_7788_ call.
        updatePosition();
    }

    private static SoundEvent selectEvent(MortarIncomingWhistleMath.PassProfile profile) {
        return profile == MortarIncomingWhistleMath.PassProfile.DIRECT_HIT
                ? MortarSounds.SHELL_INCOMING_DIRECT.get()
                : MortarSounds.SHELL_INCOMING_WHISTLE.get();
    }

    @Override
    public boolean m_7784_() {
        return true;
    }

    @Override
    public void m_7788_() {
        ageTicks++;
        if (ageTicks > MAX_INSTANCE_TICKS) {
            m_119609_();
            return;
        }

        MortarShell82mmO832duEntity current = shell;
        // The instance still ages when the source is inactive or the shell is gone; only
        // repositioning is skipped, so the sound stays at its last position.
        if (!sourceActive || current == null || current.m_213877_()) return;
        updatePosition();
    }

    public void rebind(MortarShell82mmO832duEntity replacement, Vec3 newListenerPosition) {
        // A null replacement leaves the current binding untouched. Otherwise the source is
        // reactivated and repositioned at once, without waiting for the next m_7788_ call.
        if (replacement == null) return;
        shell = replacement;
        listenerPosition = newListenerPosition;
        sourceActive = true;
        updatePosition();
    }

    public void setListenerPosition(Vec3 newListenerPosition) {
        // Only stored here; updatePosition reads it in the drone-feed branch alone, and the
        // world-position branch ignores it.
        this.listenerPosition = newListenerPosition;
    }

    public void setSourceActive(boolean active) {
        this.sourceActive = active;
    }

    public void forceStop() {
        m_119609_();
    }

    private void updatePosition() {
        MortarShell82mmO832duEntity current = shell;
        if (current == null) return;

        Minecraft client = Minecraft.m_91087_();
        // While a drone feed is active, place the sound relative to the operator instead of the world.
        if (ClientDroneFpvManager.isActive() && client.f_91074_ != null) {
            DroneSpatialAudioMath.LocalOffset offset = DroneSpatialAudioMath.operatorRelative(
                    current.m_20185_(),
                    current.m_20186_(),
                    current.m_20189_(),
                    listenerPosition.f_82479_,
                    listenerPosition.f_82480_,
                    listenerPosition.f_82481_,
                    client.f_91074_.m_146908_()
            );
            f_119582_ = true;
            f_119575_ = offset.x();
            f_119576_ = offset.y();
            f_119577_ = offset.z();
            return;
        }

        // Outside a drone feed the flag is cleared again and the shell's world coordinates are
        // used, so leaving the feed switches back on the next update.
        f_119582_ = false;
        f_119575_ = current.m_20185_();
        f_119576_ = current.m_20186_();
        f_119577_ = current.m_20189_();
    }
}
