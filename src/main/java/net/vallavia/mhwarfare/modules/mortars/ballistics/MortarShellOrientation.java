/*
 * Derives a shell's facing from its velocity and converts entity angles to renderer angles.
 * fromVelocity gives yaw and pitch, and the renderer methods map those onto a model whose root
 * faces the opposite way.
 */
package net.vallavia.mhwarfare.modules.mortars.ballistics;

public final class MortarShellOrientation {
    public static final float MODEL_ROOT_YAW_DEGREES = 180.0F;

    public static final float MODEL_UPRIGHT_ROLL_DEGREES = 0.0F;

    /**
     * A speed below 1e-6 blocks per tick has no reliable direction.
     */
    private static final double MIN_SPEED_SQUARED = 1.0E-12D;

    public record Orientation(float yawDegrees, float pitchDegrees, boolean valid) {
        /**
         * A shared sentinel with valid false. Callers should check valid before using the angles.
         */
        private static final Orientation INVALID = new Orientation(0.0F, 0.0F, false);
    }

    private MortarShellOrientation() {
    }

    /**
     * Yaw is atan2(-vx, vz), so motion along +Z gives 0 and motion along +X gives -90. Pitch is
     * positive while climbing and negative while falling.
     */
    public static Orientation fromVelocity(double velocityX, double velocityY, double velocityZ) {
        double speedSquared = velocityX * velocityX + velocityY * velocityY + velocityZ * velocityZ;
        if (!Double.isFinite(speedSquared) || speedSquared < MIN_SPEED_SQUARED) {
            return Orientation.INVALID;
        }

        double horizontalSpeed = Math.hypot(velocityX, velocityZ);
        float yaw = (float) Math.toDegrees(Math.atan2(-velocityX, velocityZ));
        float pitch = (float) Math.toDegrees(Math.atan2(velocityY, horizontalSpeed));
        if (!Float.isFinite(yaw) || !Float.isFinite(pitch)) {
            return Orientation.INVALID;
        }

        return new Orientation(yaw, pitch, true);
    }

    /**
     * The model root is turned 180 degrees, so an entity yaw of 30 renders at 150.
     */
    public static float rendererYawDegrees(float entityYawDegrees) {
        return MODEL_ROOT_YAW_DEGREES - entityYawDegrees;
    }

    public static float rendererPitchDegrees(float entityPitchDegrees) {
        return entityPitchDegrees;
    }
}
