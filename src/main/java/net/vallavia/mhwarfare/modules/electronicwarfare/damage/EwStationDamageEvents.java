/*
 * Makes EW control consoles absorb projectiles and explosions as scaled combat damage instead of
 * the normal outcome. A projectile hitting a console is converted into zone damage that grows with
 * its speed, then the projectile is discarded and its impact stopped. An explosion has console
 * blocks stripped from its affected list, and each distinct console takes damage that falls off
 * with distance from the blast. Both paths resolve a hit block through findStation, which finds
 * the console's block entity at the hit position or one block below.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.damage;

import java.util.HashSet;
import java.util.Set;

import net.vallavia.mhwarfare.modules.electronicwarfare.blockentity.EwControlConsoleBlockEntity;
import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class EwStationDamageEvents {
    @SubscribeEvent
    public void onProjectileImpact(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        // Only server-side block hits are handled here; AbstractHurtingProjectile subclasses are
        // left to their normal impact.
        if (!(projectile.m_9236_() instanceof ServerLevel level)
                || !(event.getRayTraceResult() instanceof BlockHitResult blockHit)
                || projectile instanceof AbstractHurtingProjectile) {
            return;
        }

        StationTarget target = findStation(level, blockHit.m_82425_(), blockHit.m_82450_());
        if (target == null) {
            return;
        }

        double speed = projectile.m_20184_().m_82553_();
        // Damage is the base plus 170 per block-per-tick of velocity, clamped to 90..420. For
        // example, an arrow at speed 1.5 deals 120 + 255 = 375, while at speed 2.0 the 460 is
        // clamped to 420.
        int base = projectile instanceof AbstractArrow ? 120 : 150;
        int damage = Mth.m_14045_(base + (int) Math.round(speed * 170.0D), 90, 420);
        target.console().applyCombatDamage(target.zone(), damage);
        level.m_8767_(ParticleTypes.f_123762_,
                blockHit.m_82450_().f_82479_,
                blockHit.m_82450_().f_82480_,
                blockHit.m_82450_().f_82481_,
                7,
                0.12D,
                0.12D,
                0.12D,
                0.025D);
        // Discarding the projectile and stopping it with no damage keeps it from passing on or
        // dealing its own hit after the console has taken damage.
        projectile.m_146870_();
        event.setImpactResult(ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE);
    }

    @SubscribeEvent
    public void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // Console blocks are kept out of the blast and take combat damage instead.
        Set<BlockPos> stationPositions = new HashSet<>();
        for (var iterator = event.getAffectedBlocks().iterator(); iterator.hasNext(); ) {
            BlockPos affected = iterator.next();
            StationTarget target = findStation(level, affected, null);
            if (target == null) {
                continue;
            }
            stationPositions.add(target.lowerPos());
            // Removing through the iterator takes the console block out of the blast's list while
            // the loop is still running, so the block is not destroyed.
            iterator.remove();
        }

        Vec3 explosionCenter = event.getExplosion().getPosition();
        for (BlockPos lowerPos : stationPositions) {
            BlockEntity blockEntity = level.m_7702_(lowerPos);
            if (!(blockEntity instanceof EwControlConsoleBlockEntity console)) {
                continue;
            }
            double distance = Vec3.m_82512_(lowerPos).m_82520_(0.0D, 0.5D, 0.0D).m_82554_(explosionCenter);
            // Damage falls by 95 per block of distance, clamped to 180..920. For example, 0 blocks
            // gives 920, 3 blocks gives 920 - 285 = 635, and 8 blocks gives 160, raised to 180.
            int damage = Mth.m_14045_(920 - (int) Math.round(distance * 95.0D), 180, 920);
            console.applyCombatDamage(EwControlConsoleBlockEntity.DamageZone.EXPLOSION, damage);
            level.m_8767_(ParticleTypes.f_123755_,
                    lowerPos.m_123341_() + 0.5D,
                    lowerPos.m_123342_() + 1.0D,
                    lowerPos.m_123343_() + 0.5D,
                    14,
                    0.30D,
                    0.55D,
                    0.30D,
                    0.035D);
        }
    }

    /**
     * Returns null unless the block is an EW control console. The zone comes from the hit height
     * within the block: at or above 0.52 it is UPPER, otherwise LOWER. A hit at y 64.7 on a block
     * at y 64 gives 0.7, so UPPER. Explosions pass a null location, which counts as 0.5 (LOWER),
     * although their caller only uses lowerPos.
     */
    private StationTarget findStation(ServerLevel level, BlockPos hitPos, Vec3 hitLocation) {
        BlockState state = level.m_8055_(hitPos);
        if (!state.m_60713_(EwBlocks.EW_CONTROL_CONSOLE.get())) {
            return null;
        }

        BlockEntity blockEntity = level.m_7702_(hitPos);
        if (blockEntity instanceof EwControlConsoleBlockEntity console) {
            double localY = hitLocation == null ? 0.5D : hitLocation.f_82480_ - hitPos.m_123342_();
            EwControlConsoleBlockEntity.DamageZone zone = localY >= 0.52D
                    ? EwControlConsoleBlockEntity.DamageZone.UPPER
                    : EwControlConsoleBlockEntity.DamageZone.LOWER;
            return new StationTarget(hitPos, console, zone);
        }

        // Console block without its own block entity: the entity sits one block below.
        blockEntity = level.m_7702_(hitPos.m_7495_());
        if (blockEntity instanceof EwControlConsoleBlockEntity legacy) {
            // A hit on the block above the entity always counts as UPPER. The returned lower
            // position is the entity's block, which lets explosion handling merge both halves.
            return new StationTarget(hitPos.m_7495_(), legacy, EwControlConsoleBlockEntity.DamageZone.UPPER);
        }
        return null;
    }

    /**
     * Holds the block that carries the console entity, the entity itself, and the damage zone to
     * apply.
     */
    private record StationTarget(BlockPos lowerPos, EwControlConsoleBlockEntity console, EwControlConsoleBlockEntity.DamageZone zone) {
    }
}
