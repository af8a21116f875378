// Stand-in for net.minecraft.server.Bootstrap: fills the built-in registries with the vanilla blocks, items and fluids at start.
package net.minecraft.server;

public class Bootstrap {
    public static void m_135870_() {
        net.minecraft.world.level.material.Fluids.f_76191_.m_76145_();
        net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        net.minecraft.world.item.Items.f_41852_.m_5524_();
    }
}
