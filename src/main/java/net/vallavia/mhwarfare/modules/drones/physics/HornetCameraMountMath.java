package net.vallavia.mhwarfare.modules.drones.physics;

import net.minecraft.world.phys.Vec3;

/**
 * Computes the world position of the Hornet's camera mount from the model
 * origin and the aircraft attitude.
 */
public final class HornetCameraMountMath {
    public static final double MODEL_UNITS_PER_BLOCK = 16.0;

    public static final double CAMERA_BONE_FORWARD_MODEL_UNITS = 12.0;

    public static final double CAMERA_LENS_UP_MODEL_UNITS = 1.85;

    public static final double VIEW_CLEARANCE_MODEL_UNITS = 0.75;

    /** Camera offset in body space, in blocks. */
    private static final Vec3 CAMERA_BODY_OFFSET = new Vec3(
            0.0,
            0.1329687472432852,
            0.9164062310010195
    );

    private HornetCameraMountMath() {
    }

    public static Vec3 worldPosition(Vec3 modelOrigin, double headingDegrees,
                                     double visualNoseDownPitchDegrees, double rollDegrees) {
        // The argument is positive nose-down, like entity pitch. It is negated because
        // fromAircraftEulerDegrees takes nose-up pitch.
        FlightQuaternion orientation = FlightQuaternion.fromAircraftEulerDegrees(
                headingDegrees,
                -visualNoseDownPitchDegrees,
                rollDegrees
        );
        // The offset is rotated by heading, pitch and roll, so the mount follows the full
        // attitude.
        return modelOrigin.m_82549_(orientation.rotateBodyToWorld(CAMERA_BODY_OFFSET));
    }
}
