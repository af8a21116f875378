/*
 * Finds the first entity that a moving box would hit between a start box and an end box during one
 * step, and can move an entity so its box centre lands on a given point. The search first collects
 * candidates that overlap the whole swept region. Each candidate is then tested as a single centre
 * point travelling against the target's box, grown by the mover's half-size plus a margin. The hit
 * with the smallest fraction along the path wins. The returned centre can be passed to
 * placeCenterAt to snap the mover to the contact spot.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class DroneSweptEntityContact {
    /**
     * Fractions closer than this count as a tie; 1e-9 is far below any step fraction that matters
     * for placement.
     */
    private static final double FRACTION_EPSILON = 1.0E-9D;

    private DroneSweptEntityContact() {
    }

    /**
     * Returns null when any argument is null or nothing is hit. Otherwise it returns the earliest
     * hit, with its fraction and the mover's centre at that moment. The source entity itself is
     * always excluded from the targets.
     */
    @Nullable
    public static Contact findFirst(
        ServerLevel level,
        Entity source,
        AABB startBounds,
        AABB endBounds,
        double margin,
        Predicate<Entity> targetFilter
    ) {
        if (level != null
            && source != null
            && startBounds != null
            && endBounds != null
            && targetFilter != null) {
            // A NaN, infinite or negative margin becomes 0, so that a bad value can neither shrink
            // the boxes nor make every coordinate non-finite. For example, -0.5 becomes 0 and 0.25
            // stays 0.25.
            double safeMargin = Double.isFinite(margin) ? Math.max(0.0D, margin) : 0.0D;
            // Union of the start and end boxes, grown by the margin, so that the entity query
            // covers every position the mover passes through in this step.
            AABB searchBounds = new AABB(
                Math.min(startBounds.f_82288_, endBounds.f_82288_),
                Math.min(startBounds.f_82289_, endBounds.f_82289_),
                Math.min(startBounds.f_82290_, endBounds.f_82290_),
                Math.max(startBounds.f_82291_, endBounds.f_82291_),
                Math.max(startBounds.f_82292_, endBounds.f_82292_),
                Math.max(startBounds.f_82293_, endBounds.f_82293_)
            ).m_82400_(safeMargin);
            Vec3 startCenter = startBounds.m_82399_();
            Vec3 endCenter = endBounds.m_82399_();
            // Half-extent of the larger of the two boxes on each axis, plus the margin. For
            // example, widths of 0.6 and 0.8 with a margin of 0.1 give 0.4 + 0.1 = 0.5.
            double halfX = Math.max(startBounds.m_82362_(), endBounds.m_82362_()) * 0.5D + safeMargin;
            double halfY = Math.max(startBounds.m_82376_(), endBounds.m_82376_()) * 0.5D + safeMargin;
            double halfZ = Math.max(startBounds.m_82385_(), endBounds.m_82385_()) * 0.5D + safeMargin;
            Entity bestTarget = null;
            double bestFraction = Double.POSITIVE_INFINITY;
            for (Entity target : level.m_6249_(
                source,
                searchBounds,
                candidate -> candidate != null && candidate != source && targetFilter.test(candidate)
            )) {
                // Growing the target by the mover's half-extents turns box-against-box sweeping
                // into a point-against-box test on the centre line, which is what
                // firstContactFraction receives.
                AABB targetBounds = target.m_20191_().m_82377_(halfX, halfY, halfZ);
                double fraction = DroneSweptContactMath.firstContactFraction(
                    startCenter.f_82479_,
                    startCenter.f_82480_,
                    startCenter.f_82481_,
                    endCenter.f_82479_,
                    endCenter.f_82480_,
                    endCenter.f_82481_,
                    targetBounds.f_82288_,
                    targetBounds.f_82289_,
                    targetBounds.f_82290_,
                    targetBounds.f_82291_,
                    targetBounds.f_82292_,
                    targetBounds.f_82293_
                );
                // A non-finite fraction is treated as no contact with this target.
                if (!Double.isFinite(fraction)) {
                    continue;
                }
                // Ties within epsilon go to the lowest entity id so the result is deterministic.
                if (fraction + FRACTION_EPSILON < bestFraction
                    || (Math.abs(fraction - bestFraction) <= FRACTION_EPSILON
                        && (bestTarget == null || target.m_19879_() < bestTarget.m_19879_()))) {
                    bestTarget = target;
                    bestFraction = fraction;
                }
            }
            if (bestTarget == null) {
                return null;
            }
            // Moves the start centre along the path by the winning fraction. For example, a path
            // from (0,0,0) to (10,0,0) with a fraction of 0.25 gives (2.5,0,0).
            Vec3 center = startCenter.m_82549_(endCenter.m_82546_(startCenter).m_82490_(bestFraction));
            return new Contact(bestTarget, center, bestFraction);
        } else {
            return null;
        }
    }

    /**
     * The entity is shifted by the gap between its current box centre and the target. Moving the
     * position by the same amount moves the box along with it, so the offset between position and
     * box centre never needs to be known. Null input does nothing.
     */
    public static void placeCenterAt(Entity entity, Vec3 contactCenter) {
        if (entity != null && contactCenter != null) {
            Vec3 currentCenter = entity.m_20191_().m_82399_();
            Vec3 correction = contactCenter.m_82546_(currentCenter);
            // If any part of the correction is NaN or infinite, the entity is left where it is.
            if (Double.isFinite(correction.f_82479_) && Double.isFinite(correction.f_82480_)
                && Double.isFinite(correction.f_82481_)) {
                entity.m_6034_(
                    entity.m_20185_() + correction.f_82479_,
                    entity.m_20186_() + correction.f_82480_,
                    entity.m_20189_() + correction.f_82481_
                );
            }
        }
    }

    /**
     * target is the entity that was hit; center is the mover's box centre at contact; fraction is
     * the share of the start-to-end path covered at that point.
     */
    public record Contact(Entity target, Vec3 center, double fraction) {
    }
}
