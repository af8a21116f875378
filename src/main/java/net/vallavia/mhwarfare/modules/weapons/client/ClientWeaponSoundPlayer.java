package net.vallavia.mhwarfare.modules.weapons.client;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/** Plays weapon sounds on the client, either following their source entity or delayed by distance. */
public final class ClientWeaponSoundPlayer {

    private ClientWeaponSoundPlayer() {
    }

    /**
     * Returns silently when there is no level, the id is null or the id is not registered. A found
     * source entity is followed only when distanceDelay is false.
     */
    public static void play(ResourceLocation soundId, double x, double y, double z, float volume, float pitch,
                            boolean distanceDelay, int sourceEntityId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || soundId == null) {
            return;
        }

        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(soundId);
        if (sound == null) {
            return;
        }

        Entity source = minecraft.f_91073_.m_6815_(sourceEntityId);
        if (source != null && !distanceDelay) {
            minecraft.m_91106_().m_120367_(new FollowingWeaponSound(sound, source, volume, pitch));
            return;
        }

        // With a null source the cue never moves, so it stays at x, y, z even if the source moves
        // on; delayed sounds never follow their source.
        FollowingWeaponSound cue = new FollowingWeaponSound(sound, null, x, y, z, volume, pitch);
        double distance = minecraft.f_91063_.m_109153_().m_90583_().m_82554_(new Vec3(x, y, z));
        // Delay in ticks, roughly the travel time of sound (about 17 blocks per tick), capped at 80.
        int delay = distanceDelay ? Math.min(80, (int) (distance / 17.0D)) : 0;
        // Without distanceDelay the delay is 0. For example, 340 blocks gives 20 ticks, and
        // anything from 1360 blocks on gives the 80 cap.
        minecraft.m_91106_().m_120369_(cue, delay);
    }
}
