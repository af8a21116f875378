/*
 * Resolves which breakable part of a drone a damage source struck. It uses the part named by a
 * point-damage source or by hit evidence when the profile has it. Otherwise it maps the impact
 * point into the drone's own frame and picks either a named region or the nearest kinetic
 * candidate by weighted distance. damagePart climbs from a detached part to its parent. The
 * remaining helpers map part ids to components and scale or gate damage on the resolved part.
 */
package net.vallavia.mhwarfare.modules.drones.damage.v2;

import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartDefinition;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartProfile;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartsAccess;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.hitbox.DroneProjectileHitEvidence;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class DroneLocalizedHit {
    private DroneLocalizedHit() {}

    /**
     * Returns null when there is no point source or evidence, when the impact position is missing
     * or non-finite, or when the entity has no profile. Callers treat null as "no localized hit".
     */
    public static String part(Entity entity, DamageSource source) {
        DronePointDamageSource point = source instanceof DronePointDamageSource direct
                ? direct
                : DroneProjectileHitEvidence.find(entity, source);
        if (point == null) return null;
        Vec3 hit = point.droneImpactPosition();
        if (hit == null || !Double.isFinite(hit.f_82479_) || !Double.isFinite(hit.f_82480_) || !Double.isFinite(hit.f_82481_)) return null;
        DroneBreakablePartProfile profile = DroneBreakablePartsAccess.profile(entity);
        if (profile == null) return null;
        String exact = point.droneImpactPart();
        if (exact != null && profile.hasPart(exact)) return exact;
        Vec3 local = localPoint(entity, hit);
        String preferred = region(
                local.f_82479_,
                local.f_82480_,
                local.f_82481_,
                profile.hasPart("left_wing"),
                profile.hasPart("engine"),
                profile.hasPart("fuel_tank")
        );
        // A "structure" result from region is kept only for profiles with a left_wing. Other
        // profiles fall through to candidate scoring, so a central hit still lands on a real part.
        if (profile.hasPart(preferred) && (profile.hasPart("left_wing") || !preferred.equals("structure"))) {
            return preferred;
        }
        DroneBreakablePartDefinition best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (DroneBreakablePartDefinition candidate : profile.damageCandidates(DroneDamageTypeV2.KINETIC)) {
            // Default anchor in local units: side sign sets the lateral offset and station sign
            // the forward offset. For example, a default-kind candidate with side -1 and station
            // +1 sits at (-0.72, 0, 0.62).
            double x = candidate.side().sign() * 0.72;
            double z = candidate.station().sign() * 0.62;
            double y = 0.0;
            switch (candidate.kind()) {
                case ENGINE, MOTOR -> {
                    z = candidate.side().sign() == 0 ? -0.78 : z;
                    y = 0.12;
                }
                case PROPELLER -> {
                    z = candidate.side().sign() == 0 ? -0.96 : z;
                    y = 0.34;
                }
                case CAMERA -> {
                    z = 0.78;
                    y = -0.24;
                }
                case BATTERY -> {
                    z = -0.18;
                    y = 0.28;
                }
                case ANTENNA -> y = 0.80;
                case FLIGHT_CONTROLLER -> {
                    z = 0.22;
                    y = 0.18;
                }
                case PAYLOAD_MOUNT -> y = -0.65;
                case TAIL -> z = -0.85;
                default -> {
                }
            }
            // The "lower" check runs second, so an id containing both words ends at y = -0.65.
            if (candidate.id().contains("upper")){
                y = 0.65;
            }
            if (candidate.id().contains("lower")) {
                y = -0.65;
            }
            // Vertical error is weighted by 0.45, so side and fore-aft distance dominate. For a
            // local point (0, 0.5, 0) and an antenna with side and station 0, the anchor is (0,
            // 0.8, 0) and the score is 0.45 * 0.09 = 0.0405. Strict < keeps the earliest candidate
            // on ties.
            double score = sq(local.f_82479_ - x) + sq(local.f_82481_ - z) + 0.45 * sq(local.f_82480_ - y);
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        // An empty candidate list falls back to "structure".
        return best == null ? "structure" : best.id();
    }

    /**
     * While the selected part is detached, moves to the first part that lists it as a child. The
     * loop is capped at partCount steps, so a parent cycle cannot spin forever. It yields
     * "structure" when no parent exists or the cap is reached.
     */
    public static String damagePart(Entity entity, DamageSource source) {
        String selected = part(entity, source);
        if (selected == null) return null;
        DroneBreakablePartProfile profile = DroneBreakablePartsAccess.profile(entity);
        for (int depth = 0; depth < profile.partCount(); depth++) {
            if (!DroneBreakablePartsAccess.isDetached(entity, selected)) return selected;
            String parent = null;
            for (String candidate : profile.partIds()) {
                if (profile.childrenOf(candidate).contains(selected)) {
                    parent = candidate;
                    break;
                }
            }
            if (parent == null) return "structure";
            selected = parent;
        }
        return "structure";
    }

    /**
     * Checks run in priority order on normalized local coordinates. For example, x = -0.5, z =
     * -0.2 with wings and fuel gives "left_control_surface". The same point without fuel gives
     * "left_wing".
     */
    public static String region(
            double x,
            double y,
            double z,
            boolean wings,
            boolean engine,
            boolean fuel
    ) {
        if (wings && Math.abs(x) > 0.42) {
            String side = x < 0.0 ? "left" : "right";
            return fuel && z < -0.12 ? side + "_control_surface" : side + "_wing";
        }
        if (engine && z < -0.55) return "engine";
        if (fuel && z < 0.15 && z > -0.40 && Math.abs(x) < 0.30) return "fuel_tank";
        if (z > 0.65) return engine ? "payload_mount" : "camera";
        return "structure";
    }

    /**
     * Moves the point relative to the entity origin raised by half of m_20206_. It then projects
     * onto right, up and forward axes, with right and up turned by the roll angle while forward is
     * not. Each axis is divided by a half-extent floored at 0.15, so the hull edge lies near ±1.
     */
    public static Vec3 localPoint(Entity entity, Vec3 point) {
        Vec3 world = point.m_82546_(entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.5, 0.0));
        Vec3 forward = Vec3.m_82498_(entity.m_146909_(), entity.m_146908_());
        double yaw = Math.toRadians(entity.m_146908_());
        Vec3 right = new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));
        Vec3 up = right.m_82537_(forward).m_82541_();
        double roll = Math.toRadians(DroneEntityResolver.rollDegrees(entity));
        Vec3 rolledRight = right.m_82490_(Math.cos(roll)).m_82549_(up.m_82490_(Math.sin(roll)));
        Vec3 rolledUp = up.m_82490_(Math.cos(roll)).m_82546_(right.m_82490_(Math.sin(roll)));
        double radius = Math.max(0.15, entity.m_20205_() * 0.5);
        return new Vec3(
                world.m_82526_(rolledRight) / radius,
                world.m_82526_(rolledUp) / Math.max(0.15, entity.m_20206_() * 0.5),
                world.m_82526_(forward) / radius
        );
    }

    public static DroneComponentV2 component(String part) {
        if (part == null) return DroneComponentV2.STRUCTURE;
        // This runs before the wing test, so "left_control_surface" maps to FLIGHT_CONTROLLER
        // rather than a lift surface.
        if (part.contains("control_surface")) return DroneComponentV2.FLIGHT_CONTROLLER;
        if (part.contains("wing") || part.contains("stabilizer")) {
            return part.contains("left") ? DroneComponentV2.LEFT_LIFT_SURFACE : DroneComponentV2.RIGHT_LIFT_SURFACE;
        }
        if (part.startsWith("motor") || part.startsWith("propeller") || part.startsWith("arm") || part.equals("engine")) {
            // Any propulsion id without "right", including "engine", counts as left.
            return part.contains("right") ? DroneComponentV2.PROPULSION_RIGHT : DroneComponentV2.PROPULSION_LEFT;
        }
        return switch (part) {
            case "battery" -> DroneComponentV2.BATTERY;
            case "camera" -> DroneComponentV2.CAMERA;
            case "antenna" -> DroneComponentV2.ANTENNA;
            case "tail" -> DroneComponentV2.TAIL;
            case "flight_controller" -> DroneComponentV2.FLIGHT_CONTROLLER;
            case "payload_mount" -> DroneComponentV2.PAYLOAD_MOUNT;
            default -> DroneComponentV2.STRUCTURE;
        };
    }

    /**
     * Non-kinetic damage is multiplied by 2.15. Kinetic damage is multiplied by 0.65 on
     * "structure" and by 0.22 otherwise, including an unresolved null part. For example, 10 damage
     * becomes 6.5 or 2.2.
     */
    public static float heavyHullDamage(Entity entity, DamageSource source, float damage) {
        if (DroneDamageSystemV2.classify(source) != DroneDamageTypeV2.KINETIC) {
            return damage * 2.15F;
        }
        String part = part(entity, source);
        return damage * (("structure".equals(part) ? 0.65F : 0.22F));
    }

    public static boolean isHeavyPayloadHit(Entity entity, DamageSource source) {
        return entity instanceof FP1Entity
                && DroneDamageSystemV2.classify(source) == DroneDamageTypeV2.KINETIC
                && "payload_mount".equals(part(entity, source));
    }

    /**
     * Non-kinetic sources always permit detonation. Kinetic ones do so only on a payload_mount
     * hit.
     */
    public static boolean permitsCombatDetonation(Entity entity, DamageSource source) {
        if (DroneDamageSystemV2.classify(source) != DroneDamageTypeV2.KINETIC) return true;
        return "payload_mount".equals(part(entity, source));
    }

    private static double sq(double value) {
        return value * value;
    }
}
