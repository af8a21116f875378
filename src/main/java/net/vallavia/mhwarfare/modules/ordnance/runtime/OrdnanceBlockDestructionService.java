/*
 * Builds the list of blocks to break for a surface-impact crater and hands it to the FP1 block
 * destruction queue. The crater radius and destroy-speed cap come from
 * OrdnanceBlockDestructionMath. Candidates are scanned inside a flattened ellipsoid that reaches
 * deeper below the impact than above it, with a deterministic ragged rim. The list is sorted
 * before it is queued.
 */
package net.vallavia.mhwarfare.modules.ordnance.runtime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1BlockDestructionQueue;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDefinition;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Bounded optional terrain damage queued through the FP1 block destruction queue. */
public final class OrdnanceBlockDestructionService {

	private OrdnanceBlockDestructionService() {
	}

	public static void enqueueSurfaceDamage(
			ServerLevel level,
			Vec3 origin,
			OrdnanceDefinition definition,
			OrdnanceBurstGeometry geometry) {
		// Airbursts never dig craters, and nothing is queued unless both the definition and the
		// server config allow block destruction.
		if (level == null
				|| origin == null
				|| definition == null
				|| geometry != OrdnanceBurstGeometry.SURFACE_IMPACT
				|| !definition.detonation().blockDamageAllowed()
				|| !MHWarfareConfig.SERVER.fp1BlockDestruction.get()) {
			return;
		}
		int radius = OrdnanceBlockDestructionMath.craterRadiusBlocks(
				definition.massKilograms(),
				definition.detonation().blastRadiusBlocks());
		float maxDestroySpeed = OrdnanceBlockDestructionMath.maxDestroySpeed(definition.massKilograms());
		FP1BlockDestructionQueue.enqueue(level, collectCandidates(level, origin, radius, maxDestroySpeed));
	}

	private static List<BlockPos> collectCandidates(
			ServerLevel level,
			Vec3 origin,
			int radius,
			float maxDestroySpeed) {
		BlockPos center = BlockPos.m_274446_(origin);
		// For a radius of 10, the depth is ceil(6.2) = 7. The scan then runs dy from -7 up to
		// max(2, 7 / 3) = 2, so at most 2 blocks above the center.
		int verticalRadius = Math.max(2, (int) Math.ceil(radius * 0.62));
		double radiusSqr = (double) radius * radius;
		List<BlockPos> candidates = new ArrayList<>();
		for (int dx = -radius; dx <= radius; dx++) {
			for (int dz = -radius; dz <= radius; dz++) {
				for (int dy = -verticalRadius; dy <= Math.max(2, verticalRadius / 3); dy++) {
					// Dividing by 0.62 stretches vertical offsets, which squashes the sphere into
					// an ellipsoid. At radius 10, dy = -6 gives about 9.68, which is still inside
					// when dx = dz = 0.
					double shapedY = dy / 0.62;
					double shapedDistanceSqr = (double) dx * dx + (double) dz * dz + shapedY * shapedY;
					if (shapedDistanceSqr > radiusSqr) {
						continue;
					}
					BlockPos pos = center.m_7918_(dx, dy, dz);
					if (!level.m_46805_(pos)) {
						continue;
					}
					BlockState state = level.m_8055_(pos);
					if (state.m_60795_()) {
						continue;
					}
					float destroySpeed = state.m_60800_(level, pos);
					if (destroySpeed < 0.0f || destroySpeed > maxDestroySpeed) {
						continue;
					}
					// Only the outer 28% of the radius is roughened. A block is dropped when its
					// noise exceeds (1 - normalized) * 2.10. At normalized 0.9 that limit is 0.21,
					// so most rim blocks there are kept out, while near 0.72 the limit is about
					// 0.59.
					double normalized = Math.sqrt(shapedDistanceSqr) / Math.max(1.0, radius);
					// Coordinate noise roughens the outer rim so craters are not perfectly round.
					if (normalized > 0.72 && edgeNoise(pos) > (1.0 - normalized) * 2.10) {
						continue;
					}
					candidates.add(pos.m_7949_());
				}
			}
		}
		// Candidates are ordered by their measure to the crater center, smallest first, so the
		// queue receives inner blocks before rim blocks.
		candidates.sort(Comparator.comparingDouble(candidate -> candidate.m_123331_(center)));
		return candidates;
	}

	/**
	 * Mixes a long taken from the position with xor-shifts and multiplies, then scales the low 16
	 * bits to the range 0 to 1. The same position always gives the same value, so a crater's rim
	 * shape does not vary between runs.
	 */
	private static double edgeNoise(BlockPos pos) {
		long value = pos.m_121878_();
		value ^= value >>> 33;
		value *= -49064778989728563L;
		value ^= value >>> 33;
		value *= -4265267296055464877L;
		value ^= value >>> 33;
		return (value & 0xffffL) / 65535.0;
	}
}
