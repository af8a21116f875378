// Stand-in for net.minecraft.world.level.block.Rotation (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    public Direction m_55954_(Direction direction) {
        if (direction == Direction.UP || direction == Direction.DOWN) return direction;
        return switch (this) {
            case CLOCKWISE_90 -> clockwise(direction);
            case CLOCKWISE_180 -> clockwise(clockwise(direction));
            case COUNTERCLOCKWISE_90 -> clockwise(clockwise(clockwise(direction)));
            default -> direction;
        };
    }

    private static Direction clockwise(Direction direction) {
        if (direction == Direction.NORTH) return Direction.EAST;
        if (direction == Direction.EAST) return Direction.SOUTH;
        if (direction == Direction.SOUTH) return Direction.WEST;
        return Direction.NORTH;
    }
}
