/*
 * Spawns a debris entity when a drone loses a part on the server. spawn maps a physical part to a
 * debris kind, and spawnControlSurface maps a control-surface id to the left or right surface;
 * both feed spawnKind. spawnKind enforces a local cap and picks the debris entity type for the
 * drone subtype. It places the piece at a per-platform offset or at a roll-aware control-surface
 * origin, then launches it with the drone's velocity plus a separation impulse and small random
 * jitter.
 */
package net.vallavia.mhwarfare.modules.drones.fp1;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1VisualDebrisEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran2Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran3Entity;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class FP1VisualDebrisSpawner {
    /**
     * With this many or more debris entities inside CAP_RADIUS of the drone's bounding box, no new
     * piece is spawned.
     */
    private static final int LOCAL_DEBRIS_CAP = 20;
    private static final double CAP_RADIUS = 96.0D;

    private FP1VisualDebrisSpawner() {
    }

    /**
     * kind(part) yields null for any part other than the wings, tail and engine, and spawnKind
     * then returns without spawning.
     */
    public static void spawn(FP1Entity fp1, DronePhysicalPart part) {
        if (fp1 == null) return;
        Level level = fp1.m_9236_();
        if (!(level instanceof ServerLevel)) return;
        spawnKind(fp1, kind(part));
    }

    public static void spawnControlSurface(FP1Entity fp1, String id) {
        // Any matching id that does not start with "left" becomes the right surface.
        if (!id.endsWith("_control_surface")) {
            return;
        }
        spawnKind(fp1, id.startsWith("left")
                ? FP1VisualDebrisEntity.DebrisKind.LEFT_CONTROL_SURFACE
                : FP1VisualDebrisEntity.DebrisKind.RIGHT_CONTROL_SURFACE);
    }

    private static void spawnKind(FP1Entity fp1, FP1VisualDebrisEntity.DebrisKind kind) {
        if (fp1 == null) return;
        Level level = fp1.m_9236_();
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (kind == null) return;

        // The cap is counted before the entity is created, so crowded areas skip creation
        // entirely.
        int nearby = serverLevel.m_6443_(
                FP1VisualDebrisEntity.class,
                fp1.m_20191_().m_82400_(CAP_RADIUS),
                entity -> !entity.m_213877_()
        ).size();
        if (nearby >= LOCAL_DEBRIS_CAP) return;

        // Precedence is UJ25, then Geran3, then Geran2, and anything else gets the FP1 debris
        // type; the same order drives offsets, impulses and control-surface constants below.
        boolean geran2 = fp1 instanceof Geran2Entity;
        boolean geran3 = fp1 instanceof Geran3Entity;
        boolean uj25 = fp1 instanceof UJ25Entity;
        FP1VisualDebrisEntity debris = uj25
                ? ModEntities.UJ_25_VISUAL_DEBRIS.get().m_20615_(serverLevel)
                : geran3
                ? ModEntities.GERAN_3_VISUAL_DEBRIS.get().m_20615_(serverLevel)
                : geran2
                ? ModEntities.GERAN_2_VISUAL_DEBRIS.get().m_20615_(serverLevel)
                : ModEntities.FP_1_VISUAL_DEBRIS.get().m_20615_(serverLevel);
        if (debris == null) return;

        Vec3 right = localRight(fp1.m_146908_());
        Vec3 forward = localForward(fp1.m_146908_());
        // Geran3 reuses the Geran2 offset and impulse tables.
        Vec3 offset = uj25 ? uj25SpawnOffset(kind, right, forward)
                : geran3 || geran2 ? geran2SpawnOffset(kind, right, forward)
                : spawnOffset(kind, right, forward);
        // The default origin is the drone's position raised by half its height, plus the offset in
        // the yaw-only frame.
        Vec3 origin = fp1.m_20182_().m_82520_(0.0D, fp1.m_20206_() * 0.5D, 0.0D).m_82549_(offset);
        if (kind == FP1VisualDebrisEntity.DebrisKind.LEFT_CONTROL_SURFACE
                || kind == FP1VisualDebrisEntity.DebrisKind.RIGHT_CONTROL_SURFACE) {
            // The platform index is 0 for FP1, 1 for Geran2, 2 for Geran3 and 3 for UJ25. center
            // is read as x, y and z model units.
            int platform = uj25 ? 3 : geran3 ? 2 : geran2 ? 1 : 0;
            double[] center = ControlSurfaceDebrisOrigins.center(
                    platform,
                    kind == FP1VisualDebrisEntity.DebrisKind.RIGHT_CONTROL_SURFACE
            );
            // Converts model units to blocks, e.g. Geran 0.58 / 16 = 0.03625 blocks per unit.
            double unit = (uj25 ? 1.0F : geran3 ? 0.58F : geran2 ? 0.58F : 0.86F) / 16.0D;
            double height = uj25 ? 0.12D : geran3 ? 0.20D : geran2 ? 0.20D : 0.22D;
            Vec3 flightForward = Vec3.m_82498_(fp1.m_146909_(), fp1.m_146908_());
            // The cross product of the yaw-only right and the pitched forward gives an up vector
            // that follows pitch.
            Vec3 up = right.m_82537_(flightForward).m_82541_();
            double roll = Math.toRadians(fp1.getRollDegrees());
            // Rotating right and up by the roll angle about the flight axis banks the frame, so
            // the surface leaves from where it sits on a banked airframe. A roll of 0 leaves both
            // unchanged.
            Vec3 bankRight = right.m_82490_(Math.cos(roll))
                    .m_82549_(up.m_82490_(Math.sin(roll)));
            Vec3 bankUp = up.m_82490_(Math.cos(roll))
                    .m_82546_(right.m_82490_(Math.sin(roll)));
            // This replaces the offset-based origin for control surfaces. center x is applied
            // negated along bankRight, y along bankUp and z negated along flightForward.
            origin = fp1.m_20182_()
                    .m_82520_(0.0D, height, 0.0D)
                    .m_82549_(bankRight.m_82490_(-center[0] * unit))
                    .m_82549_(bankUp.m_82490_(center[1] * unit))
                    .m_82549_(flightForward.m_82490_(-center[2] * unit));
        }
        Vec3 inherited = fp1.m_20184_();
        Vec3 separation = uj25 ? uj25SeparationImpulse(kind, right, forward)
                : geran3 || geran2 ? geran2SeparationImpulse(kind, right, forward)
                : separationImpulse(kind, right, forward);
        // Jitter is in [-0.04, 0.04) on x and z and [0, 0.08) on y, so it never adds downward
        // speed.
        Vec3 jitter = new Vec3(
                (serverLevel.f_46441_.m_188500_() - 0.5D) * 0.08D,
                serverLevel.f_46441_.m_188500_() * 0.08D,
                (serverLevel.f_46441_.m_188500_() - 0.5D) * 0.08D
        );

        // Position, yaw, pitch and roll are copied so the piece starts aligned with the airframe.
        // initialize gets the kind, the combined launch velocity and a random int.
        debris.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        debris.m_146922_(fp1.m_146908_());
        debris.m_146926_(fp1.m_146909_());
        debris.setInitialRollDegrees(fp1.getRollDegrees());
        debris.initialize(kind, inherited.m_82549_(separation).m_82549_(jitter), serverLevel.f_46441_.m_188502_());
        serverLevel.m_7967_(debris);
    }

    /**
     * Only these four parts have debris; every other part maps to null.
     */
    private static FP1VisualDebrisEntity.DebrisKind kind(DronePhysicalPart part) {
        return switch (part) {
            case LEFT_WING -> FP1VisualDebrisEntity.DebrisKind.LEFT_WING;
            case RIGHT_WING -> FP1VisualDebrisEntity.DebrisKind.RIGHT_WING;
            case TAIL -> FP1VisualDebrisEntity.DebrisKind.TAIL;
            case ENGINE -> FP1VisualDebrisEntity.DebrisKind.ENGINE;
            default -> null;
        };
    }

    /**
     * Offsets are in blocks along the yaw-only axes. Control surfaces share the wing values, but
     * their origin is replaced later in spawnKind.
     */
    private static Vec3 spawnOffset(FP1VisualDebrisEntity.DebrisKind kind, Vec3 right, Vec3 forward) {
        return switch (kind) {
            case LEFT_WING, LEFT_CONTROL_SURFACE -> right.m_82490_(-1.65D);
            case RIGHT_WING, RIGHT_CONTROL_SURFACE -> right.m_82490_(1.65D);
            case TAIL -> forward.m_82490_(-1.15D).m_82520_(0.0D, 0.10D, 0.0D);
            case ENGINE -> forward.m_82490_(1.05D).m_82520_(0.0D, -0.05D, 0.0D);
        };
    }

    /**
     * These values are added to the inherited velocity: wings move 0.20 sideways and 0.05 up, the
     * tail goes backward, and the engine goes forward and slightly down.
     */
    private static Vec3 separationImpulse(FP1VisualDebrisEntity.DebrisKind kind, Vec3 right, Vec3 forward) {
        return switch (kind) {
            case LEFT_WING, LEFT_CONTROL_SURFACE -> right.m_82490_(-0.20D).m_82520_(0.0D, 0.05D, 0.0D);
            case RIGHT_WING, RIGHT_CONTROL_SURFACE -> right.m_82490_(0.20D).m_82520_(0.0D, 0.05D, 0.0D);
            case TAIL -> forward.m_82490_(-0.12D).m_82520_(0.0D, 0.04D, 0.0D);
            case ENGINE -> forward.m_82490_(0.10D).m_82520_(0.0D, -0.03D, 0.0D);
        };
    }

    private static Vec3 geran2SpawnOffset(FP1VisualDebrisEntity.DebrisKind kind, Vec3 right, Vec3 forward) {
        return switch (kind) {
            case LEFT_WING, LEFT_CONTROL_SURFACE -> right.m_82490_(-1.00D)
                    .m_82549_(forward.m_82490_(-0.18D));
            case RIGHT_WING, RIGHT_CONTROL_SURFACE -> right.m_82490_(1.00D)
                    .m_82549_(forward.m_82490_(-0.18D));
            case TAIL -> forward.m_82490_(-0.88D).m_82520_(0.0D, 0.10D, 0.0D);
            // The Geran engine piece starts 1.02 behind centre, where the FP1 engine starts 1.05
            // ahead.
            case ENGINE -> forward.m_82490_(-1.02D).m_82520_(0.0D, -0.04D, 0.0D);
        };
    }

    private static Vec3 geran2SeparationImpulse(FP1VisualDebrisEntity.DebrisKind kind, Vec3 right, Vec3 forward) {
        return switch (kind) {
            case LEFT_WING, LEFT_CONTROL_SURFACE -> right.m_82490_(-0.17D).m_82520_(0.0D, 0.05D, 0.0D);
            case RIGHT_WING, RIGHT_CONTROL_SURFACE -> right.m_82490_(0.17D).m_82520_(0.0D, 0.05D, 0.0D);
            case TAIL -> forward.m_82490_(-0.10D).m_82520_(0.0D, 0.04D, 0.0D);
            // The Geran engine drifts backward, matching its rear offset.
            case ENGINE -> forward.m_82490_(-0.08D).m_82520_(0.0D, -0.02D, 0.0D);
        };
    }

    private static Vec3 uj25SpawnOffset(FP1VisualDebrisEntity.DebrisKind kind, Vec3 right, Vec3 forward) {
        return switch (kind) {
            case LEFT_WING, LEFT_CONTROL_SURFACE -> right.m_82490_(-0.94D)
                    .m_82549_(forward.m_82490_(0.02D));
            case RIGHT_WING, RIGHT_CONTROL_SURFACE -> right.m_82490_(0.94D)
                    .m_82549_(forward.m_82490_(0.02D));
            case TAIL -> forward.m_82490_(-0.90D).m_82520_(0.0D, 0.12D, 0.0D);
            // The UJ25 engine starts 0.92 ahead and 0.16 up, while its impulse below still pushes
            // it slightly backward.
            case ENGINE -> forward.m_82490_(0.92D).m_82520_(0.0D, 0.16D, 0.0D);
        };
    }

    private static Vec3 uj25SeparationImpulse(FP1VisualDebrisEntity.DebrisKind kind, Vec3 right, Vec3 forward) {
        return switch (kind) {
            case LEFT_WING, LEFT_CONTROL_SURFACE -> right.m_82490_(-0.19D)
                    .m_82520_(0.0D, 0.05D, 0.0D);
            case RIGHT_WING, RIGHT_CONTROL_SURFACE -> right.m_82490_(0.19D)
                    .m_82520_(0.0D, 0.05D, 0.0D);
            case TAIL -> forward.m_82490_(-0.12D).m_82520_(0.0D, 0.05D, 0.0D);
            case ENGINE -> forward.m_82490_(-0.09D).m_82520_(0.0D, -0.02D, 0.0D);
        };
    }

    private static Vec3 localRight(float yawDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        // At yaw 0 right is (-1, 0, 0) and forward is (0, 0, 1); at yaw 90 right is (0, 0, -1) and
        // forward is (-1, 0, 0).
        return new Vec3(-Math.cos(yaw), 0.0D, -Math.sin(yaw));
    }

    private static Vec3 localForward(float yawDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        return new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
    }
}
