// Stand-in for net.minecraft.world.flag.FeatureFlagSet (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    public static FeatureFlagSet m_246902_() {
        return FeatureFlags.f_244332_;
    }

    FeatureFlagSet() {
    }
}
