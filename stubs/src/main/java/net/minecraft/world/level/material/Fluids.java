// Stand-in for net.minecraft.world.level.material.Fluids (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level.material;

public class Fluids {
    public static final Fluid f_76191_ = new Fluid();
}
