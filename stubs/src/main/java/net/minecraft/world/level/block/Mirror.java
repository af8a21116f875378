// Stand-in for net.minecraft.world.level.block.Mirror (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK;

    public Rotation m_54846_(Direction direction) {
        boolean alongX = direction == Direction.EAST || direction == Direction.WEST;
        boolean alongZ = direction == Direction.NORTH || direction == Direction.SOUTH;
        if (this == FRONT_BACK && alongX) return Rotation.CLOCKWISE_180;
        if (this == LEFT_RIGHT && alongZ) return Rotation.CLOCKWISE_180;
        return Rotation.NONE;
    }
}
