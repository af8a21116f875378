/*
 * Resolves infantry shots as straight segments. A block ray trace clips each segment, an entity
 * sweep finds the closest entity before that point, and the result is applied as damage, an impact
 * packet or particles. Whole cartridges go through the shot traversal, while individual segments
 * go through resolve or resolveBallistic, which compute the contact and then apply it. contact and
 * applyContact can also be called separately, keeping the read-only trace apart from the state
 * change. Ballistic segments scale damage and armor reduction from the bullet's speed at the hit
 * point, interpolated between the segment's start and end speeds.
 */
package net.vallavia.mhwarfare.modules.weapons.damage;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.vallavia.mhwarfare.modules.drones.hitbox.DroneHitboxes;
import net.vallavia.mhwarfare.modules.weapons.ballistics.BulletPhysics;
import net.vallavia.mhwarfare.modules.weapons.ballistics.CartridgeProfile;
import net.vallavia.mhwarfare.modules.weapons.network.InfantryImpactS2CPacket;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Resolves the first block or entity hit by infantry shots. */
public final class InfantryHitscan {
    private InfantryHitscan() {}
    @Deprecated
    public static void shoot(ServerLevel level, ServerPlayer player, double rawRange, float rawDamage) {
        // Rejects a non-finite or non-positive range or damage; past that check rawDamage is not
        // used, and only the range picks a profile: 350 or less selects PM, anything longer N6.
        if (!Double.isFinite(rawRange) || rawRange <= 0.0d || !Float.isFinite(rawDamage)
            || rawDamage <= 0.0f) return;
        fireCartridge(level, player,
            rawRange <= 350.0d ? CartridgeProfile.PM : CartridgeProfile.N6);
    }

    /** Submits one cartridge fired from the player's eye along their view. */
    public static void fireCartridge(ServerLevel level, ServerPlayer player, CartridgeProfile profile) {
        // The traversal starts from the eye position with a normalised view vector, replaced by +Z
        // when the vector is degenerate.
        InfantryShotTraversal.submit(level, player, player.m_146892_(),
            safeDirection(player.m_20252_(1.0f)), profile);
    }

    /** Whether the player can fire another shot now. */
    public static boolean canAcceptShot(ServerPlayer player) {
        return InfantryShotTraversal.canAccept(player);
    }

    static Vec3 availableEnd(ServerLevel level, Vec3 start, Vec3 direction, double maximumRange) {
        return loadedRayEnd(level, start, direction, maximumRange);
    }

    static boolean resolve(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 end, float damage) {
        // Fixed-damage path: with no profile the entity radius is 0.1, the speed terms have no
        // effect and no armor is reduced, so the source never uses the armor-piercing type.
        return resolveSegment(level, player, start, end, damage, null, 0.0d, 0.0d, true);
    }
    static boolean resolveBallistic(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 end,
        CartridgeProfile profile, double startSpeed, double endSpeed, boolean first) {
        // Damage here comes only from the profile, so the damage argument is zero; first decides
        // whether the shooter is excluded from entity hits on this segment.
        return resolveSegment(level, player, start, end, 0.0f, profile, startSpeed, endSpeed, first);
    }

    private static boolean resolveSegment(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 end,
        float damage, CartridgeProfile profile, double startSpeed, double endSpeed, boolean first) {
        // The entity sweep widens each entity by half the bullet diameter, or by 0.1 without a
        // profile.
        Contact contact = contact(level, player, start, end, first,
            profile == null ? 0.1d : profile.diameter * 0.5d);
        return applyContact(level, player, start, end, damage, profile,
            profile == null ? null : BulletPhysics.Parameters.of(profile),
            startSpeed, endSpeed, contact);
    }

    /**
     * hit and point repeat the checks applyContact makes, so callers can learn whether and where a
     * segment stopped without applying anything.
     */
    public record Contact(BlockHitResult blockHit, EntityHitResult entityHit, Vec3 end) {
        public boolean hit() {
            return entityHit != null || blockHit.m_6662_() == HitResult.Type.BLOCK;
        }
        public Vec3 point() {
            return entityHit == null ? end : entityHit.m_82450_();
        }
    }

    /** Resolves one segment's block and entity contact without changing game state. */
    static Contact contact(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 end,
        boolean first, double entityRadius) {
        // Blocks are traced against their collision shapes, fluids also stop the ray, and the
        // player is the trace context.
        BlockHitResult blockHit = level.m_45547_(new ClipContext(start, end,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
        // Entities are searched only up to the block hit, so a block in front of an entity shields
        // it.
        Vec3 actualEnd = blockHit.m_6662_() == HitResult.Type.BLOCK ? blockHit.m_82450_() : end;
        // Passing null on later segments means no entity is excluded by the shooter filter there.
        EntityHitResult entityHit = firstEntityHitRadius(level, first ? player : null,
            start, actualEnd, entityRadius);
        return new Contact(blockHit, entityHit, actualEnd);
    }
    static boolean applyContact(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 end,
        float damage, CartridgeProfile profile, BulletPhysics.Parameters parameters,
        double startSpeed, double endSpeed, Contact contact) {
        BlockHitResult blockHit = contact.blockHit();
        EntityHitResult entityHit = contact.entityHit();
        Vec3 actualEnd = contact.end();
        Vec3 hitPoint = entityHit == null ? actualEnd : entityHit.m_82450_();
        // An entity contact takes priority over the block result, because the entity was found
        // before the block hit point.
        if (entityHit != null) {
            String hitPart = entityHit instanceof ModelHit modelHit ? modelHit.part : null;
            double ballisticDistance = end.m_82546_(start).m_82553_();
            // This is the fraction of the segment travelled before the hit, capped at 1; a segment
            // shorter than 1e-9 counts as hit at its start. For example, start speed 800, end
            // speed 700 and a hit at the midpoint give a speed of 750.
            double segmentDistance = ballisticDistance < 1.0e-9d ? 0.0d : Math.min(1.0d,
                hitPoint.m_82546_(start).m_82553_() / ballisticDistance);
            double speed = startSpeed + (endSpeed - startSpeed) * segmentDistance;
            // Damage scales with the energy at that speed relative to referenceEnergy, so a bullet
            // carrying exactly the reference energy deals referenceDamage.
            float ballisticDamage = profile == null ? damage
                : (float) (profile.referenceDamage * parameters.energy(speed)
                    / profile.referenceEnergy);
            // The headshot test uses the segment up to the block stop point, not up to the entity
            // hit point.
            float finalDamage = WeaponHeadshots.damage(entityHit.m_82443_(), start, actualEnd, ballisticDamage);
            // The armor reduction fraction falls with energy relative to muzzle energy and is
            // capped at 1, so it never exceeds armorFraction. For example, armorFraction 0.5 at
            // half muzzle energy gives 0.25.
            double levelArmorFraction = profile == null ? 0.0d
                : profile.armorFraction * Math.min(1.0d, profile.energy(speed)
                    / profile.energy(profile.muzzleSpeed));
            boolean levelArmor = levelArmorFraction > 0.0d
                && entityHit.m_82443_() instanceof LivingEntity;
            if (levelArmor) {
                LivingEntity living = (LivingEntity) entityHit.m_82443_();
                // The target's armor and toughness are scaled by (1 - fraction) before the
                // reduction formula runs. For example, a fraction of 0.25 with armor 8 is computed
                // as if the armor were 6.
                finalDamage = CombatRules.m_19272_(finalDamage,
                    (float) (living.m_21230_() * (1.0d - levelArmorFraction)),
                    (float) (living.m_21133_(Attributes.f_22285_) * (1.0d - levelArmorFraction)));
            }
            entityHit.m_82443_().m_6469_(InfantryBulletDamage.from(
                level, player, hitPoint, hitPart, levelArmor), finalDamage);
        } else if (blockHit.m_6662_() == HitResult.Type.BLOCK) {
            // A block hit with no entity only notifies clients through the impact packet; no block
            // is changed here.
            InfantryImpactS2CPacket.send(level, blockHit);
        }
        if (entityHit != null || blockHit.m_6662_() == HitResult.Type.BLOCK) {
            // Entity hits and block hits both spawn two particles at the hit point.
            level.m_8767_(ParticleTypes.f_123797_, hitPoint.f_82479_, hitPoint.f_82480_,
                hitPoint.f_82481_, 2, 0.02, 0.02, 0.02, 0.02);
        }
        // The return value matches Contact.hit() for the same contact.
        return entityHit != null || blockHit.m_6662_() == HitResult.Type.BLOCK;
    }

    /**
     * Uses the default 0.1 radius and always excludes the given shooter.
     */
    public static EntityHitResult firstEntityHit(ServerLevel level, Entity shooter, Vec3 start, Vec3 end) {
        return firstEntityHitRadius(level, shooter, start, end, 0.1d);
    }

    private static EntityHitResult firstEntityHitRadius(ServerLevel level, Entity shooter, Vec3 start,
        Vec3 end, double entityRadius) {
        Vec3 span = end.m_82546_(start);
        // Long rays are split into 64-block pieces so each broad-phase box stays small; for
        // example, a 150-block ray gives ceil(150 / 64) = 3 pieces.
        int segments = Math.max(1, (int) Math.ceil(span.m_82553_() / 64.0d));
        // Neighbouring boxes overlap once inflated, so this set stops any entity from being traced
        // twice.
        Set<Entity> tested = new HashSet<>();
        EntityHitResult nearestHit = null;
        // Starts at the squared length of the whole ray, so only hits strictly nearer than the end
        // are accepted; all distances stay squared.
        double nearest = start.m_82557_(end);
        for (int index = 0; index < segments; index++) {
            Vec3 segmentStart = start.m_82549_(span.m_82490_((double) index / segments));
            Vec3 segmentSpan = span.m_82490_(1.0d / segments);
            // The box around the piece is inflated by 8 blocks, so entities reaching the ray from
            // outside the piece are still gathered.
            AABB broadPhase = new AABB(segmentStart.f_82479_, segmentStart.f_82480_, segmentStart.f_82481_,
                segmentStart.f_82479_, segmentStart.f_82480_, segmentStart.f_82481_)
                .m_82369_(segmentSpan).m_82400_(8.0d);
            // The predicate drops the shooter, removed entities, entities that cannot be picked,
            // and spectating players.
            for (Entity candidate : level.m_6249_(shooter, broadPhase,
                entity -> entity != shooter && !entity.m_213877_() && entity.m_6087_()
                    && (!(entity instanceof Player tracedPlayer) || !tracedPlayer.m_5833_()))) {
                if (!tested.add(candidate)) continue;
                // Entities with drone hitboxes are traced against their model and keep the struck
                // part, while others are clipped against their box widened by entityRadius. Both
                // traces use the full ray, not the piece.
                Optional<DroneHitboxes.Hit> modelHit = DroneHitboxes.supports(candidate)
                    ? DroneHitboxes.trace(candidate, start, end)
                    : Optional.empty();
                Optional<Vec3> hit = DroneHitboxes.supports(candidate)
                    ? modelHit.map(DroneHitboxes.Hit::location)
                    : DroneHitboxes.clip(candidate, start, end, entityRadius);
                if (hit.isEmpty()) continue;
                double distance = start.m_82557_(hit.get());
                if (distance < nearest) {
                    nearest = distance;
                    // Only the model path produces a ModelHit carrying the part, which
                    // applyContact reads back to tag the damage source.
                    nearestHit = modelHit.<EntityHitResult>map(
                        selected -> new ModelHit(candidate, hit.get(), selected.part()))
                        .orElseGet(() -> new EntityHitResult(candidate, hit.get()));
                }
            }
        }
        return nearestHit;
    }

    private static final class ModelHit extends EntityHitResult {
        final String part;

        ModelHit(Entity entity, Vec3 location, String part) {
            super(entity, location);
            this.part = part;
        }
    }

    /** Returns where the ray leaves loaded chunks, capped at the maximum range. */
    private static Vec3 loadedRayEnd(ServerLevel level, Vec3 start, Vec3 direction,
        double maximumRange) {
        // Walks the chunk columns the ray crosses in X and Z. nextX and nextZ hold the ray
        // distance to the next chunk boundary on each axis, and deltaX and deltaZ the distance
        // between boundaries. Distances are in units of direction, so they equal blocks only for a
        // unit direction. For example, x = 5 with direction x = 1 gives chunkX 0, nextX 11 and
        // deltaX 16.
        int chunkX = (int) Math.floor(start.f_82479_ / 16.0d);
        int chunkZ = (int) Math.floor(start.f_82481_ / 16.0d);
        int stepX = direction.f_82479_ > 0.0d ? 1 : direction.f_82479_ < 0.0d ? -1 : 0;
        int stepZ = direction.f_82481_ > 0.0d ? 1 : direction.f_82481_ < 0.0d ? -1 : 0;
        double nextX = stepX == 0 ? Double.POSITIVE_INFINITY
            : ((chunkX + (stepX > 0 ? 1 : 0)) * 16.0d - start.f_82479_) / direction.f_82479_;
        double nextZ = stepZ == 0 ? Double.POSITIVE_INFINITY
            : ((chunkZ + (stepZ > 0 ? 1 : 0)) * 16.0d - start.f_82481_) / direction.f_82481_;
        double deltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 16.0d / Math.abs(direction.f_82479_);
        double deltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 16.0d / Math.abs(direction.f_82481_);
        double entered = 0.0d;
        // At most 128 chunk columns are visited; after that the end is capped at the last boundary
        // crossed.
        for (int chunk = 0; chunk < 128; chunk++) {
            if (!InfantryShotTraversal.chunkReady(level, chunkX, chunkZ)) {
                // Stops 0.001 short of the first unready chunk's boundary so the end stays in
                // ready chunks; if the starting chunk is unready, the end is the start itself.
                return start.m_82549_(direction.m_82490_(Math.max(0.0d, entered - 0.001d)));
            }
            double leaves = Math.min(nextX, nextZ);
            // The range runs out inside the current ready chunk.
            if (leaves > maximumRange) return start.m_82549_(direction.m_82490_(maximumRange));
            // When the ray crosses a chunk corner, both axes advance in the same step.
            if (nextX == leaves) { chunkX += stepX; nextX += deltaX; }
            if (nextZ == leaves) { chunkZ += stepZ; nextZ += deltaZ; }
            entered = leaves;
        }
        return start.m_82549_(direction.m_82490_(Math.min(maximumRange, entered)));
    }

    private static Vec3 safeDirection(Vec3 direction) {
        // A null, near-zero or non-finite direction falls back to +Z.
        if (direction == null || direction.m_82556_() < 1.0e-8d) return new Vec3(0.0d, 0.0d, 1.0d);
        Vec3 normal = direction.m_82541_();
        return Double.isFinite(normal.f_82479_) && Double.isFinite(normal.f_82480_)
            && Double.isFinite(normal.f_82481_) ? normal : new Vec3(0.0d, 0.0d, 1.0d);
    }
}
