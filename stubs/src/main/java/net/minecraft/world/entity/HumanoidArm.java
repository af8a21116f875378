// Stand-in for net.minecraft.world.entity.HumanoidArm (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT,
    RIGHT;

    public HumanoidArm m_20828_() {
        return this == LEFT ? RIGHT : LEFT;
    }
}
