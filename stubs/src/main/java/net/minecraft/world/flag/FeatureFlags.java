// Stand-in for net.minecraft.world.flag.FeatureFlags (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.flag;

public class FeatureFlags {
    public static final FeatureFlagSet f_244332_ = new FeatureFlagSet();
    public static final FeatureFlagSet f_244377_ = f_244332_;
}
