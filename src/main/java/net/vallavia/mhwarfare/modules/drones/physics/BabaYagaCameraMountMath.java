package net.vallavia.mhwarfare.modules.drones.physics;

import net.minecraft.world.phys.Vec3;

/**
 * Converts the Baba Yaga camera mount position from the body frame into world space,
 * following the drone's heading, pitch and roll.
 */
public final class BabaYagaCameraMountMath {
    /** Model units per block. */
    public static final double MODEL_UNITS_PER_BLOCK = 16.0;
    public static final double RENDER_SCALE = 1.08;
    /** Camera bone offsets in blocks, already scaled by the render scale. */
    public static final double CAMERA_BONE_UP_BLOCKS = 6.48 / MODEL_UNITS_PER_BLOCK;
    /**
     * 3.672 is 3.4 × 1.08, giving 0.2295 blocks forward. Do not apply RENDER_SCALE again.
     */
    public static final double CAMERA_BONE_FORWARD_BLOCKS = 3.672 / MODEL_UNITS_PER_BLOCK;
    private static final Vec3 CAMERA_BODY_OFFSET =
        new Vec3(0.0, CAMERA_BONE_UP_BLOCKS, CAMERA_BONE_FORWARD_BLOCKS);

    private BabaYagaCameraMountMath() {
    }

    /** The visual pitch is nose-down positive, so it is negated for the aircraft Euler convention. */
    public static Vec3 worldPosition(
        Vec3 entityOrigin,
        double headingDegrees,
        double visualNoseDownPitchDegrees,
        double rollDegrees
    ) {
        FlightQuaternion orientation = FlightQuaternion.fromAircraftEulerDegrees(
            headingDegrees,
            -visualNoseDownPitchDegrees,
            rollDegrees
        );
        // Only the offset is rotated. The origin is added unchanged.
        return entityOrigin.m_82549_(orientation.rotateBodyToWorld(CAMERA_BODY_OFFSET));
    }
}
