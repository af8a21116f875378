/*
 * Converts the catapult mount's fixed model-space depth into a block offset along the launcher's
 * forward and up axes, scaled by render scale and tilted by the elevation angle.
 */
package net.vallavia.mhwarfare.modules.drones.alexa;

/**
 * Mount offset math for the Alexa Spatium catapult model.
 */
public final class AlexaSpatiumMountMath {
    public static final double MODEL_UNITS_PER_BLOCK = 16.0D;
    /**
     * Negative model Z; modelMountOffset flips the sign so it becomes a positive forward distance.
     */
    public static final double CATAPULT_MOUNT_Z_UNITS = -2.0D;

    private AlexaSpatiumMountMath() {
    }

    public static ModelMountOffset modelMountOffset(double renderScale, double modelOriginHeightBlocks, double elevationDegrees) {
        // A non-positive or non-finite scale, or any non-finite input, yields a zero offset,
        // dropping the origin height too, instead of spreading NaN.
        if (!Double.isFinite(renderScale) || renderScale <= 0.0D
                || !Double.isFinite(modelOriginHeightBlocks)
                || !Double.isFinite(elevationDegrees)) {
            return new ModelMountOffset(0.0D, 0.0D);
        }
        // Mount distance in blocks, rotated by the elevation angle.
        double forwardUnpitched = -CATAPULT_MOUNT_Z_UNITS / MODEL_UNITS_PER_BLOCK * renderScale;
        double pitchRadians = Math.toRadians(elevationDegrees);
        // Example: scale 1 gives 2 / 16 = 0.125 blocks; at 30 degrees elevation forward is about
        // 0.108 and up is the origin height plus 0.0625.
        double forward = forwardUnpitched * Math.cos(pitchRadians);
        double up = modelOriginHeightBlocks + forwardUnpitched * Math.sin(pitchRadians);
        return new ModelMountOffset(forward, up);
    }

    public record ModelMountOffset(double forwardBlocks, double upBlocks) {
    }
}
