/*
 * Checks a falling radio-fused hornet's movement for the moment it passes the proximity burst
 * height over the ground. If it finds that point, it detonates the hornet there as an airburst. It
 * splits the movement into straight-line samples and reads the heightmap for each sample's column.
 * It hands each adjacent pair of sample heights to the mortar proximity helper. The first crossing
 * that helper reports moves the drone to that point and fires the payload, and the method then
 * returns true.
 */
package net.vallavia.mhwarfare.modules.drones.wildhornets;

import java.util.OptionalDouble;

import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.mortars.ballistics.MortarProximityFuseMath;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceBurstGeometry;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Airbursts a WildHornets radio-fused round when its descending movement segment crosses the
 * PR-82 burst height above the terrain beneath it.
 */
public final class WildHornetsRadioProximityFuse {
    private WildHornetsRadioProximityFuse() {
    }

    public static boolean tryDetonate(WildHornetsEntity drone, Vec3 previous, Vec3 next) {
        // Only a live fuse on the server side, in a segment that drops by more than 0.001 blocks,
        // is checked. Level flight and climbing never detonate the hornet.
        if (!drone.isRadioProximityFuseLive()
            || !(drone.m_9236_() instanceof ServerLevel level)
            || next.f_82480_ >= previous.f_82480_ - 0.001) {
            return false;
        }

        double cursorAboveTerrain = WildHornetsPayloads.radioProximityHeightBlocks();
        double horizontalDistance = Math.hypot(next.f_82479_ - previous.f_82479_, next.f_82481_ - previous.f_82481_);
        // One sample per two horizontal blocks, plus one, clamped to the range 2 to 32. A 5-block
        // move gives ceil(2.5)+1 = 4 samples. A pure vertical drop gives 1, which is raised to 2.
        // A 100-block move is capped at 32.
        int samples = Math.max(2, Math.min(32, (int) Math.ceil(horizontalDistance / 2.0) + 1));
        Vec3 previousSample = previous;
        for (int index = 1; index <= samples; index++) {
            Vec3 sample = previous.m_165921_(next, index / (double) samples);
            int columnX = Mth.m_14107_(sample.f_82479_);
            int columnZ = Mth.m_14107_(sample.f_82481_);
            BlockPos checkedPosition = new BlockPos(columnX, level.m_141937_(), columnZ);
            // Columns whose chunk is not loaded have no usable height, so they are skipped. The
            // previous sample still advances, so every later check spans only two neighbouring
            // samples.
            if (!level.m_46805_(checkedPosition)) {
                previousSample = sample;
                continue;
            }

            int terrain = level.m_6924_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                columnX,
                columnZ
            );
            // A surface height at or below the world floor means the column has no blocking
            // surface, so there is no ground to measure against.
            if (terrain <= level.m_141937_()) {
                previousSample = sample;
                continue;
            }

            java.util.OptionalDouble crossingFraction =
                MortarProximityFuseMath.crossingFraction(
                    previousSample.f_82480_,
                    sample.f_82480_,
                    terrain,
                    cursorAboveTerrain
                );
            if (crossingFraction.isPresent()) {
                Vec3 burst = previousSample.m_165921_(
                    sample,
                    crossingFraction.getAsDouble()
                );
                // The drone is moved to the interpolated crossing point before the payload is
                // detonated, so the burst happens there rather than at the end of the segment.
                drone.m_6034_(burst.f_82479_, burst.f_82480_, burst.f_82481_);
                drone.detonatePayload(OrdnanceBurstGeometry.AIRBURST);
                return true;
            }
            previousSample = sample;
        }
        return false;
    }
}
