/*
 * Maps supported drone entities to hitbox models, loaded once from bundled resources, and runs
 * world-space segment traces against them. trace moves both endpoints into model space using the
 * entity position, model height, yaw-pitch-roll orientation and scale. It then builds a QueryState
 * from the entity's current control-surface pose, auxiliary pose, presence flags and detached
 * parts, and turns the hit fraction back into a world point. clip falls back to the plain bounding
 * box for entities that have no model.
 */
package net.vallavia.mhwarfare.modules.drones.hitbox;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartProfile;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartsAccess;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran2Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran3Entity;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Khizhak13Entity;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsFrameItem;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsFrameMaterial;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DroneHitboxes {
   public static final double SEARCH_MARGIN = 8.0D;
   /**
    * Filled during class initialisation; a missing or malformed resource throws
    * IllegalStateException, so the class fails to initialise rather than running without a model.
    */
   private static final Map<String, DroneHitboxShape> SHAPES = loadShapes();

   private DroneHitboxes() {
   }

   public static boolean supports(Entity entity) {
      return key(entity) != null;
   }

   /**
    * Returns null for unsupported entities; every key that key() returns is also in the list
    * loadShapes reads, so a supported entity always finds a shape.
    */
   public static DroneHitboxShape shape(Entity entity) {
      String key = key(entity);
      return key == null ? null : SHAPES.get(key);
   }

   public static Optional<DroneHitboxes.Hit> trace(Entity entity, Vec3 start, Vec3 end) {
      DroneHitboxShape shape = shape(entity);
      if (shape == null) {
         return Optional.empty();
      } else {
         DroneHitboxShape.Matrix orientation = orientation(entity);
         double[] startLocal = local(entity, shape, orientation, start);
         double[] endLocal = local(entity, shape, orientation, end);
         DroneHitboxes.QueryState state = new DroneHitboxes.QueryState(entity);
         DroneHitboxShape.Hit hit = shape.trace(startLocal, endLocal, state);
         if (hit == null) {
            return Optional.empty();
         } else {
            // A part the breakable-part profile doesn't know, or any part when the entity has no
            // profile, is reported as "structure".
            String part = state.profile != null && state.profile.hasPart(hit.part()) ? hit.part() : "structure";
            // The fraction holds in world space because the model mapping is a translation,
            // rotation and uniform scale, which keep proportions along a segment; the world hit is
            // start plus (end - start) times the fraction.
            return Optional.of(new DroneHitboxes.Hit(start.m_82549_(end.m_82546_(start).m_82490_(hit.fraction())), part, hit.bone()));
         }
      }
   }

   public static Optional<Vec3> clip(Entity entity, Vec3 start, Vec3 end, double vanillaInflation) {
      if (supports(entity)) {
         return trace(entity, start, end).map(DroneHitboxes.Hit::location);
      } else {
         // Entities without a model use their bounding box grown by vanillaInflation, and report
         // the start itself when it is already inside.
         AABB box = entity.m_20191_().m_82400_(vanillaInflation);
         return box.m_82390_(start) ? Optional.of(start) : box.m_82371_(start, end);
      }
   }

   /**
    * Subtracts the entity position and the model height, undoes the orientation, then divides by
    * scale. With the entity at (10,64,10), height 0.5, scale 2 and yaw 180 with no pitch or roll,
    * the point (10,65,12) becomes (0,0.25,1).
    */
   private static double[] local(Entity entity, DroneHitboxShape shape, DroneHitboxShape.Matrix rotation, Vec3 point) {
      Vec3 relative = point.m_82546_(entity.m_20182_()).m_82520_(0.0D, -shape.height, 0.0D);
      double[] coordinates = rotation.inverse(new double[]{relative.f_82479_, relative.f_82480_, relative.f_82481_});

      for(int i = 0; i < 3; ++i) {
         coordinates[i] /= shape.scale;
      }

      return coordinates;
   }

   public static DroneHitboxShape.Matrix orientation(Entity entity) {
      return orientation(entity.m_146908_(), entity.m_146909_(), DroneEntityResolver.rollDegrees(entity));
   }

   /**
    * Builds Y(180 - yaw) * X(-pitch) * Z(-roll), so a model point is rolled first, then pitched,
    * then yawed; yaw 180 with zero pitch and roll gives the identity.
    */
   public static DroneHitboxShape.Matrix orientation(float yaw, float pitch, float roll) {
      return DroneHitboxShape.Matrix.rotation(1, Math.toRadians((double)(180.0F - yaw))).multiply(DroneHitboxShape.Matrix.rotation(0, Math.toRadians((double)(-pitch)))).multiply(DroneHitboxShape.Matrix.rotation(2, Math.toRadians((double)(-roll))));
   }

   /**
    * The first matching type wins, so the order of the checks decides the key for any entity that
    * passes more than one.
    */
   private static String key(Entity entity) {
      if (entity instanceof Geran2Entity) {
         return "geran_2";
      } else if (entity instanceof Geran3Entity) {
         return "geran_3";
      } else if (entity instanceof UJ25Entity) {
         return "uj_25";
      } else if (entity instanceof FP1Entity) {
         return "fp_1";
      } else if (entity instanceof AlexaSpatiumEntity) {
         return "alexa_spatium";
      } else if (entity instanceof LancetEntity) {
         return "lancet";
      } else if (entity instanceof Molniya1Entity) {
         return "molniya_1";
      } else if (entity instanceof HornetEntity) {
         return "hornet";
      } else if (entity instanceof MavicEntity) {
         return "mavic";
      } else if (entity instanceof P1SunEntity) {
         return "p1_sun";
      } else if (entity instanceof BabaYagaEntity) {
         return "baba_yaga";
      } else if (entity instanceof Sych1Entity) {
         return "sych_1";
      } else if (entity instanceof Khizhak13Entity) {
         return "khizhak_13_reboff";
      } else {
         if (entity instanceof WildHornetsEntity wildHornets) {
            // Carbon only when the frame stack holds a WildHornetsFrameItem of CARBON material;
            // any other stack, including an empty one, uses the aluminum model.
            return wildHornets.getFrameStack().m_41720_() instanceof WildHornetsFrameItem frame && frame.getMaterial() == WildHornetsFrameMaterial.CARBON ? "wild_hornets_carbon_frame" : "wild_hornets_aluminum_frame";
         }

         return null;
      }
   }

   private static Map<String, DroneHitboxShape> loadShapes() {
      Map<String, DroneHitboxShape> out = new HashMap();
      Iterator keyIterator = List.of("fp_1", "geran_2", "geran_3", "uj_25", "alexa_spatium", "lancet", "molniya_1", "hornet", "mavic", "wild_hornets_aluminum_frame", "wild_hornets_carbon_frame", "p1_sun", "baba_yaga", "sych_1", "khizhak_13_reboff").iterator();

      while(keyIterator.hasNext()) {
         String key = (String)keyIterator.next();

         try {
            out.put(key, DroneHitboxShape.read(DroneHitboxes.class.getResourceAsStream("/data/mhwarfare/hitboxes/" + key + ".bin")));
         } catch (IOException ex) {
            throw new IllegalStateException("Cannot load drone hitbox " + key, ex);
         }
      }

      return Map.copyOf(out);
   }

   /**
    * Snapshot of one entity's pose and damage state, taken when a trace starts and read for every
    * bone through the State methods.
    */
   private static final class QueryState implements DroneHitboxShape.State {
      final Entity entity;
      final DroneBreakablePartProfile profile;
      final Map<String, double[]> angles = new HashMap();
      final Map<String, double[]> offsets = new HashMap();
      final Map<String, Boolean> presence = new HashMap();

      QueryState(Entity entity) {
         this.entity = entity;
         this.profile = DroneBreakablePartsAccess.profile(entity);
         // Angle arrays start as NaN, so any axis the pose leaves unset falls back to the authored
         // rotation in angle().
         DroneControlSurfacePose.apply(entity, 1.0F, (bone, axis, angle) -> {
            this.angles.computeIfAbsent(bone, (key) -> {
               return new double[]{Double.NaN, Double.NaN, Double.NaN};
            })[axis] = angle;
         });
         // Runs after the control-surface pose, so it replaces an earlier value for the same bone
         // and axis. Axes 0 to 2 are angles; axes 3 to 5 are offsets, stored divided by 16, so 8
         // becomes 0.5.
         DroneAuxiliaryPose.apply(entity, 1.0F, (bone, axis, value) -> {
            if (axis < 3) {
               this.angles.computeIfAbsent(bone, (key) -> {
                  return new double[]{Double.NaN, Double.NaN, Double.NaN};
               })[axis] = value;
            } else {
               this.offsets.computeIfAbsent(bone, (key) -> {
                  return new double[3];
               })[axis - 3] = value / 16.0D;
            }

         });
         DroneHitboxPresence.collect(entity, this.presence);
      }

      public double angle(String bone, int axis, double authored) {
         double[] override = this.angles.get(bone);
         return override != null && !Double.isNaN(override[axis]) ? override[axis] : authored;
      }

      public double offset(String bone, int axis) {
         double[] override = this.offsets.get(bone);
         return override == null ? 0.0D : override[axis];
      }

      public boolean present(String bone, String part) {
         // Bones missing from the presence map count as present; a bone marked false is hidden
         // whatever its part, and otherwise detachment is checked by entity type.
         if (!this.presence.getOrDefault(bone, true).booleanValue()) {
            return false;
         } else if (this.entity instanceof AlexaSpatiumEntity alexa) {
            return !alexa.isAlexaPartDetached(part);
         } else if (this.entity instanceof LancetEntity lancet) {
            return !lancet.isLancetPartDetached(part);
         } else if (this.entity instanceof Sych1Entity) {
            return !DroneBreakablePartsAccess.isDetached(this.entity, part);
         } else if (this.entity instanceof FP1Entity fp1 && (part.endsWith("control_surface") || part.equals("fuel_tank"))) {
            return !fp1.isExtraPartDetached(part);
         } else {
            DronePhysicalPart[] physicalParts = DronePhysicalPart.values();
            int partCount = physicalParts.length;

            for(int index = 0; index < partCount; ++index) {
               DronePhysicalPart physical = physicalParts[index];
               if (physical.key().equals(part)) {
                  return !DronePhysicalDamageSystem.isDetached(this.entity, physical);
               }
            }

            // A part with no matching DronePhysicalPart key is treated as present.
            return true;
         }
      }
   }

   public static record Hit(Vec3 location, String part, String bone) {
   }
}
