/*
 * Places the drone's camera view point in the world by rotating a fixed body-space offset through
 * the aircraft's heading, pitch and roll and adding it to the entity origin.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

import net.minecraft.world.phys.Vec3;

/**
 * Camera mount position in body space: the view point sits just in front of the
 * camera housing, with model units converted to blocks.
 */
public final class Sych1CameraMountMath {

    public static final double MODEL_UNITS_PER_BLOCK = 16.0D;
    public static final double CAMERA_BONE_UP_BLOCKS = 4.4D / MODEL_UNITS_PER_BLOCK;
    public static final double CAMERA_BONE_FORWARD_BLOCKS = 0.99375D;
    public static final double CAMERA_HOUSING_FRONT_MODEL_UNITS = 17.2D;
    public static final double VIEW_CLEARANCE_MODEL_UNITS = 0.75D;
    /**
     * (17.2 + 0.75) / 16 = 1.121875 blocks forward, while the up offset is 4.4 / 16 = 0.275
     * blocks.
     */
    public static final double CAMERA_VIEW_FORWARD_BLOCKS =
            (CAMERA_HOUSING_FRONT_MODEL_UNITS + VIEW_CLEARANCE_MODEL_UNITS) / MODEL_UNITS_PER_BLOCK;

    private static final Vec3 CAMERA_BODY_OFFSET =
            new Vec3(0.0D, CAMERA_BONE_UP_BLOCKS, CAMERA_VIEW_FORWARD_BLOCKS);

    private Sych1CameraMountMath() {
    }

    public static Vec3 worldPosition(Vec3 entityOrigin, double headingDegrees, double aircraftPitchDegrees, double rollDegrees) {
        FlightQuaternion orientation = FlightQuaternion.fromAircraftEulerDegrees(
                headingDegrees,
                aircraftPitchDegrees,
                rollDegrees
        );
        // The offset is rotated into world axes before the add, so the view point follows the
        // drone's pitch and roll as well as its heading.
        return entityOrigin.m_82549_(orientation.rotateBodyToWorld(CAMERA_BODY_OFFSET));
    }
}
