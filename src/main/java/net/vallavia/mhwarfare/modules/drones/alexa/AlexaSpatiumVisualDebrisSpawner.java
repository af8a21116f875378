/*
 * Spawns one cosmetic wreckage entity on the server for a destroyed Spatium part. spawn maps the
 * part id to a debris kind and refuses when the area around the aircraft already holds the debris
 * cap. It places the new entity at the aircraft's mid-height plus a kind-specific offset in the
 * aircraft's yaw frame and copies its yaw, pitch and roll. The piece then starts with the
 * aircraft's velocity plus a kind-specific push and a small random jitter.
 */
package net.vallavia.mhwarfare.modules.drones.alexa;

import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumVisualDebrisEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1VisualDebrisEntity;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Converts destroyed Spatium parts into server-owned cosmetic wreckage, capped near the aircraft. */
public final class AlexaSpatiumVisualDebrisSpawner {
    /**
     * Counted over Spatium debris whose m_213877_ is false within 96 blocks of the aircraft's
     * bounding box; at 20 or more, no new piece spawns.
     */
    private static final int LOCAL_DEBRIS_CAP = 20;
    private static final double CAP_RADIUS = 96.0D;

    private AlexaSpatiumVisualDebrisSpawner() {
    }

    public static void spawn(AlexaSpatiumEntity aircraft, String partId) {
        if (aircraft == null || !(aircraft.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Unknown part ids produce no debris.
        FP1VisualDebrisEntity.DebrisKind kind = kind(partId);
        if (kind == null) {
            return;
        }

        // The count includes debris left by any aircraft inside the box, not only this one.
        int nearby = level.m_6443_(
                AlexaSpatiumVisualDebrisEntity.class,
                aircraft.m_20191_().m_82400_(CAP_RADIUS),
                entity -> !entity.m_213877_()
        ).size();
        if (nearby >= LOCAL_DEBRIS_CAP) {
            return;
        }

        AlexaSpatiumVisualDebrisEntity debris =
                ModEntities.ALEXA_SPATIUM_VISUAL_DEBRIS.get().m_20615_(level);
        // A null created entity aborts silently.
        if (debris == null) {
            return;
        }

        Vec3 right = localRight(aircraft.m_146908_());
        Vec3 forward = localForward(aircraft.m_146908_());
        // Example at yaw 0: right is (-1,0,0) and forward is (0,0,1), so a left wing starts 0.66
        // blocks along +X and 0.02 along +Z from the aircraft's mid-height point.
        Vec3 origin = aircraft.m_20182_().m_82520_(0.0D, aircraft.m_20206_() * 0.5D, 0.0D)
                .m_82549_(spawnOffset(kind, right, forward));
        // The x and z draws are centred by subtracting 0.5 and y is not, so for draws between 0
        // and 1 the jitter spans plus or minus 0.035 sideways and 0 to 0.07 upward.
        Vec3 randomJitter = new Vec3(
                (level.f_46441_.m_188500_() - 0.5D) * 0.07D,
                level.f_46441_.m_188500_() * 0.07D,
                (level.f_46441_.m_188500_() - 0.5D) * 0.07D
        );
        // Position and orientation are all set before the entity is added to the level.
        debris.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        debris.m_146922_(aircraft.m_146908_());
        debris.m_146926_(aircraft.m_146909_());
        debris.setInitialRollDegrees(aircraft.getRollDegrees());
        // Start velocity is the aircraft velocity plus separation plus jitter, and a random int
        // from the level's random source is passed as the last argument.
        debris.initialize(
                kind,
                aircraft.m_20184_().m_82549_(separation(kind, right, forward)).m_82549_(randomJitter),
                level.f_46441_.m_188502_()
        );
        level.m_7967_(debris);
    }

    /**
     * Only four part ids map to kinds; the control-surface kinds handled below are never produced
     * here.
     */
    private static FP1VisualDebrisEntity.DebrisKind kind(String partId) {
        if ("left_wing".equals(partId)) {
            return FP1VisualDebrisEntity.DebrisKind.LEFT_WING;
        }
        if ("right_wing".equals(partId)) {
            return FP1VisualDebrisEntity.DebrisKind.RIGHT_WING;
        }
        if ("tail".equals(partId)) {
            return FP1VisualDebrisEntity.DebrisKind.TAIL;
        }
        if ("engine".equals(partId)) {
            return FP1VisualDebrisEntity.DebrisKind.ENGINE;
        }
        return null;
    }

    private static Vec3 spawnOffset(FP1VisualDebrisEntity.DebrisKind kind, Vec3 right, Vec3 forward) {
        // A switch expression over an enum must cover every constant, so adding a DebrisKind needs
        // a case here and in separation.
        return switch (kind) {
            case LEFT_WING, LEFT_CONTROL_SURFACE -> right.m_82490_(-0.660D).m_82549_(forward.m_82490_(0.020D));
            case RIGHT_WING, RIGHT_CONTROL_SURFACE -> right.m_82490_(0.660D).m_82549_(forward.m_82490_(0.020D));
            case TAIL -> forward.m_82490_(-0.580D).m_82520_(0.0D, 0.100D, 0.0D);
            case ENGINE -> forward.m_82490_(-0.620D).m_82520_(0.0D, 0.050D, 0.0D);
        };
    }

    private static Vec3 separation(FP1VisualDebrisEntity.DebrisKind kind, Vec3 right, Vec3 forward) {
        // Added to the inherited velocity: wings push 0.16 outward and 0.04 up, the tail pushes
        // backward and up, and the engine pushes backward and slightly down.
        return switch (kind) {
            case LEFT_WING, LEFT_CONTROL_SURFACE -> right.m_82490_(-0.160D).m_82520_(0.0D, 0.040D, 0.0D);
            case RIGHT_WING, RIGHT_CONTROL_SURFACE -> right.m_82490_(0.160D).m_82520_(0.0D, 0.040D, 0.0D);
            case TAIL -> forward.m_82490_(-0.100D).m_82520_(0.0D, 0.040D, 0.0D);
            case ENGINE -> forward.m_82490_(-0.080D).m_82520_(0.0D, -0.020D, 0.0D);
        };
    }

    /**
     * Yaw 90 gives right (0,0,-1) and forward (-1,0,0); both vectors stay horizontal and unit
     * length for any yaw.
     */
    private static Vec3 localRight(float yawDegrees) {
        double radians = Math.toRadians(yawDegrees);
        return new Vec3(-Math.cos(radians), 0.0D, -Math.sin(radians));
    }

    private static Vec3 localForward(float yawDegrees) {
        double radians = Math.toRadians(yawDegrees);
        return new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians));
    }
}
