/*
 * Pure math for keeping a rendered model aligned with a render camera. cameraOffset measures the
 * camera's displacement from the entity root. modelCorrection interpolates camera, root and offset
 * by the partial tick and turns them into a translation for the model. OffsetTimeline keeps a
 * previous/current pair of offsets, the same pair modelCorrection takes, and advances it once per
 * tick. Null or non-finite vectors are rejected throughout, and offsets past 32 units or
 * corrections past 192 units become Vector.ZERO instead of being clamped.
 */
package net.vallavia.mhwarfare.modules.drones.client.remote;

public final class PrimaryViewRenderSyncMath {
    /**
     * Limits are kept squared so checks avoid a square root; for example (30, 10, 0) has length
     * squared 1000 and is a usable offset, while (30, 20, 0) at 1300 exceeds 1024 and is not.
     */
    private static final double MAX_CAMERA_OFFSET_SQUARED = 32.0D * 32.0D;
    private static final double MAX_RENDER_CORRECTION_SQUARED = 192.0D * 192.0D;

    private PrimaryViewRenderSyncMath() {
    }

    public static Vector cameraOffset(Vector renderCamera, Vector entityRootModel) {
        if (!isFinite(renderCamera) || !isFinite(entityRootModel)) {
            // Null or non-finite input yields a zero offset instead of carrying NaN into later
            // arithmetic.
            return Vector.ZERO;
        }
        return renderCamera.subtract(entityRootModel);
    }

    public static boolean isUsableCameraOffset(Vector offset) {
        return isFinite(offset) && offset.lengthSquared() <= MAX_CAMERA_OFFSET_SQUARED;
    }

    public static Vector modelCorrection(
        Vector previousCamera,
        Vector currentCamera,
        Vector previousEntityRoot,
        Vector currentEntityRoot,
        Vector previousCameraOffset,
        Vector currentCameraOffset,
        double partial
    ) {
        if (!isFinite(previousCamera)
            || !isFinite(currentCamera)
            || !isFinite(previousEntityRoot)
            || !isFinite(currentEntityRoot)
            || !isUsableCameraOffset(previousCameraOffset)
            || !isUsableCameraOffset(currentCameraOffset)) {
            return Vector.ZERO;
        }
        // Clamping stops out-of-range partials from extrapolating beyond the two samples, since
        // lerp itself does not limit alpha.
        double alpha = clamp(partial, 0.0D, 1.0D);
        Vector smoothedCamera = previousCamera.lerp(currentCamera, alpha);
        Vector smoothedEntityRoot = previousEntityRoot.lerp(currentEntityRoot, alpha);
        Vector smoothedOffset = previousCameraOffset.lerp(currentCameraOffset, alpha);
        // Example: smoothed camera (10, 5, 0), offset (2, 0, 0) and root (7, 5, 0) give a
        // correction of (1, 0, 0), the shift that makes root plus offset land on the camera.
        Vector correction = smoothedCamera.subtract(smoothedOffset).subtract(smoothedEntityRoot);
        // A correction longer than 192 units (36864 squared) is dropped to ZERO, not shortened, so
        // large discontinuities produce no correction at all.
        return correction.lengthSquared() <= MAX_RENDER_CORRECTION_SQUARED ? correction : Vector.ZERO;
    }

    private static boolean isFinite(Vector vector) {
        return vector != null
            && Double.isFinite(vector.x)
            && Double.isFinite(vector.y)
            && Double.isFinite(vector.z);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public record Vector(double x, double y, double z) {
        public static final Vector ZERO = new Vector(0.0D, 0.0D, 0.0D);

        public Vector subtract(Vector other) {
            return new Vector(this.x - other.x, this.y - other.y, this.z - other.z);
        }

        /**
         * An alpha of 0 returns this and 1 returns other; values outside 0..1 extrapolate.
         */
        public Vector lerp(Vector other, double alpha) {
            return new Vector(
                this.x + (other.x - this.x) * alpha,
                this.y + (other.y - this.y) * alpha,
                this.z + (other.z - this.z) * alpha
            );
        }

        public double lengthSquared() {
            return this.x * this.x + this.y * this.y + this.z * this.z;
        }
    }

    /**
     * Future-only timeline for a camera offset.
     * New snapshots never reinterpolate the already displayed offset.
     */
    public static final class OffsetTimeline {
        /**
         * previous and current form the displayed interval; pending holds the newest offset until
         * advanceTick promotes it.
         */
        private Vector previous;
        private Vector current;
        private Vector pending;

        public void capture(Vector offset) {
            if (!isUsableCameraOffset(offset)) {
                return;
            }
            // The first usable offset seeds both previous and current, so isReady becomes true at
            // once with a zero-length interval.
            if (this.current == null) {
                this.previous = offset;
                this.current = offset;
                this.pending = null;
                return;
            }
            // Keep only the latest future pose. If several snapshots arrive before a client
            // tick, intermediate observations have no displayable interval of their own.
            this.pending = offset;
        }

        public void advanceTick() {
            if (this.current == null) {
                return;
            }
            // Once seeded, each tick shifts current into previous; with no pending snapshot both
            // end up equal, holding the offset still instead of extrapolating.
            this.previous = this.current;
            if (this.pending != null) {
                this.current = this.pending;
                this.pending = null;
            }
        }

        public boolean isReady() {
            return this.previous != null && this.current != null;
        }

        /**
         * ZERO is returned before any capture, so isReady is needed to tell this apart from a real
         * zero offset.
         */
        public Vector previous() {
            return this.previous != null ? this.previous : Vector.ZERO;
        }

        public Vector current() {
            return this.current != null ? this.current : Vector.ZERO;
        }

        public boolean hasPending() {
            return this.pending != null;
        }

        public void clear() {
            this.previous = null;
            this.current = null;
            this.pending = null;
        }
    }
}
