/*
 * Assigns a chunk payload encoding request one of four urgency levels. It also sets how many
 * outstanding encodes may exist before a request at that level is refused. More urgent levels get
 * higher limits, so camera work can still be admitted after speculative work has filled its share.
 */
package net.vallavia.mhwarfare.modules.drones.server;

public final class RemoteViewChunkEncodingPriorityPolicy {
    /**
     * Only EXACT_CAMERA may use all eight slots; the limits step down to 7 and then 6.
     */
    public static final int MAX_PER_SESSION = 8;
    private static final int SPECULATIVE_LIMIT = 6;
    private static final int CAMERA_LIMIT = 7;

    private RemoteViewChunkEncodingPriorityPolicy() {
    }

    public enum Priority {
        EXACT_CAMERA(0),
        CAMERA_CRITICAL(1),
        PREDICTIVE(2),
        BACKGROUND(3);

        private final int rank;

        Priority(int rank) {
            this.rank = rank;
        }

        public int rank() {
            return rank;
        }
    }

    /**
     * The flags are checked from most to least urgent, so exactCamera wins even when the others
     * are also true.
     */
    public static Priority classify(
            boolean exactCamera,
            boolean cameraCritical,
            boolean predictive) {
        if (exactCamera) {
            return Priority.EXACT_CAMERA;
        }
        if (cameraCritical) {
            return Priority.CAMERA_CRITICAL;
        }
        if (predictive) {
            return Priority.PREDICTIVE;
        }
        return Priority.BACKGROUND;
    }

    public static int admissionLimit(Priority priority) {
        if (priority == null) {
            // A null priority gets the lowest limit.
            return SPECULATIVE_LIMIT;
        }
        return switch (priority) {
            case EXACT_CAMERA -> MAX_PER_SESSION;
            case CAMERA_CRITICAL -> CAMERA_LIMIT;
            case PREDICTIVE, BACKGROUND -> SPECULATIVE_LIMIT;
        };
    }

    public static boolean canSubmit(int outstanding, Priority priority) {
        // Negative counts are treated as zero; with 6 outstanding, a PREDICTIVE request is refused
        // because 6 < 6 is false, while CAMERA_CRITICAL (6 < 7) and EXACT_CAMERA pass.
        return Math.max(0, outstanding) < admissionLimit(priority);
    }

    /**
     * Smaller ranks are more urgent. A missing current priority is outranked by any requested one.
     */
    public static boolean outranks(Priority requested, Priority current) {
        if (requested == null) {
            return false;
        }
        return current == null || requested.rank() < current.rank();
    }
}
