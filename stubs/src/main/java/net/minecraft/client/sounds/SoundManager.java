// Stand-in for net.minecraft.client.sounds.SoundManager (keeps the playing instances and ticks the tickable ones;
// no audio is produced).
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    private final Map<SoundInstance, Integer> delayed = new LinkedHashMap<>();
    private final List<SoundInstance> history = new ArrayList<>();

    public void m_120367_(SoundInstance sound) {
        if (sound == null || !sound.m_7784_()) return;
        if (sound instanceof TickableSoundInstance tickable && tickable.m_7801_()) return;
        playing.add(sound);
        history.add(sound);
    }

    public void m_120369_(SoundInstance sound, int delay) {
        delayed.put(sound, delay);
    }

    public void m_120372_(TickableSoundInstance sound) {
        // Starts the sound at once here; Minecraft queues it until the next tick.
        m_120367_(sound);
    }

    public boolean m_120403_(SoundInstance sound) {
        return playing.contains(sound) || delayed.containsKey(sound);
    }

    public void m_120361_(Camera camera) { }

    public void m_120389_(boolean paused) {
        if (paused) return;
        for (Iterator<Map.Entry<SoundInstance, Integer>> it = delayed.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<SoundInstance, Integer> e = it.next();
            if (e.getValue() <= 0) {
                it.remove();
                m_120367_(e.getKey());
            } else {
                e.setValue(e.getValue() - 1);
            }
        }
        for (SoundInstance sound : new ArrayList<>(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.m_7788_();
                if (tickable.m_7801_()) playing.remove(sound);
            } else {
                // Plain sounds end after one tick here; Minecraft keeps them until their audio
                // finishes.
                playing.remove(sound);
            }
        }
    }

    public List<SoundInstance> playing() { return Collections.unmodifiableList(playing); }
}
