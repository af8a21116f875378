/*
 * Resolves an FP1 detonation on the server. detonate and detonateAirburst both run
 * detonateResolved, which passes a gameplay blast profile to DroneGlassBlastService.shatter,
 * applies distance-scaled damage and knockback to nearby entities, and then, only for detonate and
 * only when the server config enables it, hands a crater of block positions to
 * FP1BlockDestructionQueue. The crater positions are filtered by shape, block state and a
 * per-position hash before they are queued.
 */
package net.vallavia.mhwarfare.modules.drones.fp1;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastProfile;
import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastService;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FP1ImpactExplosionService {
    /**
     * PLAYER_DAMAGE_RADIUS equals 12 × 1.18 = 14.16, so players are hit from farther away than
     * other entities.
     */
    private static final double ENTITY_DAMAGE_RADIUS = 12.0D;
    private static final double PLAYER_DAMAGE_RADIUS_MULTIPLIER = 1.18D;
    private static final double PLAYER_DAMAGE_RADIUS = 14.16D;
    private static final float MAX_ENTITY_DAMAGE = 79.200005F;
    private static final double MAX_KNOCKBACK = 1.35D;

    private FP1ImpactExplosionService() {
    }

    public static void detonate(final FP1Entity aircraft) {
        detonateResolved(aircraft, true);
    }

    public static void detonateAirburst(final FP1Entity aircraft) {
        detonateResolved(aircraft, false);
    }

    private static void detonateResolved(final FP1Entity aircraft, final boolean allowTerrainDamage) {
        if (aircraft == null || aircraft.m_213877_() || !(aircraft.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        final Vec3 origin = aircraft.m_20191_().m_82399_();

        DroneGlassBlastService.shatter(level, origin, DroneGlassBlastProfile.gameplay(
                ENTITY_DAMAGE_RADIUS,
                MAX_ENTITY_DAMAGE,
                1.0D
        ));

        applyEntityBlast(level, aircraft, origin);

        if (allowTerrainDamage && MHWarfareConfig.SERVER.fp1BlockDestruction.get()) {
            final int radius = MHWarfareConfig.SERVER.fp1BlockDestructionRadiusBlocks.get();
            final List<BlockPos> candidates = collectCraterCandidates(level, origin, radius);
            FP1BlockDestructionQueue.enqueue(level, candidates);
        }
    }

    private static void applyEntityBlast(final ServerLevel level, final FP1Entity aircraft, final Vec3 origin) {
        // The search box uses the larger player radius; non-players found between 12 and 14.16
        // blocks away are dropped later by the distance check.
        final AABB area = new AABB(origin, origin).m_82400_(PLAYER_DAMAGE_RADIUS);

        for (final Entity target : level.m_6249_(
                aircraft,
                area,
                candidate -> candidate != aircraft
                        && !candidate.m_213877_()
                        && (!(candidate instanceof LivingEntity living) || living.m_6084_())
        )) {
            final Vec3 center = target.m_20191_().m_82399_();
            final Vec3 delta = center.m_82546_(origin);
            final double distance = delta.m_82553_();
            final double damageRadius = target instanceof Player
                    ? PLAYER_DAMAGE_RADIUS
                    : ENTITY_DAMAGE_RADIUS;

            if (distance > damageRadius) {
                continue;
            }

            // normalized falls from 1 at the origin to 0 at the radius, so damage falls linearly
            // to a 20% floor: a non-player 6 blocks away takes 79.2 × (0.2 + 0.8 × 0.5) ≈ 47.5,
            // and a player at 14.16 blocks takes about 15.8.
            final double normalized = 1.0D - distance / damageRadius;
            final float damage = (float) (MAX_ENTITY_DAMAGE * (0.20D + (0.80D * normalized)));

            if (damage > 0.01F) {
                target.m_6469_(level.m_269111_().m_269264_(), damage);
            }

            // The distance guard avoids dividing by zero for a target sitting at the origin, and a
            // target exactly on the radius gets no push.
            if (distance > 0.0001D && normalized > 0.0D) {
                final Vec3 impulse = delta
                        .m_82490_(1.0D / distance)
                        .m_82490_(MAX_KNOCKBACK * normalized);

                // The vertical part gets +0.16 and is never below 0.08, so every pushed target is
                // lifted, even one below the origin.
                target.m_5997_(impulse.f_82479_, Math.max(0.08D, impulse.f_82480_ + 0.16D), impulse.f_82481_);
                target.f_19864_ = true;
            }
        }
    }

    private static List<BlockPos> collectCraterCandidates(
            final ServerLevel level,
            final Vec3 origin,
            final int radius
    ) {
        final BlockPos center = BlockPos.m_274446_(origin);
        // With radius 5 the vertical reach is ceil(3.1) = 4, so dy runs from -4 up to max(2, 4/3)
        // = 2 and the crater reaches deeper than it rises.
        final int verticalRadius = Math.max(2, (int) Math.ceil(radius * 0.62D));
        final double radiusSqr = (double) radius * (double) radius;
        final List<BlockPos> candidates = new ArrayList<>();

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -verticalRadius; dy <= Math.max(2, verticalRadius / 3); dy++) {
                    // Dividing by 0.62 flattens the sphere: for radius 5, dy = -3 counts as about
                    // 4.84 and stays in, while dy = -4 counts as about 6.45 and is cut.
                    final double shapedY = dy / 0.62D;
                    final double shapedDistanceSqr =
                            (double) dx * dx + (double) dz * dz + shapedY * shapedY;

                    if (shapedDistanceSqr > radiusSqr) {
                        continue;
                    }

                    final BlockPos pos = center.m_7918_(dx, dy, dz);

                    if (!level.m_46805_(pos)) {
                        continue;
                    }

                    final BlockState state = level.m_8055_(pos);

                    if (state.m_60795_()) {
                        continue;
                    }

                    final float destroySpeed = state.m_60800_(level, pos);

                    if (destroySpeed < 0.0F || destroySpeed > 20.0F) {
                        continue;
                    }

                    final double normalized = Math.sqrt(shapedDistanceSqr) / Math.max(1.0D, radius);

                    // Beyond 72% of the radius a position is kept only if its hash is at most (1 -
                    // normalized) × 2.1: about 0.59 at 0.72 and 0.21 at 0.9, so the rim thins out
                    // raggedly but repeatably.
                    if (normalized > 0.72D && edgeNoise(pos) > (1.0D - normalized) * 2.1D) {
                        continue;
                    }

                    candidates.add(pos.m_7949_());
                }
            }
        }

        candidates.sort(Comparator.comparingDouble(pos -> pos.m_123331_(center)));
        return candidates;
    }

    /**
     * Gives a repeatable value from 0 to 1 for each position by mixing its packed long with
     * xor-shifts and multiplications, then dividing the low 16 bits by 65535.
     */
    private static double edgeNoise(final BlockPos pos) {
        long value = pos.m_121878_();
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        value ^= value >>> 33;
        return (value & 0xffffL) / 65535.0D;
    }
}
