/*
 * Keeps one motor sound per motor-active missile on the client, keyed by entity UUID in a static
 * map. tick must run on each update: it marks every entry unseen, scans the level's entities to
 * start or refresh sounds, and then drops entries that stayed unseen past a short grace period.
 * When the level or player is missing, every sound is stopped and the map is emptied.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.ordnance.stinger.entity.StingerMissileEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class StingerMissileSoundManager {

    private static final int MISSING_GRACE_TICKS = 8;
    /**
     * Keyed by UUID rather than by entity object, so a new client entity with the same UUID keeps
     * its playing sound through rebind instead of starting a second one.
     */
    private static final Map<UUID, Entry> ACTIVE = new HashMap<>();

    private StingerMissileSoundManager() {
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            stopAll();
            return;
        }

        // The seen flags are reset before the scan so last tick's flags cannot shield an entry
        // that is now absent.
        for (Entry entry : ACTIVE.values()) {
            entry.seen = false;
        }

        Vec3 listenerPosition = minecraft.f_91063_.m_109153_().m_90583_();
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (!(entity instanceof StingerMissileEntity missile) || missile.m_213877_()
                || !missile.isMotorActive()) {
                continue;
            }
            UUID uuid = missile.m_20148_();
            Entry entry = ACTIVE.get(uuid);
            if (entry == null) {
                StingerMissileMotorSoundInstance sound =
                    new StingerMissileMotorSoundInstance(missile, listenerPosition);
                minecraft.m_91106_().m_120367_(sound);
                entry = new Entry(missile, sound);
                ACTIVE.put(uuid, entry);
            } else if (entry.missile != missile) {
                entry.missile = missile;
                entry.sound.rebind(missile);
            }
            entry.seen = true;
            entry.missingTicks = 0;
            entry.sound.setListenerPosition(listenerPosition);
            entry.sound.setSourceActive(true);
        }

        // Missiles not seen this tick keep their sound for a short grace period before being stopped
        ACTIVE.entrySet().removeIf(mapEntry -> {
            Entry entry = mapEntry.getValue();
            if (entry.seen) {
                return false;
            }
            // An unseen entry survives while missingTicks is 8 or less and its old entity object
            // is not flagged by m_213877_. It is stopped on the 9th unseen tick. A missile whose
            // motor cut out also lands here, but its sound instance fades on its own.
            entry.missingTicks++;
            if (entry.missingTicks <= MISSING_GRACE_TICKS
                && entry.missile != null
                && !entry.missile.m_213877_()) {
                entry.sound.setListenerPosition(listenerPosition);
                entry.sound.setSourceActive(true);
                return false;
            }
            entry.sound.setSourceActive(false);
            entry.sound.forceStop();
            return true;
        });
    }

    /**
     * Stops each sound before clearing so no playing instance is left without a map entry.
     */
    public static void stopAll() {
        for (Entry entry : ACTIVE.values()) {
            entry.sound.forceStop();
        }
        ACTIVE.clear();
    }

    private static final class Entry {
        private StingerMissileEntity missile;
        private final StingerMissileMotorSoundInstance sound;
        private boolean seen;
        private int missingTicks;

        private Entry(StingerMissileEntity missile, StingerMissileMotorSoundInstance sound) {
            this.missile = missile;
            this.sound = sound;
        }
    }
}
