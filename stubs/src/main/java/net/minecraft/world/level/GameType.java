// Stand-in for net.minecraft.world.level.GameType: the game modes that /gamemode sets and the abilities each gives.
package net.minecraft.world.level;

import net.minecraft.world.entity.player.Abilities;

public enum GameType {
    SURVIVAL("survival"),
    CREATIVE("creative");

    private final String name;

    GameType(String name) {
        this.name = name;
    }

    public String m_46405_() {
        return name;
    }

    public void m_46398_(Abilities abilities) {
        boolean creative = this == CREATIVE;
        abilities.f_35936_ = creative;
        abilities.f_35937_ = creative;
        abilities.f_35934_ = creative;
        if (!creative) abilities.f_35935_ = false;
        abilities.f_35938_ = true;
    }
}
