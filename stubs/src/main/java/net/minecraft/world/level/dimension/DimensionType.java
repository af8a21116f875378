// Stand-in for net.minecraft.world.level.dimension.DimensionType (only whether the dimension has sky light).
package net.minecraft.world.level.dimension;

public record DimensionType(boolean f_223549_) {
    public static final DimensionType OVERWORLD = new DimensionType(true);
}
