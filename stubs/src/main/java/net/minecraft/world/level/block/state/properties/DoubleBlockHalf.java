// Stand-in for net.minecraft.world.level.block.state.properties.DoubleBlockHalf (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum DoubleBlockHalf implements StringRepresentable {
    UPPER,
    LOWER;

    @Override
    public String m_7912_() {
        return this == UPPER ? "upper" : "lower";
    }

    @Override
    public String toString() {
        return m_7912_();
    }
}
