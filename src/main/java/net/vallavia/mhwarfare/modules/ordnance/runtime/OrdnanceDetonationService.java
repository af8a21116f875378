/*
 * Resolves an ordnance explosion on the server. It broadcasts visuals, camera shake and sound,
 * then damages each qualifying entity within the blast radius. Damage is scaled by how much of the
 * target's bounding box the origin can see, by burst geometry, by the drone multiplier and by an
 * optional per-target hook, and is followed by a push away from the origin. Finally it asks
 * OrdnanceBlockDestructionService for terrain damage, which only surface impacts produce. The
 * shorter overloads fill in surface impact, owner exclusion and no direct-contact target.
 */
package net.vallavia.mhwarfare.modules.ordnance.runtime;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.combat.BoundedExplosionVisuals;
import net.vallavia.mhwarfare.modules.drones.combat.ExplosionCameraShakeProfiles;
import net.vallavia.mhwarfare.modules.drones.combat.ExplosionCameraShakeService;
import net.vallavia.mhwarfare.modules.drones.combat.IrregularAirburstSmokeMath;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunHeavyDroneKillResolver;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDefinition;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Applies finite-radius damage scaled by line-of-sight exposure, with a bounded blast impulse.
 */
public final class OrdnanceDetonationService {
	private OrdnanceDetonationService() {
	}

	public static void detonate(ServerLevel level, Entity directSource, Vec3 origin, OrdnanceDefinition definition, @Nullable UUID ownerUUID) {
		detonate(level, directSource, origin, definition, ownerUUID, OrdnanceBurstGeometry.SURFACE_IMPACT, OrdnanceOwnerDamagePolicy.EXCLUDE_OWNER);
	}

	public static void detonate(ServerLevel level, Entity directSource, Vec3 origin, OrdnanceDefinition definition, @Nullable UUID ownerUUID, OrdnanceBurstGeometry geometry) {
		detonate(level, directSource, origin, definition, ownerUUID, geometry, OrdnanceOwnerDamagePolicy.EXCLUDE_OWNER);
	}

	public static void detonate(ServerLevel level, Entity directSource, Vec3 origin, OrdnanceDefinition definition, @Nullable UUID ownerUUID, OrdnanceBurstGeometry geometry, OrdnanceOwnerDamagePolicy ownerDamagePolicy) {
		detonate(level, directSource, origin, definition, ownerUUID, geometry, ownerDamagePolicy, null);
	}

	public static void detonate(ServerLevel level, Entity directSource, Vec3 origin, OrdnanceDefinition definition, @Nullable UUID ownerUUID, OrdnanceBurstGeometry geometry, OrdnanceOwnerDamagePolicy ownerDamagePolicy, @Nullable Entity directContactTarget) {
		// A null geometry or owner policy falls back to the same defaults as the shorter
		// overloads.
		OrdnanceBurstGeometry safeGeometry = geometry == null ? OrdnanceBurstGeometry.SURFACE_IMPACT : geometry;
		OrdnanceOwnerDamagePolicy safeOwnerDamagePolicy = ownerDamagePolicy == null ? OrdnanceOwnerDamagePolicy.EXCLUDE_OWNER : ownerDamagePolicy;
		double radius = definition.detonation().blastRadiusBlocks();
		long visualSeed = IrregularAirburstSmokeMath.visualSeed(
				level.m_46467_(),
				origin.f_82479_,
				origin.f_82480_,
				origin.f_82481_);
		DroneViewSessionManager.broadcastExplosionVisual(
				level,
				origin,
				(float) radius);
		ExplosionCameraShakeService.broadcast(
				level,
				origin,
				ExplosionCameraShakeProfiles.forOrdnance(definition));
		// Airbursts play slightly louder and higher-pitched than surface impacts (3.7 and 0.88
		// against 3.4 and 0.82).
		level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
				SoundEvents.f_11913_, SoundSource.BLOCKS,
				safeGeometry == OrdnanceBurstGeometry.AIRBURST ? 3.7f : 3.4f,
				safeGeometry == OrdnanceBurstGeometry.AIRBURST ? 0.88f : 0.82f);
		spawnVisuals(level, origin, safeGeometry, (float) radius, visualSeed);

		DamageSource damageSource = level.m_269111_().m_269264_();
		// The box is only a coarse query. Targets whose box center lies in its corners, outside
		// the true sphere, are dropped by the distance check below.
		AABB area = new AABB(origin, origin).m_82400_(radius);
		int sampleCount = OrdnanceFragmentationMath.exposureSampleCount(definition.damage().fragmentationRayCount());

		for (Entity target : level.m_6249_(directSource, area,
				candidate -> isDamageTarget(candidate, directSource, ownerUUID, safeOwnerDamagePolicy))) {
			if (target.m_213877_() || !target.m_6084_()) {
				continue;
			}
			Vec3 center = target.m_20191_().m_82399_();
			Vec3 delta = center.m_82546_(origin);
			double distance = delta.m_82553_();
			if (distance > radius) {
				continue;
			}
			// A target fully hidden from the origin takes no damage and no push.
			double exposure = exposureFraction(level, directSource, origin, target.m_20191_(), sampleCount);
			if (exposure <= 0.0) {
				continue;
			}
			double geometryFactor = OrdnanceFragmentationMath.geometryFactor(safeGeometry, delta.f_82479_, delta.f_82480_, delta.f_82481_);
			OrdnanceFragmentationMath.DamageBreakdown damage = OrdnanceFragmentationMath.calculate(
					definition.damage().baseDamage(),
					definition.damage().blastDamage(),
					definition.damage().fragmentationRayCount(),
					radius,
					distance,
					exposure,
					geometryFactor,
					safeGeometry);
			boolean droneTarget = DroneEntityResolver.isControllableDrone(target);
			// The drone multiplier is applied before the target's own hook, so the hook sees the
			// already-scaled amount.
			double amount = damage.totalDamage();
			if (droneTarget) {
				amount *= definition.damage().droneDamageMultiplier();
			}
			if (target instanceof OrdnanceDamageTarget ordnanceTarget) {
				amount = ordnanceTarget.modifyOrdnanceDamage(definition, amount);
			}
			// Amounts of 0.01 or less are treated as no hit, which also skips the push.
			if (amount <= 0.01) {
				continue;
			}
			// This path is only taken for an AlexaSpatiumEntity warhead hitting an FP1Entity. The
			// resolver is told whether this target was the one struck directly. When it reports
			// that it handled the hit, the ordinary damage call below is skipped through
			// short-circuit evaluation.
			boolean heavyKillHandled = directSource instanceof AlexaSpatiumEntity alexa
					&& target instanceof FP1Entity heavy
					&& P1SunHeavyDroneKillResolver.tryApplyAlexaWarheadBlast(
					alexa,
					heavy,
					(float) amount,
					target == directContactTarget);
			boolean acceptedDamage = heavyKillHandled
					|| target.m_6469_(damageSource, (float) amount);
			// A drone that refused the damage gets no push, while other targets are pushed even
			// when the damage call returned false.
			if ((droneTarget && !acceptedDamage) || target.m_213877_()) {
				continue;
			}
			// The value falls from 1 at the origin to 0 at the edge. For example, at radius 6 and
			// distance 3 it is 0.5.
			double normalized = 1.0 - distance / Math.max(0.001, radius);
			applyImpulse(target, delta, normalized, safeGeometry);
		}
		// This runs after all entities are handled. Airbursts return early inside the service.
		OrdnanceBlockDestructionService.enqueueSurfaceDamage(level, origin, definition, safeGeometry);
	}

	private static void spawnVisuals(ServerLevel level, Vec3 origin, OrdnanceBurstGeometry geometry, float blastRadius, long visualSeed) {
		level.m_8767_(ParticleTypes.f_123812_, origin.f_82479_, origin.f_82480_, origin.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
		// Airbursts show only the single particle above and skip ground debris.
		if (geometry == OrdnanceBurstGeometry.AIRBURST) {
			return;
		} else {
			BoundedExplosionVisuals.spawnSurfaceDebris(level, origin, blastRadius);
		}
	}

	/**
	 * Returns the share of sample points on the box that have line of sight from the origin.
	 * Asking for 4 samples with 3 of them visible gives 0.75.
	 */
	private static double exposureFraction(ServerLevel level, Entity source, Vec3 origin, AABB box, int requestedSamples) {
		double centerX = (box.f_82288_ + box.f_82291_) * 0.5;
		double centerY = (box.f_82289_ + box.f_82292_) * 0.5;
		double centerZ = (box.f_82290_ + box.f_82293_) * 0.5;
		double lowY = box.f_82289_ + Math.min(0.25, box.m_82376_() * 0.2);
		double highY = box.f_82292_ - Math.min(0.15, box.m_82376_() * 0.1);
		double insetX = Math.min(0.18, box.m_82362_() * 0.2);
		double insetZ = Math.min(0.18, box.m_82385_() * 0.2);
		// The points are inset slightly from the box faces. The order matters: low sample counts
		// test the center, top and bottom first, and the corner points only come in at higher
		// counts.
		Vec3[] samples = {
				new Vec3(centerX, centerY, centerZ),
				new Vec3(centerX, highY, centerZ),
				new Vec3(centerX, lowY, centerZ),
				new Vec3(box.f_82288_ + insetX, centerY, box.f_82290_ + insetZ),
				new Vec3(box.f_82291_ - insetX, centerY, box.f_82290_ + insetZ),
				new Vec3(box.f_82288_ + insetX, centerY, box.f_82293_ - insetZ),
				new Vec3(box.f_82291_ - insetX, centerY, box.f_82293_ - insetZ),
				new Vec3(box.f_82288_ + insetX, highY, centerZ),
				new Vec3(box.f_82291_ - insetX, highY, centerZ),
				new Vec3(centerX, highY, box.f_82293_ - insetZ)
		};
		// The count is kept between 1 and the 10 points defined above, so it never divides by
		// zero.
		int count = Math.max(1, Math.min(requestedSamples, samples.length));
		int visible = 0;
		for (int index = 0; index < count; index++) {
			if (hasLineOfSight(level, source, origin, samples[index])) {
				visible++;
			}
		}
		return (double) visible / count;
	}

	private static void applyImpulse(Entity target, Vec3 delta, double normalized, OrdnanceBurstGeometry geometry) {
		// Returns early when the offset is nearly zero, because a zero offset has no direction to
		// normalize.
		if (delta.m_82556_() <= 1.0e-6) {
			return;
		}
		// The push strength runs from 0.22 at the edge to 1.0 at the origin. At normalized 0.5 it
		// is 0.61.
		Vec3 push = delta.m_82541_().m_82490_(0.22 + normalized * 0.78);
		// Surface blasts lift by at least 0.08 plus up to 0.24 extra. Airbursts scale the vertical
		// part down to 35% with a floor of 0.02, so they mostly push sideways.
		double vertical = geometry == OrdnanceBurstGeometry.AIRBURST
				? Math.max(0.02, push.f_82480_ * 0.35 + normalized * 0.05)
				: Math.max(0.08, push.f_82480_ + normalized * 0.24);
		target.m_5997_(push.f_82479_, vertical, push.f_82481_);
		target.f_19864_ = true;
	}


	/**
	 * Rejects null, the source itself, removed entities and, under EXCLUDE_OWNER, the entity whose
	 * UUID matches the owner. Living entities must pass two further checks.
	 */
	private static boolean isDamageTarget(Entity target, Entity source, @Nullable UUID ownerUUID, OrdnanceOwnerDamagePolicy ownerDamagePolicy) {
		if (target == null || target == source || target.m_213877_()) {
			return false;
		}
		if (ownerDamagePolicy == OrdnanceOwnerDamagePolicy.EXCLUDE_OWNER && ownerUUID != null && ownerUUID.equals(target.m_20148_())) {
			return false;
		}
		if (target instanceof LivingEntity living) {
			return living.m_6084_() && !living.m_5833_();
		}
		// A non-living entity is only hit if it implements OrdnanceDamageTarget or is a
		// controllable drone.
		return target instanceof OrdnanceDamageTarget
				|| DroneEntityResolver.isControllableDrone(target);
	}
	private static boolean hasLineOfSight(ServerLevel level, Entity source, Vec3 origin, Vec3 target) {
		Vec3 direction = target.m_82546_(origin);
		// The ray starts 0.08 blocks along the direction toward the sample point. When the origin
		// and the point coincide, it starts at the origin itself.
		Vec3 start = direction.m_82556_() > 1.0e-8
				? origin.m_82549_(direction.m_82541_().m_82490_(0.08))
				: origin;
		HitResult hit = level.m_45547_(new ClipContext(
				start,
				target,
				ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE,
				source));
		// A blocked ray still counts as visible when its hit lands within the 0.16 threshold of
		// the sample point, so a point lying on a surface is not hidden by that same surface.
		return hit.m_6662_() == HitResult.Type.MISS || hit.m_82450_().m_82557_(target) < 0.16;
	}
}
