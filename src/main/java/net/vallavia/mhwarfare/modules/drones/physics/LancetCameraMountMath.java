package net.vallavia.mhwarfare.modules.drones.physics;

import net.minecraft.world.phys.Vec3;

/**
 * Places the FPV camera on the Lancet model: the lens offset in model units,
 * converted to blocks and rotated by the airframe orientation.
 */
public final class LancetCameraMountMath {
    public static final double MODEL_UNITS_PER_BLOCK = 16.0;
    public static final double CAMERA_BONE_FORWARD_MODEL_UNITS = 14.5;
    public static final double CAMERA_LENS_UP_MODEL_UNITS = 1.4;

    /** Extra forward offset that keeps the view clear of the nose model. */
    public static final double VIEW_CLEARANCE_MODEL_UNITS = 0.55;

    /**
     * The offset is in blocks with z as forward. It is 1.4/16 = 0.0875 up and (14.5 + 0.55)/16 ≈
     * 0.941 forward.
     */
    private static final Vec3 CAMERA_BODY_OFFSET = new Vec3(
            0.0,
            CAMERA_LENS_UP_MODEL_UNITS / MODEL_UNITS_PER_BLOCK,
            (CAMERA_BONE_FORWARD_MODEL_UNITS + VIEW_CLEARANCE_MODEL_UNITS) / MODEL_UNITS_PER_BLOCK);

    private LancetCameraMountMath() {}

    public static Vec3 worldPosition(
            Vec3 modelOrigin,
            double headingDegrees,
            double visualNoseDownPitchDegrees,
            double rollDegrees) {
        // The visual pitch is positive nose-down, so it is negated before the orientation is
        // built.
        FlightQuaternion orientation = FlightQuaternion
                .fromAircraftEulerDegrees(headingDegrees, -visualNoseDownPitchDegrees, rollDegrees);
        return modelOrigin.m_82549_(orientation.rotateBodyToWorld(CAMERA_BODY_OFFSET));
    }
}
