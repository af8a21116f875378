/*
 * Bounding box that keeps its entity and answers segment and point queries with the drone's model
 * trace instead of its faces; resizing returns another DroneRayBounds so this behaviour survives.
 */
package net.vallavia.mhwarfare.modules.drones.hitbox;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DroneRayBounds extends AABB {
   private final Entity entity;

   public DroneRayBounds(Entity entity) {
      this(entity, entity.m_20191_());
   }

   private DroneRayBounds(Entity entity, AABB box) {
      super(box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_);
      this.entity = entity;
   }

   public AABB m_82400_(double amount) {
      return new DroneRayBounds(this.entity, super.m_82377_(amount, amount, amount));
   }

   public AABB m_82377_(double x, double y, double z) {
      return new DroneRayBounds(this.entity, super.m_82377_(x, y, z));
   }

   public Optional<Vec3> m_82371_(Vec3 start, Vec3 end) {
      return DroneHitboxes.trace(this.entity, start, end).map(DroneHitboxes.Hit::location);
   }

   public boolean m_82390_(Vec3 position) {
      // A point counts as inside when a zero-length segment there lies within some visible cube,
      // because clip then checks each axis with 1e-9 tolerance.
      return this.m_82371_(position, position).isPresent();
   }

   public boolean m_82393_(double x, double y, double z) {
      return this.m_82390_(new Vec3(x, y, z));
   }
}
