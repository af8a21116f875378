/*
 * Records where a projectile struck a drone model, so that damage handled later in the same tick
 * can locate the impact. onImpact runs last among server-side impact handlers and re-traces the
 * entity hit against the model. It cancels impacts that miss every visible cube, and otherwise
 * stores the point and part for that projectile. find returns the record only for the same level,
 * tick and target.
 */
package net.vallavia.mhwarfare.modules.drones.hitbox;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePointDamageSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
   modid = "mhwarfare"
)
public final class DroneProjectileHitEvidence {
   private DroneProjectileHitEvidence() {
   }

   private static final Map<Entity, DroneProjectileHitEvidence.Evidence> HITS = new WeakHashMap();

   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void onImpact(ProjectileImpactEvent event) {
      Entity projectile = event.getProjectile();
      if (!projectile.m_9236_().f_46443_ && !event.isCanceled()) {
         // Drops any older record for this projectile first, so a miss or a block hit can't leave
         // stale evidence behind.
         HITS.remove(projectile);
         if (!(event.getRayTraceResult() instanceof EntityHitResult direct)) {
            return;
         }

         if (DroneHitboxes.supports(direct.m_82443_())) {
            Vec3 start = projectile.m_20182_();
            Vec3 end = direct.m_82450_();
            // Pushes the end 1e-6 further along the flight direction, so the segment reaches just
            // past the reported hit point.
            end = end.m_82549_(end.m_82546_(start).m_82541_().m_82490_(1.0E-6D));
            Optional<DroneHitboxes.Hit> hit = DroneHitboxes.trace(direct.m_82443_(), start, end);
            if (hit.isEmpty()) {
               // Cancelling lets the projectile pass through box space that the model doesn't
               // fill.
               event.setCanceled(true);
               return;
            }

            long tick = projectile.m_9236_().m_46467_();
            // Only entries from this level and tick can ever match in find, so the rest are
            // pruned; once 512 entries remain, no new one is stored.
            HITS.entrySet().removeIf((entry) -> {
               return entry.getKey().m_9236_() != projectile.m_9236_() || entry.getValue().tick != tick;
            });
            if (HITS.size() >= 512) {
               return;
            }

            HITS.put(projectile, new DroneProjectileHitEvidence.Evidence(direct.m_82443_().m_20148_(), tick, hit.get().location(), hit.get().part()));
         }

      }
   }

   public static DronePointDamageSource find(Entity target, DamageSource source) {
      if (target != null && !target.m_9236_().f_46443_ && source != null) {
         Entity projectile = source.m_7640_();
         DroneProjectileHitEvidence.Evidence evidence = HITS.get(projectile);
         // A null direct entity finds no entry, and evidence from another level, tick or target is
         // ignored.
         return evidence != null && projectile.m_9236_() == target.m_9236_() && evidence.tick == target.m_9236_().m_46467_() && evidence.target.equals(target.m_20148_()) ? evidence : null;
      } else {
         return null;
      }
   }

   private static record Evidence(UUID target, long tick, Vec3 position, String part) implements DronePointDamageSource {
      public Vec3 droneImpactPosition() {
         return this.position;
      }

      public String droneImpactPart() {
         return this.part;
      }
   }
}
