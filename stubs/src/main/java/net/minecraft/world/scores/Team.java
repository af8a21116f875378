// Stand-in for net.minecraft.world.scores.Team (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.scores;

import java.util.Collection;

public abstract class Team {
    public boolean m_83536_(Team other) {
        return other != null && this == other;
    }

    public abstract String m_5758_();

    public abstract Collection<String> m_6809_();
}
