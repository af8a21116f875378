package net.vallavia.mhwarfare.modules.drones.physics;

import net.minecraft.world.phys.Vec3;

/**
 * Converts the camera mount position from the aircraft body frame into world space.
 */
public final class AlexaSpatiumCameraMountMath {
    /** Model units per block. */
    public static final double MODEL_UNITS_PER_BLOCK = 16.0;
    /** Camera bone offsets in model units. */
    public static final double CAMERA_BONE_FORWARD_MODEL_UNITS = 21.9;
    public static final double CAMERA_LENS_UP_MODEL_UNITS = 1.0;
    public static final double VIEW_CLEARANCE_MODEL_UNITS = 0.7;
    /**
     * Offset in blocks in the body frame (y up, z forward). It is not computed from the constants
     * above, so editing them does not move the camera.
     */
    private static final Vec3 CAMERA_BODY_OFFSET = new Vec3(
        0.0,
        0.03750000149011612,
        0.8475000336766242
    );

    private AlexaSpatiumCameraMountMath() {
    }

    /**
     * @param modelOrigin aircraft origin the body-frame camera offset is added to.
     */
    public static Vec3 worldPosition(Vec3 modelOrigin, double headingDegrees, double visualPitchDegrees, double rollDegrees) {
        // Visual pitch enters the aircraft Euler convention negated. Dropping the sign tilts the
        // mount the wrong way.
        FlightQuaternion orientation = FlightQuaternion.fromAircraftEulerDegrees(headingDegrees, -visualPitchDegrees, rollDegrees);
        return modelOrigin.m_82549_(orientation.rotateBodyToWorld(CAMERA_BODY_OFFSET));
    }
}
