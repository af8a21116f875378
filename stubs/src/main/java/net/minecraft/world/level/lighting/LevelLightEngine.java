// Stand-in for net.minecraft.world.level.lighting.LevelLightEngine (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level.lighting;

import net.minecraft.core.SectionPos;

public class LevelLightEngine {
    public int m_9323_() {
        return 0;
    }

    public boolean m_284439_(SectionPos pos) {
        return true;
    }
}
