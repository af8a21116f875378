// Stand-in for net.minecraft.world.scores.PlayerTeam (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    @Override
    public String m_5758_() { return name; }

    @Override
    public Collection<String> m_6809_() { return players; }

    @Override
    public String toString() {
        return "PlayerTeam[" + name + "]";
    }
}
