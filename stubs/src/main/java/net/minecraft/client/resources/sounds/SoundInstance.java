// Stand-in for net.minecraft.client.resources.sounds.SoundInstance.
package net.minecraft.client.resources.sounds;


public interface SoundInstance {
    default boolean m_7767_() { return false; }
    default boolean m_7784_() { return true; }

    enum Attenuation { NONE, LINEAR }
}
