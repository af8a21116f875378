// Stand-in for net.minecraft.world.level.BlockGetter (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity m_7702_(BlockPos pos);

    BlockState m_8055_(BlockPos pos);

    FluidState m_6425_(BlockPos pos);

    /**
     * Only block shapes are tested and the context's fluid mode is never read, whereas the game's
     * clip also stops at fluid shapes that mode allows.
     */
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.m_45702_();
        Vec3 to = context.m_45693_();
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        int x = floor(from.f_82479_);
        int y = floor(from.f_82480_);
        int z = floor(from.f_82481_);
        int endX = floor(to.f_82479_);
        int endY = floor(to.f_82480_);
        int endZ = floor(to.f_82481_);
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0D / dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0D / dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0D / dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? (x + 1 - from.f_82479_) : (from.f_82479_ - x));
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? (y + 1 - from.f_82480_) : (from.f_82480_ - y));
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? (z + 1 - from.f_82481_) : (from.f_82481_ - z));
        int guard = 0;
        while (guard++ < 1_000_000) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipBlock(context, pos, from, to);
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                if (tMaxX > 1.0D) break;
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                if (tMaxY > 1.0D) break;
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                if (tMaxZ > 1.0D) break;
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        Direction face = nearest(-dx, -dy, -dz);
        return BlockHitResult.m_82426_(to, face, BlockPos.m_274446_(to));
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return null;
        VoxelShape shape = context.m_45694_(state, this, pos);
        if (shape == null) return null;
        List<AABB> boxes = shape.m_83299_();
        double best = Double.MAX_VALUE;
        Direction bestFace = null;
        for (AABB local : boxes) {
            double[] box = {local.f_82288_ + pos.m_123341_(), local.f_82289_ + pos.m_123342_(), local.f_82290_ + pos.m_123343_(),
                    local.f_82291_ + pos.m_123341_(), local.f_82292_ + pos.m_123342_(), local.f_82293_ + pos.m_123343_()};
            double[] start = {from.f_82479_, from.f_82480_, from.f_82481_};
            double[] delta = {to.f_82479_ - from.f_82479_, to.f_82480_ - from.f_82480_, to.f_82481_ - from.f_82481_};
            double tMin = 0.0D;
            double tMax = 1.0D;
            int axis = -1;
            boolean hit = true;
            for (int a = 0; a < 3; a++) {
                if (Math.abs(delta[a]) < 1.0E-12) {
                    if (start[a] < box[a] || start[a] > box[a + 3]) {
                        hit = false;
                        break;
                    }
                } else {
                    double t1 = (box[a] - start[a]) / delta[a];
                    double t2 = (box[a + 3] - start[a]) / delta[a];
                    double near = Math.min(t1, t2);
                    double far = Math.max(t1, t2);
                    if (near > tMin) {
                        tMin = near;
                        axis = a;
                    }
                    tMax = Math.min(tMax, far);
                    if (tMin > tMax) {
                        hit = false;
                        break;
                    }
                }
            }
            if (hit && tMin < best) {
                best = tMin;
                if (axis == 0) bestFace = delta[0] > 0 ? Direction.WEST : Direction.EAST;
                else if (axis == 1) bestFace = delta[1] > 0 ? Direction.DOWN : Direction.UP;
                else if (axis == 2) bestFace = delta[2] > 0 ? Direction.NORTH : Direction.SOUTH;
                else bestFace = nearest(-delta[0], -delta[1], -delta[2]);
            }
        }
        if (bestFace == null) return null;
        Vec3 location = new Vec3(from.f_82479_ + (to.f_82479_ - from.f_82479_) * best,
                from.f_82480_ + (to.f_82480_ - from.f_82480_) * best,
                from.f_82481_ + (to.f_82481_ - from.f_82481_) * best);
        return new BlockHitResult(location, bestFace, pos, best == 0.0D);
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x > 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y > 0 ? Direction.UP : Direction.DOWN;
        return z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private static int floor(double value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }
}
