/*
 * Airbursts a radio-fused Molniya-1 when a descending movement segment drops through the PR-82
 * burst height above the terrain below it. The segment is split into evenly spaced samples, each
 * column's height comes from the motion-blocking heightmap (leaves ignored), and each sub-segment
 * between consecutive samples goes to the mortar proximity math. The first crossing moves the
 * drone to the burst point, then detonates its payload as an airburst.
 */
package net.vallavia.mhwarfare.modules.drones.molniya;

import java.util.OptionalDouble;

import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.mortars.ballistics.MortarProximityFuseMath;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceBurstGeometry;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Airbursts a Molniya-1 radio-fused round when its descending movement segment crosses the PR-82
 * burst height above the terrain beneath it.
 */
public final class Molniya1RadioProximityFuse {
    private Molniya1RadioProximityFuse() {
    }

    public static boolean tryDetonate(Molniya1Entity drone, Vec3 previous, Vec3 next) {
        // Server side, live fuse, and a segment that drops at least 0.001 blocks.
        if (!drone.isRadioFuseLive()
                || !(drone.m_9236_() instanceof ServerLevel level)
                || next.f_82480_ >= previous.f_82480_ - 0.001) {
            return false;
        }
        double burstHeight = Molniya1Payloads.radioProximityHeightBlocks();
        double horizontalDistance = Math.hypot(next.f_82479_ - previous.f_82479_, next.f_82481_ - previous.f_82481_);
        // One terrain sample per 2 horizontal blocks plus one, clamped to 2..32.
        int samples = Math.max(2, Math.min(32, (int) Math.ceil(horizontalDistance / 2.0) + 1));
        // Advanced even for skipped columns, so each test covers only the last step.
        Vec3 previousSample = previous;
        for (int index = 1; index <= samples; index++) {
            // Index runs from 1 to samples, so the last sample is next itself; 5 horizontal blocks
            // give ceil(2.5) + 1 = 4 samples at fractions 0.25, 0.5, 0.75 and 1.
            Vec3 sample = previous.m_165921_(next, index / (double) samples);
            int columnX = Mth.m_14107_(sample.f_82479_);
            int columnZ = Mth.m_14107_(sample.f_82481_);
            if (!level.m_46805_(new BlockPos(columnX, level.m_141937_(), columnZ))) {
                previousSample = sample;
                continue;
            }
            int terrain = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, columnX, columnZ);
            // A column whose height is at or below this level bound gives no terrain to burst
            // over.
            if (terrain <= level.m_141937_()) {
                previousSample = sample;
                continue;
            }
            OptionalDouble crossing = MortarProximityFuseMath.crossingFraction(
                    previousSample.f_82480_, sample.f_82480_, terrain, burstHeight);
            if (crossing.isPresent()) {
                Vec3 burst = previousSample.m_165921_(sample, crossing.getAsDouble());
                drone.m_6034_(burst.f_82479_, burst.f_82480_, burst.f_82481_);
                // The first crossing wins; later samples are never checked.
                return drone.detonatePayload(OrdnanceBurstGeometry.AIRBURST);
            }
            previousSample = sample;
        }
        // Also reached when every column was skipped.
        return false;
    }
}
