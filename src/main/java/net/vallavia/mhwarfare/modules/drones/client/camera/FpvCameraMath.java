/*
 * Angle and orientation helpers for a drone's first-person camera: turning directions into yaw and
 * pitch, placing a camera on a rolling airframe, clamping a gimbal's view within yaw and pitch
 * limits, and easing angles, values and zoom over time. Angles are in degrees. Yaw 0 faces +Z, yaw
 * -90 faces +X, and negative pitch looks up, while wrapDegrees keeps yaw in [-180, 180). The
 * roll-aware constrain moves the desired direction into the airframe's frame with a private
 * quaternion, measures it with lookAt, clamps it, and rebuilds world angles through
 * composeBodyLocked and toCameraEuler.
 */
package net.vallavia.mhwarfare.modules.drones.client.camera;

public final class FpvCameraMath {
    private FpvCameraMath() {
    }

    /**
     * Returns the yaw and pitch that face from the first point to the second. With dx=1 and dz=0,
     * atan2(-1, 0) gives yaw -90. With dy=1 over a horizontal distance of 1, pitch is -45, so
     * upward targets get negative pitch. Identical points give yaw 0 and pitch 0.
     */
    public static Angles lookAt(double fromX, double fromY, double fromZ,
                                double toX, double toY, double toZ) {
        double dx = toX - fromX;
        double dy = toY - fromY;
        double dz = toZ - fromZ;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        float yaw = wrapDegrees((float) Math.toDegrees(Math.atan2(-dx, dz)));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
        return new Angles(yaw, pitch);
    }

    /**
     * Turns the airframe by a yaw offset and then a pitch offset. Both act about the airframe's
     * own axes because they are multiplied on the right, and the result is converted back to world
     * yaw, pitch and roll. The yaw offset is negated to match the sign fromCameraEuler uses for
     * world yaw.
     */
    public static Orientation composeBodyLocked(float yaw,
                                                float pitch,
                                                float roll,
                                                float localYawOffset,
                                                float localPitchOffset) {
        Quaternion airframe = Quaternion.fromCameraEuler(yaw, pitch, roll);
        Quaternion localYaw = Quaternion.axisAngle(0.0D, 1.0D, 0.0D, Math.toRadians(-localYawOffset));
        Quaternion localPitch = Quaternion.axisAngle(1.0D, 0.0D, 0.0D, Math.toRadians(localPitchOffset));
        return airframe.multiply(localYaw).multiply(localPitch).normalized().toCameraEuler();
    }

    /**
     * Clamps a desired view to the gimbal's range around the airframe, ignoring roll. The yaw
     * offset is wrapped but the pitch offset is not. Airframe yaw 170 and desired -170 give -340,
     * which wraps to 20; with yawLimit 15 it clamps to 15, atLimit is true, and the returned yaw
     * is wrap(185) = -175. If pitchMin exceeds pitchMax, clamp returns pitchMin.
     */
    public static GimbalSolution constrain(float airframeYaw,
                                           float airframePitch,
                                           float desiredYaw,
                                           float desiredPitch,
                                           float yawLimit,
                                           float pitchMin,
                                           float pitchMax) {
        float requestedYawOffset = wrapDegrees(desiredYaw - airframeYaw);
        float requestedPitchOffset = desiredPitch - airframePitch;

        float yawOffset = clamp(requestedYawOffset, -yawLimit, yawLimit);
        float pitchOffset = clamp(requestedPitchOffset, pitchMin, pitchMax);
        // The 0.001 tolerance keeps float rounding from flagging a request that is already inside
        // the limits.
        boolean atLimit = Math.abs(yawOffset - requestedYawOffset) > 0.001F
                || Math.abs(pitchOffset - requestedPitchOffset) > 0.001F;

        return new GimbalSolution(
                wrapDegrees(airframeYaw + yawOffset),
                airframePitch + pitchOffset,
                yawOffset,
                pitchOffset,
                atLimit
        );
    }

    /**
     * Measures offsets in the airframe's rolled frame, so the gimbal limits stay fixed to a banked
     * drone's body.
     */
    public static GimbalSolution constrain(float airframeYaw,
                                           float airframePitch,
                                           float airframeRoll,
                                           float desiredYaw,
                                           float desiredPitch,
                                           float yawLimit,
                                           float pitchMin,
                                           float pitchMax) {
        Quaternion airframe = Quaternion.fromCameraEuler(airframeYaw, airframePitch, airframeRoll);
        Vector desiredDirection = directionFromRotation(desiredPitch, desiredYaw);
        // Desired view direction expressed in the airframe's local frame
        Vector localDirection = airframe.conjugate().rotate(desiredDirection);
        // Looking from the origin at the local direction gives offsets in the same convention that
        // composeBodyLocked takes.
        Angles offset = lookAt(0.0D, 0.0D, 0.0D, localDirection.x, localDirection.y, localDirection.z);

        float yawOffset = clamp(offset.yaw(), -yawLimit, yawLimit);
        float pitchOffset = clamp(offset.pitch(), pitchMin, pitchMax);
        boolean atLimit = Math.abs(yawOffset - offset.yaw()) > 0.001F
                || Math.abs(pitchOffset - offset.pitch()) > 0.001F;
        // Inside the limits the desired angles are returned as given, with yaw wrapped, and skip
        // the quaternion round trip. Only a clamped request uses the solved orientation.
        Orientation solved = composeBodyLocked(airframeYaw, airframePitch, airframeRoll, yawOffset, pitchOffset);
        return new GimbalSolution(
                atLimit ? solved.yaw() : wrapDegrees(desiredYaw),
                atLimit ? solved.pitch() : desiredPitch,
                yawOffset,
                pitchOffset,
                atLimit
        );
    }

    /**
     * Steps at most maxStep along the shorter way round. With current 170 and target -170, delta
     * is wrap(-340) = 20, so a step of 5 returns 175.
     */
    public static float approachAngle(float current, float target, float maxStep) {
        float delta = wrapDegrees(target - current);
        return wrapDegrees(current + clamp(delta, -maxStep, maxStep));
    }

    /**
     * Moves linearly toward target and never passes it; when current equals target, the result is
     * target.
     */
    public static float approach(float current, float target, float maxStep) {
        return current < target
                ? Math.min(current + maxStep, target)
                : Math.max(current - maxStep, target);
    }

    /**
     * Shifts the target to the copy within 180 degrees of current before damping, then wraps the
     * result. With current 170 and target -170, delta is wrap(340) = -20, so it damps toward 190
     * and can cross 180 onto the negative side. Velocity stays in unwrapped degrees per tick.
     */
    public static DampedValue smoothDampAngle(float current,
                                              float target,
                                              float velocity,
                                              float smoothTimeTicks,
                                              float maxSpeedPerTick) {
        float delta = wrapDegrees(current - target);
        DampedValue result = smoothDamp(current, current - delta, velocity, smoothTimeTicks, maxSpeedPerTick);
        return new DampedValue(wrapDegrees(result.value()), result.velocity());
    }

    /**
     * Advances a critically damped spring by one tick and returns the new value and the velocity
     * to pass in next time. With current 0, target 10, velocity 0 and smoothTime 2: omega = 1,
     * exponential = 1/2.715 ≈ 0.368, change = -10 and temp = -10. That gives a new velocity of
     * about 3.68 and a new value of about 2.63.
     */
    public static DampedValue smoothDamp(float current,
                                         float target,
                                         float velocity,
                                         float smoothTimeTicks,
                                         float maxSpeedPerTick) {
        // Flooring smoothTime at 0.0001 keeps omega finite; a negative max speed becomes 0.
        double safeSmoothTime = Math.max(0.0001D, smoothTimeTicks);
        double maxSpeed = Math.max(0.0D, maxSpeedPerTick);
        double omega = 2.0D / safeSmoothTime;
        double x = omega;
        // Polynomial approximation of exp(-omega) for a one-tick step
        double exponential = 1.0D / (1.0D + x + 0.48D * x * x + 0.235D * x * x * x);

        double targetValue = target;
        double change = current - targetValue;
        // Caps how far away the target is treated as being, limiting the pull to maxSpeed times
        // smoothTime.
        double maxChange = maxSpeed * safeSmoothTime;
        change = clamp(change, -maxChange, maxChange);
        targetValue = current - change;

        double temp = (velocity + omega * change);
        double newVelocity = (velocity - omega * temp) * exponential;
        double newValue = targetValue + (change + temp) * exponential;

        // If this step crossed the original target, the value snaps onto it and velocity is zeroed
        // so it cannot swing back and forth. When current already equals target, any result at or
        // below target also snaps.
        if ((target - current > 0.0D) == (newValue > target)) {
            newValue = target;
            newVelocity = 0.0D;
        }

        // Once both distance and speed fall below 0.0005, the value lands exactly on the target.
        if (Math.abs(newValue - target) < 0.0005D && Math.abs(newVelocity) < 0.0005D) {
            newValue = target;
            newVelocity = 0.0D;
        }
        return new DampedValue((float) newValue, (float) newVelocity);
    }

    /**
     * Interpolates along the shorter arc with progress clamped to [0, 1]. From 350 to 10 at 0.5:
     * wrap(-340) = 20, and 350 + 10 wraps to 0.
     */
    public static float lerpAngle(float from, float to, float progress) {
        return wrapDegrees(from + wrapDegrees(to - from) * clamp(progress, 0.0F, 1.0F));
    }

    public static float lerp(float from, float to, float progress) {
        return from + (to - from) * clamp(progress, 0.0F, 1.0F);
    }

    /**
     * Interpolates in log space so equal progress steps scale zoom by equal factors. From 1 to 4
     * at 0.5 gives exp(0.5·ln 4) = 2. Inputs are floored at 0.000001 so the logarithm stays
     * finite.
     */
    public static double lerpZoom(double from, double to, double progress) {
        double safeFrom = Math.max(0.000001D, from);
        double safeTo = Math.max(0.000001D, to);
        double clampedProgress = clamp(progress, 0.0D, 1.0D);
        return Math.exp(Math.log(safeFrom) + (Math.log(safeTo) - Math.log(safeFrom)) * clampedProgress);
    }

    /**
     * Narrows a vertical field of view by a zoom factor through the tangent of the half-angle. 90
     * degrees at zoom 2 gives 2·atan(1/2) ≈ 53.13. The field is clamped to [1, 179] and zoom below
     * 1 counts as 1, so the result never widens.
     */
    public static double opticalFov(double sourceVerticalFov, double zoom) {
        double safeSourceVerticalFov = clamp(sourceVerticalFov, 1.0D, 179.0D);
        double safeZoom = Math.max(1.0D, zoom);
        return Math.toDegrees(2.0D * Math.atan(
                Math.tan(Math.toRadians(safeSourceVerticalFov) * 0.5D) / safeZoom));
    }

    /**
     * Maps a finite angle into [-180, 180). Java's % keeps the sign, so -340 stays -340 and is
     * then raised to 20, while 540 becomes 180 and is lowered to -180.
     */
    public static float wrapDegrees(float degrees) {
        degrees %= 360.0F;
        if (degrees >= 180.0F) {
            degrees -= 360.0F;
        }
        if (degrees < -180.0F) {
            degrees += 360.0F;
        }
        return degrees;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public record Angles(float yaw, float pitch) {
    }

    /**
     * Holds the world yaw and pitch for the camera, the clamped offsets from the airframe, and
     * whether clamping changed the request.
     */
    public record GimbalSolution(float yaw,
                                 float pitch,
                                 float yawOffset,
                                 float pitchOffset,
                                 boolean atLimit) {
    }

    /**
     * Velocity is in units per tick and must be fed back into the next smoothDamp call.
     */
    public record DampedValue(float value, float velocity) {
    }

    public record Orientation(float yaw, float pitch, float roll) {
    }

    /**
     * Unit view vector in the same convention as lookAt: yaw 0 and pitch 0 give (0, 0, 1), and
     * positive pitch points down.
     */
    private static Vector directionFromRotation(float pitch, float yaw) {
        double pitchRadians = Math.toRadians(pitch);
        double yawRadians = Math.toRadians(yaw);
        double cosPitch = Math.cos(pitchRadians);
        return new Vector(-Math.sin(yawRadians) * cosPitch,
                -Math.sin(pitchRadians),
                Math.cos(yawRadians) * cosPitch);
    }

    private record Vector(double x, double y, double z) {
        private Vector add(Vector other) {
            return new Vector(x + other.x, y + other.y, z + other.z);
        }

        private Vector scale(double scalar) {
            return new Vector(x * scalar, y * scalar, z * scalar);
        }

        private Vector cross(Vector other) {
            return new Vector(
                    y * other.z - z * other.y,
                    z * other.x - x * other.z,
                    x * other.y - y * other.x
            );
        }
    }

    private record Quaternion(double x, double y, double z, double w) {
        /**
         * Applies yaw about Y (negated), then pitch about X, then roll about Z, each in the frame
         * left by the one before.
         */
        private static Quaternion fromCameraEuler(float yaw, float pitch, float roll) {
            return axisAngle(0.0D, 1.0D, 0.0D, Math.toRadians(-yaw))
                    .multiply(axisAngle(1.0D, 0.0D, 0.0D, Math.toRadians(pitch)))
                    .multiply(axisAngle(0.0D, 0.0D, 1.0D, Math.toRadians(roll)))
                    .normalized();
        }

        /**
         * Expects a unit axis; a quaternion encodes half the rotation angle.
         */
        private static Quaternion axisAngle(double axisX, double axisY, double axisZ, double radians) {
            double half = 0.5D * radians;
            double sine = Math.sin(half);
            return new Quaternion(axisX * sine, axisY * sine, axisZ * sine, Math.cos(half));
        }

        /**
         * Hamilton product this * other: the result applies other first, then this.
         */
        private Quaternion multiply(Quaternion other) {
            double multiplyX = w * other.x + x * other.w + y * other.z - z * other.y;
            double multiplyY = w * other.y - x * other.z + y * other.w + z * other.x;
            double multiplyZ = w * other.z + x * other.y - y * other.x + z * other.w;
            double multiplyW = w * other.w - x * other.x - y * other.y - z * other.z;
            return new Quaternion(multiplyX, multiplyY, multiplyZ, multiplyW);
        }

        /**
         * This is the inverse only for a unit quaternion, which is how it is used on the
         * normalized airframe.
         */
        private Quaternion conjugate() {
            return new Quaternion(-x, -y, -z, w);
        }

        /**
         * Falls back to identity when the length is near zero or not finite, so later rotations
         * get neither a division by zero nor NaN.
         */
        private Quaternion normalized() {
            double lengthSquared = x * x + y * y + z * z + w * w;
            if (!Double.isFinite(lengthSquared) || lengthSquared < 0.000000000001D) {
                return new Quaternion(0.0D, 0.0D, 0.0D, 1.0D);
            }
            double inverse = 1.0D / Math.sqrt(lengthSquared);
            return new Quaternion(x * inverse, y * inverse, z * inverse, w * inverse);
        }

        /**
         * Uses v + 2w(q×v) + 2q×(q×v), the expanded form of q v q* for a unit quaternion.
         */
        private Vector rotate(Vector vector) {
            Vector q = new Vector(x, y, z);
            Vector twice = q.cross(vector).scale(2.0D);
            return vector.add(twice.scale(w)).add(q.cross(twice));
        }

        /**
         * Reads yaw and pitch from the rotated forward axis and roll from the right and up axes. A
         * pure roll θ gives right.y = sin θ and up.y = cos θ.
         */
        private Orientation toCameraEuler() {
            Vector forward = rotate(new Vector(0.0D, 0.0D, 1.0D));
            Vector right = rotate(new Vector(1.0D, 0.0D, 0.0D));
            Vector up = rotate(new Vector(0.0D, 1.0D, 0.0D));
            double horizontalLengthSquared = forward.x * forward.x + forward.z * forward.z;

            float yaw;
            if (horizontalLengthSquared > 0.00000001D) {
                yaw = wrapDegrees((float) Math.toDegrees(Math.atan2(-forward.x, forward.z)));
            } else if (forward.y < 0.0D) {
                // Looking straight up or down: derive yaw from the up vector
                yaw = wrapDegrees((float) Math.toDegrees(Math.atan2(-up.x, up.z)));
            } else {
                // Pitched straight down, the up axis points along the heading; pitched straight
                // up, it points the opposite way, so both signs flip here.
                yaw = wrapDegrees((float) Math.toDegrees(Math.atan2(up.x, -up.z)));
            }

            // Clamping keeps asin defined when round-off pushes forward.y just past ±1.
            float pitch = (float) -Math.toDegrees(Math.asin(clamp(forward.y, -1.0D, 1.0D)));
            // When the view is vertical, yaw and roll turn about the same axis, so the turn is
            // already in yaw and roll is reported as 0.
            float roll = horizontalLengthSquared > 0.00000001D
                    ? wrapDegrees((float) Math.toDegrees(Math.atan2(right.y, up.y)))
                    : 0.0F;
            return new Orientation(yaw, pitch, roll);
        }
    }
}
