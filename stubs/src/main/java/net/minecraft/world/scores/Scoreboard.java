// Stand-in for net.minecraft.world.scores.Scoreboard (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teamsByName = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam m_83489_(String teamName) {
        return teamsByName.get(teamName);
    }

    public java.util.Collection<PlayerTeam> m_83491_() {
        return teamsByName.values();
    }

    public PlayerTeam m_83492_(String teamName) {
        PlayerTeam team = teamsByName.get(teamName);
        if (team != null) throw new IllegalArgumentException("A team with the name '" + teamName + "' already exists!");
        // No team-added callback runs, unlike Minecraft's onTeamAdded.
        team = new PlayerTeam(this, teamName);
        teamsByName.put(teamName, team);
        return team;
    }

    public void m_83475_(PlayerTeam team) {
        // No team-removed callback runs, unlike Minecraft's onTeamRemoved.
        teamsByName.remove(team.m_5758_());
        for (String player : team.m_6809_()) teamsByPlayer.remove(player);
    }

    public boolean m_6546_(String player, PlayerTeam team) {
        if (m_83500_(player) != null) m_83495_(player);
        teamsByPlayer.put(player, team);
        return team.m_6809_().add(player);
    }

    public boolean m_83495_(String player) {
        PlayerTeam team = teamsByPlayer.remove(player);
        return team != null && team.m_6809_().remove(player);
    }

    public PlayerTeam m_83500_(String player) {
        return teamsByPlayer.get(player);
    }
}
