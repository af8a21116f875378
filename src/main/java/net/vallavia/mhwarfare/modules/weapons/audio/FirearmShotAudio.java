/*
 * Sends positional weapon sounds to the players of a level as packets, choosing for each listener
 * between a near sound and a far sound by distance. playAction and playShot both hand off to
 * playDistanceLayered, which drops players beyond the far radius, picks the layer, and scales that
 * layer's volume by distanceGain. playShot first multiplies both volumes by
 * SHOT_LOUDNESS_MULTIPLIER.
 */
package net.vallavia.mhwarfare.modules.weapons.audio;

import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.weapons.network.InfantryWeaponSoundS2CPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;

public final class FirearmShotAudio {
    public static final float SHOT_LOUDNESS_MULTIPLIER = 3.0F;

    private FirearmShotAudio() {}

    /**
     * Quadratic falloff over the larger of the two radii, floored at 1 so a zero or negative
     * radius cannot divide by zero. The ratio is clamped, so the gain stays between 0 and 1.
     * Example: radii 16 and 128 at distance 64 give range 128, alpha 0.5 and gain 0.25.
     */
    public static float distanceGain(double distance, double nearRadius, double farRadius) {
        double range = Math.max(1.0D, Math.max(nearRadius, farRadius));
        double alpha = 1.0D - Math.max(0.0D, Math.min(1.0D, distance / range));
        return (float) (alpha * alpha);
    }

    public static void playAction(ServerPlayer shooter, SoundEvent sound, float volume) {
        if (shooter.m_9236_() instanceof ServerLevel level) {
            // Uses the same sound for both layers with 10 block radii, so every listener within 10
            // gets the near layer. The source is 0.35 below the shooter's m_20188_ height, and the
            // shooter's own id is passed as the excluded entity.
            playDistanceLayered(level, shooter.m_20185_(), shooter.m_20188_() - 0.35D, shooter.m_20189_(), sound, sound, 10.0D, 10.0D, volume, volume, shooter.m_19879_());
        }
    }

    public static void playShot(ServerLevel level, double x, double y, double z, SoundEvent near, SoundEvent far,
                                double nearRadius, double farRadius, float nearVolume, float farVolume, int excludedEntity) {
        playDistanceLayered(level, x, y, z, near, far, nearRadius, farRadius, nearVolume * SHOT_LOUDNESS_MULTIPLIER, farVolume * SHOT_LOUDNESS_MULTIPLIER, excludedEntity);
    }

    public static void playDistanceLayered(ServerLevel level, double x, double y, double z, SoundEvent near, SoundEvent far,
                                           double nearRadius, double farRadius, float nearVolume, float farVolume, int excludedEntity) {
        if (level == null || near == null || far == null) return;

        // Negative near radii are clamped to zero before squaring, so that layer is then used only
        // at the exact source point.
        double nearSq = Math.max(0.0D, nearRadius) * Math.max(0.0D, nearRadius);
        // The far limit uses the larger radius, so a far radius below the near radius still covers
        // the whole near zone.
        double farSq = Math.max(nearRadius, farRadius) * Math.max(nearRadius, farRadius);
        ResourceLocation nearId = near.m_11660_();
        ResourceLocation farId = far.m_11660_();
        for (ServerPlayer player : level.m_6907_()) {
            double distanceSq = player.m_20275_(x, y, z);
            if (distanceSq > farSq) continue;

            // Example: with radii 16 and 128, a player at 40 blocks gets the far sound at
            // farVolume times (1 - 40/128)^2, about 0.47.
            boolean useFar = distanceSq > nearSq;
            double distance = Math.sqrt(distanceSq);
            // The gain is measured over the full range even for the near layer, so near sounds
            // also fade before the layer switch.
            float gain = distanceGain(distance, nearRadius, farRadius);
            float sourceVolume = (useFar ? farVolume : nearVolume) * gain;
            // Only near-layer packets carry the excluded entity id; far-layer packets always send
            // -1.
            ModNetworking.sendToPlayer(player, new InfantryWeaponSoundS2CPacket(useFar ? farId : nearId, x, y, z, sourceVolume, 1.0F, useFar, useFar ? -1 : excludedEntity));
        }
    }
}
