// Stand-in for net.minecraft.world.level.Explosion (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator damageCalculator,
                     double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource;
        this.damageCalculator = damageCalculator == null ? new ExplosionDamageCalculator() : damageCalculator;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    public void m_46061_() {
        // Every non-air block within the radius goes here, whatever its blast resistance; the game
        // casts rays whose random strength each block's resistance wears down.
        if (blockInteraction != BlockInteraction.KEEP) {
            int r = (int) Math.ceil(radius);
            for (int dx = -r; dx <= r; dx++)
                for (int dy = -r; dy <= r; dy++)
                    for (int dz = -r; dz <= r; dz++) {
                        if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                        BlockPos pos = new BlockPos((int) Math.floor(x) + dx, (int) Math.floor(y) + dy, (int) Math.floor(z) + dz);
                        BlockState state = level.m_8055_(pos);
                        if (!state.m_60795_() && damageCalculator.m_6714_(this, level, pos, state, radius)) toBlow.add(pos);
                    }
        }
        double reach = radius * 2.0D;
        AABB box = new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1);
        List<Entity> entities = level.m_45933_(source, box);
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, entities));
        Vec3 center = new Vec3(x, y, z);
        for (Entity entity : entities) {
            double distance = Math.sqrt(entity.m_20238_(center)) / reach;
            if (distance > 1.0D) continue;
            // Exposure here ignores cover; the game multiplies it by the share of the entity the
            // blast can see and rounds damage down to a whole number.
            double exposure = 1.0D - distance;
            float damage = (float) ((exposure * exposure + exposure) / 2.0D * 7.0D * reach + 1.0D);
            entity.m_6469_(damageSource != null ? damageSource : level.m_269111_().m_269264_(), damage);
            Vec3 push = entity.m_20182_().m_82546_(center);
            double length = push.m_82553_();
            if (length > 1.0E-4D) entity.m_20256_(entity.m_20184_().m_82549_(push.m_82490_(exposure / length)));
        }
    }

    public void m_46075_(boolean spawnParticles) {
        // The fire flag is never acted on here; the game also sets fire on some blown spots when
        // it is on.
        for (BlockPos pos : toBlow) {
            // The block's loot first (its survives_explosion condition reads the radius when the blast decays), then air.
            BlockState state = level.m_8055_(pos);
            if (level instanceof net.minecraft.server.level.ServerLevel && !state.m_60795_()) {
                net.minecraft.world.level.storage.loot.LootTable.get(state.m_60734_().m_60589_())
                        .roll(state, blockInteraction == BlockInteraction.DESTROY_WITH_DECAY ? radius : null, level.f_46441_)
                        .forEach(stack -> net.minecraft.world.level.block.Block.m_49840_(level, pos, stack));
            }
            level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        }
    }

    public List<BlockPos> m_46081_() {
        return toBlow;
    }

    public Vec3 getPosition() {
        return new Vec3(x, y, z);
    }

    public float radius() {
        return radius;
    }

    public boolean fire() {
        return fire;
    }

    public enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY
    }
}
