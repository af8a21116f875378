/*
 * Moves an entity by a requested displacement and reports where it actually went, whether it
 * touched blocks, and the first entity its swept bounds hit. Normally the entity moves itself with
 * MoverType.SELF first. The start and end bounds are then swept for entity contacts, and on a hit
 * the entity is placed at the contact centre. When DroneGenerationFreeCruiseMotion says world
 * collision should be bypassed, block collision is skipped and reported false. Entity contact is
 * then checked only if that class asks for it.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

import java.util.function.Predicate;

import net.vallavia.mhwarfare.modules.drones.world.DroneGenerationFreeCruiseMotion;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Uses Minecraft's terrain collision and adds a swept entity-contact check, so entity impacts
 * are not tunneled at high UAV speed.
 */
public final class JetUavHighSpeedCollision {
    private JetUavHighSpeedCollision() {
    }

    /**
     * Throws if level, entity or filter is null. A null or non-finite movement becomes
     * Vec3.f_82478_, and a negative or non-finite contact margin becomes 0.
     */
    public static MovementResult moveAndResolve(
            ServerLevel level,
            Entity entity,
            Vec3 requestedMovement,
            double entityContactMargin,
            Predicate<Entity> targetFilter
    ) {
        if (level == null || entity == null || targetFilter == null) {
            throw new IllegalArgumentException("level, entity and targetFilter must not be null");
        }
        Vec3 movement = finiteOrZero(requestedMovement);
        Vec3 startPosition = entity.m_20182_();
        // In the bypass branch, block collision is always reported false, whether or not an entity
        // is hit.
        if (DroneGenerationFreeCruiseMotion.shouldBypassWorldCollision(entity, movement)) {
            // The sweep here covers the full requested path, because the entity has not moved yet.
            if (DroneGenerationFreeCruiseMotion.preserveLoadedEntityContactDuringBypass(entity)) {
                AABB startBounds = entity.m_20191_();
                AABB endBounds = startBounds.m_82383_(movement);
                DroneSweptEntityContact.Contact entityContact = DroneSweptEntityContact.findFirst(
                        level,
                        entity,
                        startBounds,
                        endBounds,
                        Math.max(0.0D, finiteOrZero(entityContactMargin)),
                        targetFilter
                );
                // On a hit the bypass advance is skipped; the entity is only placed at the contact
                // centre, and its velocity is still set to the full movement.
                if (entityContact != null) {
                    DroneSweptEntityContact.placeCenterAt(entity, entityContact.center());
                    entity.m_20256_(movement);
                    entity.f_19812_ = true;
                    return new MovementResult(movement, entity.m_20182_().m_82546_(startPosition), false, entityContact);
                }
            }
            Vec3 actualMovement = DroneGenerationFreeCruiseMotion.advanceWithoutWorldCollision(entity, movement);
            return new MovementResult(movement, actualMovement, false, null);
        }
        // Start bounds must be read before moving, otherwise the sweep would start at the end
        // position and miss anything passed on the way.
        AABB startBounds = entity.m_20191_();

        entity.m_20256_(movement);
        entity.f_19812_ = true;
        entity.m_6478_(MoverType.SELF, movement);
        AABB endBounds = entity.m_20191_();

        // The sweep uses the bounds after the terrain move, so a wall that stopped the entity also
        // shortens the path checked for entity hits.
        DroneSweptEntityContact.Contact entityContact = DroneSweptEntityContact.findFirst(
                level,
                entity,
                startBounds,
                endBounds,
                Math.max(0.0D, finiteOrZero(entityContactMargin)),
                targetFilter
        );
        if (entityContact != null) {
            DroneSweptEntityContact.placeCenterAt(entity, entityContact.center());
        }
        // Actual movement is measured from the start position after any contact placement, so it
        // can be shorter than requested.
        return new MovementResult(
                movement,
                entity.m_20182_().m_82546_(startPosition),
                entity.f_19862_ || entity.f_19863_,
                entityContact
        );
    }

    private static Vec3 finiteOrZero(Vec3 value) {
        return value == null
                || !Double.isFinite(value.f_82479_)
                || !Double.isFinite(value.f_82480_)
                || !Double.isFinite(value.f_82481_)
                ? Vec3.f_82478_
                : value;
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }

    public record MovementResult(
            Vec3 requestedMovement,
            Vec3 actualMovement,
            boolean blockCollision,
            @Nullable DroneSweptEntityContact.Contact entityContact
    ) {
        /**
         * True for a block collision, an entity contact, or both.
         */
        public boolean contactedAnything() {
            return blockCollision || entityContact != null;
        }
    }
}
