package net.vallavia.mhwarfare.modules.electronicwarfare.damage;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.vallavia.mhwarfare.modules.electronicwarfare.blockentity.EwControlConsoleBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Blast damage from mod detonations on EW control consoles, sent through the console's own
 * EXPLOSION-zone combat damage. Damage is in permille and falls off linearly with distance, to a
 * quarter at the edge of the radius.
 */
public final class EwStationBlastDamage {
    private EwStationBlastDamage() {
    }

    public static void apply(ServerLevel level, Entity source, Vec3 center, double radius, int damage) {
        int reach = Mth.m_14165_(radius);
        BlockPos origin = BlockPos.m_274446_(center);
        // Only a console's lower block has a block entity; each console is damaged once per blast.
        Set<EwControlConsoleBlockEntity> damaged = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    BlockPos pos = origin.m_7918_(dx, dy, dz);
                    BlockEntity blockEntity = level.m_7702_(pos);
                    if (!(blockEntity instanceof EwControlConsoleBlockEntity console) || !damaged.add(console)) {
                        continue;
                    }
                    double distance = Vec3.m_82512_(pos).m_82520_(0.0D, 0.5D, 0.0D).m_82554_(center);
                    if (distance > radius) {
                        continue;
                    }
                    double scale = 1.0D - 0.75D * (distance / radius);
                    console.applyCombatDamage(EwControlConsoleBlockEntity.DamageZone.EXPLOSION,
                            Math.max(1, (int) Math.round(damage * scale)));
                }
            }
        }
    }
}
