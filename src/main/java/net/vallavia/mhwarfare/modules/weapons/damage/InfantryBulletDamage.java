/*
 * Builds damage sources for infantry bullet hits, using either the plain or the armor-piercing
 * bullet damage type in the mhwarfare namespace. The point variants carry the impact position and
 * an optional hit part. They expose that data both as the source position and through the drone
 * point-damage interface, so drone code can see where and which part was struck. The shooter is
 * passed as both the direct and the causing entity.
 */
package net.vallavia.mhwarfare.modules.weapons.damage;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePointDamageSource;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.phys.Vec3;

/** Damage sources for infantry bullet hits. */
public final class InfantryBulletDamage {
    public static final ResourceKey<DamageType> BULLET =
        ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("mhwarfare", "bullet"));
    public static final ResourceKey<DamageType> BULLET_AP =
        ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("mhwarfare", "bullet_ap"));
    private InfantryBulletDamage() {}

    /** Builds a point damage source; armor-adjusted hits use the armor-piercing damage type. */
    public static DamageSource from(ServerLevel level, ServerPlayer shooter, Vec3 position,
        String part, boolean practical) {
        // The practical flag alone selects BULLET_AP; the hitscan sets it when it has reduced the
        // target's armor for this hit.
        return new PointSource(level, shooter, position, part, practical);
    }

    /** Builds a point damage source without a hit part. */
    public static DamageSource from(ServerPlayer shooter, Vec3 position) {
        return new PointSource(shooter, position, null);
    }

    /** Builds a point damage source that keeps the hit part. */
    public static DamageSource from(ServerPlayer shooter, Vec3 position, String part) {
        return new PointSource(shooter, position, part);
    }

    /**
     * Holds one impact whose position and part never change after construction; part is null when
     * the hit was not against a modelled part.
     */
    private static final class PointSource extends DamageSource implements DronePointDamageSource {
        private final Vec3 position;
        private final String part;

        private PointSource(ServerPlayer shooter, Vec3 position, String part) {
            // Casts the shooter's level to ServerLevel, so it expects a server-side player; these
            // shortcut constructors always use the plain BULLET type.
            this((ServerLevel) shooter.m_9236_(), shooter, position, part, false);
        }

        private PointSource(ServerLevel level, ServerPlayer shooter, Vec3 position, String part,
            boolean practical) {
            // Looks up the damage type holder in the level's registry at construction, so
            // whichever key is chosen must be registered in that level.
            super(level.m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(practical ? BULLET_AP : BULLET), shooter, shooter);
            this.position = position;
            this.part = part;
        }

        /**
         * Reports the impact point as the source position instead of the shooter's position.
         */
        @Override public Vec3 m_7270_() { return position; }
        @Override public String droneImpactPart() { return part; }
        @Override public Vec3 droneImpactPosition() { return position; }
    }

    /** Builds a plain bullet damage source without an impact point. */
    public static DamageSource from(ServerPlayer shooter) {
        // This source has no impact point or hit part of its own and always uses the plain BULLET
        // type.
        return new DamageSource(shooter.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
            .m_246971_(BULLET), shooter, shooter);
    }
}
