/*
 * Finds the point where the cable leaves a drone. offset takes a model-space point, either the
 * spool's exit chosen by kilometers or the camera, and scales it by 0.82/16. It then rotates that
 * point by the drone's yaw, pitch and roll through DroneHitboxes.orientation and lifts it by 0.18.
 * world adds that offset to the drone's position.
 */
package net.vallavia.mhwarfare.modules.drones.fiber;

import net.vallavia.mhwarfare.modules.drones.entity.Khizhak13Entity;
import net.vallavia.mhwarfare.modules.drones.hitbox.DroneHitboxes;
import net.minecraft.world.phys.Vec3;

public final class FiberMountGeometry {
  private FiberMountGeometry() {}

  /**
   * Row order follows offset's switch: unlisted kilometers use row 0, and 10, 15 and 20 use rows
   * 1, 2 and 3.
   */
  private static final double[][] EXITS = {
    {0.10, -0.324121033, 7.157259582},
    {0.10, -1.026935162, 8.041478701},
    {0.10, -1.558398431, 8.71904312},
    {0.10, -0.841760243, 9.852129166}
  };
  private static final double[] CAMERA = {0.00, 2.625, -4.320};
  private static final double[][] ROTORS = {
    {-7.15, 3.1, -5.7},
    {7.3, 3.1, -5.75},
    {-7.6, 3.1, 8.2},
    {7.15, 3.1, 8.2}
  };

  /**
   * Index must be 0..3; any other value throws from the array access.
   */
  public static Vec3 rotor(int index) {
    double[] p = ROTORS[index];
    return new Vec3(p[0], p[1], p[2]);
  }

  public static Vec3 world(Khizhak13Entity drone, int kilometers, boolean camera) {
    return drone.m_20182_()
        .m_82549_(
            offset(kilometers, camera, drone.m_146908_(), drone.m_146909_(), drone.getRollDegrees()));
  }

  public static Vec3 offset(
      int kilometers, boolean camera, float yaw, float pitch, float roll) {
    int exit =
        switch (kilometers) {
          case 10 -> 1;
          case 15 -> 2;
          case 20 -> 3;
          default -> 0;
        };
    double[] p = camera ? CAMERA : EXITS[exit];
    // Example: an exit z of 7.157259582 scales to about 0.367 before rotation.
    double[] q =
        DroneHitboxes.orientation(yaw, pitch, roll)
            .apply(new double[] {p[0] * 0.82 / 16.0, p[1] * 0.82 / 16.0, p[2] * 0.82 / 16.0});
    return new Vec3(q[0], q[1] + 0.18, q[2]);
  }
}
