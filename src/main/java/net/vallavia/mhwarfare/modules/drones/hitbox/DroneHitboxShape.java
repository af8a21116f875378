/*
 * Loads a drone hitbox model from a binary stream and ray-traces segments against it in model
 * space. read builds an immutable list of bones, and each bone holds boxes whose pivot transforms
 * are baked in. trace walks the bones in stored order, composes each pose onto its parent's, maps
 * the segment into each visible cube's frame and keeps the nearest entry fraction from clip. The
 * caller's State decides per query which bones are present, and it may override their angles and
 * offsets.
 */
package net.vallavia.mhwarfare.modules.drones.hitbox;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DroneHitboxShape {
   public final double scale;
   public final double height;
   public final List<Bone> bones;

   /**
    * Throws IOException for a null stream, a wrong header int, a bone count outside 1 to 512, a
    * scale that is not finite and positive, a non-finite height, a bad parent, a cube count
    * outside 0 to 4096, a non-finite vector or a cube whose min exceeds its max; the try block
    * closes the stream on every path.
    */
   public static DroneHitboxShape read(InputStream stream) throws IOException {
      if (stream == null) {
         throw new IOException("Missing drone hitbox geometry");
      } else {
         try (DataInputStream in = new DataInputStream(stream)) {
            if (in.readInt() != 1296581169) {
               throw new IOException("Invalid hitbox version");
            } else {
               int count = in.readInt();
               if (count >= 1 && count <= 512) {
                  double scale = in.readDouble();
                  double height = in.readDouble();
                  if (Double.isFinite(scale) && scale > 0.0D && Double.isFinite(height)) {
                     List<DroneHitboxShape.Bone> bones = new ArrayList();

                     for(int i = 0; i < count; ++i) {
                        String name = in.readUTF();
                        String part = in.readUTF();
                        int parent = in.readInt();
                        // A parent is -1 for a root or an index already read, so parents always
                        // precede children; trace relies on this when it reads the parent's
                        // transform and part.
                        if (parent < -1 || parent >= i) {
                           throw new IOException("Invalid bone hierarchy");
                        }

                        double[] pivot = vector(in);
                        // Angles are stored in degrees, but Matrix.rotation expects radians.
                        double[] rotation = radians(vector(in));
                        int cubeCount = in.readInt();
                        if (cubeCount < 0 || cubeCount > 4096) {
                           throw new IOException("Invalid cube count");
                        }

                        List<DroneHitboxShape.Cube> cubes = new ArrayList();

                        for(int cubeIndex = 0; cubeIndex < cubeCount; ++cubeIndex) {
                           double[] min = vector(in);
                           double[] max = vector(in);
                           double[] cubePivot = vector(in);
                           double[] cubeRotation = radians(vector(in));

                           for(int axis = 0; axis < 3; ++axis) {
                              if (min[axis] > max[axis]) {
                                 throw new IOException("Inverted cube");
                              }
                           }

                           cubes.add(new DroneHitboxShape.Cube(min, max, DroneHitboxShape.Matrix.pivot(cubePivot, cubeRotation)));
                        }

                        bones.add(new DroneHitboxShape.Bone(name, part, parent, pivot, rotation, List.copyOf(cubes)));
                     }

                     return new DroneHitboxShape(scale, height, bones);
                  } else {
                     throw new IOException("Invalid model scale");
                  }
               } else {
                  throw new IOException("Invalid bone count");
               }
            }
         }
      }
   }

   private DroneHitboxShape(double scale, double height, List<DroneHitboxShape.Bone> bones) {
      this.scale = scale;
      this.height = height;
      this.bones = List.copyOf(bones);
   }

   /**
    * Endpoints must already be in model space; returns null for non-finite or wrong-length
    * endpoints, or when no cube is entered.
    */
   public DroneHitboxShape.Hit trace(double[] start, double[] end, DroneHitboxShape.State state) {
      if (finite(start) && finite(end)) {
         DroneHitboxShape.Matrix[] transforms = new DroneHitboxShape.Matrix[this.bones.size()];
         boolean[] visible = new boolean[this.bones.size()];
         String[] parts = new String[this.bones.size()];
         DroneHitboxShape.Hit best = null;

         for(int i = 0; i < this.bones.size(); ++i) {
            DroneHitboxShape.Bone bone = this.bones.get(i);
            // An empty part inherits the parent's part, and a root with an empty part becomes
            // "structure".
            parts[i] = bone.part.isEmpty() ? (bone.parent < 0 ? "structure" : parts[bone.parent]) : bone.part;
            // Children test the parent's visibility first, so hiding a bone hides its whole
            // subtree, and a child never reads a transform left null by a hidden parent.
            visible[i] = (bone.parent < 0 || visible[bone.parent]) && state.present(bone.name, parts[i]);
            if (visible[i]) {
               double[] angles = new double[3];

               for(int axis = 0; axis < 3; ++axis) {
                  angles[axis] = state.angle(bone.name, axis, bone.rotation[axis]);
               }

               DroneHitboxShape.Matrix pose = DroneHitboxShape.Matrix.pivot(bone.pivot, angles);

               for(int axis = 0; axis < 3; ++axis) {
                  pose.m[axis * 4 + 3] += state.offset(bone.name, axis);
               }

               // Parent times pose maps bone space to model space, so a child follows every
               // ancestor.
               transforms[i] = bone.parent < 0 ? pose : transforms[bone.parent].multiply(pose);
               // The segment is moved into bone space once, then into each cube's own frame,
               // because clip only tests axis-aligned boxes.
               double[] localStart = transforms[i].inverse(start);
               double[] localEnd = transforms[i].inverse(end);
               Iterator cubeIterator = bone.cubes.iterator();

               while(cubeIterator.hasNext()) {
                  DroneHitboxShape.Cube cube = (DroneHitboxShape.Cube)cubeIterator.next();
                  double t = clip(cube.transform.inverse(localStart), cube.transform.inverse(localEnd), cube.min, cube.max);
                  // A hit replaces the best only when it is nearer by more than 1e-10, so on a tie
                  // the bone read earlier keeps the hit.
                  if (t >= 0.0D && (best == null || t < best.fraction - 1.0E-10D)) {
                     best = new DroneHitboxShape.Hit(t, parts[i], bone.name);
                  }
               }
            }
         }

         return best;
      } else {
         return null;
      }
   }

   /**
    * Slab test for start + t*(end - start) with t in 0..1: returns the entry fraction, 0 when
    * start is already inside, or -1 on a miss. With start x -2, end x 2 and box -1..1, t0 is 0.25
    * and t1 is 0.75, so near becomes 0.25.
    */
   public static double clip(double[] start, double[] end, double[] min, double[] max) {
      double near = 0.0D;
      double far = 1.0D;

      for(int i = 0; i < 3; ++i) {
         double d = end[i] - start[i];
         // An axis with almost no movement can't be divided by, so start must lie within that
         // slab, give or take 1e-9.
         if (Math.abs(d) < 1.0E-12D) {
            if (start[i] < min[i] - 1.0E-9D || start[i] > max[i] + 1.0E-9D) {
               return -1.0D;
            }
         } else {
            double t0 = (min[i] - start[i]) / d;
            double t1 = (max[i] - start[i]) / d;
            near = Math.max(near, Math.min(t0, t1));
            far = Math.min(far, Math.max(t0, t1));
            if (near > far + 1.0E-10D) {
               return -1.0D;
            }
         }
      }

      return near;
   }

   private static double[] vector(DataInputStream in) throws IOException {
      double[] values = new double[]{in.readDouble(), in.readDouble(), in.readDouble()};
      if (!finite(values)) {
         throw new IOException("Non-finite hitbox data");
      } else {
         return values;
      }
   }

   private static boolean finite(double[] values) {
      return values.length == 3 && Double.isFinite(values[0]) && Double.isFinite(values[1]) && Double.isFinite(values[2]);
   }

   private static double[] radians(double[] degrees) {
      return new double[]{Math.toRadians(degrees[0]), Math.toRadians(degrees[1]), Math.toRadians(degrees[2])};
   }

   public static final class Matrix {
      private final double[] m;

      private Matrix(double[] m) {
         this.m = m;
      }

      public static DroneHitboxShape.Matrix identity() {
         return new DroneHitboxShape.Matrix(new double[]{1.0D, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D, 0.0D});
      }

      /**
       * Writes cosine and sine into the other two axes taken in cyclic order; axis 2 gives u 0 and
       * v 1, the usual rotation about z.
       */
      public static DroneHitboxShape.Matrix rotation(int axis, double angle) {
         double cosine = Math.cos(angle);
         double sine = Math.sin(angle);
         double[] elements = identity().m;
         int u = (axis + 1) % 3;
         int v = (axis + 2) % 3;
         elements[u * 4 + u] = cosine;
         elements[v * 4 + v] = cosine;
         elements[u * 4 + v] = -sine;
         elements[v * 4 + u] = sine;
         return new DroneHitboxShape.Matrix(elements);
      }

      /**
       * Rotates about a point rather than the origin: R is Z*Y*X, so X acts first, and the
       * translation pivot - R*pivot keeps the pivot fixed. For pivot (1,0,0) and 90 degrees about
       * z, R*pivot is (0,1,0) and the translation is (1,-1,0), so (1,0,0) maps to itself.
       */
      public static DroneHitboxShape.Matrix pivot(double[] pivot, double[] angles) {
         DroneHitboxShape.Matrix rotation = rotation(2, angles[2]).multiply(rotation(1, angles[1])).multiply(rotation(0, angles[0]));
         double[] rotatedPivot = rotation.apply(pivot);

         for(int i = 0; i < 3; ++i) {
            rotation.m[i * 4 + 3] = pivot[i] - rotatedPivot[i];
         }

         return rotation;
      }

      /**
       * Applying the result equals applying other and then this; the translation is this.t plus
       * this.R times other.t.
       */
      public DroneHitboxShape.Matrix multiply(DroneHitboxShape.Matrix other) {
         double[] out = new double[12];

         for(int i = 0; i < 3; ++i) {
            int j;
            for(j = 0; j < 3; ++j) {
               for(int k = 0; k < 3; ++k) {
                  out[i * 4 + j] += this.m[i * 4 + k] * other.m[k * 4 + j];
               }
            }

            out[i * 4 + 3] = this.m[i * 4 + 3];

            for(j = 0; j < 3; ++j) {
               out[i * 4 + 3] += this.m[i * 4 + j] * other.m[j * 4 + 3];
            }
         }

         return new DroneHitboxShape.Matrix(out);
      }

      public double[] apply(double[] point) {
         double[] out = new double[3];

         for(int i = 0; i < 3; ++i) {
            out[i] = this.m[i * 4 + 3];

            for(int j = 0; j < 3; ++j) {
               out[i] += this.m[i * 4 + j] * point[j];
            }
         }

         return out;
      }

      /**
       * Computes R transposed times (point - translation), which is an exact inverse because the
       * matrices built here are rotations plus translations.
       */
      public double[] inverse(double[] point) {
         double[] out = new double[3];

         for(int i = 0; i < 3; ++i) {
            for(int j = 0; j < 3; ++j) {
               out[i] += this.m[j * 4 + i] * (point[j] - this.m[j * 4 + 3]);
            }
         }

         return out;
      }
   }

   /**
    * angle receives the authored radians and returns the radians to use; present decides whether a
    * bone with its resolved part is traced.
    */
   public interface State {
      double angle(String bone, int axis, double authored);

      default double offset(String bone, int axis) {
         return 0.0D;
      }

      boolean present(String bone, String part);
   }

   public static record Hit(double fraction, String part, String bone) {
   }

   public static record Bone(String name, String part, int parent, double[] pivot, double[] rotation, List<DroneHitboxShape.Cube> cubes) {
   }

   public static record Cube(double[] min, double[] max, DroneHitboxShape.Matrix transform) {
   }
}
