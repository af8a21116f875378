// Stand-in for net.minecraft.world.entity.player.Abilities (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean f_35934_;
    public boolean f_35935_;
    public boolean f_35936_;
    public boolean f_35937_;
    public boolean f_35938_ = true;
}
