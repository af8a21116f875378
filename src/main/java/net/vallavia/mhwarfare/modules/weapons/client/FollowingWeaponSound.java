/*
 * Client sound instance whose coordinates can track a source entity on each tick. Construction
 * captures the client's current f_91073_ value, and m_7788_ then runs its checks in order: it
 * calls m_119609_ when that value has changed or when a present source reports m_213877_, and
 * otherwise recopies the source's coordinates. A null source keeps the fixed coordinates it was
 * given.
 */
package net.vallavia.mhwarfare.modules.weapons.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/** Positional sound that follows its source entity and stops when the source is removed or the level changes. */
final class FollowingWeaponSound extends AbstractTickableSoundInstance {
    private final Entity source;
    /**
     * Captured once at construction; m_7767_ compares by reference, so any later different object
     * in f_91073_, including null, counts as a change.
     */
    private final Object sourceLevel = Minecraft.m_91087_().f_91073_;

    FollowingWeaponSound(SoundEvent sound, Entity source, float volume, float pitch) {
        // Reads from source at once, so this constructor needs a non-null entity; sounds without a
        // source use the coordinate constructor.
        this(sound, source, source.m_20185_(), source.m_20188_() - 0.15D, source.m_20189_(), volume, pitch);
    }

    FollowingWeaponSound(SoundEvent sound, Entity source, double x, double y, double z,
                         float volume, float pitch) {
        super(sound, SoundSource.PLAYERS, RandomSource.m_216327_());
        this.f_119575_ = x;
        this.f_119576_ = y;
        this.f_119577_ = z;
        f_119580_ = SoundInstance.Attenuation.NONE;
        this.source = source;
        this.f_119573_ = Math.max(0f, volume);
        this.f_119574_ = Math.max(0.01f, pitch);
        f_119578_ = false;
        // With a source present this overwrites the passed coordinates, so those coordinates only
        // matter for a null source.
        updatePosition();
    }

    private void updatePosition() {
        if (source == null) {
            return;
        }
        f_119575_ = source.m_20185_();
        f_119576_ = source.m_20188_() - 0.15D;
        f_119577_ = source.m_20189_();
    }

    @Override
    public boolean m_7767_() {
        return Minecraft.m_91087_().f_91073_ == sourceLevel;
    }

    @Override
    public void m_7788_() {
        if (!m_7767_()) {
            m_119609_();
            return;
        }
        if (source == null) {
            return;
        }
        if (source.m_213877_()) {
            m_119609_();
            return;
        }
        updatePosition();
    }
}
